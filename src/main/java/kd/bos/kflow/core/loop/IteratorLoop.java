/*
 * Runs the loop body once for each element of a collection held in a flow variable, or in an entry
 * or field of that variable. exec resolves the collection. For each element it then opens a
 * sub-context holding the element and its zero-based index, hands that sub-context to
 * Loop.loopExec, and reads the inherited flowStatus afterwards to decide whether to stop.
 */
package kd.bos.kflow.core.loop;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.INode;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.FlowStatus;
import kd.bos.kflow.core.util.ValueTypeUtil;
import kd.bos.kflow.core.value.FlowNumber;
import kd.bos.kflow.core.variable.Variable;

public class IteratorLoop extends Loop {
    /**
     * 迭代项名称
     */
    private final String itemName;

    /**
     * 迭代索引名称
     */
    private final String indexName;

    /**
     * 集合变量名
     */
    private final String variableName;

    /**
     * startNode is required because loopExec walks from it. The three names are stored unchecked,
     * and variableName is split on dots only when exec runs.
     */
    public IteratorLoop(String variableName, String itemName, String indexName, INode startNode) {
        if (startNode == null) {
            throw new IllegalArgumentException("[IteratorLoop] startNode can not be null.");
        }
        this.variableName = variableName;
        this.itemName = itemName;
        this.indexName = indexName;
        setStartNode(startNode);
    }

    @Override
    public void exec(IContext context) throws Exception {

        // The part before the dot names the context variable, and an optional second part names an
        // entry or field of it. For "bill.entries", props is [bill, entries]: a form view yields
        // its model's entry entity "entries", and a DynamicObject yields its "entries" property.
        String[] props = variableName.split("\\.");
        IVariable variable = context.getVariable(props[0]);
        Object refValue = variable.getUnwrapValue();
        Object listObj;
        if (props.length == 2) {
            if (refValue instanceof IFormView) {
                IFormView formView = (IFormView) refValue;
                IDataModel dataModel = formView.getModel();
                listObj = dataModel.getEntryEntity(props[1]);
            } else if (refValue instanceof DynamicObject) {
                listObj = ((DynamicObject) refValue).get(props[1]);
            } else {
                throw new RuntimeException("not supported.");
            }
        } else {
            // Without a dot, the variable's own unwrapped value must already be the collection.
            listObj = refValue;
        }

        if (!(listObj instanceof Collection)) {
            throw new IllegalArgumentException(String.format("[IteratorLoop] %s is not a collection.", variableName));
        }

        Collection<Object> list = (Collection<Object>) listObj;
        int index = 0;
        // Each exec starts from NodeExec, so a loop that makes no pass reports nothing of its
        // last run.
        flowStatus = FlowStatus.NodeExec;
        for (Object obj : list) {
            IContext subContext = context.createSubContext();
            // createFlowValue returns null for element classes it does not map, so the item
            // variable may hold no value. The parent link and extData record which variable and
            // position the element came from.
            Variable itemVar = new Variable(itemName, ValueTypeUtil.createFlowValue(obj));
            itemVar.setParentVariable(variable);
            Map<String, Object> extData = new HashMap<>(2);
            extData.put("index", index);
            extData.put("variableName", variableName);
            itemVar.setExtData(extData);
            subContext.setVariable(itemName, itemVar);
            // The index variable carries the same counter stored in extData, so the two agree on
            // every pass.
            subContext.setVariable(indexName, new Variable(indexName, new FlowNumber(index)));
            loopExec(subContext);
            // Continue only ends the current pass, so the loop moves on; Break and Terminal end
            // the whole iteration, and the index is not advanced. A pass ended by an EndEvent
            // hands its result on, so it reaches Flow.exec.
            if (flowStatus == FlowStatus.Break || flowStatus == FlowStatus.Terminal) {
                context.setResult(subContext.getResult());
                break;
            }
            index++;
        }
    }

    @Override
    public String getNodeType() {
        return "IteratorLoop";
    }
}
