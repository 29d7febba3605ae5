// Stand-in for the host platform: the metadata of a flex panel and the controls in it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public FlexPanelAp() {
        super("flexpanel");
    }

    public List<ControlAp> getItems() {
        return items;
    }

    public void setWrap(boolean wrap) {
        properties.put("wrap", wrap);
    }

    public void setGrow(int grow) {
        properties.put("grow", grow);
    }

    public void setAlignItems(String alignItems) {
        properties.put("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        properties.put("justifyContent", justifyContent);
    }

    /** As the control's map, with the maps of its items in order under "items". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
