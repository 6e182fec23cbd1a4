// Stand-in for the host platform: the parameters a mobile bill form is shown with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class MobileBillShowParameter extends FormShowParameter {

    public MobileBillShowParameter() {
    }
}
