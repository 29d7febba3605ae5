// Stand-in for the host platform: the metadata of an image.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
    public ImageAp() {
        super("image");
    }

    public void setHeight(LocaleString height) {
        properties.put("height", height);
    }

    public void setImageKey(String imageKey) {
        properties.put("imageKey", imageKey);
    }
}
