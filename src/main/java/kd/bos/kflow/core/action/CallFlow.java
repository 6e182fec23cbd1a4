/*
 * Runs another flow as one step of this flow. Each configured parameter expression is evaluated
 * against the current context, and the values are wrapped as named FlowParam objects. These are
 * handed to the KFlowService flow service by reference id, and a failed result becomes a
 * KFlowException. When the node declares a return type other than Nothing, the returned data is
 * stored as a context variable under variableName, replacing any variable of that name.
 */
package kd.bos.kflow.core.action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kflow.api.FlowParam;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowService;
import kd.bos.kflow.api.ServiceResult;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.object.ServiceParamObject;
import kd.bos.kflow.core.util.ExprHandlerUtil;
import kd.bos.kflow.core.variable.Variable;
import kd.bos.kflow.handler.IExprHandler;
import kd.bos.service.ServiceFactory;

/**
 * 流程服务
 */
public class CallFlow extends AbstractAction {

    /**
     * Name under which ServiceFactory looks up the IFlowService used by exec.
     */
    private final static String SERVICE_NAME = "KFlowService";

    private final String resId;

    private final ValueType retValueType;

    private final List<ServiceParamObject> paramObjects;

    private final String variableName;

    public CallFlow(String variableName, String resId, ValueType retValueType, List<ServiceParamObject> paramObjects) {
        this.variableName = variableName;
        this.resId = resId;
        this.retValueType = retValueType;
        this.paramObjects = paramObjects;
    }

    @Override
    public void exec(IContext context) throws Exception {
        IFlowService flowService = (IFlowService) ServiceFactory.getService(SERVICE_NAME);
        // Parameter names key both maps, so two parameter objects with the same name collapse into
        // one entry, and the later one wins.
        Map<String, IExprHandler> valueMap = new HashMap<>(paramObjects.size());
        for(ServiceParamObject serviceParamObject : paramObjects) {
            valueMap.put(serviceParamObject.getParamName(), serviceParamObject.getExprHandler());
        }
        Map<String, Object> params = ExprHandlerUtil.batchInvoke(valueMap, context);
        Map<String, FlowParam> flowObjectMap = new HashMap<>(paramObjects.size());
        for(ServiceParamObject serviceParamObject : paramObjects) {
            flowObjectMap.put(serviceParamObject.getParamName(),
                    new FlowParam(serviceParamObject.getParamName(),
                            serviceParamObject.getValueType(),
                            params.get(serviceParamObject.getParamName())));
        }
        // resId picks the flow to run, and parameters reach it by name, not by position.
        ServiceResult result = flowService.executeByRefId(this.resId, flowObjectMap);
        if (!result.getSuccess()) {
            // The service's error code string is mapped back to an ErrorCode, and the node's id
            // and name are recorded in the message.
            throw new KFlowException(
                    ErrorCode.getErrorCode(result.getErrorCode()),
                    String.format("id:%s,name:%s", this.getId(), this.getName()),
                    result.getError());
        }

        if (this.retValueType != ValueType.Nothing) {
            /* 设置变量 */
            Variable variable = new Variable(variableName, result.getData());
            context.setVariable(variableName, variable);
        }
    }

    @Override
    public String getNodeType() {
        return "CallFlow";
    }

}
