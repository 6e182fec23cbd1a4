/*
 * Calls a business service as one flow step. Parameter expressions are evaluated against the
 * context and wrapped as FlowParam objects in the order of paramObjects. They are passed to the
 * service's execute method, either through DispatchServiceHelper for a remote app service or
 * through a local IActionService from ServiceFactory. A failed result becomes a KFlowException,
 * and so does a result whose data does not match its reported type; otherwise the data may be
 * stored as a context variable.
 */
package kd.bos.kflow.core.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kflow.api.FlowParam;
import kd.bos.kflow.api.IActionService;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.ServiceResult;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.object.ServiceParamObject;
import kd.bos.kflow.core.util.ExprHandlerUtil;
import kd.bos.kflow.core.util.ValueTypeUtil;
import kd.bos.kflow.core.variable.Variable;
import kd.bos.kflow.handler.IExprHandler;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 服务调用
 *
 */
public class CallService extends AbstractAction {

    /**
     * Method name used for the remote dispatch call; the local path calls IActionService.execute
     * directly.
     */
    private final static String METHOD_NAME = "execute";

    private final String appId;

    private final String serviceName;

    /**
     * Chooses remote or local invocation; it is unboxed in exec, so a null value fails there with
     * a NullPointerException.
     */
    private final Boolean isRemoting;

    private final ValueType retValueType;

    private final String variableName;

    private final List<ServiceParamObject> paramObjects;

    public CallService(String variableName, String appId, String serviceName, ValueType retValueType,
                       List<ServiceParamObject> paramObjects, Boolean isRemoting) {
        this.appId = appId;
        this.serviceName = serviceName;
        this.retValueType = retValueType;
        this.variableName = variableName;
        this.paramObjects = paramObjects;
        this.isRemoting = isRemoting;
    }

    @Override
    public void exec(IContext context) throws Exception {
        Map<String, IExprHandler> valueMap = new HashMap<>(paramObjects.size());
        for(ServiceParamObject serviceParamObject : paramObjects) {
            valueMap.put(serviceParamObject.getParamName(), serviceParamObject.getExprHandler());
        }
        Map<String, Object> valueList = ExprHandlerUtil.batchInvoke(valueMap, context);

        // Unlike CallFlow, parameters are sent as an ordered array, so each position follows the
        // order of paramObjects; values are still looked up by name from the evaluated map.
        List<FlowParam> params = new ArrayList<>(paramObjects.size());
        for(ServiceParamObject serviceParamObject : paramObjects) {
            params.add(new FlowParam(serviceParamObject.getParamName(),
                    serviceParamObject.getValueType(),
                    valueList.get(serviceParamObject.getParamName()))
            );
        }

        ServiceResult result;
        if(this.isRemoting) {
            // Remote dispatch addresses the service by app id and service name and receives the
            // parameters as an Object array.
            result = (ServiceResult) DispatchServiceHelper.invokeBOSService(this.appId,
                    this.serviceName, METHOD_NAME, params.toArray());
        } else {
            IActionService actionService = (IActionService) ServiceFactory.getService(this.serviceName);
            result = actionService.execute(params.toArray(new FlowParam[0]));
        }
        // Type and data are read before the success check but are only used after it passes.
        ValueType resultType = result.getDataType();
        IFlowValue resultData = result.getData();
        if (!result.getSuccess()) {
            throw new KFlowException(
                    ErrorCode.getErrorCode(result.getErrorCode()),
                    String.format("id:%s,name:%s", this.getId(), this.getName()),
                    result.getError());
        }
        /* 判断返回值是否合法 */
        final boolean checkResult = ValueTypeUtil.checkValue(resultType, resultData);
        // The message uses the class name of the returned data, or null when there is no data.
        if (!checkResult) {
            String resultTypeName = null;
            if (result.getData() != null) {
                resultTypeName = resultData.getClass().getName();
            }
            throw new KFlowException(ErrorCode.ServiceExecute, this.getId(), this.getName(),
                    String.format("[%s] result %s is not %s.", getNodeInfo(),
                            resultTypeName, resultType));
        }

        // The result is stored only when the service reports a type and the node declares one.
        if (resultType != ValueType.Nothing && retValueType != ValueType.Nothing) {
            /* 设置变量 */
            Variable variable = new Variable(variableName, resultData);
            context.setVariable(variableName, variable);
        }
    }

    @Override
    public String getNodeType() {
        return "CallService";
    }

}
