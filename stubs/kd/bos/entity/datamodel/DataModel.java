// Stand-in for the host platform: a data model over one data object, keeping the keys of the fields changed with events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class DataModel implements IDataModel {

    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<String> changedKeys = new ArrayList<>();
    private boolean initializing;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * A sub-entry's rows are those under the current row of its parent entry; an unknown key gives null.
     */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (dataEntityType().getEntries().containsKey(entryKey)) {
            return (DynamicObjectCollection) dataEntity.get(entryKey);
        }
        for (Map.Entry<String, MainEntityType> entry : dataEntityType().getEntries().entrySet()) {
            if (entry.getValue().getEntries().containsKey(entryKey)) {
                DynamicObject parentRow = getEntryEntity(entry.getKey()).get(currentRows.getOrDefault(entry.getKey(), 0));
                return (DynamicObjectCollection) parentRow.get(entryKey);
            }
        }
        return null;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        renumber(rows);
        return row;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(new DynamicObject(rows.getDynamicObjectType()));
        renumber(rows);
        return rows.size() - 1;
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        fireChange(key);
    }

    /**
     * The field is set in the first entry whose row type has it.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        for (Map.Entry<String, MainEntityType> entry : dataEntityType().getEntries().entrySet()) {
            if (entry.getValue().getAllFields().containsKey(key)) {
                getEntryEntity(entry.getKey()).get(row).set(key, value);
                fireChange(key);
                return;
            }
        }
    }

    /**
     * The field is set in the first sub-entry whose row type has it.
     */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        for (Map.Entry<String, MainEntityType> entry : dataEntityType().getEntries().entrySet()) {
            for (Map.Entry<String, MainEntityType> subEntry : entry.getValue().getEntries().entrySet()) {
                if (subEntry.getValue().getAllFields().containsKey(key)) {
                    DynamicObject parent = getEntryEntity(entry.getKey()).get(parentRow);
                    ((DynamicObjectCollection) parent.get(subEntry.getKey())).get(row).set(key, value);
                    fireChange(key);
                    return;
                }
            }
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /**
     * Each index is removed once, highest first, so indexes refer to the rows before deletion.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entryKey);
        int[] sorted = IntStream.of(rows).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
        renumber(entryRows);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        renumber(rows);
    }

    /**
     * The keys of the fields set outside beginInit/endInit, one per change event.
     */
    public List<String> getChangedKeys() {
        return changedKeys;
    }

    private MainEntityType dataEntityType() {
        return dataEntity.getDataEntityType();
    }

    private void fireChange(String key) {
        if (!initializing) {
            changedKeys.add(key);
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
