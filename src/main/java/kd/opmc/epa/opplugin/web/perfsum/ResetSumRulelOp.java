/*
 * Resets evaluation objects to their default summary rule, and does the work inside a validator.
 * The validator keeps only objects that sit in one of two places. The first is the node given by
 * the prenode operation variable, in the state that node expects. The second is the result-summary
 * node, with a to-be-summed or summing status. The ids of the kept objects go to resetDefaultRule.
 * When the result's operation type is "0", each rejected entity gets a not-found message and each
 * kept entity with a service error gets that error's text. Any other operation type puts one
 * background-processing notice on the first entity. The fields listed in onPreparePropertys are
 * the ones this matching reads.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalErrorInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class ResetSumRulelOp extends HRDataBaseOp {

    public ResetSumRulelOp() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("nodestatus");
        e.getFieldKeys().add("nodeindex");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // When no prenode variable is passed, the value is "". Long.parseLong rejects that
                // with NumberFormatException as soon as an entity is checked.
                String prenode = getOption().getVariableValue("prenode", "");
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                // 被操作数据的数据库主键id
                List<Long> objIds = Arrays.stream(dataEntities).filter(dataEntity -> {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    boolean prevNodeMatch;
                    long preNodeId = Long.parseLong(prenode);
                    // Start-node case, where prenode is 0. The object must have nodeindex 0, an
                    // assessnode id of 0, and a blank nodestatus.
                    if (preNodeId == 0) { // 开始节点
                        prevNodeMatch = objDy.getInt("nodeindex") == 0 && preNodeId == objDy.getLong("assessnode.id")
                                && StringUtils.isBlank(objDy.getString("nodestatus"));
                    } else {
                        // For any other node, the object needs nodeindex of at least 1, the same
                        // assessnode id, and the status that getLastNodeStatus returns for that
                        // node.
                        String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(preNodeId).getStatus();
                        prevNodeMatch = objDy.getInt("nodeindex") >= 1 && preNodeId == objDy.getLong("assessnode.id")
                                && lastNodeStatus.equals(objDy.getString("nodestatus"));
                    }
                    // 结果汇总节点下允许的状态
                    List<String> statusList = Arrays.asList(AssessNodeStatusEnum.TO_BE_MP.getStatus(),
                            AssessNodeStatusEnum.MPING.getStatus());
                    // This second route keeps objects at the PERF_SUM node with status TO_BE_MP or
                    // MPING. For example, an object at PERF_SUM with MPING is kept whatever
                    // prenode is.
                    boolean perfSumMatch = NodeTabMapEnum.PERF_SUM.getNodeId() == objDy.getLong("assessnode.id")
                            && statusList.contains(objDy.getString("nodestatus"));
                    return prevNodeMatch || perfSumMatch;
                }).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());

                // Only the kept ids are passed. The result's operation type then picks between
                // per-object messages and a single notice.
                PerfSumCalResultBo perfSumCalResultBo = actEvalObjManageApplicationService.resetDefaultRule(objIds);
                if ("0".equals(perfSumCalResultBo.getOperationType())) {
                    // 异常信息
                    List<PerfSumCalErrorInfo> errorInfoList = perfSumCalResultBo.getErrorInfoList();
                    // The errors are mapped from evaluation object id to message. Two errors for
                    // the same id would make toMap throw IllegalStateException.
                    Map<Long, String> resultMap = errorInfoList.stream().collect(Collectors.toMap(PerfSumCalErrorInfo::getEvalObjId,
                            PerfSumCalErrorInfo::getErrorMsg));
                    // 填充提示内容
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // 判断是否在汇总试算列表中
                        DynamicObject objDy = dataEntity.getDataEntity();
                        boolean prevNodeMatch;
                        long preNodeId = Long.parseLong(prenode);
                        // The filter test is repeated per entity to find which entities were left
                        // out. It must stay identical to the filter above, or the not-found
                        // message would land on the wrong entities.
                        if (preNodeId == 0) { // 开始节点
                            prevNodeMatch = objDy.getInt("nodeindex") == 0 && preNodeId == objDy.getLong("assessnode.id")
                                    && StringUtils.isBlank(objDy.getString("nodestatus"));
                        } else {
                            String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(preNodeId).getStatus();
                            prevNodeMatch = objDy.getInt("nodeindex") >= 1 && preNodeId == objDy.getLong("assessnode.id")
                                    && lastNodeStatus.equals(objDy.getString("nodestatus"));
                        }
                        // 结果汇总节点下允许的状态
                        List<String> statusList = Arrays.asList(AssessNodeStatusEnum.TO_BE_MP.getStatus(),
                                AssessNodeStatusEnum.MPING.getStatus());
                        boolean perfSumMatch = NodeTabMapEnum.PERF_SUM.getNodeId() == objDy.getLong("assessnode.id")
                                && statusList.contains(objDy.getString("nodestatus"));
                        if (!(prevNodeMatch || perfSumMatch)) {
                            // A rejected entity gets the not-found message, filled with the
                            // person's name and number.
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）： “结果汇总>待汇总”列表中找不到该评估对象，请检查后再执行。",
                                    "ResetSumRulelOp_0", "opmc-epa-opplugin",
                                    new Object[]{dataEntity.getDataEntity().getString("person.name"),
                                            dataEntity.getDataEntity().getString("person.number")}));

                        } else if (!resultMap.isEmpty()) {
                            // The error is looked up by the bill primary key. An entity with no
                            // message or a blank one gets nothing.
                            String message = resultMap.get((Long) dataEntity.getBillPkId());
                            if (StringUtils.isNotBlank(message)) {
                                addErrorMessage(dataEntity, MessageFormat.format("{0}（{1}）：{2}",
                                        dataEntity.getDataEntity().getString("person.name"),
                                        dataEntity.getDataEntity().getString("person.number"),
                                        message));
                            }
                        }
                    }
                } else {
                    // For any operation type other than "0", a single Error-level message goes on
                    // the first entity. Its text says batches over 100 records move to background
                    // processing.
                    addMessage(dataEntities[0], ResManager.loadKDString("超过100条数据，将转后台处理，请稍后查看结果。", "ResetSumRulelOp_1", "opmc-epa-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        });
    }
}
