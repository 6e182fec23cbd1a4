/*
 * Adds one row to a page entry and fills its fields from expressions. exec resolves the named
 * variable either to a form view or to a row object whose parent variable holds the view. It then
 * picks the insertion point from positionType, evaluates every value expression and writes the
 * results into the new row. When the variable is a row, that row is first made current and its
 * index is passed as the parent row index on each write.
 */
package kd.bos.kflow.core.action.page;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.ExprHandlerUtil;
import kd.bos.kflow.core.util.VariableUtil;
import kd.bos.kflow.enums.PositionType;
import kd.bos.kflow.handler.IExprHandler;

/**
 * add pageEntry 类
 */
public class AddPageEntry extends AbstractAction {

    private final String variableName;

    private final String targetEntry;

    private final PositionType positionType;

    private final IExprHandler rowIndexHandler;

    /**
     * Maps field key to expression. The constructor rejects a null or empty map, so exec always
     * writes at least one field.
     */
    private final Map<String, IExprHandler> valueMap;

    public AddPageEntry(final String variableName, final String targetEntry, final PositionType positionType,
                       final IExprHandler rowIndexHandler, final Map<String, IExprHandler> valueMap) {
        checkValueMap(valueMap);
        this.variableName = variableName;
        this.targetEntry = targetEntry;
        this.positionType = positionType;
        this.rowIndexHandler = rowIndexHandler;
        this.valueMap = valueMap;
    }

    @Override
    public void exec(IContext context) throws Exception {
        IVariable variable = context.getVariable(variableName);
        if (variable == null) {
            throw new KFlowException(ErrorCode.AddPageEntry, getId(), getName(), String.format("variable [%s] is null.", variableName));
        }
        // A missing variable and a null unwrapped value each fail fast, with different messages.
        Object refValue = variable.getUnwrapValue();
        if (refValue == null) {
            throw new KFlowException(ErrorCode.AddPageEntry, getId(), getName(), String.format("variable [%s] flowValue is null.", variableName));
        }
        IFormView formView = null;
        Map<String, Object> extData = null;
        // IFormView 或子表行的DynamicObject
        if (refValue instanceof IFormView) formView = (IFormView) refValue;
        else if (refValue instanceof DynamicObject){
            // extData is set only for a row variable; it carries the row's "index" and the
            // "variableName" used below. If the row's parent does not hold a form view, formView
            // stays null and the check just after fails.
            extData = variable.getExtData();
            IVariable parentVariable = variable.getParentVariable();
            if (parentVariable.getUnwrapValue() instanceof IFormView)
                formView = (IFormView) parentVariable.getUnwrapValue();
        } else {
            throw new KFlowException(ErrorCode.AddPageEntry, getId(), getName(), String.format("variable [%s] value with type [%s] is not support.", variableName, refValue.getClass()));
        }
        if (formView == null)
            throw new KFlowException(ErrorCode.AddPageEntry, getId(), getName(), String.format("variable [%s] can not find formView.", variableName));
        IDataModel dataModel = formView.getModel();
        if (extData != null) {
            // The second dot-separated part of the row variable's name is taken as the entry key,
            // e.g. a name "a.b" gives "b". That row is made current there before inserting.
            String[]  props = extData.get("variableName").toString().split("\\.");
            dataModel.setEntryCurrentRowIndex(props[1], (Integer)extData.get("index"));
        }
        int insertRowNumber;
        switch (positionType) {
            case Start:
                // Start inserts before the first row, at index 0.
                insertRowNumber = dataModel.insertEntryRow(targetEntry, 0);
                break;
            case Custom:
                Object invoke = rowIndexHandler.invoke(VariableUtil.getValues(context.getVariables()));
                // The custom index expression is evaluated against the current variable values and
                // must yield an Integer. Any other type, including a Long, is rejected.
                if (invoke instanceof Integer){
                    int customRowIndex = (Integer) rowIndexHandler.invoke(VariableUtil.getValues(context.getVariables()));
                    insertRowNumber = dataModel.insertEntryRow(targetEntry, customRowIndex);
                }else {
                    throw new KFlowException(ErrorCode.AddPageEntry, getId(), getName(), "自定义行号表达式返回类型不是整数，请修改表达式。");
                }
                break;
            default:
                // Any other position appends a new row. The returned index is where the values are
                // written.
                insertRowNumber = dataModel.createNewEntryRow(targetEntry);
                break;
        }
        // All expressions are evaluated before any write, so none of them sees values set by this
        // action.
        Map<String, Object> resultMap = ExprHandlerUtil.batchInvoke(valueMap, context);
        for (Map.Entry<String, IExprHandler> entry : valueMap.entrySet()) {
            if (extData != null){
                // For a row variable, the row index from extData is passed as the fourth,
                // parent-row argument.
                dataModel.setValue(entry.getKey(), resultMap.get(entry.getKey()), insertRowNumber, ((Integer)extData.get("index")).intValue());
            }else {
                dataModel.setValue(entry.getKey(), resultMap.get(entry.getKey()), insertRowNumber);
            }
        }
    }

    /**
     * Rejects a null or empty field map with the AddPageEntry error code.
     */
    private void checkValueMap(Map<String, IExprHandler> changeMap) {
        if (changeMap == null) {
            throw new KFlowException(ErrorCode.AddPageEntry, getId(), getName(), "fieldSetting can not be null.");
        }
        if (changeMap.size() == 0) {
            throw new KFlowException(ErrorCode.AddPageEntry, getId(), getName(), "fieldSetting value can not be null.");
        }
    }

    @Override
    public String getNodeType() {
        return "AddPageEntry";
    }

    @Override
    public String toString() {
        return String.format("%s:%s", getName(), valueMap);
    }
}
