/*
 * Branches a flow by evaluating one expression over all current variable values in exec, then in
 * getNextSequence returning the first outgoing sequence whose value matches the result, or null if
 * none does.
 */
package kd.bos.kflow.core.gateway;

import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.ISequence;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.util.VariableUtil;
import kd.bos.kflow.handler.ExprHandler;
import kd.bos.kflow.handler.IExprHandler;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 逻辑网关
 *
 */
public class Gateway extends AbstractAction {

	/**
	 * Kept from exec for getNextSequence, so exec must run first; with no handler it stays null
	 * and matches a sequence whose value is null.
	 */
	private Object result;

	private final IExprHandler exprHandler;

	public Gateway(ExprHandler exprHandler) {
		this.exprHandler = exprHandler;
	}

	@Override
	public void exec(IContext context) throws Exception {
		if (exprHandler != null) {
			this.result = exprHandler.invoke(VariableUtil.getValues(context.getVariables()));
		}
	}

	@Override
	public ISequence getNextSequence() {
		for (ISequence sequence : this.getOutList()) {
			if (this.compare(this.result, sequence.getValue())) {
				return sequence;
			}
		}
		return null;
	}

	private boolean compare(Object a, Object b) {
		if (a == null && b == null) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a.getClass() == b.getClass()) {
			return a.equals(b);
		}
		// Differing types are matched by converting the result to the sequence value's class:
		// result 1 against "1" becomes "1" and matches.
		Object newA = ConvertUtils.convert(a, b.getClass());
		return newA.equals(b);
	}

	@Override
	public String getNodeType() {
		return "Gateway";
	}
}
