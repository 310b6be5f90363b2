// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/** The grid of an entry; its selection is the user's. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }
}
