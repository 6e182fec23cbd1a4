/*
 * Tests the CallFlow and CallService nodes against services that are registered once before all
 * tests. These are a KFlowService holding two sub-flows and several lambda action services in
 * ServiceFactory, one of which is also registered through DispatchServiceHelper under an app. Each
 * test builds a flow, runs it, and checks either the result and variables or the code of the
 * KFlowException that the node throws. A failing sub-flow or service therefore has to reach the
 * caller with its own code.
 */
package kd.bos.kflow.core;

import static kd.bos.kflow.core.Flows.expr;
import static kd.bos.kflow.core.Flows.flow;
import static kd.bos.kflow.core.Flows.run;
import static kd.bos.kflow.core.Flows.var;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.kflow.api.FlowParam;
import kd.bos.kflow.api.IActionService;
import kd.bos.kflow.api.ServiceResult;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.action.CallFlow;
import kd.bos.kflow.core.action.CallService;
import kd.bos.kflow.core.action.ChangeVariable;
import kd.bos.kflow.core.action.CreateVariable;
import kd.bos.kflow.core.event.EndEvent;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.object.ServiceParamObject;
import kd.bos.kflow.core.value.FlowBoolean;
import kd.bos.kflow.core.value.FlowNumber;
import kd.bos.kflow.core.value.FlowString;
import kd.bos.kflow.service.KFlowService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

class CallTest {

    private static final List<ServiceParamObject> NONE = Collections.emptyList();

    @BeforeAll
    static void registerServices() {
        KFlowService flowService = new KFlowService();
        ServiceFactory.register("KFlowService", flowService);
        // This sub-flow sets r to n * 2 and returns it, so n = 21 gives 42.
        flowService.register("kf_double", flow(ValueType.Long,
                new CreateVariable("r", ValueType.Long, expr("n * 2")), new EndEvent("r")));
        // This sub-flow changes a variable it never created, which the tests expect to fail with
        // ChangeVariable.
        flowService.register("kf_fails", flow(ValueType.Long, new ChangeVariable("undefined", expr("1"))));

        // The cast requires the second parameter to be a Long object; an Integer there would throw
        // ClassCastException.
        IActionService times = params -> ServiceResult.success(
                new FlowNumber(((Number) params[0].getValue()).longValue() * (Long) params[1].getValue()), ValueType.Long);
        ServiceFactory.register("kf_times", times);
        // The same service is reachable by name alone for the local call and by app plus name for
        // the remote call.
        DispatchServiceHelper.register("kf_app", "kf_times", times);
        ServiceFactory.register("kf_yes", (IActionService) params -> ServiceResult.success(new FlowBoolean(true), ValueType.Boolean));
        ServiceFactory.register("kf_liar", (IActionService) params -> ServiceResult.success(new FlowString("1"), ValueType.Long));
        ServiceFactory.register("kf_broken", (IActionService) params -> ServiceResult.fail(ErrorCode.InvalidParam,
                "broken", new IllegalStateException("broken")));
    }

    @Test
    void callFlowRunsTheRegisteredFlowWithItsParametersAndStoresTheResult() throws Exception {
        // n is 20 + 1 = 21, kf_double returns 42, the node stores it in x, and the end node
        // returns it.
        Flow flow = flow(ValueType.Long, new CallFlow("x", "kf_double", ValueType.Long,
                Collections.singletonList(new ServiceParamObject("n", expr("20 + 1"), ValueType.Long))), new EndEvent("x"));

        assertEquals(42, run(flow).getValue());
    }

    @Test
    void failedOrUnknownSubFlowFailsTheCallFlowNode() {
        // The sub-flow's ChangeVariable failure keeps its code on both the thrown exception and
        // its cause; it is not replaced by FlowExecute.
        KFlowException e = assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Nothing, new CallFlow("x", "kf_fails", ValueType.Long, NONE))));
        assertEquals(ErrorCode.ChangeVariable, e.getCodeType());
        assertEquals(ErrorCode.ChangeVariable, ((KFlowException) e.getCause()).getCodeType());

        // For an id with no registered flow, KFlowService answers FlowExecute, and the node throws
        // with that code.
        e = assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Nothing, new CallFlow("x", "kf_unknown", ValueType.Long, NONE))));
        assertEquals(ErrorCode.FlowExecute, e.getCodeType());
    }

    @Test
    void callServiceCallsLocallyByNameAndRemotelyByAppAndStoresTheResult() throws Exception {
        // b is written 7L because kf_times casts its second parameter to Long.
        List<ServiceParamObject> params = java.util.Arrays.asList(new ServiceParamObject("a", expr("6"), ValueType.Long),
                new ServiceParamObject("b", expr("7L"), ValueType.Long));
        // The local call names app "other", under which nothing is dispatched, and still reaches
        // kf_times because its last flag is false. Both calls give 6 * 7 = 42, then local becomes
        // 42 + 42 = 84.
        Flow flow = flow(ValueType.Long, new CallService("local", "other", "kf_times", ValueType.Long, params, false),
                new CallService("remote", "kf_app", "kf_times", ValueType.Long, params, true),
                new ChangeVariable("local", expr("local + remote")), new EndEvent("local"));

        assertEquals(84L, run(flow).getValue());
    }

    @Test
    void callServiceWithoutParametersStoresABooleanResult() throws Exception {
        Flow flow = flow(ValueType.Boolean, new CallService("ok", null, "kf_yes", ValueType.Boolean, NONE, false),
                new EndEvent("ok"));

        assertEquals(true, run(flow).getValue());
        assertEquals(true, var(flow, "ok"));
        // Declared with no return type and no variable, the node stores nothing, whatever the service returns.
        run(flow(ValueType.Nothing, new CallService(null, null, "kf_yes", ValueType.Nothing, NONE, false)));
    }

    @Test
    void callServiceFailsOnAFailedServiceAndOnAResultOfAnotherType() {
        // A failed service makes the node throw with the service's own code, InvalidParam, and
        // with the service's error as the cause.
        KFlowException e = assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing,
                new CallService("x", null, "kf_broken", ValueType.Long, NONE, false))));
        assertEquals(ErrorCode.InvalidParam, e.getCodeType());
        assertEquals("broken", e.getCause().getMessage());

        // kf_liar declares Long but returns a string, and the node fails with ServiceExecute.
        e = assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing,
                new CallService("x", null, "kf_liar", ValueType.Long, NONE, false))));
        assertEquals(ErrorCode.ServiceExecute, e.getCodeType());
    }
}
