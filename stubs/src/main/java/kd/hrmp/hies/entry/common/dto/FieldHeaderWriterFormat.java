/*
 * Stand-in for the host platform's FieldHeaderWriterFormat: how a header column is written, here
 * the field property behind it (none for a column that the plugin adds).
 */
package kd.hrmp.hies.entry.common.dto;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldHeaderWriterFormat {
    private IDataEntityProperty prop;

    public FieldHeaderWriterFormat() {
    }

    public FieldHeaderWriterFormat(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }
}
