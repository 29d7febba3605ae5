// Stand-in for the host platform: the metadata of an icon.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {
    public VectorAp() {
        super("vector");
    }
}
