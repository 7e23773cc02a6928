/*
 * The assessment form jobs, run through the operation pipeline of the start on a small store.
 */
package kd.opmc.epa.opplugin.web.assessform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;

/**
 * Each test runs one save plugin or validator with operation key "save". Rows are given either as
 * ids in the store or as JSON for new rows, and errors are read per row.
 */
public class AssessFormOpTest {
    /**
     * Links two normal areas (areareg 2: configs 410 and 411) and one plus-minus area (areareg 4:
     * config 420); several forms reuse it.
     */
    private static final String AREAS = "'areaconfentry':[{'areareg':2,'areaconf':410},{'areareg':2,'areaconf':411},{'areareg':4,'areaconf':420}]";

    @Before
    public void setUp() {
        // Scoring system 300 runs from 0 to 100 and 301 from 1 to 5. Area 410 (weight 60) uses
        // 301, and 411 (weight 40) uses 300. Form 400 starts on system 301.
        DataStore.loadJson("{'pbs_scoresystem':[{'id':300,'maxscore':100,'minscore':0},{'id':301,'maxscore':5,'minscore':1}],"
                + "'pbs_perflevel':[{'id':500,'scoremapentryentity':[{'scoresystem':300}]}],"
                + "'epa_areareg':[{'id':2,'number':'epa_normindctrarea'},{'id':4,'number':'epa_plusminusarea'}],"
                + "'epa_normalconf':[{'id':410,'areacustname':'KPI','areascore':60,'weight':60,'scoresystem':301,'evalmode':'1','evaloption':9},"
                + "{'id':411,'areacustname':'Skill','areascore':40,'weight':40,'scoresystem':300,'evalmode':'2','evaloption':9}],"
                + "'epa_plusminusconf':[{'id':420,'evalmode':'2','evaloption':9}],"
                + "'epa_assessform':[{'id':400,'scorecalcway':'2','consistentwitharea':'1','scoresystem':301," + AREAS + "}]}");
    }

    private static RunOperation.Result run(String plugin, String entityName, String rows, String... options)
            throws ReflectiveOperationException {
        return RunOperation.run("kd.opmc.epa.opplugin.web.assessform." + plugin, entityName, "save", rows,
                OpTestSupport.options(options));
    }

    @Test
    public void saveSyncsAreaScoringSystemsResetsPlusMinusAndRefusesBadLimits() throws Exception {
        // The first row saves form 400 on system 300 with limits 120/0, which cover 0..100. The
        // new second row has limits 90/5 against the same range and only area 410, weighted 60.
        RunOperation.Result result = run("AssessFormSaveOp", "epa_assessform",
                "[{'id':400,'scorecalcway':'2','consistentwitharea':'1','scoresystem':300,'evasumlimit':'1',"
                        + "'limitmaxscore':120,'limitminscore':0," + AREAS + "},"
                        + "{'scorecalcway':'2','scoresystem':300,'evasumlimit':'1','limitmaxscore':90,'limitminscore':5,"
                        + "'areaconfentry':[{'areareg':2,'areaconf':410}]}]");

        // The new row fails three checks: 90 is below maxscore 100, 5 is above minscore 0, and a
        // single weight of 60 does not add up to 100%.
        assertEquals(Arrays.asList("“评估表限制最高分”须大于或等于“评分分制”的“基准最高分”。",
                "“评估表限制最低分”须小于或等于“评分分制”的“基准最低分”。",
                "表单中所有的区域“权重”之和须等于100%，请重新设置区域“权重”。"), result.errors.get("new row 2"));
        assertEquals(300L, DataStore.load("epa_normalconf", 410).getLong("scoresystem.id"));
        // With consistentwitharea '1', area 410 is moved to the form's system 300. Its evaloption
        // is cleared because its evalmode is '1', while 411 (evalmode '2') keeps option 9.
        assertNull(DataStore.load("epa_normalconf", 410).get("evaloption"));
        assertEquals(9L, DataStore.load("epa_normalconf", 411).getLong("evaloption"));
        DynamicObject plusMinus = DataStore.load("epa_plusminusconf", 420);
        assertNull(plusMinus.get("evaloption"));
        // The plus-minus area loses its option and has its evalmode set from '2' to '1'.
        assertEquals("1", plusMinus.getString("evalmode"));
        assertEquals(300L, DataStore.load("epa_assessform", 400).getLong("scoresystem.id"));
    }

