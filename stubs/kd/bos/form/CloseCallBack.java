// Stand-in for the host platform: the plugin and action told when an opened form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
