// Stand-in for the host platform: form configurations and form-level controls, registered in memory by the host.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormMetadataCache {

    private static final Map<String, FormConfig> FORM_CONFIGS = new HashMap<>();
    private static final Map<String, Map<String, Object>> CONTROLS = new HashMap<>();

    public static void registerFormConfig(String formId, FormConfig formConfig) {
        FORM_CONFIGS.put(formId, formConfig);
    }

    public static FormConfig getFormConfig(String formId) {
        return FORM_CONFIGS.get(formId);
    }

    public static void registerControl(String formId, String key, Object control) {
        CONTROLS.computeIfAbsent(formId, id -> new HashMap<>()).put(key, control);
    }

    /**
     * Null when nothing is registered under the form and key.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getControl(String formId, String key) {
        return (T) CONTROLS.getOrDefault(formId, new HashMap<>()).get(key);
    }
}
