/*
 * Tests the page actions of the flow engine on an in-memory FormView over a kf_page entity that
 * has an entry and a nested sub-entry. Most tests run an action through the Flows helpers with the
 * page bound to the variable "view". They then read back the model's rows and changed keys, the
 * view's updated keys, notifications, shown forms and closed state, or the operation history kept
 * by OperationServiceHelper. The cases cover changing header and entry data, adding and deleting
 * entry rows, form expressions, opening forms of each show parameter type, messages, closing,
 * operations on several kinds of holder, and the error code each action raises on bad input.
 */
package kd.bos.kflow.core;

import static kd.bos.kflow.core.Flows.chain;
import static kd.bos.kflow.core.Flows.expr;
import static kd.bos.kflow.core.Flows.exprs;
import static kd.bos.kflow.core.Flows.flow;
import static kd.bos.kflow.core.Flows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.BinderMap;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.action.Empty;
import kd.bos.kflow.core.action.data.CommitObject;
import kd.bos.kflow.core.action.page.AddPageEntry;
import kd.bos.kflow.core.action.page.ChangePageData;
import kd.bos.kflow.core.action.page.CloseForm;
import kd.bos.kflow.core.action.page.DeletePageEntry;
import kd.bos.kflow.core.action.page.Form;
import kd.bos.kflow.core.action.page.OpenForm;
import kd.bos.kflow.core.action.page.Operation;
import kd.bos.kflow.core.action.page.ShowMsg;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.loop.IteratorLoop;
import kd.bos.kflow.core.util.TypesContainer;
import kd.bos.kflow.core.value.FlowValue;
import kd.bos.kflow.enums.DeleteEntryCondition;
import kd.bos.kflow.enums.PositionType;
import kd.bos.kflow.handler.IExprHandler;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PageTest {

    /**
     * kf_page has header fields billno and total and an entry entryentity (qty, seq), which itself
     * holds subentry (note, seq). The field and entry names used in the tests refer to this shape.
     */
    private static final MainEntityType TYPE = new MainEntityType("kf_page", "billno", "total")
            .addEntry("entryentity", new MainEntityType("kf_page_entry", "qty", "seq")
                    .addEntry("subentry", new MainEntityType("kf_page_sub", "note", "seq")));

    /**
     * A page of a kf_page object whose entry has a row of each quantity, added through its model.
     */
    private static FormView view(int... qtys) {
        EntityMetadataCache.register(TYPE);
        DataModel model = new DataModel(new DynamicObject(TYPE));
        for (int qty : qtys) {
            model.setValue("qty", qty, model.createNewEntryRow("entryentity"));
        }
        // Clears the keys recorded while the rows were filled, so assertions on getChangedKeys see
        // only what the flow changed.
        model.getChangedKeys().clear();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("kf_page");
        // The form id kf_page matches the key under which the bound-grid test registers its binder
        // map.
        return new FormView(parameter, model);
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    /**
     * Reads one field from every row, in row order, so that whole columns can be compared at once.
     */
    private static List<Object> values(List<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    /**
     * Builds a delete action on the view's entryentity. A null filter or row expression is passed
     * on as null rather than wrapped, and "row" is the name the filter uses for the current row.
     */
    private static DeletePageEntry delete(DeleteEntryCondition condition, String filter, String rowExpr) {
        return new DeletePageEntry("view", "entryentity", condition, filter == null ? null : expr(filter),
                rowExpr == null ? null : expr(rowExpr), "row");
    }

    @Test
    void changesHeaderEntryAndSubEntryDataWithAndWithoutUpdateEvents() throws Exception {
        FormView view = view(1, 2);
        // Gives each entry row one empty sub-entry row for the inner loop to write into.
        for (DynamicObject row : rows(view)) {
            ((DynamicObjectCollection) row.get("subentry")).add(new DynamicObject(TYPE.getEntries().get("entryentity")
                    .getEntries().get("subentry")));
        }
        // Only the first change raises update events (true); the others write silently. The note
        // is 'n' + i + j with j always 0, so row 0 gets n00 and row 1 gets n10, while quantities 1
        // and 2 become 10 and 20.
        run(flow(ValueType.Nothing, new ChangePageData("view", true, exprs("billno", "'P1'")),
                new IteratorLoop("view.entryentity", "row", "i", chain(
                        new ChangePageData("row", false, exprs("qty", "row.qty * 10")),
                        new IteratorLoop("row.subentry", "sub", "j",
                                new ChangePageData("sub", false, exprs("note", "'n' + i + j"))))),
                new ChangePageData("view", false, exprs("total", "3"))), "view", view);

        DynamicObject entity = view.getModel().getDataEntity();
        assertEquals("P1", entity.get("billno"));
        assertEquals(3, entity.get("total"));
        assertEquals(Arrays.asList(10, 20), values(rows(view), "qty"));
        assertEquals(Arrays.asList("n00", "n10"), rows(view).stream()
                .map(row -> ((DynamicObjectCollection) row.get("subentry")).get(0).get("note")).collect(Collectors.toList()));
        // Only billno, written with events on, appears in the model's changed keys. The silent
        // writes are listed instead as the view's updated keys, in run order: entry fields carry
        // [row], and sub-entry fields carry [sub row, parent row].
        assertEquals(Collections.singletonList("billno"), ((DataModel) view.getModel()).getChangedKeys());
        assertEquals(Arrays.asList("qty[0]", "note[0,0]", "qty[1]", "note[0,1]", "total"), view.getUpdatedKeys());
    }

    @Test
    void aFailedChangeWithoutUpdateEventsStillEndsTheInitMode() throws Exception {
        FormView view = view();
        // This change fails on the undefined variable ghost, and the Empty handler swallows the
        // error.
        ChangePageData failing = new ChangePageData("view", false, exprs("billno", "ghost + 1"));
        failing.setErrHandler(new Sequence(new Empty()));
        run(flow(ValueType.Nothing, failing), "view", view);
        // A later change with events on must still be recorded as changed, which shows the failed
        // silent change did not leave the page in silent mode.
        run(flow(ValueType.Nothing, new ChangePageData("view", true, exprs("billno", "'after'"))), "view", view);
        assertEquals("after", view.getModel().getDataEntity().get("billno"));
        assertEquals(Collections.singletonList("billno"), ((DataModel) view.getModel()).getChangedKeys());
    }

    @Test
    void addsPageEntryRowsAtStartEndCustomAndUnderAParentRow() throws Exception {
        FormView view = view();
        // Rows are added in turn: End gives [1], Start gives [0, 1], and Custom at index 1 gives
        // [0, 5, 1], after which seq reads 1 to 3. The loop then adds one sub-entry row under each
        // row, noting its parent's qty.
        run(flow(ValueType.Nothing,
                new AddPageEntry("view", "entryentity", PositionType.End, null, exprs("qty", "1")),
                new AddPageEntry("view", "entryentity", PositionType.Start, null, exprs("qty", "0")),
                new AddPageEntry("view", "entryentity", PositionType.Custom, expr("1"), exprs("qty", "5")),
                new IteratorLoop("view.entryentity", "row", "i",
                        new AddPageEntry("row", "subentry", PositionType.End, null, exprs("note", "'s' + row.qty")))),
                "view", view);

        assertEquals(Arrays.asList(0, 5, 1), values(rows(view), "qty"));
        assertEquals(Arrays.asList(1, 2, 3), values(rows(view), "seq"));
        assertEquals(Arrays.asList("s0", "s5", "s1"), rows(view).stream()
                .map(row -> ((DynamicObjectCollection) row.get("subentry")).get(0).get("note")).collect(Collectors.toList()));
        // A Custom position given as the long literal 1L is refused at run time with AddPageEntry.
        assertEquals(ErrorCode.AddPageEntry, assertThrows(KFlowException.class, () -> run(flow(ValueType.Nothing,
                new AddPageEntry("view", "entryentity", PositionType.Custom, expr("1L"), exprs("qty", "1"))), "view", view))
                .getCodeType());
        // A node with no field expressions is refused as soon as it is built.
        assertEquals(ErrorCode.AddPageEntry, assertThrows(KFlowException.class,
                () -> new AddPageEntry("view", "entryentity", PositionType.End, null, new HashMap<>())).getCodeType());
    }

    @Test
    void deletesPageEntryRowsAllSelectedFilteredOrByIndex() throws Exception {
        FormView view = view(1, 6, 2, 7, 3, 8, 4);
        // From 1,6,2,7,3,8,4 the filter removes 6, 7 and 8. Index 3.0 then removes the 4, and the
        // list [0, 2] removes the first and third of 1,2,3, leaving 2.
        run(flow(ValueType.Nothing, delete(DeleteEntryCondition.CUSFILTER, "row.qty > 5", null)), "view", view);
        // A decimal index, as expressions often give it, deletes that row.
        run(flow(ValueType.Nothing, delete(DeleteEntryCondition.ROWS, null, "3.0")), "view", view);
        assertEquals(Arrays.asList(1, 2, 3), values(rows(view), "qty"));
        run(flow(ValueType.Nothing, delete(DeleteEntryCondition.ROWS, null, "[0, 2]")), "view", view);
        assertEquals(Collections.singletonList(2), values(rows(view), "qty"));

        view = view(1, 2, 3, 4);
        // On a fresh 1,2,3,4, index 1 removes the 2.
        run(flow(ValueType.Nothing, delete(DeleteEntryCondition.ROWS, null, "1")), "view", view);
        assertEquals(Arrays.asList(1, 3, 4), values(rows(view), "qty"));
        // SELECTED reads the selected rows from the grid added under the entry key. Rows 0 and 2
        // of 1,3,4 go, leaving 3.
        AbstractGrid grid = new AbstractGrid("entryentity");
        grid.getEntryState().setSelectedRows(0, 2);
        view.addControl("entryentity", grid);
        run(flow(ValueType.Nothing, delete(DeleteEntryCondition.SELECTED, null, null)), "view", view);
        assertEquals(Collections.singletonList(3), values(rows(view), "qty"));
        // ALL empties the entry whatever is selected.
        run(flow(ValueType.Nothing, delete(DeleteEntryCondition.ALL, null, null)), "view", view);
        assertTrue(rows(view).isEmpty());

        FormView failing = view(1);
        // A filter that gives a number rather than a boolean fails with the message "filter
        // error", and a variable holding text instead of a view also fails.
        assertEquals("filter error", assertThrows(RuntimeException.class, () -> run(flow(ValueType.Nothing,
                delete(DeleteEntryCondition.CUSFILTER, "row.qty", null)), "view", failing)).getMessage());
        assertThrows(RuntimeException.class, () -> run(flow(ValueType.Nothing,
                delete(DeleteEntryCondition.ALL, null, null)), "view", "not a view"));
    }

    @Test
    void deletesTheRowsSelectedInEveryGridBoundToTheEntry() throws Exception {
        FormView view = view(1, 2, 3, 4);
        // A bill form config and a binder map tying entryentity to the cards control place a
        // second grid on the same entry.
        view.getFormShowParameter().setFormConfig(new FormConfig("bill", true));
        BinderMap binderMap = new BinderMap();
        binderMap.bind("entryentity", "cards");
        FormMetadataCache.registerControl("kf_page", "_bindermap_", binderMap);
        AbstractGrid grid = new AbstractGrid("EntryEntity");
        grid.getEntryState().setSelectedRows(0, 1);
        AbstractGrid cards = new AbstractGrid("entryentity");
        cards.getEntryState().setSelectedRows(1, 3);
        view.addControl("entryentity", grid);
        view.addControl("cards", cards);

        // The main grid selects rows 0 and 1 and the cards grid selects rows 1 and 3. Deleting
        // their union (0, 1 and 3) from 1,2,3,4 leaves only 3, so both selections count and the
        // shared row 1 is removed only once.
        run(flow(ValueType.Nothing, delete(DeleteEntryCondition.SELECTED, null, null)), "view", view);
        assertEquals(Collections.singletonList(3), values(rows(view), "qty"));
    }

    @Test
    void formRunsItsExpressionsInOrder() throws Exception {
        FormView view = view();
        List<IExprHandler> exprs = Arrays.asList(expr("view.model.setValue('billno', 'F1')"),
                expr("view.showTipNotification(view.model.dataEntity.billno)"));
        // The second expression reads the billno set by the first, so the tip F1 shows they ran in
        // list order against the same view.
        run(flow(ValueType.Nothing, new Form(exprs)), "view", view);

        assertEquals(Collections.singletonList("tip:F1"), view.getNotifications());
    }

    @Test
    void opensFormsWithEachShowParameterType() throws Exception {
        // parameter type: the class shown, its form id and its bill form id
        Map<String, Object[]> expected = new LinkedHashMap<>();
        expected.put("FormShowParameter", new Object[]{FormShowParameter.class, "kf_form", null});
        expected.put("BillShowParameter", new Object[]{BillShowParameter.class, "kf_form", null});
        expected.put("BaseShowParameter", new Object[]{BaseShowParameter.class, "kf_form", null});
        expected.put("ListShowParameter", new Object[]{ListShowParameter.class, null, "kf_form"});
        expected.put("ReportShowParameter", new Object[]{ReportShowParameter.class, null, null});
        expected.put("ParameterShowParameter", new Object[]{ParameterShowParameter.class, null, null});
        expected.put("MobileFormShowParameter", new Object[]{MobileFormShowParameter.class, "kf_form_mob", null});
        expected.put("MobileListShowParameter", new Object[]{MobileListShowParameter.class, null, "kf_form"});
        expected.put("mobilebase", new Object[]{MobileBaseShowParameter.class, null, null});
        expected.put("mobilebill", new Object[]{MobileBillShowParameter.class, null, null});
        expected.put("mobiletreelist", new Object[]{MobileListShowParameter.class, null, null});
        FormView view = view();
        // Each round opens one form named kf_form and checks the newest shown parameter. Form,
        // bill and base types take kf_form as form id, list types take it as bill form id, the
        // mobile form uses kf_form_mob, and the other types leave both unset.
        for (Map.Entry<String, Object[]> entry : expected.entrySet()) {
            Map<String, Object> config = new HashMap<>();
            config.put("parametertype", entry.getKey());
            config.put("formname", "kf_form");
            run(flow(ValueType.Nothing, new OpenForm("view", config)), "view", view);
            FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
            assertSame(entry.getValue()[0], shown.getClass());
            assertEquals(entry.getValue()[1], shown.getFormId());
            if (shown instanceof ListShowParameter) {
                assertEquals(entry.getValue()[2], ((ListShowParameter) shown).getBillFormId());
            }
        }
        // One shown form per type means none was skipped or opened twice.
        assertEquals(expected.size(), view.getShownForms().size());
    }

    @Test
    void opensAFormWithOpenTypeCaptionAndJsonParameter() throws Exception {
        FormView view = view();
        Map<String, Object> config = new HashMap<>();
        config.put("parametertype", "BillShowParameter");
        config.put("formname", "kf_form");
        config.put("opentype", "MainNewTabPage");
        config.put("caption", "Order");
        config.put("parameter", "{\"id\": 7}");
        // The modal copy changes only the open type and drops the JSON parameter, and the unknown
        // copy names a parameter type that resolves to nothing.
        Map<String, Object> modal = new HashMap<>(config);
        modal.put("opentype", "Modal");
        modal.remove("parameter");
        Map<String, Object> unknown = new HashMap<>(config);
        unknown.put("parametertype", "Unknown");
        run(flow(ValueType.Nothing, new OpenForm("view", config), new OpenForm("view", modal),
                new OpenForm("view", unknown)), "view", view);

        // The unknown type opens nothing and raises no error, so only two forms are shown.
        assertEquals(2, view.getShownForms().size());
        FormShowParameter shown = view.getShownForms().get(0);
        // A main new tab targets _submaintab_, and the JSON text becomes the params map {id=7}.
        assertSame(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("_submaintab_", shown.getOpenStyle().getTargetKey());
        assertEquals("Order", shown.getCaption());
        assertEquals(Collections.singletonMap("id", 7), shown.getCustomParam("params"));
        shown = view.getShownForms().get(1);
        // A modal form has an empty target key and, with no JSON given, an empty params map.
        assertSame(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("", shown.getOpenStyle().getTargetKey());
        assertEquals(Collections.emptyMap(), shown.getCustomParam("params"));
        // An empty config fails when the node is built, and a variable holding text instead of a
        // view fails at run time; both report OpenForm.
        assertEquals(ErrorCode.OpenForm, assertThrows(KFlowException.class,
                () -> new OpenForm("view", new HashMap<>())).getCodeType());
        assertEquals(ErrorCode.OpenForm, assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Nothing, new OpenForm("view", config)), "view", "text")).getCodeType());
    }

    @Test
    void typesContainerFailsOnBlankUnknownAndUncreatableTypes() {
        // A blank name is an argument error, and an unknown name fails with the name exactly as
        // given followed by "not find.".
        assertThrows(IllegalArgumentException.class, () -> TypesContainer.createInstance(""));
        assertEquals(" kf.Unknown not find.",
                assertThrows(RuntimeException.class, () -> TypesContainer.createInstance(" kf.Unknown")).getMessage());
        // Null and an interface class cannot be instantiated, while a known class name with a
        // leading space is still resolved.
        assertThrows(RuntimeException.class, () -> TypesContainer.createInstance((Class<?>) null));
        assertThrows(RuntimeException.class, () -> TypesContainer.createInstance(List.class));
        assertEquals(FormShowParameter.class, TypesContainer.createInstance(" kd.bos.form.FormShowParameter").getClass());
    }

    @Test
    void closesFormsAndShowsMessages() throws Exception {
        FormView view = view();
        Map<String, String> success = new HashMap<>();
        success.put("notification", "success");
        success.put("message", "'saved ' + n");
        // The four configs share the message expression and differ only in notification kind;
        // "other" is none of success, tip or error.
        Map<String, String> tip = new HashMap<>(success);
        tip.put("notification", "tip");
        Map<String, String> error = new HashMap<>(success);
        error.put("notification", "error");
        Map<String, String> none = new HashMap<>(success);
        none.put("notification", "other");
        // The message 'saved ' + n reads the variable n, which is bound to 2.
        run(flow(ValueType.Nothing, new ShowMsg("view", success), new ShowMsg("view", tip), new ShowMsg("view", error),
                new ShowMsg("view", none), new CloseForm("view")), "view", view, "n", 2);

        // Only the three known kinds produce a notification, so the fourth ShowMsg shows nothing
        // and does not fail. CloseForm then marks the view closed.
        assertEquals(Arrays.asList("success:saved 2", "tip:saved 2", "error:saved 2"), view.getNotifications());
        assertTrue(view.isClosed());
        // A number bound in place of the view makes each node fail with its own code.
        assertEquals(ErrorCode.CloseForm, assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Nothing, new CloseForm("view")), "view", 1)).getCodeType());
        assertEquals(ErrorCode.ShowMessage, assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Nothing, new ShowMsg("view", success)), "view", 1, "n", 1)).getCodeType());
    }

    @Test
    void nodesGivenAVariableWithoutValueFailWithTheirOwnCodes() {
        Map<String, Object> config = new HashMap<>();
        config.put("formname", "kf_form");
        Map<String, String> tip = new HashMap<>();
        tip.put("notification", "tip");
        tip.put("message", "'m'");
        Map<Node, ErrorCode> nodes = new LinkedHashMap<>();
        nodes.put(new CommitObject("v"), ErrorCode.CommitDataEntity);
        nodes.put(new OpenForm("v", config), ErrorCode.OpenForm);
        nodes.put(new CloseForm("v"), ErrorCode.CloseForm);
        nodes.put(new ShowMsg("v", tip), ErrorCode.ShowMessage);
        nodes.put(new Operation("v", "save", null), ErrorCode.Operation);
        // Each node runs with v bound to an anonymous FlowValue holding null, and each fails with
        // its own code rather than a shared one.
        nodes.forEach((node, code) -> assertEquals(code, assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Nothing, node), "v", new FlowValue(null) { })).getCodeType()));
    }

    @Test
    void runsOperationsOnAViewAnObjectAModelAListAndAnArray() throws Exception {
        FormView view = view();
        DynamicObject entity = view.getModel().getDataEntity();
        List<OperationServiceHelper.Operated> history = OperationServiceHelper.getHistory();
        history.clear();
        // The five holders are the view, its data entity, its model, a list of two entities and a
        // FlowValue over an entity array. The history records one operation for each, in order.
        run(flow(ValueType.Nothing, new Operation("view", "submit", exprs("reason", "'r' + n")),
                        new Operation("object", "audit", null), new Operation("model", "save", null),
                        new Operation("list", "submit", null), new Operation("array", "delete", null)),
                "view", view, "object", entity, "model", view.getModel(), "list", Arrays.asList(entity, entity),
                "array", new FlowValue(new DynamicObject[]{entity}) { }, "n", 1);

        assertEquals(Arrays.asList("submit", "audit", "save", "submit", "delete"),
                history.stream().map(operated -> operated.operationKey).collect(Collectors.toList()));
        // Field expressions become option variables: submit got reason r1 from 'r' + n with n
        // bound to 1.
        assertEquals("r1", history.get(0).option.getVariableValue("reason"));
        // The two-entity list yields two data entities, and every other holder yields one.
        assertEquals(Arrays.asList(1, 1, 1, 2, 1), history.stream().map(operated -> operated.dataEntities.length)
                .collect(Collectors.toList()));
        // Every holder resolves to the kf_page entity number, whether it is a page, a model or
        // bare objects.
        assertTrue(history.stream().allMatch(operated -> "kf_page".equals(operated.entityNumber)));
        // Audit, built with null expressions, carries no reason variable.
        assertNull(history.get(1).option.getVariableValue("reason"));
        // Text bound as the view makes the operation fail with ErrorCode.Operation.
        assertEquals(ErrorCode.Operation, assertThrows(KFlowException.class,
                () -> run(flow(ValueType.Nothing, new Operation("view", "save", null)), "view", "text")).getCodeType());
    }
}
