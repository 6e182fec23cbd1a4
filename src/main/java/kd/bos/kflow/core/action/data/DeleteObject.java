/*
 * Deletes the stored record behind a flow variable. exec requires the variable to exist and to
 * hold a DynamicObject, an IFormView or an IDataModel. It reduces a view to its model's data
 * entity and a model to its data entity, reads the primary key value through the entity type, and
 * deletes that single key with BusinessDataWriter.
 */
package kd.bos.kflow.core.action.data;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;

public class DeleteObject extends AbstractAction {

    /**
     * Name of the context variable whose value identifies the record to delete.
     */
    private final String variableName;

    public DeleteObject(String variableName) {
        this.variableName = variableName;
    }

    @Override
    public void exec(IContext context) throws Exception {

        if (!context.containsVariable(variableName)) {
            throw new KFlowException(ErrorCode.DeleteDataEntity, getId(), getName(), String.format("variable [%s] is null.", variableName));
        }

        IVariable variable = context.getVariable(variableName);
        Object refValue = variable.getUnwrapValue();
        // Any other unwrapped value, including null, fails here before any lookup.
        if (!(refValue instanceof DynamicObject)
                && !(refValue instanceof IFormView)
                && !(refValue instanceof IDataModel)) {
            throw new KFlowException(ErrorCode.DeleteDataEntity, getId(), getName(), String.format("variable [%s] is not supported.", variableName));
        }

        DynamicObject dynamicObject;
        if (refValue instanceof IFormView) {
            dynamicObject = ((IFormView) refValue).getModel().getDataEntity();
        } else if (refValue instanceof IDataModel) {
            dynamicObject = ((IDataModel) refValue).getDataEntity();
        } else {
            dynamicObject = (DynamicObject) refValue;
        }

        IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
        ISimpleProperty pkProperty = dataEntityType.getPrimaryKey();
        Object pkValue = pkProperty.getValue(dynamicObject);
        // Only the stored row for this key is deleted; the variable stays in the context holding
        // the same object.
        BusinessDataWriter.delete(dataEntityType, new Object[]{pkValue});

    }

    @Override
    public String getNodeType() {
        return "DeleteDataEntity";
    }
}
