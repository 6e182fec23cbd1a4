/*
 * Builds a new in-memory data entity for a flow and stores it as a named context variable. The
 * constructor rejects a null or empty map of field expressions. exec evaluates every expression
 * against the context, creates an empty DynamicObject of the configured entity type, copies each
 * result into the field of the same key, and wraps the object in a FlowData variable. Nothing here
 * writes the object to storage.
 */
package kd.bos.kflow.core.action.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.ExprHandlerUtil;
import kd.bos.kflow.core.value.FlowData;
import kd.bos.kflow.core.variable.Variable;
import kd.bos.kflow.handler.IExprHandler;

public class CreateObject extends AbstractAction {

    private final String entityNumber;
    private final String variableName;
    private final Map<String, IExprHandler> valueMap;

    public CreateObject(String variableName, String entityNumber, Map<String, IExprHandler> valueMap) {

        // Validation runs before any field is assigned, so a bad map fails at construction rather
        // than at the first exec.
        checkValueMap(valueMap);

        this.variableName = variableName;
        this.entityNumber = entityNumber;
        this.valueMap = valueMap;
    }

    @Override
    public void exec(IContext context) throws Exception {

        // A second run with the same context, or any earlier step using this name, makes exec fail
        // instead of replacing the variable.
        if (context.containsVariable(variableName)) {
            throw new KFlowException(ErrorCode.CreateDataEntity, getId(), getName(), String.format("variable [%s] is already exists.", variableName));
        }

        // All expressions are evaluated before the entity is built, so a failing expression leaves
        // no variable behind.
        Map<String, Object> resultMap = ExprHandlerUtil.batchInvoke(valueMap, context);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject dynamicObject = new DynamicObject(entityType);

        for (Map.Entry<String, IExprHandler> entry : valueMap.entrySet()) {
            dynamicObject.set(entry.getKey(), resultMap.get(entry.getKey()));
        }

        Variable variable = new Variable(variableName, new FlowData(dynamicObject));
        context.setVariable(variableName, variable);
    }

    private void checkValueMap(Map<String, IExprHandler> valueMap) {

        if (valueMap == null) {
            throw new KFlowException(ErrorCode.CreateDataEntity, getId(), getName(), "valueMap can not be null.");
        }

        if (valueMap.size() == 0) {
            throw new KFlowException(ErrorCode.CreateDataEntity, getId(), getName(), "valueMap value can not be null.");
        }
    }

    @Override
    public String getNodeType() {
        return "CreateDataEntity";
    }

    @Override
    public String toString() {
        return String.format("%s:%s", this.getName(), valueMap);
    }
}
