/*
 * How a change of a run-time task's cooperators is applied (ActEvalObjManageApplicationService.setCooperator).
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * @description: 协办人操作类型
 */
public enum FlowCooperatorEnum {
    /** 删除协办人：去掉给出的协办人，未给出时去掉全部 */
    DEL_COOPERATOR,
    /** 新增协办人：给出的协办人加入任务 */
    ADD_COOPERATOR,
    /** 调整协办人：任务的协办人换成给出的协办人 */
    ADJUST_COOPERATOR
}
