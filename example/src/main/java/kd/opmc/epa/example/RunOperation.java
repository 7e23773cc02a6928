/*
 * The start: plays the host's part for one operation. It loads the data file into the store, runs
 * the plugin through the operation pipeline on the given rows, prints each row's errors and the
 * rows that went through, and writes the store back to the data file.
 *
 * Usage: RunOperation <data.json> <plugin class> <entity> <operation key> <ids|@rows.json>
 *                     [name=value ...] [--user=<id>] [--arg=<value>]
 * The rows are stored ids ("1,2") or, after "@", a JSON file of new rows (references as ids).
 * A validator class given in place of the plugin runs as the operation's only validator, with
 * HRDataBaseOp itself as the plugin; --arg is the value for a validator constructor that takes one.
 * An entry import or export plugin (keys "import" and "export") runs on the bill row <id>
 * (EntryImportExport); an import takes sheet=<rows.json>, taskId=<id> and pkId=<id>.
 */
package kd.opmc.epa.example;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class RunOperation {

    /** What an operation gave back: each refused row's messages, the rows that went through, and a failure. */
    public static class Result {
        public final Map<String, List<String>> errors = new LinkedHashMap<>();
        public final List<DynamicObject> passed = new ArrayList<>();
        public String failure;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: RunOperation <data.json> <plugin class> <entity> <operation key> <ids|@rows.json> [name=value ...] [--user=<id>] [--arg=<value>]");
            System.exit(2);
        }
        Path dataFile = Paths.get(args[0]);
        DataStore.loadJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        String rows = args[4].startsWith("@")
                ? new String(Files.readAllBytes(Paths.get(args[4].substring(1))), StandardCharsets.UTF_8) : args[4];
        OperateOption option = OperateOption.create();
        String validatorArg = null;
        for (String arg : Arrays.copyOfRange(args, 5, args.length)) {
            if (arg.startsWith("--user=")) {
                RequestContext.get().setCurrUserId(Long.parseLong(arg.substring("--user=".length())));
            } else if (arg.startsWith("--arg=")) {
                validatorArg = arg.substring("--arg=".length());
            } else {
                option.setVariableValue(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
        Class<?> pluginType = Class.forName(args[1]);
        if (HREntryImportPlugin.class.isAssignableFrom(pluginType) || HREntryExportPlugin.class.isAssignableFrom(pluginType)) {
            EntryImportExport.runAndPrint(args[1], args[2], args[3], Long.parseLong(args[4]), option);
            Files.write(dataFile, DataStore.toJson().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Result result = run(args[1], args[2], args[3], rows, option, validatorArg);
        result.errors.forEach((row, messages) -> messages.forEach(message -> System.out.println(row + ": " + message)));
        if (result.failure != null) {
            System.out.println("failed: " + result.failure);
        }
        System.out.println("passed: " + result.passed.stream().map(row -> String.valueOf(row.getPkValue()))
                .collect(Collectors.joining(", ")));
        Files.write(dataFile, DataStore.toJson().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs one operation on the store. rows is a list of stored ids ("1,2") or a JSON array of new
     * rows.
     */
    public static Result run(String pluginClass, String entityName, String operationKey, String rows,
            OperateOption option) throws ReflectiveOperationException {
        return run(pluginClass, entityName, operationKey, rows, option, null);
    }

    /** As above; a validator class runs on its own, constructed with validatorArg where it takes a value. */
    public static Result run(String pluginClass, String entityName, String operationKey, String rows,
            OperateOption option, String validatorArg) throws ReflectiveOperationException {
        Class<?> type = Class.forName(pluginClass);
        boolean validatorOnly = AbstractValidator.class.isAssignableFrom(type);
        HRDataBaseOp plugin = validatorOnly ? new HRDataBaseOp() : (HRDataBaseOp) type.getDeclaredConstructor().newInstance();
        plugin.setOption(option);
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        DynamicObject[] dataEntities = rows.trim().startsWith("[") ? DataStore.newRows(entityName, rows)
                : Arrays.stream(rows.split(",")).map(id -> load(entityName, Long.parseLong(id.trim())))
                .toArray(DynamicObject[]::new);
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugin.onAddValidators(validatorArgs);
        if (validatorOnly) {
            validatorArgs.addValidator(newValidator(type, validatorArg));
        }
        return execute(plugin, validatorArgs.getValidators(), operationKey, dataEntities, option);
    }

    private static AbstractValidator newValidator(Class<?> type, String value) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        if (constructor.getParameterCount() == 0) {
            return (AbstractValidator) constructor.newInstance();
        }
        Class<?> parameter = constructor.getParameterTypes()[0];
        return (AbstractValidator) constructor.newInstance(parameter == Long.class || parameter == long.class
                ? Long.valueOf(value) : value);
    }

    static Result execute(HRDataBaseOp plugin, List<AbstractValidator> validators, String operationKey,
            DynamicObject[] dataEntities, OperateOption option) {
        Result result = new Result();
        ExtendedDataEntity[] extendedEntities = Arrays.stream(dataEntities).map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new);
        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(dataEntities));
        for (AbstractValidator validator : validators) {
            validator.initialize(extendedEntities, option);
            try {
                validator.validate();
            } catch (RuntimeException e) {
                result.failure = e.getMessage() == null ? e.toString() : e.getMessage();
                return result;
            }
            validator.getErrors().forEach((row, messages) -> {
                valid.remove(row.getDataEntity());
                result.errors.computeIfAbsent(rowName(row.getDataEntity(), dataEntities), name -> new ArrayList<>())
                        .addAll(messages);
            });
        }
        if (valid.isEmpty()) {
            return result;
        }
        DynamicObject[] validEntities = valid.toArray(new DynamicObject[0]);
        try {
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, validEntities);
            plugin.beforeExecuteOperationTransaction(beforeArgs);
            if (beforeArgs.isCancel()) {
                result.failure = beforeArgs.getCancelMessage() == null ? "cancelled by the plugin" : beforeArgs.getCancelMessage();
                return result;
            }
            try (TXHandle tx = TX.required()) {
                try {
                    plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, validEntities));
                    hostAction(operationKey, validEntities);
                    plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, validEntities));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, validEntities));
        } catch (RuntimeException e) {
            result.failure = e.getMessage() == null ? e.toString() : e.getMessage();
            return result;
        }
        result.passed.addAll(valid);
        return result;
    }

    private static DynamicObject load(String entityName, long id) {
        DynamicObject row = DataStore.load(entityName, id);
        if (row == null) {
            throw new IllegalArgumentException("no " + entityName + " row with id " + id);
        }
        return row;
    }

    /** The host's own action for the operation key. */
    private static void hostAction(String operationKey, DynamicObject[] dataEntities) {
        switch (operationKey) {
            case "save":
                Arrays.stream(dataEntities).forEach(DataStore::save);
                break;
            case "delete":
                DataStore.delete(dataEntities[0].getDataEntityType().getName(),
                        Arrays.stream(dataEntities).map(row -> row.getLong("id")).collect(Collectors.toList()));
                break;
            case "submit":
            case "audit":
                for (DynamicObject dataEntity : dataEntities) {
                    dataEntity.set("status", "submit".equals(operationKey) ? "B" : "C");
                    DataStore.save(dataEntity);
                }
                break;
            default:
                break;
        }
    }

    private static String rowName(DynamicObject row, DynamicObject[] dataEntities) {
        long id = row.getLong("id");
        return id != 0L ? "row " + id : "new row " + (Arrays.asList(dataEntities).indexOf(row) + 1);
    }
}
