/*
 * Builds a small flow by hand and runs it to add up the numbers given on the command line. A start
 * node leads to a node that creates total as 0, then to a loop over the numbers variable that runs
 * the add node for each element, then to an end node that returns total. Sequence edges link the
 * nodes, except the loop body, which the loop is given directly. The numbers list has to be in the
 * context before exec, because the loop reads it.
 */
package kd.bos.kflow.example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.Context;
import kd.bos.kflow.core.Flow;
import kd.bos.kflow.core.Node;
import kd.bos.kflow.core.Sequence;
import kd.bos.kflow.core.action.ChangeVariable;
import kd.bos.kflow.core.action.CreateVariable;
import kd.bos.kflow.core.event.EndEvent;
import kd.bos.kflow.core.event.StartEvent;
import kd.bos.kflow.core.loop.IteratorLoop;
import kd.bos.kflow.core.value.FlowList;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.handler.ExprHandler;
import kd.bos.kflow.service.KFlowService;
import kd.bos.service.ServiceFactory;

/**
 * Plays the host: builds a flow that adds up the numbers given on the command line, runs it and
 * prints the total.
 */
public class SumExample {

    public static void main(String[] args) throws Exception {
        // The host registers the engine's flow service, which CallFlow nodes use.
        ServiceFactory.register("KFlowService", new KFlowService());

        Node start = new StartEvent();
        Node total = new CreateVariable("total", ValueType.Long, new ExprHandler(ExprType.Expr, "0"));
        Node add = new ChangeVariable("total", new ExprHandler(ExprType.Expr, "total + n"));
        // The add expression sees each element as n, so with arguments 1 2 3 total goes 0, 1, 3, 6
        // and 6 is printed.
        Node loop = new IteratorLoop("numbers", "n", "i", add);
        Node end = new EndEvent("total");
        start.addOutSequence(new Sequence(total));
        total.addOutSequence(new Sequence(loop));
        loop.addOutSequence(new Sequence(end));

        Flow flow = new Flow();
        flow.setId("sum");
        flow.setName("sum");
        flow.setStartEvent(start);
        flow.setRetValueType(ValueType.Long);

        List<Long> numbers = new ArrayList<>();
        for (String arg : args) {
            // A non-numeric argument stops the run here with NumberFormatException, while no
            // arguments give an empty list.
            numbers.add(Long.parseLong(arg));
        }
        Context context = new Context(flow);
        context.setVariable("numbers", new FlowList(numbers));

        IFlowValue result = flow.exec(context);
        System.out.println(result.getValue());
    }
}
