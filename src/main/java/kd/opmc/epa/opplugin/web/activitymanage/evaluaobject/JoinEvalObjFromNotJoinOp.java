/*
 * Join operation that only makes sure the file, group, start and end cycle, person and current
 * activity fields are loaded for the selected rows.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class JoinEvalObjFromNotJoinOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("perfile");//档案
        args.getFieldKeys().add("assgroup");//组别
        args.getFieldKeys().add("startcycle");//开始周期
        args.getFieldKeys().add("endcycle");//结束周期
        args.getFieldKeys().add("person");//人员
        args.getFieldKeys().add("assgroup");//组别
        args.getFieldKeys().add("activity");//当前考核活动
    }
}
