/*
 * Stand-in for the host platform's KeyValue: a column of an export header (field key, caption,
 * extra data such as the column's writer format, and the column's position).
 */
package kd.bos.entity.datamodel;

public class KeyValue {
    public String key;
    public String value;
    public Object[] extend;
    public int index;

    public KeyValue(String key, String value, Object[] extend, int index) {
        this.key = key;
        this.value = value;
        this.extend = extend;
        this.index = index;
    }
}
