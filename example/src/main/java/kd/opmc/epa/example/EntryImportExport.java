/*
 * The start's part for the entry import and export plugins (operation keys "import" and "export"):
 * it plays the host's entry import/export framework on a bill row opened in a form view.
 * Import: afterInitContext, beforeTemplateValidate, beforeInitValidator, then the validators set
 * to run before the base validation, the base validation (the plugin's unique fields may not
 * repeat), the validators set to run after it; with no row message, beforeBackFillData, after
 * which the bill as filled is saved. The sheet is a JSON array of entry values, numbered from row
 * FIRST_ROW of sheet SHEET. Export: afterInitContext, beforeCreateHeaderColumn on a column per
 * field of the bill's entry that has a display name (its caption), beforeWriteData on a row per
 * entry row.
 */
package kd.opmc.epa.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.ComboProp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public final class EntryImportExport {
    public static final String ENTRY = "entryentity";
    public static final String SHEET = "Sheet1";
    /** The first data row of a sheet: rows 1 and 2 hold the template's captions and field keys. */
    public static final int FIRST_ROW = 3;

    /** What an export wrote: the file name, the custom parameters, the header in column order and the rows. */
    public static class Export {
        public String fileName;
        public Map<String, Object> customParams;
        public List<KeyValue> header;
        public List<Map<String, Object>> rows;
    }

    private EntryImportExport() {
    }

    /** Runs an import ("import": options sheet=<rows.json>, taskId, pkId) or an export of the bill and prints what came back. */
    static void runAndPrint(String pluginClass, String billEntity, String key, long billId, OperateOption option) throws Exception {
        if ("export".equals(key)) {
            Export export = runExport(pluginClass, billEntity, billId);
            System.out.println("file: " + export.fileName + ", custom params: " + export.customParams);
            export.header.forEach(column -> System.out.println("column " + column.index + " " + column.key + ": " + column.value
                    + (prop(column) instanceof ComboProp ? " " + ((ComboProp) prop(column)).getComboItems() : "")));
            for (int i = 0; i < export.rows.size(); i++) {
                Map<?, ?> cells = (Map<?, ?>) export.rows.get(i).get("cells");
                System.out.println("row " + (i + 1) + ": " + export.header.stream()
                        .map(column -> column.key + "=" + ((Map<?, ?>) cells.get(column.key)).get("val")).collect(Collectors.joining(", ")));
            }
            return;
        }
        String sheet = new String(Files.readAllBytes(Paths.get(option.getVariableValue("sheet"))), StandardCharsets.UTF_8);
        ImportLog log = runImport(pluginClass, billEntity, billId, sheet, option.getVariableValue("taskId"), option.getVariableValue("pkId"));
        log.getRowErrors().forEach((sheetName, rows) -> rows.forEach((row, rowLog) -> rowLog.getMessages()
                .forEach(message -> System.out.println(sheetName + " row " + row + ": " + message))));
        if (!log.getRowErrors().isEmpty()) {
            System.out.println("nothing saved");
            return;
        }
        for (DynamicObject record : DataStore.query("epa_calibrecord",
                new QFilter[]{new QFilter("rutask", "=", Long.parseLong(option.getVariableValue("taskId")))})) {
            System.out.println("saved record " + record.getPkValue() + ": actevalobj " + record.getLong("actevalobj.id")
                    + ", csop " + record.get("csop") + ", clop " + record.get("clop") + ", remark " + record.get("remark"));
        }
    }

    private static IDataEntityProperty prop(KeyValue column) {
        return ((FieldHeaderWriterFormat) column.extend[0]).getProp();
    }

    /** Imports the sheet rows into the bill; the log holds each row's messages, and with none the rows were saved. */
    public static ImportLog runImport(String pluginClass, String billEntity, long billId, String sheetJson, String taskId,
            String pkId) throws ReflectiveOperationException {
        HREntryImportPlugin plugin = (HREntryImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        FormView view = new FormView(DataStore.load(billEntity, billId));
        view.getFormShowParameter().setCustomParam("taskId", taskId);
        view.getFormShowParameter().setCustomParam("pkId", pkId);
        AfterInitContextArgs initArgs = new AfterInitContextArgs(view);
        plugin.afterInitContext(initArgs);
        plugin.beforeTemplateValidate(new BeforeTemplateValidateEventArgs(view));
        BeforeInitValidatorEventArgs validatorArgs = new BeforeInitValidatorEventArgs(view);
        plugin.beforeInitValidator(validatorArgs);

        JSONArray sheet = JSON.parseArray(sheetJson);
        List<ImportBillData> rows = new ArrayList<>();
        for (int i = 0; i < sheet.size(); i++) {
            JSONObject data = new JSONObject();
            data.put(ENTRY, sheet.getJSONObject(i));
            rows.add(new ImportBillData(SHEET, FIRST_ROW + i, FIRST_ROW + i, data));
        }
        ImportLog log = new ImportLog();
        validate(validatorArgs, ValidatorOrderEnum.BEFORE, rows, log);
        for (String uniqueField : initArgs.getUniqueFields()) {
            Map<Object, Integer> firstRows = new HashMap<>();
            for (ImportBillData row : rows) {
                Object value = row.getData().getJSONObject(ENTRY).get(uniqueField);
                Integer first = value == null ? null : firstRows.putIfAbsent(value, row.getStartIndex());
                if (first != null) {
                    log.writeRowLog(SHEET, row.getStartIndex(), row.getEndIndex(),
                            uniqueField + " \"" + value + "\" repeats row " + first);
                }
            }
        }
        validate(validatorArgs, ValidatorOrderEnum.AFTER, rows, log);
        if (log.getRowErrors().isEmpty()) {
            try (TXHandle tx = TX.required()) {
                try {
                    plugin.beforeBackFillData(new BeforeBackFillDataEventArgs(view, rows));
                    DataStore.save(view.getModel().getDataEntity());
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
        return log;
    }

    private static void validate(BeforeInitValidatorEventArgs args, ValidatorOrderEnum role, List<ImportBillData> rows, ImportLog log) {
        for (AbstractEntryValidateHandler validator : args.getValidators().values()) {
            if (validator.setValidatorRole() == role) {
                validator.validate(rows, log);
            }
        }
    }

    /** Exports the entry rows of the bill. */
    public static Export runExport(String pluginClass, String billEntity, long billId) throws ReflectiveOperationException {
        HREntryExportPlugin plugin = (HREntryExportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        DynamicObject bill = DataStore.load(billEntity, billId);
        FormView view = new FormView(bill);
        kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs initArgs = new kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs(view);
        plugin.afterInitContext(initArgs);

        List<KeyValue> captions = new ArrayList<>();
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType(billEntity).getProperty(ENTRY).getEntryType().getProperties().values()) {
            if (property.getDisplayName().getLocaleValue().equals(property.getName())) {
                continue; // a field without a display name is not shown on the form
            }
            DynamicProperty prop = property;
            if (property instanceof ComboProp) {
                // a copy, so that the plugin's items do not change the entity's metadata
                prop = new ComboProp(property.getName(), property.getDisplayName().getLocaleValue());
                prop.getComboItems().putAll(property.getComboItems());
            }
            captions.add(new KeyValue(property.getName(), property.getDisplayName().getLocaleValue(),
                    new Object[]{new FieldHeaderWriterFormat(prop)}, captions.size() + 1));
        }
        BeforeCreateHeaderColumnEventArgs headerArgs = new BeforeCreateHeaderColumnEventArgs(view, captions);
        plugin.beforeCreateHeaderColumn(headerArgs);
        Export export = new Export();
        export.header = new ArrayList<>(headerArgs.getFieldCaptions());
        export.header.sort(Comparator.comparingInt(column -> column.index));

        export.rows = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            HashMap<String, HashMap<String, Object>> cells = new HashMap<>();
            for (KeyValue column : export.header) {
                Object value = entry.get(column.key);
                HashMap<String, Object> cell = new HashMap<>();
                cell.put("val", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                cells.put(column.key, cell);
            }
            Map<String, Object> row = new HashMap<>();
            row.put("cells", cells);
            row.put("obj", entry);
            export.rows.add(row);
        }
        plugin.beforeWriteData(new BeforeWriteDataEventArgs(view, export.rows));
        export.fileName = initArgs.getFileName();
        export.customParams = initArgs.getCustomParams();
        return export;
    }
}
