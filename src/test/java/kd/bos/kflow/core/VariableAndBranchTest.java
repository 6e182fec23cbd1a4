package kd.bos.kflow.core;

import static kd.bos.kflow.core.Flows.chain;
import static kd.bos.kflow.core.Flows.expr;
import static kd.bos.kflow.core.Flows.flow;
import static kd.bos.kflow.core.Flows.run;
import static kd.bos.kflow.core.Flows.var;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.kflow.api.FlowParam;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.action.ChangeVariable;
import kd.bos.kflow.core.action.CreateVariable;
import kd.bos.kflow.core.event.BreakEvent;
import kd.bos.kflow.core.event.ContinueEvent;
import kd.bos.kflow.core.event.EndEvent;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.gateway.Gateway;
import kd.bos.kflow.core.loop.IteratorLoop;
import kd.bos.kflow.core.loop.WhileLoop;
import kd.bos.kflow.core.util.ExprHandlerUtil;
import kd.bos.kflow.core.util.ValueTypeUtil;
import kd.bos.kflow.core.value.FlowMap;
import kd.bos.kflow.core.value.FlowNumber;
import kd.bos.kflow.core.value.FlowString;
import kd.bos.kflow.handler.IExprHandler;

class VariableAndBranchTest {

    @Test
    void createsVariablesShapedByTheirTypeAndChangesThemFromCurrentValues() throws Exception {
        Map<String, FlowParam> custom = new HashMap<>();
        custom.put("n", new FlowParam("n", ValueType.Long, 7));
        Flow flow = flow(ValueType.String,
                new CreateVariable("name", ValueType.String, expr("'kf'")),
                new CreateVariable("empty", ValueType.Decimal, null),
                new CreateVariable("c", ValueType.Custom, expr("params")),
                new ChangeVariable("name", expr("name + '-' + c.n.value")),
                new EndEvent("name"));

        assertEquals("kf-7", run(flow, "params", custom).getValue());
        assertEquals(FlowNumber.class, flow.getContext().getVariable("empty").getValue().getClass());
        assertNull(var(flow, "empty"));
        assertEquals(FlowMap.class, flow.getContext().getVariable("c").getValue().getClass());
    }

