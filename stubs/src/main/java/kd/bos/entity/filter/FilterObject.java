// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** What a FilterBuilder builds: the filter text, and the fields a row may be compared with. */
public class FilterObject {
    private final List<FilterField> compareFields = new ArrayList<>();
    private String filter;

    public void addCompareFileds(List<FilterField> fields) {
        if (fields != null) {
            compareFields.addAll(fields);
        }
    }

    public List<FilterField> getCompareFields() {
        return compareFields;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
