/*
 * Blocks deletion of assessment schemes that an execute scheme refers to, and deletes the related
 * scheme info for the rest. A single validator asks BaseDataRefrenceHelper which of the records
 * are referenced. Each referenced record gets an error message. Inside the operation transaction,
 * the records being deleted have their scheme info deleted through AssessSchemeApplicationService.
 */
package kd.opmc.epa.opplugin.web.scheme;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

public class SchemeBaseInfoDeleteOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Each primary key is cast to Long, so this assumes the scheme entity has a long
                // key.
                Object[] objects = Arrays.stream(dataEntities).map(a -> (Long) a.getBillPkId())
                        .toArray();
                // 当前实体
                BasedataEntityType entityType = (BasedataEntityType) dataEntities[0].getDataEntity().getDataEntityType();
                // 忽略的被引用实体列表
                Set<String> ignoreRefEntityIds = Arrays.stream(new String[]{"epa_objectscope","epa_assessgroup","epa_activity", "epa_assignmanager", "epa_assessobject"}).collect(Collectors.toSet());
                //考核周期执行计划
                Set<String> checkRefEntityIds = Arrays.stream(new String[]{"epa_executescheme"}).collect(Collectors.toSet());
                // Referencing entities in the ignore set are skipped, and only references from
                // "epa_executescheme" are checked. The result is keyed by primary key.
                Map<Object, BaseDataCheckRefrenceResult> refResultMap = BaseDataRefrenceHelper.checkRefrenced(entityType, objects, ignoreRefEntityIds, checkRefEntityIds, null);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    BaseDataCheckRefrenceResult refResult = refResultMap.get(dataEntity.getBillPkId());
                    // A record with no entry in the result map counts as unreferenced and goes on
                    // to deletion.
                    if (refResult != null && refResult.isRefence()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("已创建考核周期执行计划，不支持删除。",
                                "SchemeBaseInfoDeleteOp_0", "opmc-epa-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();
        List<Long> deleteIdList = Arrays.stream(e.getDataEntities()).map(a -> a.getLong("id")).collect(Collectors.toList());
        // The scheme info is deleted in the transaction of the delete itself, and only for the
        // records that passed every validator, so it rolls back with a failed delete.
        if(!ObjectUtils.isEmpty(deleteIdList)){
            assessSchemeApplicationService.deleteSchemeInfoById(deleteIdList);
        }
    }
}
