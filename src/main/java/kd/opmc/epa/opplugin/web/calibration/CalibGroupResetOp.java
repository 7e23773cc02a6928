/*
 * Resets every selected calibration group. Each one gets data status "10", and its id and its
 * process instance id are collected before "ruproc" is cleared. Then the workflow service resets
 * those groups' procedures, calibration records of the old instances' tasks (rutask) are deleted,
 * the member rows of all the groups are zeroed, and the groups are saved last. onPreparePropertys
 * lists the fields the operation needs loaded, including ruproc and datastatus, which are read and
 * written here.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupResetValidator;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * 校准组重置
 */
public class CalibGroupResetOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(CalibGroupResetOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        // ruproc and datastatus are added to the load list because the loop below reads
        // "ruproc.id" and writes both fields.
        args.getFieldKeys().add("workflow");
        args.getFieldKeys().add("calibactivity");
        args.getFieldKeys().add("nordisruleentry");
        args.getFieldKeys().add("ruproc");
        args.getFieldKeys().add("datastatus");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new CalibGroupResetValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        final DynamicObject[] dataEntities = e.getDataEntities();
        ArrayList<Long> calibGroupList = new ArrayList<>();//重置时使用
        // A null or empty selection returns before any workflow, record or member-row change is
        // made.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        ArrayList<Long> ruprocs = new ArrayList<>();
        //重置“数据状态”、清空流程实例
        for (int i = 0; i < dataEntities.length; i++) {
            final DynamicObject dataEntity =  dataEntities[i];
            dataEntity.set("datastatus", CalibGroupDataStatusEnum.TO_BE_CAILB.getValue());
            calibGroupList.add(dataEntity.getLong("id"));
            // The process instance id is captured before the next line clears ruproc; reversing
            // these two lines would lose the id needed for the task lookup.
            ruprocs.add(dataEntity.getLong("ruproc.id"));
            dataEntity.set("ruproc",null);
            LOGGER.info("CalibGroupResetOp: 校准组{}重置清空了流程实例。", dataEntity.getLong("id"));
        }

        //重置流程
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        flowRuSecondDomainService.resetProcs4Calib(calibGroupList);
        //清空校准数据
        FlowRunSupDomainService supDomainService = new FlowRunSupDomainService();
        // All groups' old instances are queried together, and the tasks grouped by instance are
        // flattened into one id list.
        Map<Long, List<DynamicObject>> proTaskMap = supDomainService.queryAllTaskByProIds(ruprocs);
        List<DynamicObject> tasks = proTaskMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        List<Long> taskids = tasks.stream()
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibrecord");
        // Calibration records are deleted through an epa_calibrecord helper by matching the record's
        // task (rutask) against those task ids.
        baseServiceHelper.deleteByFilter(new QFilter[]{new QFilter("rutask","in",taskids)});

        //重置校准组人员数据
        DynamicObject[] calibGroupObjs = new CalibGroupObjDomainService().queryCalibGroupObjById(calibGroupList);
        for(DynamicObject calibGroupObj:calibGroupObjs){
            calibGroupObj.set("csop",0);
            calibGroupObj.set("csopisnull",0);
            calibGroupObj.set("clop","");
            calibGroupObj.set("csopscoresystem",0);
            calibGroupObj.set("csoplevel",0);
        }
        new CalibGroupObjDomainService().saveCalibGroupObjs(calibGroupObjs);
        HRBaseServiceHelper calibGroupServiceHelper = new HRBaseServiceHelper("epa_calibgroup");
        // The groups themselves are saved last, persisting status "10" and the cleared process
        // link set in the loop.
        calibGroupServiceHelper.save(dataEntities);
    }
}
