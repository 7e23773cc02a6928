/*
 * Resets the one calibration group that the first selected record points to through "calibgroup".
 * The group is reloaded, its data status goes back to the to-be-calibrated value, its process
 * instance is detached, and it is saved. Then the calibration fields of every member row are
 * zeroed, the workflow service resets the group's procedures, and calibration records whose task
 * (rutask) is one of the tasks of the old process instance are deleted. The process instance id must be
 * captured before "ruproc" is cleared, because the task lookup at the end depends on it.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupObjResetValidator;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

public class CalibGroupObjResetOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(CalibGroupObjResetOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new CalibGroupObjResetValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        final DynamicObject[] dataEntities = e.getDataEntities();
        // Only dataEntities[0] is handled; any further selected records do not reach the reset
        // logic.
        if(dataEntities != null && dataEntities.length > 0){
            final DynamicObject dataEntity = dataEntities[0];
            DynamicObject calibGroupEntity = dataEntity.getDynamicObject("calibgroup");
            Long calibGroupId = calibGroupEntity.getLong("id");
            CalibGroupDomainService calibGroupDomainService = new CalibGroupDomainService();
            // The group is reloaded by id, so the status and process changes below are made on the
            // record the domain service returns rather than on the reference held by the data
            // entity.
            DynamicObject calibGroup = calibGroupDomainService.loadCalibGroup(calibGroupId);
            calibGroup.set("datastatus", CalibGroupDataStatusEnum.TO_BE_CAILB.getValue());
            //清空前先记下流程实例id
            Long ruprocId = calibGroup.getLong("ruproc.id");
            //流程实例id清空掉
            calibGroup.set("ruproc",null);
            LOGGER.info("CalibGroupObjResetOp: 校准组{}重置清空了流程实例。", calibGroup.getLong("id"));
            // The group is saved before the member rows and the workflow reset, so its cleared
            // process link is written in the same transaction.
            calibGroupDomainService.saveCalibGroup(calibGroup);

            // Every member row of the group gets csop, csopisnull, csopscoresystem and csoplevel
            // set to 0 and clop set to an empty string, and all rows are saved in one call.
            DynamicObject[] calibGroupObjs = new CalibGroupObjDomainService().queryCalibGroupObjById(calibGroupId);
            for(DynamicObject calibGroupObj:calibGroupObjs){
                calibGroupObj.set("csop",0);
                calibGroupObj.set("csopisnull",0);
                calibGroupObj.set("clop","");
                calibGroupObj.set("csopscoresystem",0);
                calibGroupObj.set("csoplevel",0);
            }
            new CalibGroupObjDomainService().saveCalibGroupObjs(calibGroupObjs);

            Long id = calibGroup.getLong("id");
            List<Long> calibGroupList= Collections.singletonList(id);
            // The single saved process instance id becomes the only key for the task lookup below.
            List<Long> ruprocList = new ArrayList<>(Collections.singletonList(ruprocId));
            //重置流程
            FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
            flowRuSecondDomainService.resetProcs4Calib(calibGroupList);
            //清空校准数据
            FlowRunSupDomainService supDomainService = new FlowRunSupDomainService();
            // Tasks come back grouped by process instance id; flattening the map values gives one
            // list covering every instance queried.
            Map<Long, List<DynamicObject>> proTaskMap = supDomainService.queryAllTaskByProIds(ruprocList);
            List<DynamicObject> tasks = proTaskMap.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            List<Long> taskIds = tasks.stream()
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
            // Calibration records are removed by matching their task (rutask) against the collected
            // task ids.
            new CalibRecordEntityService().deleteByFilter(new QFilter[]{new QFilter("rutask","in",taskIds)});

        }

    }
}
