/*
 * Saves the data entities held in a flow variable inside a new transaction. The variable's value
 * may be a single DynamicObject, a data model or form view whose data entity is taken, a List, or
 * a DynamicObject array. All are normalised to a list, and an empty list ends the step. The whole
 * list is written with BusinessDataWriter in one call.
 */
package kd.bos.kflow.core.action.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;

/**
 * 提交变量中的数据实体
 *
 */
public class CommitObject extends AbstractAction {

    private final String variableName;

    public CommitObject(String variableName) {
        this.variableName = variableName;
    }

    @Override
    public void exec(IContext context) throws Exception {
        IVariable variable = context.getVariable(variableName);
        if (variable == null) {
            throw new KFlowException(
                    ErrorCode.CommitDataEntity,
                    this.getId(),
                    this.getName(),
                    String.format("variable [%s] is null.", variableName));
        }
        IFlowValue flowValue = variable.getValue();
        List<DynamicObject> list;
        // The raw value is used rather than the unwrapped one, so each supported container type is
        // handled by its own branch.
        Object refValue = flowValue.getValue();
        if (refValue instanceof DynamicObject) {
            list = Collections.singletonList((DynamicObject) refValue);
        } else if (refValue instanceof IDataModel) {
            list = Collections.singletonList(((IDataModel) refValue).getDataEntity());
        } else if (refValue instanceof IFormView) {
            list = Collections.singletonList(((IFormView) refValue).getModel().getDataEntity());
        } else if (refValue instanceof List) {
            // List elements are not checked; the entity type of the first element is used for all
            // of them when saving.
            list = (List) refValue;
        } else if (refValue instanceof DynamicObject[]) {
            DynamicObject[] array = (DynamicObject[]) refValue;
            list = Arrays.asList(array);
        } else {
            throw new KFlowException(
                    ErrorCode.CommitDataEntity,
                    this.getId(),
                    this.getName(),
                    String.format("variable [%s] with type [%s] is not supported.",
                            variableName,
                            flowValue.getRealType() == null ? null : flowValue.getRealType().getName()));
        }
        if (list.isEmpty()) {
            return;
        }
        // TX.requiresNew opens a new transaction handle, and try-with-resources closes it on every
        // path.
        try(TXHandle txh = TX.requiresNew()) {
            try {
                /* 保存数据实体 */
                BusinessDataWriter.save(list.get(0).getDataEntityType(), list.toArray());
                txh.commit();
            } catch (Throwable e) {
                // Rollback is marked only when isRollback() reports true; the failure is always
                // rethrown as a KFlowException carrying the original cause.
                if(isRollback()) {
                    txh.markRollback();
                }
                throw new KFlowException(
                        ErrorCode.CommitDataEntity,
                        this.getId(),
                        this.getName(),
                        String.format("variable [%s] commit error.", variableName),
                        e);
            }
        }
    }

    @Override
    public String getNodeType() {
        return "CommitDataEntity";
    }

}
