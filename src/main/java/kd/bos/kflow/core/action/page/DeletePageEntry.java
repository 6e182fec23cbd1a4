/*
 * Deletes rows from an entry on the form view held by a named variable. exec resolves the view and
 * dispatches on the delete condition. It can clear the whole entry, remove rows selected in any
 * grid bound to the entry, remove rows for which a filter expression returns true, or remove row
 * indexes produced by an expression. Any other condition does nothing. The iterator name lets the
 * filter expression see the current row as a variable.
 */
package kd.bos.kflow.core.action.page;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.BinderMap;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.util.VariableUtil;
import kd.bos.kflow.core.value.FlowData;
import kd.bos.kflow.enums.DeleteEntryCondition;
import kd.bos.kflow.handler.ExprHandler;

/**
 * 删除分录
 *
 */
public class DeletePageEntry extends AbstractAction {

    private String viewVariable;

    private String entryKey;

    private DeleteEntryCondition condition;

    /**
     * Used only by CUSFILTER; it must return a Boolean for every row.
     */
    private ExprHandler filterExpr;

    /**
     * Used only by ROWS; it may return an int array, a collection of Integers or a single number.
     */
    private ExprHandler rowExpr;

    /**
     * The variable name under which each row is passed to filterExpr.
     */
    private String iteratorName;

    public DeletePageEntry(
            String viewVariable,
            String entryKey,
            DeleteEntryCondition condition,
            ExprHandler filterExpr,
            ExprHandler rowExpr,
            String iteratorName
    ) {

        this.viewVariable = viewVariable;
        this.entryKey = entryKey;
        this.condition = condition;
        this.filterExpr = filterExpr;
        this.rowExpr = rowExpr;
        this.iteratorName = iteratorName;
    }

    @Override
    public void exec(IContext context) throws Exception {
        IFormView formView = getFormView(context);
        switch (condition) {
            case ALL:
                deleteAll(formView);
                break;
            case SELECTED:
                deleteSelected(formView);
                break;
            case CUSFILTER:
                deleteByFilter(formView, context);
                break;
            case ROWS:
                deleteByRows(formView, context);
                break;
            default:
                break;
        }
    }

    /**
     * A missing variable, or a value that is not a form view, ends the action with a plain
     * RuntimeException.
     */
    private IFormView getFormView(IContext context) {
        IVariable variable = context.getVariable(viewVariable);
        if (variable != null && variable.getUnwrapValue() instanceof IFormView) {
            return (IFormView) variable.getUnwrapValue();
        }
        throw new RuntimeException("error");
    }

    private void deleteAll(IFormView formView) {
        formView.getModel().deleteEntryData(entryKey);
    }

    private void deleteSelected(IFormView formView) {
        List<AbstractGrid> entryGrids = getEntryGrids(formView, entryKey);
        // The set merges selections from several grids bound to the same entry, so a row selected
        // in two grids is deleted once.
        Set<Integer> rowIndexes = new HashSet<>();
        for (AbstractGrid grid : entryGrids) {
            int[] rows = grid.getEntryState().getSelectedRows();
            for (int i : rows) {
                rowIndexes.add(i);
            }
        }
        formView.getModel().deleteEntryRows(entryKey, rowIndexes.stream().mapToInt(h -> h).toArray());
    }

    private void deleteByFilter(IFormView formView, IContext context) {
        DynamicObjectCollection collection = formView.getModel().getEntryEntity(entryKey);
        Map<String, IFlowValue> valueMap = VariableUtil.getValues(context.getVariables());
        List<Integer> rows = new ArrayList<>(10);
        for (DynamicObject object : collection) {
            // The same map is reused, so the iterator entry is replaced for each row before the
            // filter runs.
            valueMap.put(iteratorName, new FlowData(object));
            Object result = filterExpr.invoke(valueMap);
            if (result instanceof Boolean) {
                if ((Boolean) result) {
                    // seq is 1-based and rows are 0-based, e.g. seq 3 becomes row 2.
                    rows.add(object.getInt("seq") - 1);
                }
            } else {
                // A non-Boolean result stops the action before any row is removed, because
                // deletion happens only after the loop.
                throw new RuntimeException("filter error");
            }
        }
        if (!rows.isEmpty()) {
            formView.getModel().deleteEntryRows(entryKey, rows.stream().mapToInt(h -> h).toArray());
        }
    }

    private void deleteByRows(IFormView formView, IContext context) {
        Object rows = rowExpr.invoke(VariableUtil.getValues(context.getVariables()));
        // An array is passed as int[]. A number goes through BigDecimal, so a whole value like 2.0
        // becomes row 2, while 2.5 or a value outside int range throws ArithmeticException. Any
        // other result type deletes nothing.
        if (rows.getClass().isArray()) {
            formView.getModel().deleteEntryRows(entryKey, (int[]) rows);
        } else if (rows instanceof Collection) {
            Collection indexes = (Collection) rows;
            formView.getModel().deleteEntryRows(entryKey, indexes.stream().mapToInt(h -> (Integer) h).toArray());
        } else if (rows instanceof Number) {
            formView.getModel().deleteEntryRow(entryKey, new BigDecimal(rows.toString()).intValueExact());
        }
    }

    /**
     * When the form has a binder map, the control named by the entry key counts only if it is a
     * grid whose entry key matches ignoring case. Controls listed under the lower-cased key in the
     * cached binder map are added. Otherwise only the control named by the key is returned.
     */
    private <T extends AbstractGrid> List<T> getEntryGrids(IFormView view, String entityKey) {
        FormConfig config = view.getFormShowParameter().getFormConfig();
        if (config != null && config.isHasBinderMap()) {
            List<AbstractGrid> grids = new ArrayList<>();
            T control = (T) view.getControl(entityKey);
            BinderMap binderMap = FormMetadataCache.getControl(view.getFormShowParameter().getFormId(), "_bindermap_");

            if (control instanceof AbstractGrid && StringUtils.equalsIgnoreCase(control.getEntryKey(), entityKey)) {
                grids.add(control);
            }
            if (binderMap != null) {
                List<String> boundKeys = binderMap.getMap().get(entityKey.toLowerCase());
                if (boundKeys != null) {
                    for (String key : boundKeys) {
                        grids.add(view.getControl(key));
                    }
                }
            }
            return (List<T>) grids;
        }
        return Collections.singletonList((T) view.getControl(entityKey));
    }

    @Override
    public String getNodeType() {
        return "DeletePageEntry";
    }

}
