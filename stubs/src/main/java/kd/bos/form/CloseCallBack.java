// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Whom a child form answers when it closes: the plugin's closedCallBack with this action id. */
public class CloseCallBack {
    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