    @Test
    public void singleAreaWeightMayNotPassTheRatioOption() throws Exception {
        // With limitmaxratio 50, area 410 (weight 60) is over the limit and 411 (weight 40) is
        // not; numaccuracy 2 prints the limit as 50.00.
        RunOperation.Result result = run("validator.SingleNormalScoreValidator", "epa_normalconf", "410,411",
                "scorecalcway=2", "evasumlimit=2", "limitmaxratio=50", "numaccuracy=2", "maxScore=100");

        assertEquals(Collections.singletonList("区域权重不能超过50.00%，请重新设置。"), result.errors.get("row 410"));
        assertEquals(1, result.errors.size());

        // a ratio finer than the precision is rounded half up
        result = run("validator.SingleNormalScoreValidator", "epa_normalconf", "410,411",
                "scorecalcway=2", "evasumlimit=2", "limitmaxratio=50.555", "numaccuracy=2");
        assertEquals(Collections.singletonList("区域权重不能超过50.56%，请重新设置。"), result.errors.get("row 410"));
    }

    @Test
    public void sumPerfLevelMustMapTheFormScoringSystem() throws Exception {
        // Perf level 500 maps only scoring system 300. Form 1 matches it, form 2 (system 301) does
        // not, and form 3 is not checked because issupcalcsum is false.
        DataStore.loadJson("{'epa_assessform':[{'id':1,'scoresystem':300,'sumperflevel':500,'issupcalcsum':true},"
                + "{'id':2,'scoresystem':301,'sumperflevel':500,'issupcalcsum':true},"
                + "{'id':3,'scoresystem':301,'sumperflevel':500,'issupcalcsum':false}],"
                + "'pbs_perflevel':[{'id':500,'scoremapentryentity':[{'scoresystem':300}]}]}");

        RunOperation.Result result = run("validator.SumPerfLevelAndScoreSystemValidator", "epa_assessform", "1,2,3");

        assertEquals(Collections.singletonList("请选择已配置分制与等级映射关系的绩效等级。"), result.errors.get("row 2"));
        assertEquals(1, result.errors.size());
    }

    @Test
    public void areaTotalsFollowTheCalculationWay() throws Exception {
        // SUM: the area scores must add up to the scoring system's maxscore (60 + 40 against 5).
        RunOperation.Result sum = run("validator.SumModeNormalScoreValidator", "epa_assessform",
                "[{'scorecalcway':'1','scoresystem':301,'areaconfentry':[{'areareg':2,'areaconf':410},{'areareg':2,'areaconf':411}]}]");
        // Under sum mode the area scores 60 + 40 = 100 are compared with maxscore 5 of system 301.
        assertEquals(Collections.singletonList("整单分值和需要等于评分分制基准最高分，请重新设置区域分值。"), sum.errors.get("new row 1"));

        // WEIGHT with a ratio limit: 100 lies within 100..120; consistentwitharea "1" reports an
        // option-evaluated area on another scoring system.
        RunOperation.Result ratio = run("validator.SumModeNormalScoreValidator", "epa_assessform",
                "[{'scorecalcway':'2','consistentwitharea':'1','scoresystem':301,'evasumlimit':'2','limitmaxratio':120,"
                        + "'areaconfentry':[{'areareg':2,'areaconf':410},{'areareg':2,'areaconf':411}]},"
                        + "{'scorecalcway':'2','scoresystem':300,'evasumlimit':'2','limitmaxratio':120,'numaccuracy':'1',"
                        + "'areaconfentry':[{'areareg':2,'areaconf':410}]}]");
        assertEquals(Collections.singletonList("请填写Skill的评估选项。"), ratio.errors.get("new row 1"));
        // The second form has only area 410 (weight 60), below 100; its numaccuracy '1' prints
        // both bounds with one decimal.
        assertEquals(Collections.singletonList("整单区域权重和需小于等于“评估表单制定权重限制最高比例”：120.0，大于等于100.0。"),
                ratio.errors.get("new row 2"));
        // Neither form passes, so the plugin stops both saves.
        assertTrue(ratio.passed.isEmpty());
    }

    @Test
    public void eachFormIsJudgedByItsOwnAreasAndARatioFinerThanThePrecisionIsRounded() throws Exception {
        // Saving parameter EPA_PASSFORMVALIDATE with value '1' before the run sets up the waiver
        // case that the next comment describes.
        DataStore.save(DataStore.newRows("pbs_perfparamconfig", "[{'id':990,'number':'EPA_PASSFORMVALIDATE','paramvalue':'1'}]")[0]);
        // 60 + 40 lies above the limit 95.5 (no numaccuracy); the second form has no normal area,
        // so the parameter waives its 100% check although the first form has one.
        RunOperation.Result result = run("validator.SumModeNormalScoreValidator", "epa_assessform",
                "[{'scorecalcway':'2','scoresystem':301,'evasumlimit':'2','limitmaxratio':95.5," + AREAS + "},"
                        + "{'scorecalcway':'2','scoresystem':301,'areaconfentry':[{'areareg':4,'areaconf':420}]}]");

        assertEquals(Collections.singletonList("整单区域权重和需小于等于“评估表单制定权重限制最高比例”：96，大于等于100。"),
                result.errors.get("new row 1"));
        // Only the first form is reported; the second, which has only a plus-minus area, passes.
        assertEquals(1, result.errors.size());
    }
}
