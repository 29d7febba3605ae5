// Stand-in for the host platform: what to show when a bill form is opened on a phone.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
