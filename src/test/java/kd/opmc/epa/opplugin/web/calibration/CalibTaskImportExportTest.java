/*
 * The calibration task export and import, run through the start's entry import/export on a small
 * store: group 900 (by score, levels S A B of perf level 800, rule 850 deriving a level from a
 * score) in process 1200 with waiting task 1300 and processed task 1301, members 950 (file P1) and
 * 951 (P2), and the task bill 1500 with an entry row per member (the first with its file and
 * position relation, the second without).
 */
package kd.opmc.epa.opplugin.web.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportLog;
import kd.opmc.epa.example.EntryImportExport;

/**
 * Export and import of task bill 1500 run through EntryImportExport; imported rows are given as
 * JSON and checked through row messages and saved records.
 */
public class CalibTaskImportExportTest {
    private static final String TASK = "kd.opmc.epa.opplugin.web.calibration.task.";

    @Before
    public void setUp() {
        // Entry 1501 has file 400, position relation 720 and stored levels bclop "2" and oclop
        // "3"; entry 1502 has only number P2 and bclop "1". Rule 850 maps score ranges to levels
        // S, A and B, with its isendeflevelrule flag on.
        DataStore.loadJson("{'hbjm_job':[{'id':600,'name':'销售经理'}],'haos_adminorg':[{'id':700,'name':'华东销售部'}],"
                + "'hrpi_empposorgrel':[{'id':720,'adminorg':700}],"
                + "'pmd_perffile':[{'id':400,'name':'张伟','number':'P1','billno':'P1','job':600},{'id':401,'name':'李娜','number':'P2','billno':'P2'}],"
                + "'pbs_perflevel':[{'id':800,'entryentity':[{'id':8001,'levelname':'S','seq':1},{'id':8002,'levelname':'A','seq':2},{'id':8003,'levelname':'B','seq':3}]}],"
                + "'pbs_nordisrule':[{'id':850,'isendeflevelrule':true,'levelentry':[{'id':8501,'levelname':'S','minscore':95,'maxscore':100},"
                + "{'id':8502,'levelname':'A','minscore':85,'maxscore':95},{'id':8503,'levelname':'B','minscore':0,'maxscore':85}]}],"
                + "'epa_calibgroup':[{'id':900,'perflevel':800,'nordisrule':850,'calibway':'20','ruproc':1200}],"
                + "'epa_calibgroupobj':[{'id':950,'calibgroup':900,'actevalobj':1000,'perffile':400,'description':'业绩突出'},"
                + "{'id':951,'calibgroup':900,'actevalobj':1001,'perffile':401}],"
                + "'epa_calibflowrutask':[{'id':1300,'flowruproc':1200,'taskstatus':'1'},{'id':1301,'flowruproc':1200,'taskstatus':'5'}],"
                + "'epa_calibtask':[{'id':1500,'calibgroup':900,'rutask':1300,'calibactivity':100,'entryentity':["
                + "{'id':1501,'perffilenumber':'P1','perffile':400,'calibgroupobj':950,'empposorgrel':720,'bclop':'2','oclop':'3','csop':0},"
                + "{'id':1502,'perffilenumber':'P2','calibgroupobj':951,'bclop':'1'}]}]}");
    }

    private static ImportLog importRows(String rows, String taskId) throws ReflectiveOperationException {
        // Imports into bill 1500 with the task id under test and group "900".
        return EntryImportExport.runImport(TASK + "CalibTaskImportOp", "epa_calibtask", 1500, rows, taskId, "900");
    }

    /** Each row's messages, as "row: message". */
    private static List<String> messages(ImportLog log) {
        // Only the messages of EntryImportExport.SHEET are read, and a sheet without entries gives
        // an empty list. As the asserts show, the first data row is keyed 3.
        return log.getRowErrors().getOrDefault(EntryImportExport.SHEET, Collections.emptyMap()).entrySet().stream()
                .flatMap(row -> row.getValue().getMessages().stream().map(message -> row.getKey() + ": " + message))
                .collect(Collectors.toList());
    }

    /** The records of task 1300, as "evaluation object:score:level". */
    private static List<String> recordsOfTask() {
        // Sorting makes the comparison independent of the order in which records were saved.
        return Arrays.stream(DataStore.query("epa_calibrecord", new QFilter[]{new QFilter("rutask", "=", 1300L)}))
                .map(record -> record.getLong("actevalobj.id") + ":" + record.get("csop") + ":" + record.get("clop"))
                .sorted().collect(Collectors.toList());
    }

    private static Object cell(EntryImportExport.Export export, int row, String key) {
        // Each exported row holds a "cells" map from column key to a map whose "val" is the
        // written value.
        return ((Map<?, ?>) ((Map<?, ?>) export.rows.get(row).get("cells")).get(key)).get("val");
    }

