// Stand-in for the host platform: a list cell being filled; keeps the value to show.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {
    private final Object source;
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData) {
        this.source = source;
        this.rowData = rowData;
    }

    /** The column being filled. */
    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
