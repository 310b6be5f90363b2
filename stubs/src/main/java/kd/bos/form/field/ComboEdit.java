// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/** A combo field; its items start as the form file lists them. */
public class ComboEdit extends Control {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
