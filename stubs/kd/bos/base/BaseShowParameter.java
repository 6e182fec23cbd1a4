// Stand-in for the host platform: the parameters a base data form is shown with.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    public BaseShowParameter() {
    }
}
