/*
 * The calibration activity and group jobs, run through the operation pipeline of the start on a
 * small store: activities 100 (to start, group 903), 101 (in process) and 102 (finished); members
 * of 101 for evaluation objects 10-14; groups 900 (to calibrate), 901 (calibrating, process 1200
 * with tasks 1300 and 1301) and 902 (completed, a member already calibrated).
 */
package kd.opmc.epa.opplugin.web.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;

/**
 * Runs the calibration activity, member and group plugins on a store that is reseeded before each
 * test, and checks both the refusals and what the plugins wrote. run resolves a plugin by simple
 * name under the calibration package and gives it an entity, an operation key, rows and key=value
 * options. The rows are comma-separated ids, or for save a JSON array of new rows. Refusals per
 * row are read from result.errors keyed "row <id>", a refusal of the whole operation from
 * result.failure, and accepted rows from result.passed. The store is then reloaded to check
 * statuses, links and deletions.
 */
public class CalibrationOpTest {

    @Before
    public void setUp() {
        // Values the assertions rely on: object 10's ocsoplevel 800 matches group 900's perflevel
        // 800, while object 12 has 801. Object 13 has no incalib. Member 20 has status '40' and
        // member 25 has '10', and both are already in group 900 through rows 950 and 954. Object
        // 12 of group 902 has record 1500 with nodestatus '30'. Record 1700 hangs on task 1300 of
        // process 1200, while record 1400 has no task.
        DataStore.loadJson("{'hrpi_person':[{'id':500,'name':'张伟','number':'E1'},{'id':501,'name':'李娜','number':'E2'},"
                + "{'id':502,'name':'王芳','number':'E3'},{'id':503,'name':'刘洋','number':'E4'}],"
                + "'epa_activity':[{'id':700,'timeplanentry':[{'activity':1},{'activity':4},{'activity':5},{'activity':8}]},{'id':701,'timeplanentry':[{'activity':4},{'activity':6}]}],"
                + "'epa_actevalobj':[{'id':10,'activity':701,'assessnode':6,'nodestatus':'20','iscalibadd':true,'ocsoplevel':800,'incalib':true},"
                + "{'id':11,'activity':700,'assessnode':5,'nodestatus':'20','nodeindex':3},"
                + "{'id':12,'activity':701,'assessnode':6,'nodestatus':'20','iscalibadd':true,'ocsoplevel':801},"
                + "{'id':13,'activity':700,'assessnode':5,'nodestatus':'20','nodeindex':2},{'id':14,'activity':701,'assessnode':6,'nodestatus':'20','iscalibadd':true}],"
                + "'epa_calibactivity':[{'id':100,'name':'年度','datastatus':'10'},{'id':101,'name':'销售','datastatus':'20'},{'id':102,'name':'上年','datastatus':'30'}],"
                + "'epa_calibactobj':[{'id':20,'calibactivity':101,'actevalobj':10,'person':500,'status':'40'},{'id':21,'calibactivity':101,'actevalobj':11,'person':501},"
                + "{'id':22,'calibactivity':101,'actevalobj':12,'person':502},{'id':23,'calibactivity':101,'actevalobj':13,'person':503},"
                + "{'id':24,'calibactivity':100,'actevalobj':13},{'id':25,'calibactivity':101,'actevalobj':14,'person':500,'status':'10'}],"
                + "'epa_calibgroup':[{'id':900,'number':'G1','name':'一组','calibactivity':101,'datastatus':'10','perflevel':800},"
                + "{'id':901,'number':'G2','name':'二组','calibactivity':101,'datastatus':'20','ruproc':1200},"
                + "{'id':902,'number':'G3','name':'三组','calibactivity':101,'datastatus':'30'},{'id':903,'number':'G4','calibactivity':100,'datastatus':'10'}],"
                + "'epa_calibgroupobj':[{'id':950,'calibgroup':900,'actevalobj':10,'calibactobj':20},{'id':951,'calibgroup':901,'actevalobj':11,'csop':88,'clop':'A'},"
                + "{'id':952,'calibgroup':902,'actevalobj':12},{'id':953,'calibgroup':903,'calibactivity':100,'actevalobj':13},{'id':954,'calibgroup':900,'actevalobj':14,'calibactobj':25}],"
                + "'pbs_flowruproc':[{'id':1200,'calibgroup':901,'procstatus':'20'}],"
                + "'epa_calibflowrutask':[{'id':1300,'flowruproc':1200,'taskstatus':'5'},{'id':1301,'flowruproc':1200,'taskstatus':'1'}],"
                + "'epa_calibrecord':[{'id':1700,'rutask':1300,'csop':88},{'id':1400,'csop':70}],"
                + "'epa_actobjrecord':[{'id':1500,'actevalobj':12,'assessnode':6,'nodestatus':'30'}]}");
    }

