/*
 * After the audit transaction, collects the boid of every entity whose status is C (audited) and
 * passes those ids to the domain service, which syncs them into the hrpi attachment table.
 * Entities with any other status are filtered out and not synced.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

/**
 * @description: 考核结果审核
 */
public class PerfResultAuditOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The filter below reads status, so it must be among the loaded fields; without it no
        // entity would match C.
        e.getFieldKeys().add("status");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 只同步已审核（C）的考核结果
        List<Long> perfResultIds = Arrays.stream(dataEntities)
                .filter(data -> StringUtils.equals("C", data.getString("status")))
                .map(perfResult -> perfResult.getLong("boid"))
                .collect(Collectors.toList());
        PerfResultDomainService perfResultDomainService = new PerfResultDomainService();
        // The list may be empty when no entity in the batch is audited; it is passed on unchanged.
        perfResultDomainService.synToHrpiAttachTable(perfResultIds);
    }
}
