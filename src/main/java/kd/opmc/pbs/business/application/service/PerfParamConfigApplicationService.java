/*
 * Application service of the performance parameters that a customer sets (pbs_perfparamconfig:
 * one row per parameter, number and paramvalue).
 */
package kd.opmc.pbs.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 绩效参数配置应用服务
 */
public class PerfParamConfigApplicationService {
    /** 未配置的参数取值 */
    private static final String NOT_SET = "0";

    public String getPerfCustomerParamConfig(String paramNumber) {
        DynamicObject[] params = new HRBaseServiceHelper("pbs_perfparamconfig").query("paramvalue",
                new QFilter[]{new QFilter("number", QCP.equals, paramNumber)});
        return params.length == 0 ? NOT_SET : params[0].getString("paramvalue");
    }
}
