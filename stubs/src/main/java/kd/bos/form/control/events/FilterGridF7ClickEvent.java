// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterGridF7ClickEvent extends EventObject {
    private final String fieldName;
    private boolean cancel;

    public FilterGridF7ClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
