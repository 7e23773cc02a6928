/*
 * Stand-in for the host platform's ImportLog: the row messages of an import, by sheet and then by a
 * row's first row number. A blank message writes nothing.
 */
package kd.hr.impt.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class ImportLog {
    private final Map<String, Map<Integer, ImportRowErrorLog>> rowErrors = new LinkedHashMap<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        rowErrors.computeIfAbsent(sheetName, name -> new TreeMap<>())
                .computeIfAbsent(startIndex, index -> new ImportRowErrorLog()).getMessages().add(message);
    }

    public Map<String, Map<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }
}
