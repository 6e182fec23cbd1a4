// Stand-in for the host platform: the parameters a bill form is shown with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    public BillShowParameter() {
    }
}
