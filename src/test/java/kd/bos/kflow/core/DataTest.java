/*
 * Tests the data nodes against entity types registered in EntityMetadataCache and rows kept by
 * BusinessDataWriter. Each test registers an order type with billno, qty and an entryentity of qty
 * rows, and may save orders first. It then runs a flow with starting variables and checks the
 * returned objects, the variables or the stored rows. Creating, changing and inserting rows happen
 * in memory, while CommitObject, Retrieve and DeleteObject go through the store. Failures are
 * checked by the ErrorCode of the KFlowException, thrown either when a node is built or when the
 * flow runs.
 */
package kd.bos.kflow.core;

import static kd.bos.kflow.core.Flows.expr;
import static kd.bos.kflow.core.Flows.exprs;
import static kd.bos.kflow.core.Flows.flow;
import static kd.bos.kflow.core.Flows.run;
import static kd.bos.kflow.core.Flows.var;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.filter.SortType;
import kd.bos.form.FormView;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.action.data.AddRecordEntry;
import kd.bos.kflow.core.action.data.ChangeObject;
import kd.bos.kflow.core.action.data.CommitObject;
import kd.bos.kflow.core.action.data.CreateList;
import kd.bos.kflow.core.action.data.CreateObject;
import kd.bos.kflow.core.action.data.DeleteObject;
import kd.bos.kflow.core.action.data.DeleteRecordEntry;
import kd.bos.kflow.core.action.data.Retrieve;
import kd.bos.kflow.core.event.EndEvent;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.object.FilterObject;
import kd.bos.kflow.core.value.FlowValue;
import kd.bos.kflow.enums.DeleteEntryCondition;
import kd.bos.kflow.enums.PositionType;
import kd.bos.kflow.enums.RetrieveLimitType;
import kd.bos.kflow.wrap.bos.user.UserServiceUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

class DataTest {

    /**
     * An order type with an entry of rows, registered under a name of its own.
     */
    private static MainEntityType orderType(String name) {
        // The entry type is named name_entry and has qty as its only field, so a row's qty is read
        // the same way as an order's.
        MainEntityType type = new MainEntityType(name, "billno", "qty")
                .addEntry("entryentity", new MainEntityType(name + "_entry", "qty"));
        EntityMetadataCache.register(type);
        return type;
    }

    private static List<Object> qtys(Object rows) {
        return ((List<DynamicObject>) rows).stream().map(row -> row.get("qty")).collect(Collectors.toList());
    }

    /**
     * Saves one order of each quantity, billno "B" + qty.
     */
    private static void save(MainEntityType type, int... qtys) {
        // Each order is saved by its own call, so save(type, 3, 1, 5, 2, 4) stores B3, B1, B5, B2
        // and B4 in that order.
        for (int qty : qtys) {
            DynamicObject order = new DynamicObject(type);
            order.set("billno", "B" + qty);
            order.set("qty", qty);
            BusinessDataWriter.save(type, new Object[]{order});
        }
    }

    private static Retrieve retrieve(String entity, RetrieveLimitType limit, FilterObject... filters) {
        // Every query built here stores its result in found, which the flows return through
        // EndEvent("found").
        Retrieve retrieve = new Retrieve("found", ValueType.DataEntityList, entity, limit);
        retrieve.setFilterObjects(Arrays.asList(filters));
        return retrieve;
    }

    @Test
    void createsAndChangesObjectsListsAndEntryRowsInMemory() throws Exception {
        MainEntityType type = orderType("kf_mem");
        // The order gets billno B1, so the change sets qty to 3. The rows go [1], then [0, 1]
        // after the Start insert, then [0, 5, 1] after the Custom insert at index 1, and deleting
        // index 0 leaves [5, 1].
        Flow flow = flow(ValueType.DataEntity,
                new CreateObject("order", "kf_mem", exprs("billno", "'B1'")),
                new ChangeObject("order", exprs("qty", "order.billno == 'B1' ? 3 : 0")),
                new AddRecordEntry("order", "entryentity", PositionType.End, null, exprs("qty", "1")),
                new AddRecordEntry("order", "entryentity", PositionType.Start, null, exprs("qty", "0")),
                new AddRecordEntry("order", "entryentity", PositionType.Custom, expr("1"), exprs("qty", "5")),
                new DeleteRecordEntry(expr("order.entryentity"), DeleteEntryCondition.ROWS, null, expr("[0]"), null),
                new CreateList("orders", "kf_mem", null),
                new CreateList("rows", null, expr("order.entryentity")),
                new EndEvent("order"));

        DynamicObject order = (DynamicObject) run(flow).getValue();
        assertEquals("B1", order.get("billno"));
        assertEquals(3, order.get("qty"));
        assertEquals(Arrays.asList(5, 1), qtys(order.get("entryentity")));
        // A list created from an expression is the same collection object, not a copy.
        assertSame(order.get("entryentity"), var(flow, "rows"));
        DynamicObjectCollection orders = (DynamicObjectCollection) var(flow, "orders");
        assertTrue(orders.isEmpty());
        // An empty list created by entity name still carries the registered type.
        assertSame(type, orders.getDynamicObjectType());
    }

