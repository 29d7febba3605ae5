// Stand-in for the host platform: what to show when a form is opened on a phone.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
