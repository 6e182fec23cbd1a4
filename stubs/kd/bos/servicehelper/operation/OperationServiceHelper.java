// Stand-in for the host platform: runs an entity operation; "save" and "delete" work on the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Keeps every call in a static history. Only save and delete change stored data; delete works by
 * the primary keys read from each entity. The option is kept but not applied, and nothing is
 * returned.
 */
public class OperationServiceHelper {

    private static final List<Operated> HISTORY = new ArrayList<>();

    /**
     * Every operation is kept in the history; other operation keys than save and delete change no data.
     */
    public static void executeOperate(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
        HISTORY.add(new Operated(operationKey, entityNumber, dataEntities, option));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if ("save".equals(operationKey)) {
            BusinessDataWriter.save(entityType, dataEntities);
        } else if ("delete".equals(operationKey)) {
            ISimpleProperty primaryKey = entityType.getPrimaryKey();
            Object[] primaryKeys = new Object[dataEntities.length];
            for (int i = 0; i < dataEntities.length; i++) {
                primaryKeys[i] = primaryKey.getValue((DynamicObject) dataEntities[i]);
            }
            BusinessDataWriter.delete(entityType, primaryKeys);
        }
    }

    public static List<Operated> getHistory() {
        return HISTORY;
    }

    public static class Operated {

        public final String operationKey;
        public final String entityNumber;
        public final Object[] dataEntities;
        public final OperateOption option;

        Operated(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
            this.operationKey = operationKey;
            this.entityNumber = entityNumber;
            this.dataEntities = dataEntities;
            this.option = option;
        }
    }
}
