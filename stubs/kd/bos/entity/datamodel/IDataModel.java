// Stand-in for the host platform: the data model behind a form, a data entity with its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    /**
     * Inserts a new row at row and returns its index.
     */
    int insertEntryRow(String entryKey, int row);

    /**
     * Appends a new row and returns its index.
     */
    int createNewEntryRow(String entryKey);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /**
     * Sets the field of sub-entry row `row` under row parentRow of the parent entry.
     */
    void setValue(String key, Object value, int row, int parentRow);

    void beginInit();

    void endInit();

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryRow(String entryKey, int row);
}
