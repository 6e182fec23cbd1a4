// Stand-in for the host platform: the configuration of a form, as set by the host.
package kd.bos.form;

public class FormConfig {

    private final String modelType;
    private final boolean hasBinderMap;

    public FormConfig(String modelType, boolean hasBinderMap) {
        this.modelType = modelType;
        this.hasBinderMap = hasBinderMap;
    }

    public String getModelType() {
        return modelType;
    }

    public boolean isHasBinderMap() {
        return hasBinderMap;
    }
}
