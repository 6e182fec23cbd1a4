/*
 * Shows a front-end notification on a form view held in a flow variable. The constructor rejects a
 * null or empty config map. exec evaluates the config's "message" entry as an expression over all
 * current variable values, then picks the notification style from the "notification" entry.
 */
package kd.bos.kflow.core.action.page;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.VariableUtil;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.handler.ExprHandler;
import kd.bos.kflow.handler.IExprHandler;

/**
 * @see IFormView 界面前端消息提示
 *
 */
public class ShowMsg extends AbstractAction {

	private final String variableName;

	/**
	 * Expected keys are "notification" (success, tip or error) and "message" (the expression
	 * source).
	 */
	private final Map<String, String> config;

	public ShowMsg(String variableName, Map<String, String> config) {
		this.checkConfig(config);
		this.variableName = variableName;
		this.config = config;
	}

	@Override
	public void exec(IContext context) throws Exception {
		IVariable variable = context.getVariable(this.variableName);
		if (variable == null) {
			throw new KFlowException(ErrorCode.ShowMessage, this.getId(), this.getName(),
					String.format("variable [%s] is null.", this.variableName));
		}
		IFlowValue flowValue = variable.getValue();
		Object value = flowValue.getValue();
		if (value instanceof IFormView) {
			String notification = config.get("notification");
			// The handler is built anew on every run, so the message reflects the variable values
			// at this moment.
			IExprHandler handler = new ExprHandler(ExprType.Expr, config.get("message"));
			String msg = String.valueOf((Object) handler.invoke(VariableUtil.getValues(context.getVariables())));
			// Any other notification value, or none, shows nothing, though the message is still
			// evaluated.
			if ("success".equals(notification)) {
				((IFormView) value).showSuccessNotification(msg);
			} else if ("tip".equals(notification)) {
				((IFormView) value).showTipNotification(msg);
			} else if ("error".equals(notification)) {
				((IFormView) value).showErrorNotification(msg);
			}
		} else {
			// Only a form view can display a notification; every other value, including null,
			// fails here.
			throw new KFlowException(ErrorCode.ShowMessage, this.getId(), this.getName(),
					String.format("variable [%s] with type [%s] is not supported.", this.variableName,
							flowValue.getRealType() == null ? null : flowValue.getRealType().getName()));
		}
	}

	/**
	 * Checks only that the map exists and is non-empty, not that either expected key is present.
	 */
	private void checkConfig(Map<String, String> showMsgConfig) {
		if (showMsgConfig == null) {
			throw new KFlowException(ErrorCode.ShowMessage, this.getId(), this.getName(),
					"showMsgConfig can not be null.");
		}
		if (showMsgConfig.size() == 0) {
			throw new KFlowException(ErrorCode.ShowMessage, this.getId(), this.getName(),
					"showMsgConfig value can not be null.");
		}
	}

	@Override
	public String getNodeType() {
		return "ShowMsg";
	}
}
