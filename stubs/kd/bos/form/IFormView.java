// Stand-in for the host platform: a form shown to the user, over a data model.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    void close();

    void showForm(FormShowParameter parameter);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    void invokeOperation(String operationKey, OperateOption option);

    FormShowParameter getFormShowParameter();

    <T> T getControl(String key);
}
