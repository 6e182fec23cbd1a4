/*
 * Inserts a new row into an entry collection of a DynamicObject held in a flow variable. exec
 * unwraps the variable named by viewVariable and reads the collection stored under targetEntry. It
 * builds a row of that collection's type, sets the row's fields from evaluated expressions, and
 * inserts it at the start, at the end, or at an index computed by rowIndexHandler. At least one
 * field expression is required when the node is built.
 */
package kd.bos.kflow.core.action.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
 * 增加单据体
 *
 */
public class AddRecordEntry extends AbstractAction {

    /* 视图变量 */
    private final String viewVariable;

    /* 目标单据体 */
    private final String targetEntry;

    /* 放置的占位点 */
    private final PositionType positionType;

    /* 占位点表达式 */
    private final IExprHandler rowIndexHandler;

    /* 存放单据体的值属性 */
    private final Map<String, IExprHandler> valueMap;

    public AddRecordEntry(String viewVariable, String targetEntry,
                          PositionType positionType, IExprHandler rowIndexHandler,
                          Map<String, IExprHandler> valueMap) {
        // Rejects a null or empty field map before any field is assigned.
        checkValueMap(valueMap);
        this.viewVariable = viewVariable;
        this.targetEntry = targetEntry;
        this.positionType = positionType;
        this.rowIndexHandler = rowIndexHandler;
        this.valueMap = valueMap;
    }

    @Override
    public void exec(IContext context) throws Exception {
        DynamicObject entity = getEntityData(context);
        // The targetEntry property is cast to DynamicObjectCollection, so a property holding
        // anything else fails here with a ClassCastException.
        DynamicObjectCollection entry = (DynamicObjectCollection) entity.get(targetEntry);

        /* 创建单据体对象 */
        DynamicObject dynamicObject = buildDynamicObject(context, entry);

        switch (positionType) {
            case Start:
                entry.add(0, dynamicObject);
                break;
            case End:
                entry.add(dynamicObject);
                break;
            case Custom:
                // The index expression's result is cast to int, so it must yield an Integer;
                // rowIndexHandler is only read in this case and is not consulted for Start or End.
                int rowIndex = (int) rowIndexHandler.invoke(VariableUtil.getValues(context.getVariables()));
                entry.add(rowIndex, dynamicObject);
                break;
            default:
                break;
        }
    }

    private void checkValueMap(Map<String, IExprHandler> changeMap) {
        if (changeMap == null) {
            throw new KFlowException(ErrorCode.AddRecordEntry, this.getId(), this.getName(),
                    "fieldSetting can not be null.");
        }

        if (changeMap.size() == 0) {
            throw new KFlowException(ErrorCode.AddRecordEntry, this.getId(), this.getName(),
                    "fieldSetting value can not be null.");
        }
    }

    /**
     * 根据变量名称获取变量的dataEntity
     * @param context 上下文对象
     * @return dataEntity
     */
    private DynamicObject getEntityData(IContext context) {
        // The three checks separate an undefined variable, a null value and a value of another
        // type, each with its own message.
        IVariable variable = context.getVariable(viewVariable);
        if (variable == null) {
            throw new RuntimeException(String.format("variable [%s] is not defined.", viewVariable));
        }
        Object formView = variable.getUnwrapValue();
        if (formView == null) {
            throw new RuntimeException(String.format("variable [%s] value is null.", viewVariable));
        }

        if (!(formView instanceof DynamicObject)) {
            throw new RuntimeException(String.format("variable [%s] value is not DynamicObject.",
                    viewVariable));
        }
        return (DynamicObject) formView;
    }

    private DynamicObject buildDynamicObject(IContext context,
                                             DynamicObjectCollection entryEntity) {
        // The new row takes the type of the target collection, so the keys of valueMap are
        // resolved as properties of that entry type.
        DynamicObject dynamicObject = new DynamicObject(entryEntity.getDynamicObjectType());
        /* 设置属性值 */
        Map<String, Object> resultMap = ExprHandlerUtil.batchInvoke(valueMap, context);
        // All expressions are evaluated together first, then each result is set under its key; a
        // key with no result in the map is set to null.
        for (Map.Entry<String, IExprHandler> entry : valueMap.entrySet()) {
            dynamicObject.set(entry.getKey(), resultMap.get(entry.getKey()));
        }
        return dynamicObject;
    }

    @Override
    public String getNodeType() {
        return "AddRecordEntry";
    }

    @Override
    public String toString() {
        return String.format("%s:%s", this.getName(), valueMap);
    }
}
