package kd.bos.kflow.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kflow.api.FlowParam;
import kd.bos.kflow.api.IFlowService;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.ServiceResult;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.Context;
import kd.bos.kflow.core.Flow;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.ValueTypeUtil;

/**
 * 流程服务: runs the flows the host registered, by resId. CallFlow gets it as "KFlowService".
 */
public class KFlowService implements IFlowService {

    /**
     * Concurrent, so flows can be registered while others run. Every call shares the registered
     * Flow but gets a Context of its own.
     */
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();

    public void register(String resId, Flow flow) {
        // Registering the same resId again replaces the earlier flow.
        flows.put(resId, flow);
    }

    /**
     * Each param becomes a variable of the new context under its own name; the flow's result or
     * its error comes back in the ServiceResult.
     */
    @Override
    public ServiceResult executeByRefId(String resId, Map<String, FlowParam> params) {
        Flow flow = flows.get(resId);
        // An unknown resId yields a failed result rather than an exception. CallTest expects
        // FlowExecute for it.
        if (flow == null) {
            String msg = String.format("flow [%s] is not found.", resId);
            return ServiceResult.fail(ErrorCode.FlowExecute, msg, new KFlowException(ErrorCode.FlowExecute, msg));
        }
        Context context = new Context(flow);
        // The map's keys are not used; each variable takes its name from param.getName(). params
        // must not be null.
        for (FlowParam param : params.values()) {
            context.setVariable(param.getName(), ValueTypeUtil.createFlowValue(param));
        }
        try {
            IFlowValue result = flow.exec(context);
            return ServiceResult.success(result, flow.getRetValueType());
        } catch (KFlowException e) {
            return ServiceResult.fail(e.getCodeType(), e.getMessage(), e);
        } catch (Exception e) {
            return ServiceResult.fail(ErrorCode.FlowExecute, e.getMessage(), e);
        }
    }
}
