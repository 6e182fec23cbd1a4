// Stand-in for the host platform: the parameters a mobile form is shown with.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {

    public MobileFormShowParameter() {
    }
}
