// Stand-in for the host platform: which controls are bound to which entry of a form.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinderMap {

    private final Map<String, List<String>> map = new HashMap<>();

    /**
     * Entry key in lower case to the keys of the controls bound to that entry.
     */
    public Map<String, List<String>> getMap() {
        return map;
    }

    public void bind(String entryKey, String controlKey) {
        map.computeIfAbsent(entryKey.toLowerCase(), key -> new ArrayList<>()).add(controlKey);
    }
}
