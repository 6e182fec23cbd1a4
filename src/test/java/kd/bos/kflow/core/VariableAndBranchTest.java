/*
 * Exercises the flow engine's variables, value wrapping, batch expression evaluation, gateways and
 * loops. Each test builds a small flow with the static Flows helpers, runs it with name/value
 * parameter pairs, and checks the result or a variable read back afterwards. CreateVariable and
 * ChangeVariable write the flow's Context. A Gateway picks an outgoing Sequence by comparing its
 * expression result with each sequence value. WhileLoop and IteratorLoop repeat a body, and
 * BreakEvent, ContinueEvent and EndEvent in that body steer control. Several tests run one Flow
 * object twice, so a run must not carry variables into the next.
 */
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

    /**
     * Traced: name starts as 'kf' and c wraps the params map, so name + '-' + c.n.value gives
     * 'kf-7'. The variable empty has no expression, yet it still gets a number holder whose inner
     * value is null.
     */
    @Test
    void createsVariablesShapedByTheirTypeAndChangesThemFromCurrentValues() throws Exception {
        Map<String, FlowParam> custom = new HashMap<>();
        // The map holds FlowParam objects, so the expression reaches the number through c.n.value
        // rather than c.n.
        custom.put("n", new FlowParam("n", ValueType.Long, 7));
        Flow flow = flow(ValueType.String,
                new CreateVariable("name", ValueType.String, expr("'kf'")),
                new CreateVariable("empty", ValueType.Decimal, null),
                new CreateVariable("c", ValueType.Custom, expr("params")),
                new ChangeVariable("name", expr("name + '-' + c.n.value")),
                new EndEvent("name"));

        assertEquals("kf-7", run(flow, "params", custom).getValue());
        assertEquals(FlowNumber.class, flow.getContext().getVariable("empty").getValue().getClass());
        // var gives the unwrapped value, which is null here, while getVariable above still holds a
        // FlowNumber.
        assertNull(var(flow, "empty"));
        assertEquals(FlowMap.class, flow.getContext().getVariable("c").getValue().getClass());
    }

    /**
     * A repeated name is caught only when the flow runs, while a bad expression argument is
     * refused as soon as the node is built.
     */
    @Test
    void duplicateAndUndefinedNamesFailWithTheirCodes() {
        KFlowException e = assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing,
                new CreateVariable("x", ValueType.Long, null), new CreateVariable("x", ValueType.Long, null))));
        assertEquals(ErrorCode.CreateVariable, e.getCodeType());
        // ChangeVariable refuses a null expression in its constructor.
        assertEquals(ErrorCode.ChangeVariable, assertThrows(KFlowException.class,
                () -> new ChangeVariable("x", null)).getCodeType());
        // CreateVariable accepts a null handler, as for empty above, but refuses a handler made
        // from null text.
        assertEquals(ErrorCode.CreateVariable, assertThrows(KFlowException.class,
                () -> new CreateVariable("x", ValueType.Long, expr(null))).getCodeType());
        // Custom takes only a map; a string gives InvalidParam.
        assertEquals(ErrorCode.InvalidParam, assertThrows(KFlowException.class,
                () -> ValueTypeUtil.createFlowValue(ValueType.Custom, "not a map")).getCodeType());
    }

    /**
     * Wrapping picks the holder from the declared type when one is given, otherwise from the Java
     * class of the value.
     */
    @Test
    void createFlowValueWrapsByDeclaredTypeOrByClass() {
        assertEquals(FlowString.class, ValueTypeUtil.createFlowValue(new FlowParam("s", ValueType.String, "a")).getClass());
        // Nothing gives null whatever the value is.
        assertNull(ValueTypeUtil.createFlowValue(ValueType.Nothing, 1));
        // No conversion is done: a String given for Long throws instead of being parsed.
        assertThrows(IllegalArgumentException.class, () -> ValueTypeUtil.createFlowValue(ValueType.Long, "1"));
        assertEquals(FlowNumber.class, ValueTypeUtil.createFlowValue(2L).getClass());
        // A Byte has no holder class and yields null rather than an error.
        assertNull(ValueTypeUtil.createFlowValue((byte) 1));
        // The cast selects the Object overload, which maps null to null.
        assertNull(ValueTypeUtil.createFlowValue((Object) null));
    }

    /**
     * The Context is built over a trivial flow only to hold variable a, which is set directly
     * without a CreateVariable node.
     */
    @Test
    void batchInvokeEvaluatesEachExpressionAndNothingForNoExpressions() {
        Context context = new Context(flow(ValueType.Nothing, new EndEvent()));
        context.setVariable("a", new FlowNumber(2));
        Map<String, IExprHandler> exprs = new HashMap<>();
        exprs.put("sum", expr("a + 1"));
        exprs.put("text", expr("'a=' + a"));

        Map<String, Object> result = ExprHandlerUtil.batchInvoke(exprs, context);
        // With a = 2 the sum is 3. Since result holds Objects, this call compares
        // Integer.valueOf(3) with the value, so it must come back as an Integer.
        assertEquals(3, result.get("sum"));
        assertEquals("a=2", result.get("text"));
        // No expressions give null, not an empty map, so callers have to check for null.
        assertNull(ExprHandlerUtil.batchInvoke(Collections.emptyMap(), context));
    }

    /**
     * With n = 5 the expression gives 2, and with n = 1 it gives 1.
     */
    @Test
    void gatewayFollowsTheFirstSequenceWhoseValueEqualsTheResult() throws Exception {
        Gateway gateway = new Gateway(expr("n > 2 ? 2 : 1"));
        Node small = chain(new ChangeVariable("r", expr("'small'")), new EndEvent("r"));
        Node big = chain(new ChangeVariable("r", expr("'big'")), new EndEvent("r"));
        Node bigToo = chain(new ChangeVariable("r", expr("'second match'")), new EndEvent("r"));
        // The value is the string "1", yet n = 1 leads here, so the comparison lets a string match
        // the number result.
        gateway.addOutSequence(new Sequence(small, "1"));
        // The 2L sequence is added before the int 2, and the run with n = 5 expects big. So
        // matching takes the first equal value, and a Long equals the result 2.
        gateway.addOutSequence(new Sequence(big, 2L));
        gateway.addOutSequence(new Sequence(bigToo, 2));
        Flow flow = flow(ValueType.String, new CreateVariable("r", ValueType.String, null), gateway);

        // The same flow runs twice with different n. Each run must start with fresh variables, or
        // the second CreateVariable of r would hit the duplicate-name error tested above.
        assertEquals("big", run(flow, "n", 5).getValue());
        assertEquals("small", run(flow, "n", 1).getValue());
        // No sequence matches: the flow ends there.
        Gateway none = new Gateway(expr("'other'"));
        none.addOutSequence(new Sequence(new EndEvent("missing"), "1"));
        // The 'other' result matches no sequence, so no EndEvent is reached and run gives null.
        assertNull(run(flow(ValueType.String, none)));
    }

    /**
     * i goes 0, 1, 2, 3; the check i < 3 fails at 3, so the flow ends with 3.
     */
    @Test
    void whileLoopRepeatsWhileItsConditionHoldsUpToItsCap() throws Exception {
        Flow flow = flow(ValueType.Long, new CreateVariable("i", ValueType.Long, expr("0")),
                new WhileLoop(expr("i < 3"), new ChangeVariable("i", expr("i + 1"))), new EndEvent("i"));
        assertEquals(3, run(flow).getValue());

        WhileLoop endless = new WhileLoop(expr("true"), new ChangeVariable("i", expr("i + 1")));
        // With the cap at 5, the always-true condition ends in a CallLimit error instead of
        // looping forever.
        endless.setMaxLoopCount(5);
        KFlowException e = assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Nothing, new CreateVariable("i", ValueType.Long, expr("0")), endless)));
        assertEquals(ErrorCode.CallLimit, e.getCodeType());
    }

    /**
     * The gateway is the whole loop body: each item is routed to exactly one of three single-node
     * sequences by the string the expression returns.
     */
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
        // The loop source n is the number 1, not a list, and the loop rejects it with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> run(flow(ValueType.Nothing,
                new IteratorLoop("n", "item", "i", new EndEvent())), "n", 1));
    }

    /**
     * i goes 0, 1, 2; at 2 the true sequence breaks, so the while(true) loop stops and the flow
     * ends with 2.
     */
    @Test
    void whileLoopStopsAtBreak() throws Exception {
        Gateway gateway = new Gateway(expr("i >= 2"));
        // Sequence values may be Booleans, matched against the gateway's true/false result.
        gateway.addOutSequence(new Sequence(new BreakEvent(), true));
        gateway.addOutSequence(new Sequence(new ChangeVariable("i", expr("i + 1")), false));
        Flow flow = flow(ValueType.Long, new CreateVariable("i", ValueType.Long, expr("0")),
                new WhileLoop(expr("true"), gateway), new EndEvent("i"));

        assertEquals(2, run(flow).getValue());
    }

    /**
     * Traced: in [2, 9, 3], kg takes 2, then 9 breaks the inner loop, so 3 is skipped. [4] adds 4,
     * and [8, 1] breaks at 8, so kg = 6. rows still reaches 3, because Break ends only the inner
     * loop and the outer body goes on to count its row.
     */
    @Test
    void breakAndContinueEndOrAdvanceOnlyTheLoopThatHoldsThem() throws Exception {
        Gateway heavy = new Gateway(expr("w > 5"));
        heavy.addOutSequence(new Sequence(new BreakEvent(), true));
        heavy.addOutSequence(new Sequence(new ChangeVariable("kg", expr("kg + w")), false));
        Flow flow = flow(ValueType.Long, new CreateVariable("kg", ValueType.Long, expr("0")),
                new CreateVariable("rows", ValueType.Long, expr("0")), new IteratorLoop("goods", "g", "i",
                        chain(new IteratorLoop("g", "w", "j", heavy), new ChangeVariable("rows", expr("rows + 1")))),
                new EndEvent("kg"));
        assertEquals(6L, run(flow, "goods", Arrays.asList(Arrays.asList(2L, 9L, 3L), Arrays.asList(4L),
                Arrays.asList(8L, 1L))).getValue());
        assertEquals(3, var(flow, "rows"));

        // This gateway has only a true sequence, so a nonzero w matches none. Every outer pass
        // still counts its row, giving 3 for three lists.
        Gateway empty = new Gateway(expr("w == 0"));
        empty.addOutSequence(new Sequence(new ContinueEvent(), true));
        Flow skip = flow(ValueType.Long, new CreateVariable("rows", ValueType.Long, expr("0")),
                new IteratorLoop("goods", "g", "i", chain(new IteratorLoop("g", "w", "j", empty),
                        new ChangeVariable("rows", expr("rows + 1")))), new EndEvent("rows"));
        assertEquals(3, run(skip, "goods", Arrays.asList(Arrays.asList(4L, 0L), Arrays.asList(0L, 6L),
                Arrays.asList(5L))).getValue());
    }

    /**
     * In [12, 21, 35], 12 matches no sequence, and 21 sets found to 210. Its EndEvent then ends
     * the whole flow, so 35 and the later change to -1 never run.
     */
    @Test
    void endEventInALoopBodyEndsTheFlowWithItsResult() throws Exception {
        Gateway seven = new Gateway(expr("x % 7 == 0"));
        seven.addOutSequence(new Sequence(chain(new ChangeVariable("found", expr("x * 10")), new EndEvent("found")), true));
        Flow flow = flow(ValueType.Long, new CreateVariable("found", ValueType.Long, expr("0")),
                new IteratorLoop("list", "x", "i", seven), new ChangeVariable("found", expr("-1")), new EndEvent("found"));
        assertEquals(210L, run(flow, "list", Arrays.asList(12L, 21L, 35L)).getValue());
        // A loop that makes no pass reports nothing of the run that ended the flow before.
        assertEquals(-1, run(flow, "list", Collections.emptyList()).getValue());

        Gateway over = new Gateway(expr("k > 20"));
        over.addOutSequence(new Sequence(new EndEvent("k"), true));
        // k goes 1, 3, 9, 27; at 27 the gateway ends the flow with k, before the loop's k < 100
        // check would stop it.
        assertEquals(27, run(flow(ValueType.Long, new CreateVariable("k", ValueType.Long, expr("1")),
                new WhileLoop(expr("k < 100"), chain(new ChangeVariable("k", expr("k * 3")), over)))).getValue());
    }
}
