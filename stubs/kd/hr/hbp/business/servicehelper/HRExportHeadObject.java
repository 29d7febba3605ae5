// Stand-in for the host platform: one column of an Excel export, its field and its title.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private final String fieldKey;
    private final String displayName;

    public HRExportHeadObject(String fieldKey, String displayName) {
        this.fieldKey = fieldKey;
        this.displayName = displayName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getDisplayName() {
        return displayName;
    }
}
