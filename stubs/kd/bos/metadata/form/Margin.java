// Stand-in for the host platform: the margins of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private String left;
    private String right;
    private String bottom;

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("left", left);
        map.put("right", right);
        map.put("bottom", bottom);
        return map;
    }
}