    private static RunOperation.Result run(String plugin, String entityName, String operationKey, String rows, String... options)
            throws ReflectiveOperationException {
        // The plugin's simple name is appended to the calibration package to form the class name.
        return RunOperation.run("kd.opmc.epa.opplugin.web.calibration." + plugin, entityName, operationKey, rows,
                OpTestSupport.options(options));
    }

    private static String status(String entityName, long id) {
        return DataStore.load(entityName, id).getString("datastatus");
    }

    @Test
    public void startStartsTheActivitiesWaitingToStart() throws Exception {
        // Activity 100 waits to start ('10') and 101 is already in process. Refusal is per row, so
        // 101 is refused while 100 still starts.
        RunOperation.Result result = run("CalibActivityStartOp", "epa_calibactivity", "start", "100,101");

        assertEquals(Collections.singletonList("销售：校准活动的状态为“进行中”，不支持启动。"), result.errors.get("row 101"));
        assertEquals("20", status("epa_calibactivity", 100));
        // Object 13 is the object of activity 100's member 24, and starting the activity marks it
        // as in calibration.
        assertTrue(DataStore.load("epa_actevalobj", 13).getBoolean("incalib"));
    }

    @Test
    public void finishEndsTheActivitiesInProcess() throws Exception {
        RunOperation.Result result = run("CalibActivityFinishOp", "epa_calibactivity", "finish", "101,102");

        assertEquals(Collections.singletonList("上年：校准活动的状态为“已结束”，不支持结束。"), result.errors.get("row 102"));
        assertEquals("30", status("epa_calibactivity", 101));
        // Object 10 belongs to member 20 of activity 101, and finishing the activity clears its
        // incalib flag.
        assertFalse(DataStore.load("epa_actevalobj", 10).getBoolean("incalib"));
    }

    @Test
    public void deleteRemovesAnActivityWaitingToStartWithItsMembersAndGroups() throws Exception {
        // Only activity 100 is waiting to start, so only it is deleted. Member 24, group 903 and
        // group member 953 all point at activity 100 and go with it.
        RunOperation.Result result = run("CalibActivityDeleteOp", "epa_calibactivity", "delete", "100,101");

        assertEquals(Collections.singletonList("销售：校准活动的状态为“进行中”，不支持删除。"), result.errors.get("row 101"));
        assertNull(DataStore.load("epa_calibactivity", 100));
        assertNull(DataStore.load("epa_calibactobj", 24));
        assertNull(DataStore.load("epa_calibgroup", 903));
        assertNull(DataStore.load("epa_calibgroupobj", 953));
        assertEquals("销售", DataStore.load("epa_calibactivity", 101).getString("name"));
    }

    @Test
    public void memberDeleteDeletesEveryMember() throws Exception {
        // Both members belong to activity 101, which is in process, yet neither row is refused.
        RunOperation.Result result = run("CalibActivityObjDeleteOp", "epa_calibactobj", "delete", "21,22");

        assertTrue(result.errors.isEmpty());
        assertNull(DataStore.load("epa_calibactobj", 21));
        assertNull(DataStore.load("epa_calibactobj", 22));
    }