    @Test
    void duplicateAndUndefinedNamesFailWithTheirCodes() {
        KFlowException e = assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing,
                new CreateVariable("x", ValueType.Long, null), new CreateVariable("x", ValueType.Long, null))));
        assertEquals(ErrorCode.CreateVariable, e.getCodeType());
        assertEquals(ErrorCode.ChangeVariable, assertThrows(KFlowException.class,
                () -> new ChangeVariable("x", null)).getCodeType());
        assertEquals(ErrorCode.CreateVariable, assertThrows(KFlowException.class,
                () -> new CreateVariable("x", ValueType.Long, expr(null))).getCodeType());
        assertEquals(ErrorCode.InvalidParam, assertThrows(KFlowException.class,
                () -> ValueTypeUtil.createFlowValue(ValueType.Custom, "not a map")).getCodeType());
    }

    @Test
    void createFlowValueWrapsByDeclaredTypeOrByClass() {
        assertEquals(FlowString.class, ValueTypeUtil.createFlowValue(new FlowParam("s", ValueType.String, "a")).getClass());
        assertNull(ValueTypeUtil.createFlowValue(ValueType.Nothing, 1));
        assertThrows(IllegalArgumentException.class, () -> ValueTypeUtil.createFlowValue(ValueType.Long, "1"));
        assertEquals(FlowNumber.class, ValueTypeUtil.createFlowValue(2L).getClass());
        assertNull(ValueTypeUtil.createFlowValue((byte) 1));
        assertNull(ValueTypeUtil.createFlowValue((Object) null));
    }

    @Test
    void batchInvokeEvaluatesEachExpressionAndNothingForNoExpressions() {
        Context context = new Context(flow(ValueType.Nothing, new EndEvent()));
        context.setVariable("a", new FlowNumber(2));
        Map<String, IExprHandler> exprs = new HashMap<>();
        exprs.put("sum", expr("a + 1"));
        exprs.put("text", expr("'a=' + a"));

        Map<String, Object> result = ExprHandlerUtil.batchInvoke(exprs, context);
        assertEquals(3, result.get("sum"));
        assertEquals("a=2", result.get("text"));
        assertNull(ExprHandlerUtil.batchInvoke(Collections.emptyMap(), context));
    }

    @Test
    void gatewayFollowsTheFirstSequenceWhoseValueEqualsTheResult() throws Exception {
        Gateway gateway = new Gateway(expr("n > 2 ? 2 : 1"));
        Node small = chain(new ChangeVariable("r", expr("'small'")), new EndEvent("r"));
        Node big = chain(new ChangeVariable("r", expr("'big'")), new EndEvent("r"));
        Node bigToo = chain(new ChangeVariable("r", expr("'second match'")), new EndEvent("r"));
        gateway.addOutSequence(new Sequence(small, "1"));
        gateway.addOutSequence(new Sequence(big, 2L));
        gateway.addOutSequence(new Sequence(bigToo, 2));
        Flow flow = flow(ValueType.String, new CreateVariable("r", ValueType.String, null), gateway);

        assertEquals("big", run(flow, "n", 5).getValue());
        assertEquals("small", run(flow, "n", 1).getValue());
        // No sequence matches: the flow ends there.
        Gateway none = new Gateway(expr("'other'"));
        none.addOutSequence(new Sequence(new EndEvent("missing"), "1"));
        assertNull(run(flow(ValueType.String, none)));
    }

    @Test
    void whileLoopRepeatsWhileItsConditionHoldsUpToItsCap() throws Exception {
        Flow flow = flow(ValueType.Long, new CreateVariable("i", ValueType.Long, expr("0")),
                new WhileLoop(expr("i < 3"), new ChangeVariable("i", expr("i + 1"))), new EndEvent("i"));
        assertEquals(3, run(flow).getValue());

        WhileLoop endless = new WhileLoop(expr("true"), new ChangeVariable("i", expr("i + 1")));
        endless.setMaxLoopCount(5);
        KFlowException e = assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Nothing, new CreateVariable("i", ValueType.Long, expr("0")), endless)));
        assertEquals(ErrorCode.CallLimit, e.getCodeType());
    }

    @Test
    void iteratorLoopBindsItemAndIndexWithBreakAndContinue() throws Exception {
        // Skips 20 by Continue, stops at 40 by Break: 10*0 + 30*2 = 60.
        Gateway gateway = new Gateway(expr("n == 20 ? 'skip' : (n == 40 ? 'stop' : 'add')"));
        gateway.addOutSequence(new Sequence(new ContinueEvent(), "skip"));
        gateway.addOutSequence(new Sequence(new BreakEvent(), "stop"));
        gateway.addOutSequence(new Sequence(new ChangeVariable("total", expr("total + n * i")), "add"));
        Flow flow = flow(ValueType.Long, new CreateVariable("total", ValueType.Long, expr("0")),
                new IteratorLoop("numbers", "n", "i", gateway), new EndEvent("total"));

        List<Long> numbers = Arrays.asList(10L, 20L, 30L, 40L, 50L);
        assertEquals(60L, run(flow, "numbers", numbers).getValue());
        assertThrows(IllegalArgumentException.class, () -> run(flow(ValueType.Nothing,
                new IteratorLoop("n", "item", "i", new EndEvent())), "n", 1));
    }

    @Test
    void whileLoopStopsAtBreak() throws Exception {
        Gateway gateway = new Gateway(expr("i >= 2"));
        gateway.addOutSequence(new Sequence(new BreakEvent(), true));
        gateway.addOutSequence(new Sequence(new ChangeVariable("i", expr("i + 1")), false));
        Flow flow = flow(ValueType.Long, new CreateVariable("i", ValueType.Long, expr("0")),
                new WhileLoop(expr("true"), gateway), new EndEvent("i"));

        assertEquals(2, run(flow).getValue());
    }
}
