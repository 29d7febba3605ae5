// Stand-in for the host platform: a control of a form.
package kd.bos.form.control;

public class Control {
    public Control(String key) {
    }
}