    @Test
    public void exportWritesTheFileAndPerfLevelColumns() throws Exception {
        EntryImportExport.Export export = EntryImportExport.runExport(TASK + "CalibTaskExportOp", "epa_calibtask", 1500);

        assertTrue(export.fileName.startsWith("校准任务数据导出_"));
        // Group id 900 goes into the export's custom parameters as a Long.
        assertEquals(900L, export.customParams.get("group"));
        assertEquals(Arrays.asList("perffilenumber", "name", "number", "csop", "clop", "bcsop", "bcloptext", "ocsop", "ocloptext",
                "remark", "description", "adminorg", "position", "jobname", "joblevel", "jobseq"),
                export.header.stream().map(column -> column.key).collect(Collectors.toList()));
        // Levels are stored as the seq of perf level 800's entries: bclop "2" prints A and oclop
        // "3" prints B. adminorg comes through relation 720 to org 700, jobname comes from file
        // 400's job 600, and csop 0 is written as "0".
        assertEquals(Arrays.asList("张伟", "P1", "A", "B", "业绩突出", "华东销售部", "销售经理", "0"), Arrays.asList(cell(export, 0, "name"),
                cell(export, 0, "number"), cell(export, 0, "bcloptext"), cell(export, 0, "ocloptext"), cell(export, 0, "description"),
                cell(export, 0, "adminorg"), cell(export, 0, "jobname"), cell(export, 0, "csop")));
        // Entry 1502 has no file, so its name cell is null, while its bclop "1" still prints S.
        assertNull(cell(export, 1, "name"));
        assertEquals("S", cell(export, 1, "bcloptext"));
    }

    @Test
    public void importSavesTheTasksRecordsWithLevelsAndSyncsTheMembers() throws Exception {
        // P1 gives score 90 and level B, and B is kept although 90 falls in rule 850's A range of
        // 85 to 95. P2 gives only 96, which falls in S (95 to 100), so its level is derived as seq
        // "1".
        ImportLog log = importRows("[{'perffilenumber':'P1','csop':90,'clop':'B'},{'perffilenumber':'P2','csop':96}]", "1300");

        assertEquals(Collections.emptyList(), messages(log));
        assertEquals(Arrays.asList("1000:90:3", "1001:96:1"), recordsOfTask());
        // The derived level also reaches member 951, whose csoplevel becomes perf level 800.
        assertEquals("1", DataStore.load("epa_calibgroupobj", 951).getString("clop"));
        assertEquals(800, DataStore.load("epa_calibgroupobj", 951).getLong("csoplevel"));
        // The bill's first entry row takes P1's level as seq "3".
        assertEquals("3", DataStore.load("epa_calibtask", 1500).getDynamicObjectCollection("entryentity").get(0).getString("clop"));
    }

    @Test
    public void anyRefusedRowListsEveryRowAndSavesNothing() throws Exception {
        // P9 matches no file, and "E" is not a level of perf level 800. The valid P1 row still
        // gets its success message, and nothing is saved because other rows fail.
        ImportLog log = importRows("[{'perffilenumber':'P1','clop':'A'},{'perffilenumber':'P9','clop':'A'},"
                + "{'perffilenumber':'P2','clop':'E'}]", "1300");

        assertEquals(Arrays.asList("3: 数据校验正确", "4: 第B列“*档案编号”字段维护的“P9”未在系统中匹配到，请检查数据。",
                "5: 第F列“*本次校准等级”字段维护的“E”下拉值填写错误，请检查数据。"), messages(log));
        assertEquals(Collections.emptyList(), recordsOfTask());
    }

    @Test
    public void aProcessedTaskRefusesEveryRow() throws Exception {
        // Task 1301 has status "5", not the waiting "1", so each row is refused.
        List<String> messages = messages(importRows("[{'perffilenumber':'P1','clop':'A'},{'perffilenumber':'P2','clop':'B'}]", "1301"));

        assertEquals(Arrays.asList("3: 只有状态为“校准中”的数据才能导入。", "4: 只有状态为“校准中”的数据才能导入。"), messages);
    }

    @Test
    public void withoutTheRulesLevelFlagAScoreAloneLacksTheLevel() throws Exception {
        // With the flag off, a score alone no longer yields a level.
        DynamicObject rule = DataStore.load("pbs_nordisrule", 850);
        rule.set("isendeflevelrule", false);
        DataStore.save(rule);

        List<String> messages = messages(importRows("[{'perffilenumber':'P1','csop':96},{'perffilenumber':'P2','csop':80,'clop':'B'}]", "1300"));

        // P1's score 96 alone leaves the required level column empty, while P2 passes because it
        // gives its own level B.
        assertEquals(Arrays.asList("3: 第F列的必录字段“*本次校准等级”无数据，请维护数据后上传。", "4: 数据校验正确"), messages);
    }
}
