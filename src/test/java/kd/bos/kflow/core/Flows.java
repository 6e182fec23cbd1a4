package kd.bos.kflow.core;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.event.StartEvent;
import kd.bos.kflow.core.util.ValueTypeUtil;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.handler.ExprHandler;
import kd.bos.kflow.handler.IExprHandler;

/**
 * Builds and runs flows in tests, as a host does.
 */
public final class Flows {

    /**
     * Static helpers only; this class is not instantiated.
     */
    private Flows() {
    }

    public static ExprHandler expr(String text) {
        return new ExprHandler(ExprType.Expr, text);
    }

    /**
     * Field names and their expressions: name, text, name, text, ...
     */
    public static Map<String, IExprHandler> exprs(String... pairs) {
        Map<String, IExprHandler> map = new LinkedHashMap<>();
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException. The
        // LinkedHashMap keeps the fields in the given order.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], expr(pairs[i + 1]));
        }
        return map;
    }

    /**
     * Joins each node to the next by a Sequence; returns the first.
     */
    public static Node chain(Node... nodes) {
        // Needs at least one node; with none, nodes[0] throws. A node chained twice gains a second
        // out sequence.
        for (int i = 0; i + 1 < nodes.length; i++) {
            nodes[i].addOutSequence(new Sequence(nodes[i + 1]));
        }
        return nodes[0];
    }

    /**
     * A flow from a StartEvent through the nodes, in order.
     */
    public static Flow flow(ValueType retValueType, Node... nodes) {
        Node start = new StartEvent();
        start.addOutSequence(new Sequence(chain(nodes)));
        Flow flow = new Flow();
        flow.setStartEvent(start);
        flow.setRetValueType(retValueType);
        return flow;
    }

    /**
     * Runs the flow on a new context holding the given variables (name, value, name, value, ...); a
     * value that is not an IFlowValue is wrapped by its class.
     */
    public static IFlowValue run(Flow flow, Object... variables) throws Exception {
        Context context = new Context(flow);
        // Names must be Strings or the cast throws, and an odd count throws on the last name.
        for (int i = 0; i < variables.length; i += 2) {
            Object value = variables[i + 1];
            context.setVariable((String) variables[i],
                    value instanceof IFlowValue ? (IFlowValue) value : ValueTypeUtil.createFlowValue(value));
        }
        return flow.exec(context);
    }

    public static Object var(Flow flow, String name) {
        // Reads the flow's own context, as its run left it.
        return flow.getContext().getVariable(name).getUnwrapValue();
    }
}
