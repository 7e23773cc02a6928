/*
 * The performance-result jobs, run through the operation pipeline of the start on a small store.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.opmc.epa.example.RunOperation;

/**
 * Runs the result save and audit plugins and the historic-result save plugin on a store reseeded
 * before each test. run resolves a plugin under the perfresult package and passes an OperateOption
 * with nothing set. Each test checks per-row refusals in result.errors and then reloads rows to
 * see which fields were filled. The audit test also reads the hrpi_perfresult rows the plugin
 * writes.
 */
public class PerfResultOpTest {

    @Before
    public void setUp() {
        // Scheme 1 and cycle period 210 ('Q1') both use cycle type 200. Perf file 600 links
        // employee 510, depemp 520 and relation 560, which names org 530, company 531, position
        // 540 and job 550. Result 840 alone has datasource '3'. Historic 902's period 'M13'
        // matches no cycle period.
        DataStore.loadJson("{'pbs_cycletype':[{'id':200,'number':'Q'},{'id':201,'number':'Y'}],"
                + "'pbs_cycleperiod':[{'id':210,'number':'Q1','cycletype':200},{'id':211,'number':'Y1','cycletype':201}],"
                + "'epa_scheme':[{'id':1,'number':'SCH01','cycletype':200}],"
                + "'epa_activity':[{'id':700,'name':'Q1 review','year':2024,'period':'2024Q1'}],"
                + "'hrpi_person':[{'id':500,'number':'P001'}],"
                + "'haos_adminorg':[{'id':530,'name':'R&D'},{'id':531,'name':'East Co'}],"
                + "'hbpm_position':[{'id':540,'name':'Developer'}],'hbjm_job':[{'id':550,'name':'Engineer'}],"
                + "'hrpi_empposorgrel':[{'id':560,'adminorg':530,'company':531,'position':540,'job':550}],"
                + "'pmd_perffile':[{'id':600,'employee':510,'depemp':520,'empposrel':560}],"
                + "'epa_perfresult':["
                + "{'id':800,'boid':800,'activity':700,'schemef7':1,'person':500,'perffilef7':600,'score':88.5,"
                + "'assesslevel':'A','datasource':'1','status':'B'},"
                + "{'id':810,'boid':810,'activity':700,'schemef7':1,'person':500,'perffilef7':600,'datasource':'1'},"
                + "{'id':820,'boid':820,'activity':700,'score':60,'perflevelf7':1,'datasource':'1'},"
                + "{'id':830,'boid':830,'activity':700,'score':70,'datasource':'1',"
                + "'rankresultentity':[{'rankdimension':'dept','ranking':3}],"
                + "'overallresultentity':[{'roletype':'leader','assessuser':'Wang'}]},"
                + "{'id':840,'boid':840,'activity':700,'score':80,'datasource':'3','period':'H1'}],"
                + "'epa_hisperfresult':[{'id':900,'period':'Q1','perffilef7':600,'score':90},"
                + "{'id':901,'period':'Y1','perffilef7':600,'score':0},"
                + "{'id':902,'period':'M13','employee':511,'assessleveltext':'good'}]}");
    }

    private static RunOperation.Result run(String plugin, String entityName, String operationKey, String rows)
            throws ReflectiveOperationException {
        return RunOperation.run("kd.opmc.epa.opplugin.web.perfresult." + plugin, entityName, operationKey, rows,
                OperateOption.create());
    }

    @Test
    public void saveCopiesSchemeActivityPersonAndFileFields() throws Exception {
        RunOperation.Result result = run("PrefResultRequiredOp", "epa_perfresult", "save", "800");

        assertTrue(result.errors.isEmpty());
        DynamicObject saved = DataStore.load("epa_perfresult", 800);
        // Cycle type 200 comes from scheme 1. Year, assessperiod and activityname come from
        // activity 700. personNumber comes from person 500. The four names follow file 600 through
        // relation 560.
        assertEquals(200L, saved.getLong("cycletype.id"));
        assertEquals(2024, saved.getInt("year"));
        assertEquals("2024Q1", saved.getString("assessperiod"));
        assertEquals("Q1", saved.getString("period"));
        assertEquals("Q1 review", saved.getString("activityname"));
        assertEquals("P001", saved.getString("personNumber"));
        assertEquals(Arrays.asList("R&D", "East Co", "Developer", "Engineer"), Arrays.asList(saved.getString("adminorgname"),
                saved.getString("companyname"), saved.getString("positionName"), saved.getString("jobname")));
    }

