/*
 * The performance summary jobs, run through the operation pipeline of the start on a small store.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;

public class PerfSumOpTest {
    /**
     * The refusal expected for rows outside the summary step. The setup shows it for object 902 at
     * node 4 and for 903, which is at node 5 but has assessstaus '40', so the node alone does not
     * decide it.
     */
    private static final String NOT_AT_SUMMARY = "仅“结果汇总”节点待汇总、汇总中的评估对象可设置或取消分组。";

    @Before
    public void setUp() {
        // Numbers the tests rely on: activity 40 uses rule 600 (KPI 70, 360 30), group 610 carries
        // rule 601 (KPI 100) and 611 has none. Object 900 has KPI 90 and 360 80, so rule 600 gives
        // 90*0.7+80*0.3 = 87 and rule 601 gives 90. Object 902 has only a KPI item, and 904 sits
        // at node 1.
        DataStore.loadJson("{'epa_activity':[{'id':40,'mprule':600}],"
                + "'epa_mprule':[{'id':600,'ruleentry':[{'itemnumber':'KPI','weight':70},{'itemnumber':'360','weight':30}]},"
                + "{'id':601,'ruleentry':[{'itemnumber':'KPI','weight':100}]}],"
                + "'epa_mpgroup':[{'id':610,'mprule':601},{'id':611}],"
                + "'hrpi_person':[{'id':800,'name':'Zhang','number':'P1'},{'id':802,'name':'Wang','number':'P3'},{'id':803,'name':'Zhao','number':'P4'}],"
                + "'epa_actevalobj':[{'id':900,'person':800,'activity':40,'assessnode':5,'nodestatus':'10','assessstaus':'20'},"
                + "{'id':901,'activity':40,'assessnode':5,'nodestatus':'20','assessstaus':'20','mpgroup':610,'mprealrule':601,"
                + "'ismprmodify':true,'mprsource':'3'},"
                + "{'id':902,'person':802,'activity':40,'assessnode':4,'nodestatus':'30','nodeindex':2,'assessstaus':'20'},"
                + "{'id':903,'activity':40,'assessnode':5,'nodestatus':'10','assessstaus':'40'},"
                + "{'id':904,'person':803,'activity':40,'assessnode':1,'nodestatus':'20','nodeindex':1,'assessstaus':'20'}],"
                + "'epa_mpcalcitem':[{'evaobj':900,'number':'KPI','score':90},{'evaobj':900,'number':'360','score':80},"
                + "{'evaobj':901,'number':'KPI','score':85},{'evaobj':901,'number':'360','score':70},{'evaobj':902,'number':'KPI','score':75}]}");
    }

    /**
     * Takes the plugin's simple class name and prefixes the perfsum package; options are strings
     * such as "mpgroup=610" or "prenode=4" handed to OpTestSupport.options.
     */
    private static RunOperation.Result run(String plugin, String entityName, String operationKey, String rows,
            String... options) throws ReflectiveOperationException {
        return RunOperation.run("kd.opmc.epa.opplugin.web.perfsum." + plugin, entityName, operationKey, rows,
                OpTestSupport.options(options));
    }

    /**
     * Loads the object afresh so the score is the one the operation saved, not a copy the test
     * still holds.
     */
    private static BigDecimal mpscore(long evalObjId) {
        return DataStore.load("epa_actevalobj", evalObjId).getBigDecimal("mpscore");
    }

    @Test
    public void groupSettingAppliesTheGroupRuleAndRecalculates() throws Exception {
        // Rows given as comma-separated ids select existing objects; of these only 900 is expected
        // to pass.
        RunOperation.Result result = run("GroupSettingOP", "epa_actevalobj", "setgroup", "900,902,903", "mpgroup=610");

        assertEquals(Collections.singletonList(NOT_AT_SUMMARY), result.errors.get("row 902"));
        assertEquals(Collections.singletonList(NOT_AT_SUMMARY), result.errors.get("row 903"));
        DynamicObject evalObj = DataStore.load("epa_actevalobj", 900);
        // Object 900 ends with the same group, rule, flag and source that object 901 already has
        // in the setup.
        assertEquals(610L, evalObj.getLong("mpgroup.id"));
        assertEquals(601L, evalObj.getLong("mprealrule.id"));
        assertTrue(evalObj.getBoolean("ismprmodify"));
        assertEquals("3", evalObj.getString("mprsource"));
        // Rule 601 weighs only KPI, at 100, so 90 * 100% = 90, kept to two decimals.
        assertEquals(new BigDecimal("90.00"), mpscore(900));
        // A refused row is left without a group.
        assertNull(DataStore.load("epa_actevalobj", 902).get("mpgroup"));
    }

    @Test
    public void groupRemoveFallsBackToTheActivityRule() throws Exception {
        RunOperation.Result result = run("GroupRemoveOP", "epa_actevalobj", "removegroup", "901,902");

        assertEquals(Collections.singletonList(NOT_AT_SUMMARY), result.errors.get("row 902"));
        DynamicObject evalObj = DataStore.load("epa_actevalobj", 901);
        // Removing the group also clears the real rule, so the score falls back to rule 600 of
        // activity 40.
        assertNull(evalObj.get("mpgroup"));
        assertNull(evalObj.get("mprealrule"));
        assertFalse(evalObj.getBoolean("ismprmodify"));
        // The source changes from '3' to '2' once the group is gone.
        assertEquals("2", evalObj.getString("mprsource"));
        // 85 * 70% + 70 * 30%
        assertEquals(new BigDecimal("80.50"), mpscore(901));
    }

    @Test
    public void importSavePreparesTheRowsAndLinksThemToTheirObjects() throws Exception {
        // A JSON array instead of ids creates new calc item rows; boid names the evaluation object
        // each row is linked to.
        RunOperation.Result result = run("MpCalcItemImportSaveOP", "epa_mpcalcitem", "import",
                "[{'boid':902,'number':'360','score':60,'category':'score','scoresystem':300,'perfleve':7},"
                        + "{'boid':900,'number':'KPI','score':88,'category':'','scoresystem':300,'perfleve':7}]");

        // passed keeps the input order, so index 0 is the row for object 902.
        DynamicObject first = DataStore.load("epa_mpcalcitem", result.passed.get(0).getLong("id"));
        assertEquals(902L, first.getLong("evaobj.id"));
        // The row with category 'score' loses its score system, while the row with an empty
        // category keeps 300 below; perfleve stays 7 either way.
        assertNull(first.get("scoresystem"));
        assertEquals(7L, first.getLong("perfleve"));
        // The category text 'score' is stored as '1'.
        assertEquals("1", first.getString("category"));
        assertFalse(first.getBoolean("isused"));
        DynamicObject second = DataStore.load("epa_mpcalcitem", result.passed.get(1).getLong("id"));
        assertEquals(300L, second.getLong("scoresystem"));
        assertEquals(900L, second.getLong("evaobj.id"));
    }

    @Test
    public void theStartRunsTheImportKeyOfTheImportSaveThroughTheOperationPipeline() throws Exception {
        Path data = Files.createTempFile("activity", ".json");
        // main reads its data from a file, so the store built by setUp is written out first.
        Files.write(data, DataStore.toJson().getBytes(StandardCharsets.UTF_8));
        Path rows = Files.createTempFile("newcalcitems", ".json");
        // The row file holds one new 360 item for object 902; "@" plus the path tells main to read
        // the rows from that file.
        Files.write(rows, "[{'boid':902,'number':'360','score':60,'category':'score'}]".getBytes(StandardCharsets.UTF_8));
        RunOperation.main(new String[]{data.toString(), "kd.opmc.epa.opplugin.web.perfsum.MpCalcItemImportSaveOP",
                "epa_mpcalcitem", "import", "@" + rows});

        // Reloading from the data file makes the check see what main left in it, not what is still
        // in memory.
        DataStore.loadJson(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        // The count of 2 is the KPI item that 902 already had plus the imported 360 item.
        assertEquals(2, DataStore.query("epa_mpcalcitem", new QFilter[]{new QFilter("evaobj", QCP.equals, 902L)}).length);
    }

    @Test
    public void resetRuleKeepsObjectsInTheSummaryListAndReportsWhatCannotBeSummed() throws Exception {
        // Object 900 is given rule 601 first so the reset has a rule to change back.
        DynamicObject withRule = DataStore.load("epa_actevalobj", 900);
        withRule.set("mprealrule", 601L);
        DataStore.save(withRule);
        RunOperation.Result result = run("ResetSumRulelOp", "epa_actevalobj", "resetsumrule", "900,902,904", "prenode=4");

        // Object 902 has no 360 item, so rule 600 cannot be applied; the message names the person
        // and their number.
        assertEquals(Collections.singletonList("Wang（P3）：缺少计算项“360”的值。"), result.errors.get("row 902"));
        // Object 904 is at node 1, so it is not in the pending summary list.
        assertEquals(Collections.singletonList("Zhao（P4）： “结果汇总>待汇总”列表中找不到该评估对象，请检查后再执行。"),
                result.errors.get("row 904"));
        // The rule is reset to 600, the rule of activity 40.
        assertEquals(600L, DataStore.load("epa_actevalobj", 900).getLong("mprealrule.id"));
        // 90 * 70% + 80 * 30% = 63 + 24 = 87.00.
        assertEquals(new BigDecimal("87.00"), mpscore(900));
        // The refused object 902 ends with a score of zero.
        assertEquals(BigDecimal.ZERO, mpscore(902));
    }

    @Test
    public void aLargeResetGoesToTheBackgroundAndAnObjectWithoutRuleIsReported() throws Exception {
        StringBuilder rows = new StringBuilder("[");
        // 101 rows, one more than the 100 named in the expected message, so the batch goes to the
        // background.
        for (int i = 0; i < 101; i++) {
            rows.append(i == 0 ? "" : ",").append("{'person':800,'assessnode':5,'nodestatus':'20'}");
        }
        DynamicObject[] created = DataStore.newRows("epa_actevalobj", rows.append("]").toString());
        StringBuilder ids = new StringBuilder();
        for (DynamicObject evalObj : created) {
            // Each row is saved so it gets an id before the ids are joined.
            DataStore.save(evalObj);
            ids.append(ids.length() == 0 ? "" : ",").append(evalObj.getLong("id"));
        }
        RunOperation.Result large = run("ResetSumRulelOp", "epa_actevalobj", "resetsumrule", ids.toString(), "prenode=4");
        assertEquals(Collections.singletonList("超过100条数据，将转后台处理，请稍后查看结果。"),
                large.errors.get("row " + created[0].getLong("id")));
        // The whole batch is answered with one message on its first row only, not one per row.
        assertEquals(1, large.errors.size());

        // The first id alone stays under the limit, so that object is checked and reported; these
        // objects carry no activity and no rule.
        RunOperation.Result one = run("ResetSumRulelOp", "epa_actevalobj", "resetsumrule", ids.substring(0, ids.indexOf(",")), "prenode=4");
        assertEquals(Collections.singletonList("Zhang（P1）：未设置汇总规则。"), one.errors.get("row " + created[0].getLong("id")));
    }
}
