/*
 * Exercises the flow engine through the Flows helpers. Most tests build a node chain behind a
 * start event with flow(), run it on a fresh Context with run(), and then check the returned
 * value, the context's variables, or the KFlowException and its ErrorCode. The cases cover typed
 * results, disabled and pass-through nodes, error handlers at top level and inside a loop, error
 * events, mutual exclusion between nested runs, context and sub-context variable rules, and the
 * argument checks of variables and flow values. The exclusion test registers a service on
 * ServiceFactory, so its second run starts while the first is still inside CallService.
 */
package kd.bos.kflow.core;

import static kd.bos.kflow.core.Flows.expr;
import static kd.bos.kflow.core.Flows.flow;
import static kd.bos.kflow.core.Flows.run;
import static kd.bos.kflow.core.Flows.var;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.kflow.api.IActionService;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.ServiceResult;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.action.CallService;
import kd.bos.kflow.core.action.ChangeVariable;
import kd.bos.kflow.core.action.CreateVariable;
import kd.bos.kflow.core.action.Empty;
import kd.bos.kflow.core.action.Merge;
import kd.bos.kflow.core.event.EndEvent;
import kd.bos.kflow.core.event.ErrorEvent;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.loop.WhileLoop;
import kd.bos.kflow.core.value.FlowBoolean;
import kd.bos.kflow.core.value.FlowData;
import kd.bos.kflow.core.value.FlowDateTime;
import kd.bos.kflow.core.value.FlowList;
import kd.bos.kflow.core.value.FlowMap;
import kd.bos.kflow.core.value.FlowNumber;
import kd.bos.kflow.core.value.FlowString;
import kd.bos.kflow.core.value.FlowView;
import kd.bos.kflow.core.variable.Variable;
import kd.bos.service.ServiceFactory;

import static kd.bos.kflow.core.util.ValueTypeUtil.checkValue;

class FlowTest {

    @Test
    void runsToTypedResultPassingEmptyAndMergeAndSkippingDisabledNodes() throws Exception {
        // The disabled node would turn x into 21 * 100 = 2100, so an end value of 21 shows it was
        // skipped. It also shows that Empty and Merge pass control on without touching x.
        Node disabled = new ChangeVariable("x", expr("x * 100"));
        disabled.setDisabled(true);
        Flow flow = flow(ValueType.Long, new CreateVariable("x", ValueType.Long, expr("20 + 1")),
                new Empty(), disabled, new Merge(), new EndEvent("x"));

        // The CreateVariable expression 20 + 1 gives 21, and the Long end type returns it
        // unchanged.
        assertEquals(21, run(flow).getValue());
    }

