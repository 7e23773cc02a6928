/*
 * Save-time plugin for historical performance results. It registers a validator that requires a
 * score or a level, then fills derived fields on every entity before the transaction. Periods and
 * performance-file ids are first collected from all entities, so the application service is
 * queried once for cycle types and once for files. The results are kept in maps and looked up per
 * entity in the loop. Each entity gets its cycle type from its period, and, when it points to a
 * performance file that was loaded, the employee and depemp from that file.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.perfresult.PerfResultApplicationService;
import kd.opmc.epa.opplugin.web.perfresult.validator.HisPrefResultRequiredValidator;

/**
 * @description: 历史考核结果
 */
public class HisPrefResultRequiredOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new HisPrefResultRequiredValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        PerfResultApplicationService perfResultApplicationService = new PerfResultApplicationService();
        List<String> periods = Arrays.stream(dataEntities)
                .map(data -> data.getString("period")).collect(Collectors.toList());
        //周期期数 = 周期类型
        Map<String, DynamicObject> cycleTypeMap = perfResultApplicationService.getCycleTypeId(periods);
        //业绩档案ID
        List<Long> perfIds = Arrays.stream(dataEntities)
                .map(data -> data.getLong("perffilef7.id")).collect(Collectors.toList());
        // Files are loaded in a single call for the whole batch rather than once per entity.
        DynamicObject[] perfList = perfResultApplicationService.getPerffileListByIds(perfIds);
        //业绩档案Map
        Map<Long, DynamicObject> perfMap = Arrays.stream(perfList)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        for (DynamicObject dataEntity : dataEntities) {
            String period = dataEntity.getString("period");
            // A period with no entry in the map sets cycletype to null rather than keeping the
            // value the entity had.
            DynamicObject cycleType = cycleTypeMap.get(period);
            dataEntity.set("cycletype", cycleType);
                /*
                    在保存事件中，如果“业绩档案”有值，将该档案人员对应的“人员、组织”写到该单据对应
                    的“员工（人员）、员工（组织）”字段上。
                 */
            DynamicObject perfFile = dataEntity.getDynamicObject("perffilef7");
            // Entities without a performance file keep whatever employee and depemp they already
            // hold.
            if (perfFile != null) {
                long perfId = perfFile.getLong("id");
                DynamicObject perfDy = perfMap.get(perfId);
                // Files the service did not return are skipped, leaving employee and depemp
                // unchanged.
                if (!ObjectUtils.isEmpty(perfDy)) {
                    dataEntity.set("employee", perfDy.getDynamicObject("employee"));
                    dataEntity.set("depemp", perfDy.getDynamicObject("depemp"));
                }
            }
        }

    }
}
