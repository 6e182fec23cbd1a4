// Stand-in for the host platform: the parameters a mobile base data form is shown with.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class MobileBaseShowParameter extends FormShowParameter {

    public MobileBaseShowParameter() {
    }
}
