/*
 * Stand-in for the platform's form view: what a plug-in shows the user and the controls it uses.
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void showMessage(String text);

    void showSuccessNotification(String text);

    void openUrl(String url);

    void showConfirm(String text, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operateKey);

    void updateView(String key);

    void updateView(String key, int row);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    FormShowParameter getFormShowParameter();

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    void setFormTitle(LocaleString title);
}
