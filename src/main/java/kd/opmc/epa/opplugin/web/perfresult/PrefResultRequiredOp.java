/*
 * Save operation for performance results. It declares the fields that the validator and the copy
 * step read, registers the required-field validator, and copies derived values onto each entity
 * before the transaction. Entities whose datasource equals the external-integration code are left
 * untouched. All others get the cycle type from their scheme; the year, period and name from their
 * activity; the person number; and the organisation, company, position and job names from the
 * employee position relation of their performance file. Unlike the historical variant, each file
 * is fetched with its own service call inside the loop.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.perfresult.PerfResultApplicationService;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;
import kd.opmc.epa.opplugin.web.perfresult.validator.PrefResultRequiredValidator;

/**
 * @description: 考核结果保存
 */
public class PrefResultRequiredOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Both the validator and beforeExecuteOperationTransaction read these fields, so removing
        // a key here leaves that field unloaded for them.
        args.getFieldKeys().add("activity");
        args.getFieldKeys().add("score");
        args.getFieldKeys().add("perflevelf7");
        args.getFieldKeys().add("assesslevel");
        args.getFieldKeys().add("rankresultentity.rankdimension");
        args.getFieldKeys().add("rankresultentity.dimensionname");
        args.getFieldKeys().add("rankresultentity.ranking");
        args.getFieldKeys().add("rankresultentity.totalrankpeople");
        args.getFieldKeys().add("overallresultentity.roletype");
        args.getFieldKeys().add("overallresultentity.assessuser");
        args.getFieldKeys().add("overallresultentity.overall");
        args.getFieldKeys().add("datasource");
        args.getFieldKeys().add("schemef7");
        args.getFieldKeys().add("person");
        args.getFieldKeys().add("perffilef7");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new PrefResultRequiredValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        PerfResultApplicationService perfResultApplicationService = new PerfResultApplicationService();

        for (DynamicObject dataEntity : dataEntities) {
            // 数据来源为对接：跳过字段同步
            if (HRStringUtils.equals(dataEntity.getString("datasource"), DataSourceEnum.EXT_INTEGRATION.getCode())) {
                // Integrated records keep the values supplied with them; none of the copies below
                // are applied.
                continue;
            }
            /*
                根据考核方案获取“考核方案对应的周期类型”，设置到
                “考核结果”的“周期类型”字段上；
             */
            long cycleTypeId = dataEntity.getDynamicObject("schemef7").getDynamicObject("cycletype").getLong("id");
            // 同步【考核活动】相关字段，已有的字段发生修改，保存事件中进行同步
            Object year = dataEntity.getDynamicObject("activity").get("year");
            String assessPeriod = dataEntity.getDynamicObject("activity").getString("period");
            String activityName = dataEntity.getDynamicObject("activity").getString("name");
            String personNumber = dataEntity.getDynamicObject("person").getString("number");
            dataEntity.set("cycletype", cycleTypeId);
            dataEntity.set("year", year);
            dataEntity.set("assessperiod", assessPeriod);
            // period keeps the text after the first four characters of the activity period; for
            // example, an assessperiod of ABCD01 gives 01. A value shorter than four characters
            // makes substring throw.
            dataEntity.set("period", assessPeriod.substring(4));
            dataEntity.set("activityname", activityName);
            dataEntity.set("personNumber", personNumber);
            //"行政组织"，"任职公司"，"职位"，"职务"字段通过业绩档案获取
            Long perfId = dataEntity.getDynamicObject("perffilef7").getLong("id");
            // One query per entity; the first returned record is used, so an empty result makes
            // perfList[0] throw ArrayIndexOutOfBoundsException.
            DynamicObject[] perfList = perfResultApplicationService.getPerffileListByIds(Collections.singletonList(perfId));
            DynamicObject empposrelObject = perfList[0].getDynamicObject("empposrel");
            // Names are read through dotted paths on the empposrel reference and stored as plain
            // text on the result.
            dataEntity.set("adminorgname", empposrelObject.getString("adminorg.name"));
            dataEntity.set("companyname", empposrelObject.getString("company.name"));
            dataEntity.set("positionName", empposrelObject.getString("position.name"));
            dataEntity.set("jobname", empposrelObject.getString("job.name"));

        }


    }


}