    @Test
    void returnsBooleanAndNothingAndRefusesAValueOfAnotherType() throws Exception {
        // A Boolean flow returns the comparison result true, and a Nothing flow returns null
        // rather than a wrapped empty value.
        assertEquals(true, run(flow(ValueType.Boolean,
                new CreateVariable("ok", ValueType.Boolean, expr("1 < 2")), new EndEvent("ok"))).getValue());
        assertNull(run(flow(ValueType.Nothing, new EndEvent())));

        // Both failures come from the end event. Here a String variable does not fit the declared
        // Long result, and in the next one a Long flow ends with no variable at all; each reports
        // ErrorCode.EndEvent.
        KFlowException e = assertThrows(KFlowException.class, () -> run(flow(ValueType.Long,
                new CreateVariable("s", ValueType.String, expr("'a'")), new EndEvent("s"))));
        assertEquals(ErrorCode.EndEvent, e.getCodeType());
        assertEquals(ErrorCode.EndEvent, assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Long, new EndEvent()))).getCodeType());
    }

    @Test
    void checkValueMatchesEachValueToItsTypes() {
        // A bare kf_check object and a view over a model of it supply the FlowData and FlowView
        // values that are checked below.
        DynamicObject object = new DynamicObject(new MainEntityType("kf_check"));
        FormView view = new FormView(null, new DataModel(object));

        // Custom accepts a null value, so a missing value passes the Custom check.
        assertTrue(checkValue(ValueType.Custom, null));
        assertTrue(checkValue(ValueType.String, new FlowString("a")));
        assertTrue(checkValue(ValueType.Decimal, new FlowNumber(1.5)));
        assertTrue(checkValue(ValueType.DateTime, new FlowDateTime(new Date())));
        assertTrue(checkValue(ValueType.DataEntityList, new FlowList(new ArrayList<>())));
        // FlowData satisfies both View and DataEntity, while the FlowView further down matches
        // View but not DataEntity.
        assertTrue(checkValue(ValueType.View, new FlowData(object)));
        assertTrue(checkValue(ValueType.DataEntity, new FlowData(object)));
        assertTrue(checkValue(ValueType.Custom, new FlowMap(Collections.emptyMap())));
        assertTrue(checkValue(ValueType.Boolean, new FlowBoolean(true)));
        assertTrue(checkValue(ValueType.View, new FlowView(view)));
        assertFalse(checkValue(ValueType.DataEntity, new FlowView(view)));
        // Values are not converted when checked: a Boolean is not a String, and the text "1" is
        // not a Long.
        assertFalse(checkValue(ValueType.String, new FlowBoolean(false)));
        assertFalse(checkValue(ValueType.Long, new FlowString("1")));
    }

    /**
     * The five-second limit, run on a separate thread, ends the test if the flow never returns.
     */
    @Test
    @Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void errorHandlerRunsAndTheFlowGoesOnFromItsSuccessor() throws Exception {
        // Assigning to a variable that was never created makes this node fail, which hands control
        // to its error handler.
        Node failing = new ChangeVariable("undefined", expr("1"));
        Node handler = new ChangeVariable("x", expr("'handled'"));
        // The handler has its own successor, so the run ends at that EndEvent with 'handled'. The
        // 'normal' assignment placed after the failing node is never reached.
        handler.addOutSequence(new Sequence(new EndEvent("x")));
        failing.setErrHandler(new Sequence(handler));
        Flow flow = flow(ValueType.String, new CreateVariable("x", ValueType.String, expr("'start'")), failing,
                new ChangeVariable("x", expr("'normal'")), new EndEvent("x"));

        assertEquals("handled", run(flow).getValue());
        // The context keeps the caught error, here the ChangeVariable failure that triggered the
        // handler.
        assertEquals(ErrorCode.ChangeVariable, ((KFlowException) flow.getContext().getLatestError()).getCodeType());
    }

    @Test
    @Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void errorHandlerInsideALoopBodyGoesOnFromItsSuccessor() throws Exception {
        Node failing = new ChangeVariable("undefined", expr("1"));
        // On each pass the body fails and the handler adds one to i, and the loop then goes on
        // testing i < 2. So i goes 0, 1, 2, the loop stops, and the flow ends with 2.
        failing.setErrHandler(new Sequence(new ChangeVariable("i", expr("i + 1"))));
        Flow flow = flow(ValueType.Long, new CreateVariable("i", ValueType.Long, expr("0")),
                new WhileLoop(expr("i < 2"), failing), new EndEvent("i"));

        assertEquals(2, run(flow).getValue());
    }

    @Test
    void errorEventFailsWithTheLatestErrorAndWithoutHandlerTheOriginalLeaves() {
        // An ErrorEvent inside the handler turns the caught failure into an Internal error whose
        // cause is the original ChangeVariable error.
        Node failing = new ChangeVariable("undefined", expr("1"));
        failing.setErrHandler(new Sequence(new ErrorEvent()));
        KFlowException e = assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing, failing)));
        assertEquals(ErrorCode.Internal, e.getCodeType());
        assertEquals(ErrorCode.ChangeVariable, ((KFlowException) e.getCause()).getCodeType());

        // Without a handler, the ChangeVariable error itself leaves run(). Its message starts with
        // the node's id and name, both null here because neither was set.
        e = assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Nothing, new ChangeVariable("undefined", expr("1")))));
        assertEquals(ErrorCode.ChangeVariable, e.getCodeType());
        assertEquals("id:null,name:null,variable [undefined] is undefined.", e.getMessage());
    }

    @Test
    void mutuallyExclusiveFlowRefusesASecondRunWhileTheFirstHoldsTheLock() throws Exception {
        // Holds what the nested run throws, since the service catches it so that the outer run can
        // finish.
        List<Exception> refused = new ArrayList<>();
        // Every call builds a new Flow with the same id and the exclusion flag. The nested refusal
        // therefore shows the lock is shared between separate Flow objects.
        Supplier<Flow> exclusive = () -> {
            Flow flow = flow(ValueType.Nothing,
                    new CallService("r", null, "kf_nested", ValueType.Nothing, Collections.emptyList(), false),
                    new EndEvent());
            flow.setId("kf_mutex");
            flow.setName("mutex");
            flow.setDisallowConcurrentExecution(true);
            flow.setConcurrentErrorMsg(new LocaleString("mutex is running"));
            return flow;
        };
        // The kf_nested service starts a second run of the exclusive flow while the outer run,
        // which calls it through CallService, still holds the lock.
        ServiceFactory.register("kf_nested", (IActionService) params -> {
            try {
                run(exclusive.get());
            } catch (Exception e) {
                refused.add(e);
            }
            return ServiceResult.success(null, ValueType.Nothing);
        });

        // The outer run calls the service once, so exactly one refusal is recorded, carrying
        // MutualExclusive and the configured message.
        run(exclusive.get());
        assertEquals(1, refused.size());
        assertEquals(ErrorCode.MutualExclusive, ((KFlowException) refused.get(0)).getCodeType());
        assertEquals("mutex is running", refused.get(0).getMessage());

        // The lock is released when a run ends.
        run(exclusive.get());
        // The second outer run succeeds, yet its own nested run is refused again, which brings the
        // count to two.
        assertEquals(2, refused.size());
    }

    @Test
    void contextRefusesEmptyAndUnknownNamesAndSubContextsShareVariables() throws Exception {
        Flow flow = flow(ValueType.Nothing, new EndEvent());
        Context context = new Context(flow);
        // An empty name, a null flow, a null context and a Flow with nothing set all fail with
        // FlowExecute, while an unknown name fails with NoSuchVariable.
        assertEquals(ErrorCode.FlowExecute, assertThrows(KFlowException.class, () -> context.getVariable("")).getCodeType());
        assertEquals(ErrorCode.NoSuchVariable, assertThrows(KFlowException.class, () -> context.getVariable("y")).getCodeType());
        assertEquals(ErrorCode.FlowExecute, assertThrows(KFlowException.class, () -> new Context(null)).getCodeType());
        assertEquals(ErrorCode.FlowExecute, assertThrows(KFlowException.class, () -> flow.exec(null)).getCodeType());
        assertEquals(ErrorCode.FlowExecute,
                assertThrows(KFlowException.class, () -> new Flow().exec(new Context(flow))).getCodeType());

        context.setVariable("x", new FlowNumber(1));
        IContext sub = context.createSubContext();
        context.setVariable("x", new FlowNumber(2));
        sub.setVariable("local", new Variable("local", null));
        // The sub-context sees the value 2 that was set after it was created, so it reads the
        // parent's variables rather than a copy. A variable set on the sub-context does not appear
        // in the parent.
        assertEquals(2, sub.getVariable("x").getUnwrapValue());
        assertFalse(context.containsVariable("local"));
        // Clearing the map returned by getVariables leaves x in place, so that map does not back
        // the context's own storage.
        context.getVariables().clear();
        assertTrue(context.containsVariable("x"));
    }

    @Test
    void variablesAndFlowValuesRefuseWhatTheyCannotHold() {
        // Constructors and setters reject these arguments with IllegalArgumentException: an empty
        // variable or node name, a null Boolean or view, text given to FlowNumber, and a
        // FlowString given numbers.
        assertThrows(IllegalArgumentException.class, () -> new Variable("", null));
        assertThrows(IllegalArgumentException.class, () -> new FlowBoolean(null));
        assertThrows(IllegalArgumentException.class, () -> new FlowView(null));
        assertThrows(IllegalArgumentException.class, () -> new FlowNumber("1"));
        assertThrows(IllegalArgumentException.class, () -> new FlowString(1).setValue(2));
        assertThrows(IllegalArgumentException.class, () -> new EndEvent().setName(""));
        // getRealType gives the Java class of the held value, and null when the value is null.
        assertNull(new FlowString(null).getRealType());
        assertSame(Integer.class, new FlowNumber(1).getRealType());
    }
}
