/*
 * Domain service of performance results. Audited results are handed on to the person's attachment
 * table (hrpi_perfresult): one row per result, found by the result's boid, created the first time
 * and brought up to date after that.
 */
package kd.opmc.epa.business.domain.perfresult.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 考核结果领域服务
 */
public class PerfResultDomainService {
    /**
     * Used only to log how many results each sync wrote.
     */
    private static final Log LOG = LogFactory.getLog(PerfResultDomainService.class);
    private static final HRBaseServiceHelper PERF_RESULT_HELPER = new HRBaseServiceHelper("epa_perfresult");
    /**
     * Writes into the person attachment table, one row per result boid.
     */
    private static final HRBaseServiceHelper HRPI_PERF_RESULT_HELPER = new HRBaseServiceHelper("hrpi_perfresult");
    /** 同步到人员附属表的考核结果字段 */
    private static final String[] SYN_FIELDS = {"person", "cycletype", "year", "period", "activityname", "score", "assesslevel"};

    /**
     * 将考核结果同步到 hrpi 人员附属表。
     *
     * @param perfResultBoIds 考核结果的 boid
     */
    public void synToHrpiAttachTable(List<Long> perfResultBoIds) {
        // An empty list returns before any query is run.
        if (perfResultBoIds.isEmpty()) {
            return;
        }
        DynamicObject[] perfResults = PERF_RESULT_HELPER.query(String.join(",", SYN_FIELDS),
                new QFilter[]{new QFilter("id", QCP.in, perfResultBoIds)});
        // Existing attachment rows are keyed by boid; if two rows share a boid, the first one
        // returned is updated.
        Map<Long, DynamicObject> attachMap = Arrays.stream(HRPI_PERF_RESULT_HELPER.query("id,boid",
                        new QFilter[]{new QFilter("boid", QCP.in, perfResultBoIds)}))
                .collect(Collectors.toMap(attach -> attach.getLong("boid"), Function.identity(), (first, second) -> first));
        // There is one slot per result found, so boids with no epa_perfresult row produce nothing.
        DynamicObject[] attaches = new DynamicObject[perfResults.length];
        for (int i = 0; i < perfResults.length; i++) {
            long boId = perfResults[i].getLong("id");
            DynamicObject attach = attachMap.get(boId);
            // On the first sync a new row is created and tied to the result by setting boid to the
            // result's id.
            if (attach == null) {
                attach = HRPI_PERF_RESULT_HELPER.generateEmptyDynamicObject();
                attach.set("boid", boId);
            }
            // Every synced field is overwritten from the result, so values edited on the
            // attachment row do not survive a sync.
            for (String field : SYN_FIELDS) {
                attach.set(field, perfResults[i].get(field));
            }
            attaches[i] = attach;
        }
        // New and updated rows are written in a single save.
        HRPI_PERF_RESULT_HELPER.save(attaches);
        LOG.info("synToHrpiAttachTable: " + attaches.length + " perf results synced");
    }

    /**
     * 保存考核结果单据的变更（如申诉、确认状态）。
     */
    public void update(DynamicObject[] perfResults) {
        // The results are saved as given, with no sync; synToHrpiAttachTable must be called
        // separately for the attachment table.
        PERF_RESULT_HELPER.save(perfResults);
    }
}
