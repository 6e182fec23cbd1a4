// Stand-in for the host platform: a data object of an entity type, its values kept by property name.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final MainEntityType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Each entry of the type starts as an empty collection of its rows.
     */
    public DynamicObject(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
        dataEntityType.getEntries().forEach((key, entryType) -> values.put(key, new DynamicObjectCollection(entryType, this)));
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public int getInt(String name) {
        Object value = values.get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    @Override
    public String toString() {
        return String.format("%s%s", dataEntityType.getName(), values);
    }
}
