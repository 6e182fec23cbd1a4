// Stand-in for the host platform: an entity type with its fields and entries; "id" is its primary key.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class MainEntityType implements IDataEntityType {

    private static final String PRIMARY_KEY = "id";

    private final String name;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();

    public MainEntityType(String name, String... fieldNames) {
        this.name = name;
        addField(PRIMARY_KEY);
        for (String fieldName : fieldNames) {
            addField(fieldName);
        }
    }

    /**
     * An entry is a field whose value is a collection of rows of entryType.
     */
    public MainEntityType addEntry(String key, MainEntityType entryType) {
        addField(key);
        entries.put(key, entryType);
        return this;
    }

    public Map<String, MainEntityType> getEntries() {
        return entries;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) fields.get(PRIMARY_KEY);
    }

    private void addField(String fieldName) {
        fields.put(fieldName, new ISimpleProperty() {
            @Override
            public Object getValue(Object dataEntity) {
                return ((DynamicObject) dataEntity).get(fieldName);
            }

            @Override
            public String getName() {
                return fieldName;
            }
        });
    }
}
