// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.form.operate;

/** An operation of a form: its key, its type (newentry, copyentryrow, save ...) and the entry it works on. */
public class FormOperate {
    private final String operateKey;
    private final String type;
    private final String entryKey;

    public FormOperate(String operateKey, String type, String entryKey) {
        this.operateKey = operateKey;
        this.type = type;
        this.entryKey = entryKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
