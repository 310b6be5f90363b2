// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.form;

import java.util.Map;

import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    <T> T getService(Class<T> type);
}
