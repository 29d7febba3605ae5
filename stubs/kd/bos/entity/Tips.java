// Stand-in for the host platform: a tip shown beside a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String triggerType;
    private LocaleString content;

    /**
     * Type, icon and place are ignored in this stub, while the platform's Tips keeps them.
     */
    public void setType(String type) {
    }

    public void setShowIcon(boolean showIcon) {
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setPlace(String place) {
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }
}
