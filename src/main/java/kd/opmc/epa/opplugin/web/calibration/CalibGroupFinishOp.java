/*
 * Manually finishes calibration groups under one transaction handle. Each group is set to
 * datastatus 30 and saved. CalibGroupDomainService.finishCalibGroup is then called with the group
 * ids, and CalibrationFlowRunDomainService.endCalibrationProcess with the ruproc ids to end the
 * workflow instances. CalibGroupFinishValidator checks the selection first, and ruproc is loaded
 * in onPreparePropertys because the process ids are read from it.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupFinishValidator;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;

/**
 * 手动结束校准
 */
public class CalibGroupFinishOp extends HRDataBaseOp {
    private static final Log LOGGER = LogFactory.getLog(CalibGroupFinishOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("workflow");
        args.getFieldKeys().add("calibactivity");
        args.getFieldKeys().add("nordisruleentry");
        args.getFieldKeys().add("datastatus");
        args.getFieldKeys().add("dividetype");
        args.getFieldKeys().add("number");
        args.getFieldKeys().add("ruproc");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalibGroupFinishValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The finally block always closes this handle, including on the early return for an empty
        // selection and on the error path.
        TXHandle txhandle = TX.required();
        try {
            DynamicObject[] dataEntities = e.getDataEntities();
            // A null or empty selection does no work and saves nothing.
            if (ObjectUtils.isEmpty(dataEntities)) {
                return;
            }
            //更新状态
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                dataEntity.set("datastatus", CalibGroupDataStatusEnum.COMPLETED.getValue());
            }
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroup");
            // The save comes before both domain calls and shares their handle, so a failure in
            // either one rolls back the status change too.
            baseServiceHelper.save(dataEntities);

            //结束校准任务
            List<Long> calibGroupIds = Stream.of(dataEntities)
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
            CalibGroupDomainService calibGroupDomainService = new CalibGroupDomainService();
            calibGroupDomainService.finishCalibGroup(calibGroupIds);

            //校准组结束时，完结对应的校准任务实例（工作流）
            List<Long> ruProcIds = Stream.of(dataEntities)
                    .map(dynamicObject -> dynamicObject.getLong("ruproc.id"))
                    .collect(Collectors.toList());
            CalibrationFlowRunDomainService calibrationFlowRunDomainService = new CalibrationFlowRunDomainService();
            calibrationFlowRunDomainService.endCalibrationProcess(ruProcIds);
        } catch (Exception exception) {
            LOGGER.error("手工结束工作流报错：", exception.getMessage());
            txhandle.markRollback();
            throw new KDBizException(exception.getMessage());
        } finally {
            txhandle.close();
        }
    }

}