    @Test
    void createAndChangeRefuseBadSettingsAndTakenOrUnsupportedVariables() {
        // The constructors themselves refuse an empty field map, a null map and a row insert
        // without values, so these fail before any flow runs.
        assertEquals(ErrorCode.CreateDataEntity, assertThrows(KFlowException.class,
                () -> new CreateObject("o", "kf_mem", new LinkedHashMap<>())).getCodeType());
        assertEquals(ErrorCode.ChangeDataEntity, assertThrows(KFlowException.class,
                () -> new ChangeObject("o", null)).getCodeType());
        assertEquals(ErrorCode.AddRecordEntry, assertThrows(KFlowException.class,
                () -> new AddRecordEntry("o", "entryentity", PositionType.End, null, null)).getCodeType());
        // At run time, a list source that is a plain ArrayList and a change to a variable that
        // holds a String each fail with their node's code.
        assertEquals(ErrorCode.CreateDataEntityList, assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing,
                new CreateList("o", null, expr("o"))), "o", new ArrayList<>())).getCodeType());
        assertEquals(ErrorCode.ChangeDataEntity, assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing,
                new ChangeObject("o", exprs("qty", "1"))), "o", "text")).getCodeType());
    }

    @Test
    void deleteRecordEntryRemovesAllOrFilteredOrIndexedRows() throws Exception {
        MainEntityType type = orderType("kf_rows");
        DynamicObject order = new DynamicObject(type);
        DynamicObjectCollection rows = (DynamicObjectCollection) order.get("entryentity");
        for (int qty : new int[]{1, 6, 2, 7, 3, 4}) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("qty", qty);
            rows.add(row);
        }

        // The filter sees each row as row, so removing qty > 5 drops 6 and 7 and leaves [1, 2, 3,
        // 4]; index 3 then removes 4.
        run(flow(ValueType.Nothing, new DeleteRecordEntry(expr("order.entryentity"), DeleteEntryCondition.CUSFILTER,
                expr("row.qty > 5"), null, "row")), "order", order);
        // A decimal index, as expressions often give it, removes that row.
        run(flow(ValueType.Nothing, new DeleteRecordEntry(expr("order.entryentity"), DeleteEntryCondition.ROWS,
                null, expr("3.0"), null)), "order", order);
        assertEquals(Arrays.asList(1, 2, 3), qtys(rows));
        // Indexes 0 and 2 remove 1 and 3 and leave [2], so every index refers to a position before
        // any removal; otherwise [2, 3] would have no index 2.
        run(flow(ValueType.Nothing, new DeleteRecordEntry(expr("order.entryentity"), DeleteEntryCondition.ROWS,
                null, expr("[0, 2]"), null)), "order", order);
        assertEquals(Collections.singletonList(2), qtys(rows));
        // A filter that gives a number, and a target that is the order rather than a row
        // collection, both fail with RemoveRecordEntry.
        assertEquals(ErrorCode.RemoveRecordEntry, assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing,
                new DeleteRecordEntry(expr("order.entryentity"), DeleteEntryCondition.CUSFILTER, expr("row.qty"), null,
                        "row")), "order", order)).getCodeType());
        assertEquals(ErrorCode.RemoveRecordEntry, assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing,
                new DeleteRecordEntry(expr("order"), DeleteEntryCondition.ALL, null, null, null)), "order", order))
                .getCodeType());
        run(flow(ValueType.Nothing, new DeleteRecordEntry(expr("order.entryentity"), DeleteEntryCondition.ALL,
                null, null, null)), "order", order);
        // rows is the collection the node changed in place.
        assertTrue(rows.isEmpty());
    }

    @Test
    void commitsRetrievesAndDeletesAnObject() throws Exception {
        orderType("kf_saved");
        // FilterObject takes the field, the operator, an opening bracket, a closing bracket, the
        // value as an expression, and the logic that joins it to the next filter.
        Retrieve first = retrieve("kf_saved", RetrieveLimitType.First, new FilterObject("billno", "=", null, null, "'S1'", null));
        Flow flow = flow(ValueType.DataEntity,
                new CreateObject("order", "kf_saved", exprs("billno", "'S1'", "qty", "2")),
                new CommitObject("order"), first, new EndEvent("found"));

        DynamicObject found = (DynamicObject) run(flow).getValue();
        assertEquals(2, found.get("qty"));
        // The found object is expected to have the same id as the committed variable order.
        assertEquals(((DynamicObject) var(flow, "order")).get("id"), found.get("id"));

        // kf_saved holds only the one order, so deleting found, which is passed in as a starting
        // variable, leaves the query empty.
        Flow delete = flow(ValueType.DataEntityList, new DeleteObject("found"),
                retrieve("kf_saved", RetrieveLimitType.All), new EndEvent("found"));
        assertTrue(((List<?>) run(delete, "found", found).getValue()).isEmpty());
    }

    @Test
    void theStoreSharesNoEntryRowsWithObjectsInMemory() throws Exception {
        MainEntityType type = orderType("kf_rows");
        DynamicObject order = new DynamicObject(type);
        List<DynamicObject> rows = (List<DynamicObject>) order.get("entryentity");
        rows.add(new DynamicObject(type.getEntries().get("entryentity")));
        Flow flow = flow(ValueType.DataEntity, new CommitObject("order"), retrieve("kf_rows", RetrieveLimitType.First),
                new EndEvent("found"));
        DynamicObject found = (DynamicObject) run(flow, "order", order).getValue();
        // Adding a row to the in-memory order and clearing the loaded order leave the stored order
        // with one row, so the store copies entry rows both when saving and when loading.
        rows.add(new DynamicObject(type.getEntries().get("entryentity")));
        ((List<?>) found.get("entryentity")).clear();
        assertEquals(1, ((List<?>) BusinessDataWriter.rows("kf_rows").get(0).get("entryentity")).size());
    }

    @Test
    void commitsTheEntityOfAViewAModelAListAndAnArrayInANewTransaction() throws Exception {
        MainEntityType type = orderType("kf_commit");
        DynamicObject[] orders = new DynamicObject[5];
        for (int i = 0; i < orders.length; i++) {
            orders[i] = new DynamicObject(type);
            orders[i].set("qty", i);
        }
        DataModel model = new DataModel(orders[1]);
        // The five nodes commit a FormView's model with order 0, a DataModel with order 1, a list
        // with orders 2 and 3, a FlowValue that wraps an array with order 4, and an empty list
        // that saves nothing. The stored qtys 0 to 4 follow node order.
        run(flow(ValueType.Nothing, new CommitObject("view"), new CommitObject("model"), new CommitObject("list"),
                        new CommitObject("array"), new CommitObject("none")),
                "view", new FormView(null, new DataModel(orders[0])), "model", model,
                "list", Arrays.asList(orders[2], orders[3]), "array", new FlowValue(new DynamicObject[]{orders[4]}) { },
                "none", new ArrayList<>());
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), qtys(BusinessDataWriter.rows("kf_commit")));

        KFlowException e = assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing, new CommitObject("o")), "o", "text"));
        assertEquals(ErrorCode.CommitDataEntity, e.getCodeType());
        // A failed save rolls back the rows it had written.
        DynamicObject fresh = new DynamicObject(type);
        // fresh comes before the string, and the stored count staying at 5 shows that fresh is not
        // left in the store.
        List<Object> mixed = Arrays.asList(fresh, "not an object");
        e = assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing, new CommitObject("o")), "o", mixed));
        assertEquals(ErrorCode.CommitDataEntity, e.getCodeType());
        assertEquals(5, BusinessDataWriter.rows("kf_commit").size());
    }

    @Test
    void retrieveLoadsFirstAllOrAPageSortedWithTheGivenFields() throws Exception {
        orderType("kf_query");
        save(EntityMetadataCache.getDataEntityType("kf_query"), 3, 1, 5, 2, 4);
        Map<String, SortType> byQtyDesc = Collections.singletonMap("qty", SortType.DESC);
        Retrieve page = retrieve("kf_query", RetrieveLimitType.Page);
        page.setSortFields(byQtyDesc);
        // Sorted descending the qtys are 5, 4, 3, 2, 1, so page 1 of size 2 giving [3, 2] means
        // the index counts from 0.
        page.setPageIndex(1);
        page.setPageSize(2);
        // Only qty is loaded, which is why billno reads as null.
        page.setQueryFields(new HashSet<>(Collections.singletonList("qty")));
        page.setPermissionEnable(false);
        Flow flow = flow(ValueType.DataEntityList, page, new EndEvent("found"));
        List<DynamicObject> found = (List<DynamicObject>) run(flow).getValue();
        assertEquals(Arrays.asList(3, 2), qtys(found));
        assertNull(found.get(0).get("billno"));

        Retrieve first = retrieve("kf_query", RetrieveLimitType.First);
        first.setSortFields(byQtyDesc);
        assertEquals(5, ((DynamicObject) run(flow(ValueType.DataEntity, first, new EndEvent("found"))).getValue()).get("qty"));
        Retrieve all = retrieve("kf_query", RetrieveLimitType.All);
        // An All query ignores the page size of 1 and returns all five, unsorted in saved order
        // with B3 first.
        all.setPageSize(1);
        List<DynamicObject> every = (List<DynamicObject>) run(flow(ValueType.DataEntityList, all, new EndEvent("found"))).getValue();
        assertEquals(5, every.size());
        assertEquals("B3", every.get(0).get("billno"));
        // A First query that matches nothing yields null instead of failing.
        assertNull(run(flow(ValueType.DataEntity, retrieve("kf_query", RetrieveLimitType.First,
                new FilterObject("qty", ">", null, null, "9", null)), new EndEvent("found"))).getValue());
    }

    @Test
    void retrieveJoinsFiltersWithBracketsAndLogicAndAppliesTheUsersDataRules() throws Exception {
        orderType("kf_rules");
        save(EntityMetadataCache.getDataEntityType("kf_rules"), 1, 2, 3, 4, 5);
        // (qty < 2 or qty > 3) and billno != 'B5'
        Retrieve filtered = retrieve("kf_rules", RetrieveLimitType.All,
                new FilterObject("qty", "<", "(", null, "2", "or"),
                new FilterObject("qty", ">", null, ")", "3", "and"),
                new FilterObject("billno", "!=", null, null, "'B' + five", null));
        filtered.setSortFields(Collections.singletonMap("qty", SortType.ASC));
        // five = 5 makes the last value 'B5'. qty < 2 or qty > 3 keeps 1, 4 and 5, and excluding
        // B5 leaves 1 and 4 in ascending order.
        assertEquals(Arrays.asList(1, 4), qtys(run(flow(ValueType.DataEntityList, filtered, new EndEvent("found")),
                "five", 5).getValue()));

        // User 7 gets a rule on kf_rules, tied to billno, that admits only qty >= 4, so two orders
        // remain once Retrieve applies it for the current user.
        PermissionService permissions = new PermissionService();
        permissions.addDataRule(7, "kf_rules", "billno", new QFilter("qty", ">=", 4));
        ServiceFactory.register("PermissionService", permissions);
        UserServiceUtils.setCurrentUserId(7);
        Retrieve ruled = retrieve("kf_rules", RetrieveLimitType.All);
        ruled.setQueryFields(new HashSet<>(Collections.singletonList("billno")));
        assertEquals(2, ((List<?>) run(flow(ValueType.DataEntityList, ruled, new EndEvent("found"))).getValue()).size());
        // With no fields listed, the rules of every field apply.
        assertEquals(2, ((List<?>) run(flow(ValueType.DataEntityList, retrieve("kf_rules", RetrieveLimitType.All),
                new EndEvent("found"))).getValue()).size());
        // With rules turned off the same query returns all five orders.
        ruled.setPermissionEnable(false);
        assertEquals(5, ((List<?>) run(flow(ValueType.DataEntityList, ruled, new EndEvent("found"))).getValue()).size());
        assertEquals(ErrorCode.RetrieveDataEntity, assertThrows(KFlowException.class,
                () -> new Retrieve("x", ValueType.DataEntity, "", RetrieveLimitType.All)).getCodeType());
    }
}
