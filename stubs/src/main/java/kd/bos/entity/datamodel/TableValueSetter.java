// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Rows for batchCreateNewEntryRow: the field keys, then one value per field a row. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