    @Test
    public void saveChecksOnlyTheFirstRowAndStopsAtTheFirstMissingHeaderField() throws Exception {
        // Result 810 has no score and is refused. 800, the second row, is not checked and passes,
        // so passed holds one row.
        RunOperation.Result missingScore = run("PrefResultRequiredOp", "epa_perfresult", "save", "810,800");
        assertEquals(Collections.singletonList("请填写“综合绩效得分”。"), missingScore.errors.get("row 810"));
        assertEquals(1, missingScore.passed.size());

        // Result 820 has score 60 and perflevelf7 set but no assesslevel, so the level message is
        // the one expected.
        RunOperation.Result missingLevel = run("PrefResultRequiredOp", "epa_perfresult", "save", "820");
        assertEquals(Collections.singletonList("请填写“综合绩效等级”。"), missingLevel.errors.get("row 820"));
    }

    @Test
    public void saveReportsEveryEmptyEntryCellByRowNumber() throws Exception {
        RunOperation.Result result = run("PrefResultRequiredOp", "epa_perfresult", "save", "830");

        // The rank entry row and the overall entry row each have empty required cells. Each
        // message names the 1-based row, and all three are reported for the one result, in this
        // order.
        assertEquals(Arrays.asList("请填写“排名结果分录”第1行：“维度名称”。", "请填写“排名结果分录”第1行：“排名总人数”。",
                "“总评结果”：请填写第“1”行的“总评”。"), result.errors.get("row 830"));
    }

    @Test
    public void saveLeavesIntegratedResultsAsTheyCame() throws Exception {
        // Datasource '3' leaves the result as it was: its own period 'H1' stays and no activity
        // name is filled.
        RunOperation.Result result = run("PrefResultRequiredOp", "epa_perfresult", "save", "840");

        assertEquals(1, result.passed.size());
        assertEquals("H1", DataStore.load("epa_perfresult", 840).getString("period"));
        assertNull(DataStore.load("epa_perfresult", 840).get("activityname"));
    }

    @Test
    public void hisSaveFillsCycleTypeAndEmployeeAndRefusesRowsWithoutScoreOrLevel() throws Exception {
        RunOperation.Result result = run("HisPrefResultRequiredOp", "epa_hisperfresult", "save", "900,901,902");

        // Historic 901 has score 0 and no level text, so a zero score counts as not filled.
        assertEquals(Collections.singletonList("“综合绩效得分”、“综合绩效等级”至少填写1个。"), result.errors.get("row 901"));
        DynamicObject withFile = DataStore.load("epa_hisperfresult", 900);
        // Period 'Q1' matches cycle period 210 and so gives type 200. Employee 510 and depemp 520
        // come from perf file 600.
        assertEquals(200L, withFile.getLong("cycletype.id"));
        assertEquals(510L, withFile.getLong("employee.id"));
        assertEquals(520L, withFile.getLong("depemp.id"));
        // An unknown period clears the cycle type; with no file the employee stays as it was.
        DynamicObject withoutFile = DataStore.load("epa_hisperfresult", 902);
        assertEquals(0L, withoutFile.getLong("cycletype.id"));
        assertEquals(511L, withoutFile.getLong("employee.id"));
    }

    @Test
    public void auditHandsEachAuditedResultOnOnceAndBringsItUpToDate() throws Exception {
        // Result 800's status goes from 'B' to 'C'. Each audited result, 800 and 810, gives one
        // hrpi_perfresult row linked by boid.
        run("PerfResultAuditOp", "epa_perfresult", "audit", "800,810");
        assertEquals("C", DataStore.load("epa_perfresult", 800).getString("status"));
        DynamicObject[] attaches = DataStore.query("hrpi_perfresult", null);
        assertEquals(2, attaches.length);
        assertEquals(800L, attaches[0].getLong("boid"));
        assertEquals(500L, attaches[0].getLong("person.id"));
        assertEquals(new BigDecimal("88.5"), attaches[0].getBigDecimal("score"));

        DynamicObject result = DataStore.load("epa_perfresult", 800);
        result.set("score", new BigDecimal("91"));
        DataStore.save(result);
        // After score 88.5 is changed to 91, auditing 800 again leaves two rows, and the existing
        // row for boid 800 carries the new score.
        run("PerfResultAuditOp", "epa_perfresult", "audit", "800");
        attaches = DataStore.query("hrpi_perfresult", null);
        assertEquals(2, attaches.length);
        assertEquals(new BigDecimal("91"), attaches[0].getBigDecimal("score"));
    }
}
