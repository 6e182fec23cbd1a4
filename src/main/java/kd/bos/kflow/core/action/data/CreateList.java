/*
 * Creates a new flow variable holding a list of entity data, wrapped in a FlowList. When an
 * expression is configured, its result is used as the list. Otherwise an empty
 * DynamicObjectCollection is built for the entity type looked up by entityNumber. The step fails
 * if the variable name is already in use.
 */
package kd.bos.kflow.core.action.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.VariableUtil;
import kd.bos.kflow.core.value.FlowList;
import kd.bos.kflow.core.variable.Variable;
import kd.bos.kflow.handler.IExprHandler;

/**
 * 创建一个List对象--主要针对单据类型
 */
public class CreateList extends AbstractAction {

    private final String entityNumber;

    private final IExprHandler exprHandler;

    private final String variableName;

    public CreateList(String variableName, String entityNumber, IExprHandler exprHandler) {
        this.variableName = variableName;
        this.entityNumber = entityNumber;
        this.exprHandler = exprHandler;
    }

    @Override
    public void exec(IContext context) throws Exception {
        if (context.containsVariable(variableName)) {
            throw new KFlowException(ErrorCode.CreateDataEntityList, this.getId(), this.getName(),
                    String.format("variable [%s] is already exists.", variableName));
        }
        DynamicObjectCollection dynamicObjects;
        if (this.exprHandler != null) {
            Map<String, IFlowValue> flowValueMap = VariableUtil.getValues(context.getVariables());
            // The expression result is cast to DynamicObjectCollection, so any other result type
            // fails here with a ClassCastException.
            dynamicObjects = (DynamicObjectCollection) this.exprHandler.invoke(flowValueMap);
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // entityNumber is only read on this path, where it supplies the element type of the
            // new, empty collection.
            dynamicObjects = new DynamicObjectCollection(entityType, null);
        }
        Variable variable = new Variable(variableName, new FlowList(dynamicObjects));
        context.setVariable(variableName, variable);
    }

    @Override
    public String getNodeType() {
        return "CreateDataEntityList";
    }

    @Override
    public String toString() {
        return String.format("%s:%s", this.getName(), exprHandler);
    }

}
