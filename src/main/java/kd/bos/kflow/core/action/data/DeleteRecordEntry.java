/*
 * Removes elements from a list that a flow expression yields, changing that list in place. exec
 * evaluates the collection expression over the current variable values and requires a List. It
 * then applies one of three modes: ALL clears the list, CUSFILTER evaluates a boolean filter with
 * each element bound to the iterator name, and ROWS removes the elements at the positions given by
 * the row expression. Any other condition value leaves the list untouched.
 */
package kd.bos.kflow.core.action.data;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.VariableUtil;
import kd.bos.kflow.core.value.FlowData;
import kd.bos.kflow.enums.DeleteEntryCondition;
import kd.bos.kflow.handler.ExprHandler;

public class DeleteRecordEntry extends AbstractAction {

    /**
     * collectExpr yields the target list, filterExpr serves CUSFILTER, rowExpr serves ROWS, and
     * iteratorName is the variable name each element is exposed under while filtering.
     */
    private ExprHandler collectExpr;
    private DeleteEntryCondition condition;
    private ExprHandler rowExpr;
    private ExprHandler filterExpr;
    private String iteratorName;

    public DeleteRecordEntry(ExprHandler collectExpr, DeleteEntryCondition condition,
                             ExprHandler filterExpr, ExprHandler rowExpr, String iteratorName) {
        this.collectExpr = collectExpr;
        this.condition = condition;
        this.rowExpr = rowExpr;
        this.filterExpr = filterExpr;
        this.iteratorName = iteratorName;
    }

    @Override
    public void exec(IContext context) throws Exception {
        List<DynamicObject> collection = getDynamicCollection(context);

        switch (condition) {
            case ALL:
                deleteAll(collection);
                break;
            case CUSFILTER:
                deleteByFilter(collection, context);
                break;
            case ROWS:
                deleteByRows(collection, context);
                break;
            default:
                break;
        }
    }

    private List<DynamicObject> getDynamicCollection(IContext context) {

        Object collection = collectExpr.invoke(VariableUtil.getValues(context.getVariables()));
        if (collection != null) {
            // Only a List is accepted; arrays, sets and null all end in the exception below.
            if (collection instanceof List) {
                return (List<DynamicObject>) collection;
            }
        }
        throw new KFlowException(ErrorCode.RemoveRecordEntry, getId(), getName(), "target is not a collection.");
    }

    /**
     * 全部删
     *
     * @param cols
     */
    private void deleteAll(List<DynamicObject> cols) {
        cols.clear();
    }

    /**
     * 按条件删除
     *
     * @param cols    删除的集合
     * @param context 当前上下文
     */
    private void deleteByFilter(List<DynamicObject> cols, IContext context) {
        // One value map is reused for every element, so the iterator entry is overwritten on each
        // pass.
        Map<String, IFlowValue> valueMap = VariableUtil.getValues(context.getVariables());

        if (cols == null) {
            return;
        }

        List<DynamicObject> toDel = new ArrayList<>(10);
        for (DynamicObject object : cols) {
            valueMap.put(this.iteratorName, new FlowData(object));
            Object result = filterExpr.invoke(valueMap);
            // A non-Boolean result, including null, aborts the whole action before anything has
            // been removed.
            if (result instanceof Boolean) {
                if ((Boolean) result) {
                    toDel.add(object);
                }
            } else {
                throw new KFlowException(ErrorCode.RemoveRecordEntry, getId(), getName(), "filter invoke error.");
            }
        }
        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being iterated.
        if (!toDel.isEmpty()) {
            for (DynamicObject object : toDel) {
                cols.remove(object);
            }
        }
    }

    /**
     * 按序号删除
     *
     * @param cols
     * @param context
     */
    private void deleteByRows(List<DynamicObject> cols, IContext context) {
        Object rows = rowExpr.invoke(VariableUtil.getValues(context.getVariables()));
        List<DynamicObject> toDel = new ArrayList<>(10);
        // Elements are looked up by their original positions before any removal, because removing
        // inside the loop would shift later indexes. For rows [0, 2] on list [a, b, c], toDel
        // becomes [a, c] and b remains.
        if (rows.getClass().isArray()) {
            int size = Array.getLength(rows);
            toDel = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                toDel.add(cols.get(Array.getInt(rows, i)));
            }
        } else if (rows instanceof Collection) {
            Collection indexes = (Collection) rows;
            toDel = new ArrayList<>(indexes.size());
            for (Object it : indexes) {
                toDel.add(cols.get((Integer) it));
            }
        } else if (rows instanceof Number) {
            // A single number is removed immediately by position; a whole decimal such as 1.0 is
            // its row, non-integral values such as 1.5 fail.
            cols.remove(new BigDecimal(rows.toString()).intValueExact());
        }
        // Removal is by element, so each call drops the first equal element. For a single Number,
        // toDel is empty and this loop does nothing.
        for (DynamicObject it : toDel) {
            cols.remove(it);
        }
    }

    @Override
    public String getNodeType() {
        return "DeleteRecordEntry";
    }

}
