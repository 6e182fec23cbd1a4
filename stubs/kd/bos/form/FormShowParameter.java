// Stand-in for the host platform: the parameters a form is shown with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only the form id, open style, caption, custom parameters and form configuration, as plain
 * fields without checks.
 */
public class FormShowParameter {

    private String formId;
    private OpenStyle openStyle;
    private String caption;
    private final Map<String, Object> customParams = new HashMap<>();
    private FormConfig formConfig;

    public FormShowParameter() {
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }
}
