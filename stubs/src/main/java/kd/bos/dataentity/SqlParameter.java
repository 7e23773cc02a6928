/*
 * Stand-in for the host platform's SqlParameter: the value of a statement's placeholder (its
 * name and type are not kept).
 */
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
