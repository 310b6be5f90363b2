// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Whom a confirm answers: the plugin's confirmCallBack with this callback id. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
