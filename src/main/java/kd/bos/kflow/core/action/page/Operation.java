/*
 * Runs a named business operation against the target held in a flow variable. exec reads the
 * variable named variableName from the context and picks a path by the runtime type of its value:
 * a single entity, a data model's entity, a form view, or a list or array of entities. Entity
 * targets go to OperationServiceHelper.executeOperate with the entity type name, while a form view
 * invokes the operation itself. Each path builds a fresh OperateOption from valueMap, whose
 * expressions are evaluated against the same context.
 */
package kd.bos.kflow.core.action.page;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.ExprHandlerUtil;
import kd.bos.kflow.handler.IExprHandler;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @see IFormView 操作指定目标模型
 *
 */
public class Operation extends AbstractAction {

	/**
	 * Option variable names mapped to expressions; when null or empty, the operation runs with a
	 * default OperateOption.
	 */
	private final Map<String, IExprHandler> valueMap;

	private final String variableName;

	private final String operationKey;

	public Operation(String variableName, String operationKey, Map<String, IExprHandler> valueMap) {
		this.variableName = variableName;
		this.operationKey = operationKey;
		this.valueMap = valueMap;
	}

	@Override
	public void exec(IContext context) throws Exception {
		IVariable variable = context.getVariable(this.variableName);
		// A missing variable stops the flow with an Operation error, so no operation is attempted.
		if (variable == null) {
			throw new KFlowException(ErrorCode.Operation, this.getId(), this.getName(),
					String.format("variable [%s] is null.", this.variableName));
		}
		IFlowValue flowValue = variable.getValue();
		Object refValue = flowValue.getValue();
		if (refValue instanceof DynamicObject) {
			DynamicObject dynamicObject = (DynamicObject) refValue;
			OperationServiceHelper.executeOperate(this.operationKey, dynamicObject.getDataEntityType().getName(),
					new DynamicObject[] { dynamicObject }, this.buildOperateOption(context));
		} else if (refValue instanceof IDataModel) {
			// A data model is reduced to its root entity, after which it runs like the
			// single-entity branch.
			DynamicObject dynamicObject = ((IDataModel) refValue).getDataEntity();
			OperationServiceHelper.executeOperate(this.operationKey, dynamicObject.getDataEntityType().getName(),
					new DynamicObject[] { dynamicObject }, this.buildOperateOption(context));
		} else if (refValue instanceof IFormView) {
			((IFormView) refValue).invokeOperation(this.operationKey, this.buildOperateOption(context));
		} else if (refValue instanceof List) {
			@SuppressWarnings("unchecked")
			List<DynamicObject> list = (List<DynamicObject>) refValue;
			// The entity type name comes from the first element only, so the list must hold at
			// least one entity.
			OperationServiceHelper.executeOperate(this.operationKey, list.get(0).getDataEntityType().getName(),
					list.toArray(), this.buildOperateOption(context));
		} else if (refValue instanceof DynamicObject[]) {
			DynamicObject[] array = (DynamicObject[]) refValue;
			OperationServiceHelper.executeOperate(this.operationKey, array[0].getDataEntityType().getName(), array,
					this.buildOperateOption(context));
		} else {
			// Any other value, including null, ends here; the message names the value's real type,
			// or null when none is known.
			throw new KFlowException(ErrorCode.Operation, this.getId(), this.getName(),
					String.format("variable [%s] with type [%s] is not supported.", this.variableName,
							flowValue.getRealType() == null ? null : flowValue.getRealType().getName()));
		}
	}

	private OperateOption buildOperateOption(IContext context) {
		OperateOption operateOption = OperateOption.create();
		if (valueMap == null || valueMap.isEmpty()) {
			return operateOption;
		}
		// All expressions are evaluated in one batch before copying, and each result is stored in
		// its string form, so every key needs a non-null result.
		Map<String, Object> resultMap = ExprHandlerUtil.batchInvoke(valueMap, context);
		for (Map.Entry<String, IExprHandler> entry : valueMap.entrySet()) {
			operateOption.setVariableValue(entry.getKey(), resultMap.get(entry.getKey()).toString());
		}
		return operateOption;
	}

	@Override
	public String getNodeType() {
		return "Operation";
	}
}
