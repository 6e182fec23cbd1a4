// Stand-in for the host platform: the database, as an in-memory store of rows by entity and primary key.
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;

public class BusinessDataWriter {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * A row without a primary key gets a new one. What is stored is a copy of the declared fields and
     * of the entry rows, so later changes to the object are not saved until it is saved again.
     */
    public static void save(IDataEntityType dataEntityType, Object[] dataEntities) {
        Map<Object, DynamicObject> rows = table(dataEntityType.getName());
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        for (Object dataEntity : dataEntities) {
            DynamicObject object = (DynamicObject) dataEntity;
            if (primaryKey.getValue(object) == null) {
                object.set(primaryKey.getName(), NEXT_ID.incrementAndGet());
            }
            DynamicObject row = copyObject(object);
            Object key = primaryKey.getValue(object);
            DynamicObject old = rows.put(key, row);
            TX.onRollback(() -> restore(rows, key, old));
        }
    }

    public static void delete(IDataEntityType dataEntityType, Object[] primaryKeys) {
        Map<Object, DynamicObject> rows = table(dataEntityType.getName());
        for (Object primaryKey : primaryKeys) {
            DynamicObject old = rows.remove(primaryKey);
            TX.onRollback(() -> restore(rows, primaryKey, old));
        }
    }

    /**
     * The stored rows of an entity, in the order they were first saved.
     */
    public static List<DynamicObject> rows(String entityNumber) {
        return new ArrayList<>(table(entityNumber).values());
    }

    /**
     * A value as the store hands it on: the rows of an entry are copied, so the store and the objects
     * in memory share none.
     */
    public static Object copy(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value;
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) value;
        DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        rows.forEach(row -> copies.add(copyObject(row)));
        return copies;
    }

    private static DynamicObject copyObject(DynamicObject object) {
        MainEntityType entityType = object.getDataEntityType();
        DynamicObject copy = new DynamicObject(entityType);
        entityType.getAllFields().keySet().forEach(field -> copy.set(field, copy(object.get(field))));
        return copy;
    }

    private static void restore(Map<Object, DynamicObject> rows, Object primaryKey, DynamicObject old) {
        if (old == null) {
            rows.remove(primaryKey);
        } else {
            rows.put(primaryKey, old);
        }
    }

    private static Map<Object, DynamicObject> table(String entityNumber) {
        return STORE.computeIfAbsent(entityNumber, key -> new LinkedHashMap<>());
    }
}
