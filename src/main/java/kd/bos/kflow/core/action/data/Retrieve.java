/*
 * Loads records of one entity type into a flow variable. exec assembles a select list, filters
 * from the configured filter objects plus per-field permission rules, an order-by string and a
 * page window, then calls BusinessDataServiceHelper.load once. The limit type decides both the
 * window and the result shape: First stores a FlowData of the first row or of null, while All and
 * the paged mode store a FlowList. The setters configure fields, sorting, filters, paging and the
 * permission switch before exec runs, and exec reads them without changing them.
 */
package kd.bos.kflow.core.action.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SortType;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.object.FilterObject;
import kd.bos.kflow.core.util.ExprHandlerUtil;
import kd.bos.kflow.core.value.FlowData;
import kd.bos.kflow.core.value.FlowList;
import kd.bos.kflow.core.variable.Variable;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.enums.RetrieveLimitType;
import kd.bos.kflow.handler.ExprHandler;
import kd.bos.kflow.handler.IExprHandler;
import kd.bos.kflow.wrap.bos.user.UserServiceUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class Retrieve extends AbstractAction {

    private ValueType retValueType;
    private final String entityNumber;
    private Set<String> queryFields;
    private Map<String, SortType> sortFields;
    private List<FilterObject> filterObjects;
    /**
     * Used only when the limit type is neither First nor All; the defaults request page 0 with 10
     * rows.
     */
    private int pageIndex = 0;
    private int pageSize = 10;
    /**
     * When true, exec adds a data rule filter for each selected field, taken from the permission
     * service.
     */
    private boolean permissionEnable = true;
    private final RetrieveLimitType retrieveLimitType;
    private final String variableName;
    /**
     * Page size used for All, so that no practical row cap applies.
     */
    private static final int ALL_MAX_SIZE=Integer.MAX_VALUE;

    public Retrieve(String variableName, ValueType retValueType, String entityNumber, RetrieveLimitType retrieveLimitType) {

        // Checked before the fields are set, so an empty entity number fails at construction.
        checkEntityNumber(entityNumber);

        this.variableName = variableName;
        this.retValueType = retValueType;
        this.entityNumber = entityNumber;
        this.retrieveLimitType = retrieveLimitType;
    }

    public Set<String> getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(Set<String> queryFields) {
        this.queryFields = queryFields;
    }

    public Map<String, SortType> getSortFields() {
        return sortFields;
    }

    public void setSortFields(Map<String, SortType> sortFields) {
        this.sortFields = sortFields;
    }

    public List<FilterObject> getFilterObjects() {
        return filterObjects;
    }

    public void setFilterObjects(List<FilterObject> filterObjects) {
        this.filterObjects = filterObjects;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isPermissionEnable() {
        return permissionEnable;
    }

    public void setPermissionEnable(boolean permissionEnable) {
        this.permissionEnable = permissionEnable;
    }

    public RetrieveLimitType getRetrieveLimitType() {
        return retrieveLimitType;
    }

    @Override
    public void exec(IContext context) throws Exception {

        // select
        String selectProps;
        // Listed fields are joined as given, for example {name, number} becomes "name,number" in
        // the set's iteration order. Otherwise every field name of the entity is selected,
        // deduplicated through a set.
        if (queryFields != null) {
            selectProps = String.join(",", queryFields);
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> fields = entityType.getAllFields();
            Set<String> nameSet = new HashSet<>(fields.size());
            fields.values().forEach(x -> nameSet.add(x.getName()));
            selectProps = String.join(",", nameSet);
        }

        // where
        List<QFilter> qFilters = new ArrayList<>();
        if (filterObjects != null) {
            QFilter qFilter = buildQFilter(context);
            // A null result from the builder adds no filter, leaving only the permission rules.
            if (qFilter != null) {
                qFilters.add(qFilter);
            }
        }
        // 字段权限
        qFilters.addAll(getPermissionQFilter());

        // order by
        List<String> sortList = new ArrayList<>();
        // For {createtime: DESC, number: ASC} this yields "createtime desc,number asc" in map
        // order, and entries with any other sort type are skipped. No sort fields give an empty
        // order-by string.
        if (sortFields != null) {
            for (Map.Entry<String, SortType> entry : sortFields.entrySet()) {
                SortType sortType = entry.getValue();
                if (sortType == SortType.ASC) {
                    sortList.add(String.format("%s asc", entry.getKey()));
                } else if (sortType == SortType.DESC) {
                    sortList.add(String.format("%s desc", entry.getKey()));
                }
            }
        }
        String orderBy = String.join(",", sortList);


        DynamicObject[] dataArray;
        //page index page size
        int page;
        int size;
        // First asks for one row from page 0, while paged mode passes pageIndex and pageSize
        // through unchanged.
        if (retrieveLimitType == RetrieveLimitType.First) {
            page = 0;
            size = 1;
        } else if (retrieveLimitType == RetrieveLimitType.All) {
            page = 0;
            size = ALL_MAX_SIZE;
        } else {
            page = pageIndex;
            size = pageSize;
        }
        // All filters, the order-by string and the window go to this single load call; for modes
        // other than First, the result array is later wrapped with Arrays.asList.
        dataArray = BusinessDataServiceHelper.load(entityNumber, selectProps, qFilters.toArray(new QFilter[0]), orderBy, page, size);

        Variable variable;

        if (retrieveLimitType == RetrieveLimitType.First) {
            // An empty or null result still creates the variable, holding null.
            if (dataArray != null && dataArray.length > 0) {
                variable = new Variable(variableName, new FlowData(dataArray[0]));
            } else {
                variable = new Variable(variableName, new FlowData(null));
            }
        } else {
            variable = new Variable(variableName, new FlowList(Arrays.asList(dataArray)));
        }

        // No existence check is made here before the variable is set.
        context.setVariable(variableName, variable);

    }

    /**
     * Evaluates every filter expression in one batch, then feeds each condition to a FilterBuilder
     * in list order, together with its field name, compare, left, right and logic settings, and
     * returns the combined QFilter.
     */
    private QFilter buildQFilter(IContext context) {

        // 条件值, keyed by position, so two conditions on one field keep their own values
        Map<String, IExprHandler> valueMap = new HashMap<>(filterObjects.size());
        for (FilterObject qFilterObject : filterObjects) {
            valueMap.put(String.valueOf(valueMap.size()), new ExprHandler(ExprType.Expr, qFilterObject.getExpr()));
        }

        Map<String, Object> resultMap = ExprHandlerUtil.batchInvoke(valueMap, context);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, new FilterCondition(), true);
        for (int i = 0; i < filterObjects.size(); i++) {
            FilterObject filter = filterObjects.get(i);

            List<Object> values;
            Object value = resultMap.get(String.valueOf(i));
            // Results are normalised to a list: a List is used as it is, an Object[] becomes a
            // one-element list holding the whole array, and any other value, null included,
            // becomes a one-element list.
            if (value instanceof List) {
                values = (List) value;
            } else if (value instanceof Object[]) {
                values = Collections.singletonList(value);
            } else {
                values = new ArrayList<Object>(1) {{
                    add(value);
                }};
            }


            filterBuilder.addFilterField(filter.getFieldName(), filter.getCompare(),
                    filter.getLeft(), filter.getRight(),
                    values, filter.getLogic());
        }
        // The QFilter is read only after buildFilter has processed every added field.
        filterBuilder.buildFilter();

        return filterBuilder.getQFilter();
    }

    /**
     * When enabled, asks the permission service for the current user's data rule on each property
     * and keeps the non-null rules; when disabled, returns an empty list.
     */
    private List<QFilter> getPermissionQFilter() {
        List<QFilter> qFilters = new ArrayList<>();
        if (!permissionEnable) {
            return qFilters;
        }
        // Property data rules are looked up for the listed fields, or for every field of the entity
        // when none are listed.
        Set<String> propNames = queryFields != null ? queryFields
                : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().keySet();
        long userId = UserServiceUtils.getCurrentUserId();
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        for (String propName : propNames) {
            QFilter qFilter = permissionService.getDataRuleForBdProp(userId, null, entityNumber, propName);
            if (qFilter != null) {
                qFilters.add(qFilter);
            }
        }
        return qFilters;
    }

    private void checkEntityNumber(String entityNumber) {
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KFlowException(ErrorCode.RetrieveDataEntity, getId(), getName(), "entityNumber can not be null.");
        }
    }

    @Override
    public String getNodeType() {
        return "RetrieveDataEntity";
    }

    @Override
    public String toString() {
        return String.format("%s:%s", getName(), entityNumber);
    }
}