    @Test
    public void addGroupJoinsCalibratingMembersAndRefusesTheOthers() throws Exception {
        // The rows are members, and the calibGroupId option names the group they join.
        RunOperation.Result result = run("CalibAddGroupOp", "epa_calibactobj", "addgroup", "20,21,22,23,25", "calibGroupId=900");

        // Member 22's object 12 has level rule 801, but group 900 uses 800.
        assertEquals(Collections.singletonList("王芳（E3）：最新校准等级/原始等级的“绩效等级规则”与校准组的“统一绩效等级规则”不一致，不支持加入校准组。"), result.errors.get("row 22"));
        // Object 13 of member 23 has no incalib flag.
        assertEquals(Collections.singletonList("刘洋（E4）：已不在校准中，不支持加入校准组。"), result.errors.get("row 23"));
        // Member 25 is already in the group as row 954 with status '10'. Member 20 is also in the
        // group, as 950, but its status '40' lets it through.
        assertEquals(Collections.singletonList("张伟（E1）：校准组中已存在，不支持重复加入。"), result.errors.get("row 25"));
        // 20 was returned and joins again on its row; 21 is at the last node of its activity's flow.
        DynamicObject[] groupObjs = DataStore.query("epa_calibgroupobj", new QFilter[]{new QFilter("calibgroup", "=", 900L)});
        // Only three rows result: 950 and 954 stay in place, and object 11 of member 21 is
        // appended. Member 20 therefore adds no second row.
        assertEquals(Arrays.asList(10L, 14L, 11L), Arrays.stream(groupObjs).map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toList()));
        // The appended row takes member 21's activity 101.
        assertEquals(101L, groupObjs[2].getLong("calibactivity.id"));
        // Member 20's status goes from '40' back to '10'.
        assertEquals("10", DataStore.load("epa_calibactobj", 20).getString("status"));
        assertTrue(DataStore.load("epa_calibactobj", 21).getBoolean("incalibgroup"));
    }

    @Test
    public void resetClearsTheProcessAndCalibrationOfTheGroups() throws Exception {
        // The three groups are to calibrate (900), calibrating (901) and completed (902), one per
        // case.
        RunOperation.Result result = run("CalibGroupResetOp", "epa_calibgroup", "reset", "900,901,902");

        assertEquals(Collections.singletonList("待校准的校准组不可操作。"), result.errors.get("row 900"));
        // Group 902's member 952 is for object 12, whose record 1500 has nodestatus '30'.
        assertEquals(Collections.singletonList("存在校准人员已结束校准、校准结果已流转到下一业务活动环节的情况，不支持重置。"), result.errors.get("row 902"));
        DynamicObject group = DataStore.load("epa_calibgroup", 901);
        // Group 901 returns to '10' and loses its process.
        assertEquals("10", group.getString("datastatus"));
        assertNull(group.getDynamicObject("ruproc"));
        // Process 1200 ends with '40'. Its submitted task 1300 keeps '5' while the open task 1301
        // becomes '8'.
        assertEquals("40", DataStore.load("pbs_flowruproc", 1200).getString("procstatus"));
        assertEquals("5", DataStore.load("epa_calibflowrutask", 1300).getString("taskstatus"));
        assertEquals("8", DataStore.load("epa_calibflowrutask", 1301).getString("taskstatus"));
        // Record 1700 belongs to task 1300 of the reset process and is deleted. Record 1400 has no
        // task and keeps csop 70.
        assertNull(DataStore.load("epa_calibrecord", 1700));
        assertEquals(70, DataStore.load("epa_calibrecord", 1400).getInt("csop"));
        // Member 951's results are cleared, csop from 88 to 0 and clop from 'A' to an empty
        // string.
        assertEquals(0, DataStore.load("epa_calibgroupobj", 951).getInt("csop"));
        assertEquals("", DataStore.load("epa_calibgroupobj", 951).getString("clop"));
    }

    @Test
    public void saveWritesTheWorkflowOfTheGroupsNodesAndTheActivitysModifier() throws Exception {
        // The current user is set to 12 so the activity's modifier can be checked at the end.
        RequestContext.get().setCurrUserId(12L);
        // The rows are a JSON array holding one new group with two process entries. The
        // updateWorkFlow=true option goes with them.
        RunOperation.Result result = run("CalibGroupSaveOp", "epa_calibgroup", "save",
                "[{'number':'G9','name':'九组','calibactivity':101,'procentry':[{'customname':'校准','calibtype':'10','dealuser':11},"
                        + "{'customname':'审核','calibtype':'20','dealuser':12}]}]", "updateWorkFlow=true");

        // The new group's id is only known from the passed row, so the workflow is reached through
        // it.
        DynamicObject flow = DataStore.load("epa_calibgroup", result.passed.get(0).getLong("id")).getDynamicObject("workflow");
        assertEquals("G9", flow.getString("number"));
        // Two process entries give nodenum 2.
        assertEquals(2, flow.getInt("nodenum"));
        DynamicObject audit = flow.getDynamicObjectCollection("nodeentry").get(1);
        // The second entry, with calibtype '20' and dealuser 12, is expected as nodetype 2 and
        // nodeseq 2, with user 12 as its only user.
        assertEquals(Arrays.asList(2L, 2L, 12L), Arrays.asList(audit.getLong("nodetype"), audit.getLong("nodeseq"),
                audit.getDynamicObjectCollection("users").get(0).getLong("fbasedataid.id")));
        assertEquals(12L, DataStore.load("epa_calibactivity", 101).getLong("modifier.id"));
    }

    @Test
    public void setRefusesWhenTheGroupOfTheFirstRowIsCalibrating() throws Exception {
        // Row 951 comes first, and its group 901 is calibrating ('20'). That row is refused, while
        // row 950 of group 900 passes.
        RunOperation.Result result = run("CalibGroupSetOp", "epa_calibgroupobj", "set", "951,950");

        assertEquals(Collections.singletonList("校准中的校准组，不支持此操作。"), result.errors.get("row 951"));
        assertEquals(1, result.passed.size());
    }

    @Test
    public void setAndResetRefuseAGroupWhoseStartIsUnderWayAndSetAGroupThatIsGone() throws Exception {
        // A batch flow task of type '3' with status '0' for group 900 makes both reset and set
        // report the start as under way.
        DataStore.save(DataStore.newRows("pbs_batchflowtask", "[{'bizid':900,'tasktype':'3','taskstatus':'0'}]")[0]);
        // With group 902 removed, member row 952 points at a group that no longer exists.
        DataStore.delete("epa_calibgroup", Collections.singletonList(902L));

        assertEquals(Collections.singletonList("绩效校准流程正在启动中，请稍后再试"),
                run("CalibGroupResetOp", "epa_calibgroup", "reset", "900").errors.get("row 900"));
        assertEquals(Collections.singletonList("绩效校准流程正在启动中，请稍后再试"),
                run("CalibGroupSetOp", "epa_calibgroupobj", "set", "950").errors.get("row 950"));
        assertEquals(Collections.singletonList("数据已不存在，请刷新页面"),
                run("CalibGroupSetOp", "epa_calibgroupobj", "set", "952").errors.get("row 952"));
    }

    @Test
    public void saveRefusesADistributionRuleOutOfBounds() throws Exception {
        // The first rule row takes its bounds from String.format, and the second is fixed at 50 to
        // 60.
        String group = "[{'number':'G8','name':'八组','dividetype':'10','nordisruleentry':[{'lowerlimit':%s,'upperlimit':%s},{'lowerlimit':50,'upperlimit':60}]}]";
        // Bounds 30 and 20 give a lower limit above the upper on row 1.
        assertEquals("八组：分布规则第1行的下限大于上限。",
                run("CalibGroupSaveOp", "epa_calibgroup", "save", String.format(group, 30, 20)).failure);
        // Lower sums to 10+50=60, which is within 100, but upper sums to 30+60=90, which is below
        // 100.
        assertEquals("八组：分布规则各行的下限之和不能大于100，上限之和不能小于100。",
                run("CalibGroupSaveOp", "epa_calibgroup", "save", String.format(group, 10, 30)).failure);
        // A rule by numbers of members is checked against the group size only when the group starts.
        assertTrue(run("CalibGroupSaveOp", "epa_calibgroup", "save", String.format(group, 10, 30).replace("'10'", "'20'")).errors.isEmpty());
    }
}
