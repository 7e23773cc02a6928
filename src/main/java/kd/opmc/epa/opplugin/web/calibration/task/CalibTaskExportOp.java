/*
 * Shapes the export of calibration task entries. afterInitContext stores the calibration group id
 * and builds the file name. beforeCreateHeaderColumn rebuilds the header: name and number go
 * first, some columns are kept, some replaced and some dropped, and six fixed columns are
 * appended. beforeWriteData fills the cells of the columns the header added, using each row's
 * performance file, calibration group object, position relation and the group's level map. The
 * keys the header adds (name, number, bcloptext, ocloptext, description, adminorg, position,
 * jobname, joblevel, jobseq) must match the cells written later.
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;

/**
 * description:
 * 绩效校准-校准任务数据导出
 *
 */
public class CalibTaskExportOp implements HREntryExportPlugin {
    /**
     * Used only to create an empty epa_calibrecord object, so the code rule can produce a number
     * for the file name.
     */
    private static final HRBaseServiceHelper CALIB_RECORD_SERVICE = HRBaseServiceHelper.create("epa_calibrecord");



    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        //获取校准组主键
        Long calibGroupId = (Long) ((DynamicObject) args.getDataModel().getValue("calibgroup")).getPkValue();
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        // The group id is passed to the export under the custom parameter key "group".
        concurrentHashMap.put("group", calibGroupId);
        args.setCustomParams(concurrentHashMap);
        // The file name is the localized prefix, then the export's month and day in MM-dd form,
        // then a code-rule number generated for epa_calibrecord.
        String fileName = ResManager.loadKDString("校准任务数据导出_", "TaskExportPluginOp_2", "opmc-epa-opplugin", new Object[0]);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
        String format = dateFormat.format(System.currentTimeMillis());
        DynamicObject calibRecord = CALIB_RECORD_SERVICE.generateEmptyDynamicObject();
        String number = CodeRuleServiceHelper.getNumber("epa_calibrecord", calibRecord, null);
        String resultFilename = fileName + format + number;
        args.setFileName(resultFilename);

    }


    /**
     * 在创建表头时调用，此处设置导出的字段顺序
     * 【姓名、工号两个前置字段】
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        List<KeyValue> fieldCaptions = args.getFieldCaptions();
        // A new caption list is built and replaces the incoming one at the end, so any incoming
        // column not added here is left out of the export.
        ArrayList<KeyValue> cloneList = new ArrayList<>();
        // Name and number get indexes 1 and 2; seq then starts at 3, so every later column follows
        // them.
        KeyValue nameKeyValue = new KeyValue("name", ResManager.loadKDString("姓名", "TaskExportPluginOp_0", "opmc-epa-opplugin", new Object[0]), new Object[]{new FieldHeaderWriterFormat()}, 1);
        KeyValue numberKeyValue = new KeyValue("number", ResManager.loadKDString("工号", "TaskExportPluginOp_1", "opmc-epa-opplugin", new Object[0]), new Object[]{new FieldHeaderWriterFormat()}, 2);
        cloneList.add(nameKeyValue);
        cloneList.add(numberKeyValue);

        //利用Integer，保持顺序不变
        Integer seq = 3;
        for (KeyValue keyValue : fieldCaptions) {
            String key = keyValue.key;
            // The clop column's combo items are replaced by the group's levels; for example, a
            // level map {"1":"A","2":"B"} gives two items with values "1" and "2" shown as A and
            // B. If the map is null, the column keeps its items.
            if ("clop".equals(key)) {
                //校准组
                DynamicObject calibGroupDyn = (DynamicObject) args.getDataModel().getValue("calibgroup");
                //档位
                DynamicObject perfLevelDyn = calibGroupDyn.getDynamicObject("perflevel");
                Map<String, String> levelMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelDyn, "seq", "levelname");
                if (levelMap != null) {
                    //档位数量是不确定的，按照创建ComboItem的方式处理
                    List<ValueMapItem> combos = new ArrayList<>(10);
                    for (Map.Entry<String, String> seqLevelNameEntry : levelMap.entrySet()) {
                        ValueMapItem item = new ValueMapItem();
                        item.setImageKey(seqLevelNameEntry.getKey());
                        item.setName(new LocaleString(seqLevelNameEntry.getValue()));
                        item.setValue(seqLevelNameEntry.getKey());
                        combos.add(item);
                    }
                    ((ComboProp) ((FieldHeaderWriterFormat) keyValue.extend[0]).getProp()).setComboItems(combos);
                }
            }
            // The performance file number column is kept with index 0, which places it ahead of
            // name and number.
            if ("perffilenumber".equals(key)) {
                //导出绩效档案编号
                KeyValue keyValueClone = new KeyValue(keyValue.key, keyValue.value, keyValue.extend, 0);
                cloneList.add(keyValueClone);
                continue;
            }
            if ("bcsop".equals(key)) {
                KeyValue keyValueClone = new KeyValue(keyValue.key, keyValue.value, keyValue.extend, seq++);
                cloneList.add(keyValueClone);
                continue;
            }
            // The raw bclop column is replaced by a text column, bcloptext; beforeWriteData fills
            // it with the level name.
            if ("bclop".equals(key)) {
                //导出上一环节校准等级
                KeyValue bclop = new KeyValue("bcloptext", ResManager.loadKDString("上一环节校准等级", "TaskExportPluginOp_3", "opmc-epa-opplugin", new Object[0]), new Object[]{new FieldHeaderWriterFormat()}, seq++);
                cloneList.add(bclop);
                continue;
            }
            if ("ocsop".equals(key)) {
                KeyValue keyValueClone = new KeyValue(keyValue.key, keyValue.value, keyValue.extend, seq++);
                cloneList.add(keyValueClone);
                continue;
            }
            // The raw oclop column is replaced by a text column, ocloptext, in the same way as
            // bclop.
            if ("oclop".equals(key)) {
                //导出原始等级
                KeyValue oclop = new KeyValue("ocloptext", ResManager.loadKDString("原始等级", "TaskExportPluginOp_4", "opmc-epa-opplugin", new Object[0]), new Object[]{new FieldHeaderWriterFormat()}, seq++);
                cloneList.add(oclop);
                continue;
            }
            // The entry id and performance file columns never appear in the export.
            if ("entryentity_id".equals(key) || "bclop".equals(key) || "oclop".equals(key) || "perffile".equals(key)) {
                //舍弃以下字段列
                //校准记录分录主键
                continue;
            }

            KeyValue keyValueClone = new KeyValue(keyValue.key, keyValue.value, keyValue.extend, seq++);
            cloneList.add(keyValueClone);
        }

        // Six fixed columns are appended after all the others, continuing seq; for example, if the
        // loop ends at seq 10, description gets 10 and jobseq gets 15. Their cells are filled in
        // beforeWriteData.
        KeyValue description = new KeyValue("description", ResManager.loadKDString("校准说明", "TaskExportPluginOp_5", "opmc-epa-opplugin", new Object[0]), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(description);
        KeyValue adminorg = new KeyValue("adminorg", ResManager.loadKDString("行政组织", "TaskExportPluginOp_6", "opmc-epa-opplugin", new Object[0]), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(adminorg);
        KeyValue position = new KeyValue("position", ResManager.loadKDString("岗位", "TaskExportPluginOp_7", "opmc-epa-opplugin", new Object[0]), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(position);
        KeyValue jobname = new KeyValue("jobname", ResManager.loadKDString("职位", "TaskExportPluginOp_8", "opmc-epa-opplugin", new Object[0]), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(jobname);
        KeyValue joblevel = new KeyValue("joblevel", ResManager.loadKDString("职级", "TaskExportPluginOp_9", "opmc-epa-opplugin", new Object[0]), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(joblevel);
        KeyValue jobseq = new KeyValue("jobseq", ResManager.loadKDString("职位序列", "TaskExportPluginOp_10", "opmc-epa-opplugin", new Object[0]), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(jobseq);

        args.setFieldCaptions(cloneList);
    }

    /**
     * 写入数据前调用，可修改本次导出的数据
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        List<Map<String, Object>> rows = args.getRows();
        // Each row holds "cells", keyed by column key with the value under "val", and "obj", the
        // source entry that values are read from.
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            //填充校准结果等级
            //校准组
            DynamicObject calibGroupDyn = (DynamicObject) args.getDataModel().getValue("calibgroup");
            //档位
            DynamicObject perfLevelDyn = calibGroupDyn.getDynamicObject("perflevel");
            Map<String, String> levelMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelDyn, "seq", "levelname");

            HashMap<String, HashMap<String, Object>> cells = (HashMap<String, HashMap<String, Object>>) row.get("cells");
            DynamicObject obj = (DynamicObject) rows.get(i).get("obj");
            //获取绩效档案
            DynamicObject perffile = obj.getDynamicObject("perffile");
            // When an entry has no performance file, its name, number and job cells are left as
            // the export produced them.
            if (perffile != null) {
                cells.get("name").put("val", ((OrmLocaleValue) perffile.get("name")).getLocaleValue());
                cells.get("number").put("val", perffile.get("billno"));
                // Job, job level and job sequence are written only when set, each as the text for
                // the current locale.
                if (perffile.get("job.name") != null) {
                    cells.get("jobname").put("val", ((OrmLocaleValue) perffile.get("job.name")).getLocaleValue());
                }
                if (perffile.get("joblevel.name") != null) {
                    cells.get("joblevel").put("val", ((OrmLocaleValue) perffile.get("joblevel.name")).getLocaleValue());
                }
                if (perffile.get("jobseq.name") != null) {
                    cells.get("jobseq").put("val", ((OrmLocaleValue) perffile.get("jobseq.name")).getLocaleValue());
                }
            }
            //上一环节校准等级
            HashMap<String, Object> bcloptext = cells.get("bcloptext");
            // The cell exists only because the header added bcloptext. The stored level code is
            // mapped to its name; for example, bclop "2" with the map above gives "B", and a code
            // missing from the map gives null.
            if (bcloptext != null && levelMap != null) {
                bcloptext.put("val", levelMap.get(obj.get("bclop")));
            }
            //原始等级
            HashMap<String, Object> ocloptext = cells.get("ocloptext");
            if (ocloptext != null && levelMap != null) {
                ocloptext.put("val", levelMap.get(obj.get("oclop")));
            }
            //组装校准说明
            cells.get("description").put("val", obj.getDynamicObject("calibgroupobj").get("description"));
            // Admin org and position are read from the position relation only when it and the
            // named field are present.
            DynamicObject empposorgrelDy = obj.getDynamicObject("empposorgrel");
            if (empposorgrelDy != null && empposorgrelDy.get("adminorg.name") != null) {
                cells.get("adminorg").put("val", (((OrmLocaleValue) empposorgrelDy.get("adminorg.name")).getLocaleValue()));
            }
            if (empposorgrelDy != null && empposorgrelDy.get("position.name") != null) {
                cells.get("position").put("val", ((OrmLocaleValue) (empposorgrelDy.get("position.name"))).getLocaleValue());
            }
            // A calibrated score equal to zero is written explicitly as the string "0"; other
            // scores and null are left as they are.
            BigDecimal csop = obj.getBigDecimal("csop");
            if (csop != null && csop.compareTo(BigDecimal.ZERO) == 0) {
                cells.get("csop").put("val", "0");
            }


        }
    }
}
