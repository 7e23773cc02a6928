/*
 * Saves coorganizer entries, and for a new entry splits one comma-separated business value into
 * one entry per business. CoorganizerValidator first rejects duplicates.
 * beforeExecuteOperationTransaction keeps the first business on the entity being saved and
 * deep-clones that entity for each further business, saving the clones through
 * ActEvalObjManageApplicationService. afterExecuteOperationTransaction syncs attachments only when
 * the before step flagged a new entry. Both transaction steps act only when exactly one entity is
 * submitted.
 */
package kd.opmc.epa.opplugin.web.activitymanage.coorganizer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.opplugin.web.activitymanage.coorganizer.validate.CoorganizerValidator;

public class CoorganizerSaveOp extends HRDataBaseOp {

    /**
     * Set in the before step when the entity's id is 0, and read in the after step to decide
     * whether attachments are synced.
     */
    private boolean isAddNew = false;

    /**
     * 设置校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new CoorganizerValidator());
    }

    /**
     * 业务字段提前处理
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] coorganizerDys = e.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // A batch of zero or of several entities skips the split entirely.
        if (coorganizerDys.length != 1){
            return;
        }
        DynamicObject coorganizerDy = coorganizerDys[0];
        // 新增时 业务字段 拆分为多字段 ，保存后同步附件
        Long id = coorganizerDy.getLong("id");
        // An id of 0 marks an entity not yet saved, and that is the only case that gets split.
        if (id ==0){
            isAddNew = true;
            String businessStr = coorganizerDy.getString("business");
            String[] businessArr = businessStr.split(",");
            // Empty pieces are dropped, so "a,,b," yields [a, b]. The current entity gets
            // thisbusiness a and one clone gets b.
            List<String> businessList = Arrays.stream(businessArr)
                    .filter(business -> !HRStringUtils.isEmpty(business))
                    .collect(Collectors.toList());

            //多业务行深拷贝
            coorganizerDy.set("thisbusiness", businessList.get(0));
            // The array has one slot for each business after the first, filled from index 0 as i
            // runs from 1.
            DynamicObject[] coorganizers = new DynamicObject[businessList.size()-1];
            for(int i = 1; i < businessList.size(); i++){
                // Each clone is taken from the entity after its thisbusiness was set, then given
                // its own business value.
                DynamicObject newObj = (DynamicObject)new CloneUtils(false, true).clone(coorganizerDy);
                newObj.set("thisbusiness", businessList.get(i));
                coorganizers[i-1] = newObj;
            }
            // With a single business the array is empty and no extra save happens.
            if(businessList.size()>1){
                actEvalObjManageApplicationService.saveCoorganizer(coorganizers);
            }
        }
    }

    /**
     * 附件同步
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (!isAddNew ){
            return;
        }
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        DynamicObject[] coorganizerDys = e.getDataEntities();
        // The same one-entity rule as in the before step applies here.
        if (coorganizerDys.length != 1){
            return;
        }
        DynamicObject coorganizerDy = coorganizerDys[0];
        // Attachments are synced from the entity saved by this operation; the clones saved in the
        // before step are not passed here.
        actEvalObjManageApplicationService.syncAttach(coorganizerDy);

    }

}
