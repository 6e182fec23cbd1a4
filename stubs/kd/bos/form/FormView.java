// Stand-in for the host platform: a form view over a data model, keeping what was shown, notified, updated and closed.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Shows nothing to a user. showForm, the notifications, updateView and close only record their
 * calls in lists and a flag, which the getters return for later checks. invokeOperation hands the
 * model's data entity to OperationServiceHelper.executeOperate under its entity type's name.
 * getControl finds only controls added through addControl.
 */
public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final Map<String, Object> controls = new HashMap<>();
    private boolean closed;

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add("success:" + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        notifications.add("tip:" + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        notifications.add("error:" + msg);
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedKeys.add(key + "[" + row + "]");
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
        updatedKeys.add(key + "[" + row + "," + parentRow + "]");
    }

    @Override
    public void invokeOperation(String operationKey, OperateOption option) {
        DynamicObject entity = model.getDataEntity();
        OperationServiceHelper.executeOperate(operationKey, entity.getDataEntityType().getName(), new Object[]{entity}, option);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    public boolean isClosed() {
        return closed;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /**
     * Each is "success:msg", "tip:msg" or "error:msg".
     */
    public List<String> getNotifications() {
        return notifications;
    }

    /**
     * Each is "key", "key[row]" or "key[row,parentRow]".
     */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
