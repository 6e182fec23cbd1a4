// Stand-in for the host platform: the parameters a report form is shown with.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    public ReportShowParameter() {
    }
}
