// Stand-in for the host platform: the parameters a parameter form is shown with.
package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

public class ParameterShowParameter extends FormShowParameter {

    public ParameterShowParameter() {
    }
}
