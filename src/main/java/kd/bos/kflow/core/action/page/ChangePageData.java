/*
 * Writes expression results into fields of a form's data model, either on the form header or on a
 * row of an entry. exec walks up from the named variable: a form view is used directly, while a
 * row object's own index is taken from its extData. If that row's parent is also a row, its index
 * becomes the parent index and the search moves one level higher to find the view. changeModel
 * then evaluates all expressions at once and writes them with the setValue overload that matches
 * the row indexes.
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
import kd.bos.kflow.handler.IExprHandler;

/**
 * 变更页面数据Action
 */
public class ChangePageData extends AbstractAction {

    /**
     * Maps field key to expression. The constructor rejects a null or empty map.
     */
    private final Map<String, IExprHandler> valueMap;

    private final String variableName;

    /**
     * When false, the model writes are bracketed by beginInit/endInit and the view is refreshed
     * field by field afterwards.
     */
    private final boolean triggerUpdateEvt;

    public ChangePageData(final String variableName, final boolean triggerUpdateEvt, final Map<String, IExprHandler> valueMap) {
        checkValueMap(valueMap);
        this.variableName = variableName;
        this.triggerUpdateEvt = triggerUpdateEvt;
        this.valueMap = valueMap;
    }

    @Override
    public void exec(IContext context) throws Exception {
        IVariable variable = context.getVariable(variableName);
        if (variable == null) {
            throw new KFlowException(ErrorCode.ChangePageData, getId(), getName(), String.format("variable [%s] is null.", variableName));
        }
        Object refValue = variable.getUnwrapValue();
        // 支持formView, DynamicObject
        if (!(refValue instanceof IFormView) && !(refValue instanceof DynamicObject)) {
            throw new KFlowException(ErrorCode.ChangePageData, getId(), getName(), String.format("variable [%s] is not supported.", variableName));
        }
        IFormView formView = null;
        // -1 means "not used". Both at -1 addresses the header; only rowIndex set addresses a row
        // of an entry; both set addresses a row under a parent row.
        int rowIndex = -1, parentRowIndex = -1;
        if (refValue instanceof IFormView) formView = (IFormView) refValue;
        else {
            Map<String, Object> extData = variable.getExtData();
            rowIndex = (int) extData.get("index");
            IVariable parentVariable = variable.getParentVariable();
            // 获取父层级
            if (parentVariable.getUnwrapValue() instanceof IFormView) {
                formView = (IFormView) parentVariable.getUnwrapValue();
            }else {
                // Two levels are supported: a row whose parent is a row whose parent holds the
                // view. Deeper nesting leaves formView null, and the check below fails.
                extData = parentVariable.getExtData();
                parentRowIndex = (int) extData.get("index");
                parentVariable = parentVariable.getParentVariable();
                if (parentVariable.getUnwrapValue() instanceof IFormView) {
                    formView = (IFormView) parentVariable.getUnwrapValue();
                }
            }
        }
        if (formView == null)
            throw new KFlowException(ErrorCode.ChangePageData, getId(), getName(), String.format("variable [%s] can not find formView.", variableName));
        changeModel(context, formView, rowIndex, parentRowIndex);
    }

    /**
     * 修改页面数据
     *
     * @param context   上下文
     * @param formView  页面
     * @param rowIndex  子表
     * @param parentRowIndex  父层级子表
     */
    private void changeModel(final IContext context, final IFormView formView, final int rowIndex, final int parentRowIndex) {
        IDataModel model = formView.getModel();
        if (!triggerUpdateEvt) {
            model.beginInit();
        }
        // The init bracket is closed whether or not the writes succeed.
        try {
            // Every expression is evaluated before the first write, so none sees values set
            // earlier in this same action.
            Map<String, Object> resultMap = ExprHandlerUtil.batchInvoke(valueMap, context);
            for (Map.Entry<String, IExprHandler> entry : valueMap.entrySet()) {
                // For example, rowIndex 2 with parentRowIndex 0 writes the field on the third row
                // under the first parent row.
                if (parentRowIndex == -1) {
                    if (rowIndex == -1) {
                        model.setValue(entry.getKey(), resultMap.get(entry.getKey()));
                    } else {
                        model.setValue(entry.getKey(), resultMap.get(entry.getKey()), rowIndex);
                    }
                }else {
                    if (rowIndex != -1) {
                        model.setValue(entry.getKey(), resultMap.get(entry.getKey()), rowIndex, parentRowIndex);
                    }
                }
            }
        } finally {
            if (!triggerUpdateEvt) {
                model.endInit();
            }
        }
        // The refresh runs after endInit and uses the same row addressing as the writes, so the
        // page shows the values that were set while events were held back.
        if (!triggerUpdateEvt) {
            for (Map.Entry<String, IExprHandler> entry : valueMap.entrySet()) {
                if (parentRowIndex == -1) {
                    if (rowIndex == -1) {
                        formView.updateView(entry.getKey());
                    } else {
                        formView.updateView(entry.getKey(), rowIndex);
                    }
                }else {
                    if (rowIndex != -1) {
                        formView.updateView(entry.getKey(), rowIndex, parentRowIndex);
                    }
                }
            }
        }
    }

    /**
     * Rejects a null or empty map with the ChangePageData error code.
     */
    private void checkValueMap(Map<String, IExprHandler> changeMap) {
        if (changeMap == null) {
            throw new KFlowException(ErrorCode.ChangePageData, getId(), getName(), "changeMap can not be null.");
        }
        if (changeMap.size() == 0) {
            throw new KFlowException(ErrorCode.ChangePageData, getId(), getName(), "changeMap value can not be null.");
        }
    }

    @Override
    public String getNodeType() {
        return "ChangePageData";
    }

    @Override
    public String toString() {
        return String.format("%s:%s", getName(), valueMap);
    }
}
