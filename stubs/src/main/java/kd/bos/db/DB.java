/*
 * Stand-in for the host platform's DB: runs statements on the in-memory store. Only the form that
 * the project sends is understood: "delete from <table> where <column> = ?", where the table is
 * an entry table named in the entity schema ("table" of an entry) and the column is the entry
 * field with an "f" in front. Each parameter row removes the entry rows whose field equals its
 * value, from every row of the entity.
 */
package kd.bos.db;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

public class DB {
    private static final Pattern DELETE = Pattern.compile("delete\\s+from\\s+(\\w+)\\s+where\\s+f(\\w+)\\s*=\\s*\\?",
            Pattern.CASE_INSENSITIVE);

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Matcher matcher = DELETE.matcher(sql.trim());
        String[] entry = matcher.matches() ? EntityMetadataCache.getEntryOfTable(matcher.group(1)) : null;
        if (entry == null) {
            throw new IllegalArgumentException("statement not understood by the stand-in: " + sql);
        }
        String field = matcher.group(2);
        for (Object[] params : paramsList) {
            Object value = ((SqlParameter) params[0]).getValue();
            for (DynamicObject row : DataStore.query(entry[0], null)) {
                if (row.getDynamicObjectCollection(entry[1]).removeIf(entryRow ->
                        String.valueOf(entryRow.getLong(field)).equals(String.valueOf(value)))) {
                    DataStore.save(row);
                }
            }
        }
    }
}
