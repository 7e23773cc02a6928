/*
 * Writes imported calibration results onto the evaluation objects handed to this operation and
 * saves them inside the operation's transaction. The "extparam" option variable supplies the
 * activity, node index, level scheme and score system shared by the whole batch. Each object is
 * then taken through four steps. An activity record is built for it. Its current final result is
 * kept and then replaced by the calibrated one. A calibration record is built from it. Completion
 * is marked, which depends on whether the activity's last plan node is a calibration node. The
 * activity records, evaluation objects and calibration records are then saved together.
 */
package kd.opmc.epa.opplugin.web.calibration;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibEvalObjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;

/**
 * <p>
 * @description: 绩效校准-校准结果导入-导入校准结果插件
 */
public class CalibResultImportSaveOP extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(CalibResultImportSaveOP.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

    }

    /**
     * 事务保存逻辑
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The start time is paired with the end time after the saves to log the total cost of the
        // batch.
        long startTimes = System.currentTimeMillis();
        LOG.error("~~~~~~CalibResultImportSaveOP calibResultImport#beginOperationTransaction~~~~~~");

        DynamicObject[] dataEntities = e.getDataEntities();
        // With an empty batch nothing is parsed, built or saved.
        if (dataEntities.length > 0) {
            //获取额外参数：活动、节点序号、等级方案、评分体系
            String extParams = getOption().getVariableValue("extparam");
            Map extParamMap = JSONObject.parseObject(extParams, Map.class);
            Long activityId = (Long) extParamMap.get("activity");
            Integer nodeIndex = (Integer) extParamMap.get("nodeindex");
            Long perfLevelId = (Long) extParamMap.get("perfLevelId");
            Long scoreSystemId = (Long) extParamMap.get("scoreSystemId");

            //声明用于批量保存的动态对象集合
            DynamicObjectCollection activityRecordDyColl = new DynamicObjectCollection();
            DynamicObjectCollection calibRecordColl = new DynamicObjectCollection();
            //当前操作人及操作时间
            long userId = UserServiceHelper.getCurrentUserId();
            Date date = new Date();

            //获取流程信息，并判断流程最后一个节点是否为校准节点
            AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
            DynamicObject activityDy = activityEntityService.queryActivityPAssessNode(activityId);
            DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
            CalibEvalObjApplicationService calibEvalObjService = new CalibEvalObjApplicationService();
            // Only the last plan entry is checked (index 2 when there are three entries), and only
            // once, because every object in the batch belongs to the same activity.
            boolean isLastNode = calibEvalObjService.isCalibNode(timeplanEntry, timeplanEntry.size() - 1);
            PerfCalibrationDomainService perfCalibDomainService = new PerfCalibrationDomainService();
            //循环每条评估对象数据
            for (int i = 0, length = dataEntities.length; i < length; i++) {
                DynamicObject evaObjDy = dataEntities[i];
                //赋值对应活动记录信息
                activityRecordDyColl.add(perfCalibDomainService.addActivityRecord(nodeIndex, evaObjDy, date, userId));
                /**
                 * 赋值最终校准结果（校准维度的bp绩效结果）:
                 * 最终绩效+最终绩效考核方案+最终等级 = 校准后，打分考核系统的等级，重新赋值 FSOP、FLOP、FSOPSOURCE、FSOPSCORESYSTEM、FLOPLEVEL
                 */
                assembleCalibResultInfo(userId, date, evaObjDy, perfLevelId, scoreSystemId);
                //记录导入的校准结果（校准记录）
                calibRecordColl.add(generateCalibRecord(evaObjDy));
                //处理校准完成的评估对象
                calibEvalObjService.assembleCompletedEvaObj(isLastNode, evaObjDy, date, nodeIndex);
            }

            // The three saves below share this transaction, so they commit together or not at all.
            TXHandle txhandle = TX.required();
            try {
                //保存活动记录
                ActivityObjRecordEntityService activityRecordEntity = new ActivityObjRecordEntityService();
                activityRecordEntity.save(activityRecordDyColl);

                //保存评估对象信息
                ActivityEvaluationObjectEntityService activityEvalObjEntity = new ActivityEvaluationObjectEntityService();
                // Saves the same entity array the loop modified in place, including the ocsop/fsop
                // shifts and the completion changes.
                activityEvalObjEntity.save(dataEntities);

                //保存校准结果导入记录
                CalibRecordEntityService calibRecordEntityService = new CalibRecordEntityService();
                calibRecordEntityService.save(calibRecordColl);

                long endTimes = System.currentTimeMillis();
                LOG.error("~~~~~~CalibResultImportSaveOP calibResultImport#beginOperationTransaction~~~~~~Time Cost:{}", (endTimes - startTimes));
            } catch (Exception exc) {
                LOG.error("calibResultImport#beginOperationTransaction", exc);
                txhandle.markRollback();
                throw new KDBizException(exc.getMessage());
            } finally {
                // Closing in finally ends the transaction handle on both the commit path and the
                // rollback path.
                txhandle.close();
            }
        }
    }

    //组装校准结果相关信息
    private void assembleCalibResultInfo(long userId, Date date, DynamicObject evaObjDy, Long perfLevelId, Long scoreSystemId) {
        //处理上次结果：从上次结果中提取信息赋值到前一校准结果上
        evaObjDy.set("modifier", userId);
        evaObjDy.set("modifytime", date);
        // perffilev takes the source version id of the linked performance file.
        evaObjDy.set("perffilev", evaObjDy.get("perffile.sourcevid"));
        evaObjDy.set("ocsop", evaObjDy.get("fsop"));
        evaObjDy.set("oclop", evaObjDy.get("flop"));
        evaObjDy.set("ocsopsource", evaObjDy.get("fsopsource"));
        evaObjDy.set("ocsopscoresystem", evaObjDy.get("fsopscoresystem.id"));
        evaObjDy.set("ocsoplevel", evaObjDy.get("floplevel.id"));
        //校准后绩效信息
        long csoplevel = evaObjDy.getLong("csoplevel.id");
        // Fallback example: if no perfLevelId came in the parameters and the object already has
        // csoplevel id 1001, then 1001 is used for both csoplevel and floplevel; if neither is
        // present, null is written.
        if (csoplevel != 0 && perfLevelId == null) {
            perfLevelId = csoplevel;
        }
        evaObjDy.set("csopscoresystem", scoreSystemId);
        evaObjDy.set("csoplevel", perfLevelId);
        evaObjDy.set("csopsource", AssessScoreAbbrEnum.CSOP.getCode());
        // The final score is replaced only when a calibrated score exists; when csopisnull is
        // true, fsop keeps its previous value while flop is still always replaced by clop.
        if (!evaObjDy.getBoolean("csopisnull")) {
            evaObjDy.set("fsop", evaObjDy.get("csop"));
        }
        evaObjDy.set("flop", evaObjDy.get("clop"));
        evaObjDy.set("fsopsource", AssessScoreAbbrEnum.CSOP.getCode());
        evaObjDy.set("fsopscoresystem", scoreSystemId);
        evaObjDy.set("floplevel", perfLevelId);
    }


    //实体数据生成（本次校准结果）
    private DynamicObject generateCalibRecord(DynamicObject evaObjDy) {
        CalibRecordEntityService calibRecordEntityService = new CalibRecordEntityService();
        // Starts from an empty calibration record so that only the fields set below are filled.
        DynamicObject calibRecord = calibRecordEntityService.generateEmptyDynamicObject();
        calibRecord.set("actevalobj", evaObjDy.get("id"));
        // These calibrated fields were all set by assembleCalibResultInfo just before this call.
        calibRecord.set("csopisnull", evaObjDy.get("csopisnull"));
        calibRecord.set("csop", evaObjDy.get("csop"));
        calibRecord.set("clop", evaObjDy.get("clop"));
        calibRecord.set("csopscoresystem", evaObjDy.get("csopscoresystem"));
        calibRecord.set("csoplevel", evaObjDy.get("csoplevel"));
        // The original and previous-calibration scores are marked null with zero values, so the
        // record holds only this import's result.
        calibRecord.set("ocsopisnull", true);
        calibRecord.set("ocsop", BigDecimal.ZERO);
        calibRecord.set("bcsopisnull", true);
        calibRecord.set("bcsop", BigDecimal.ZERO);
        return calibRecord;
    }


}
