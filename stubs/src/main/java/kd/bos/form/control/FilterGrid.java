// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;

/**
 * A filter grid: it offers the filter columns (each with its compare types) and, for field
 * compare, the field columns; its state holds the rows that SetValue or the user gave it.
 */
public class FilterGrid extends Control {
    private final List<FilterGridF7ClickListener> f7Listeners = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private List<Map<String, Object>> fieldColumns = new ArrayList<>();
    private String entityNumber;

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) {
        f7Listeners.add(listener);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFieldColumns() {
        return fieldColumns;
    }

    public void setFieldColumns(List<Map<String, Object>> fieldColumns) {
        this.fieldColumns = fieldColumns;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The grid takes the condition itself as its state; null empties the grid. */
    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition == null ? new FilterCondition() : condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /**
     * The user's rows replace the grid's rows. Each row must name an offered column and one of
     * its compare types, and a field compare must name a field column; else nothing changes and
     * the refusal is returned.
     */
    public String setUserRows(List<SimpleFilterRow> rows) {
        for (SimpleFilterRow row : rows) {
            Map<String, Object> column = column(filterColumns, row.getFieldName());
            if (column == null) {
                return "the grid offers no field " + row.getFieldName();
            }
            Object type = null;
            for (Object t : (List<?>) column.get("compareTypes")) {
                if (row.getCompareType().equals(compareTypeId(t))) {
                    type = t;
                }
            }
            if (type == null) {
                return row.getFieldName() + " offers no compare type " + row.getCompareType();
            }
            if (compareTypeGroup(type) == 9) {
                for (FilterValue value : row.getValue()) {
                    if (column(fieldColumns.isEmpty() ? filterColumns : fieldColumns, String.valueOf(value.getValue())) == null) {
                        return "the grid offers no field to compare with: " + value.getValue();
                    }
                }
            }
        }
        state.filterCondition.setFilterRow(rows);
        return null;
    }

    /** The user presses F7 on a field of a row; true when a listener cancelled it. */
    public boolean f7Click(String fieldName) {
        FilterGridF7ClickEvent event = new FilterGridF7ClickEvent(this, fieldName);
        for (FilterGridF7ClickListener listener : f7Listeners) {
            listener.filterGridF7Click(event);
        }
        return event.isCancel();
    }

    public static String compareTypeId(Object type) {
        return type instanceof CompareTypeDto ? ((CompareTypeDto) type).getId()
                : ((CompareType) type).getId();
    }

    private static int compareTypeGroup(Object type) {
        return type instanceof CompareTypeDto ? ((CompareTypeDto) type).getGroupId()
                : ((CompareType) type).getGroupId();
    }

    private static Map<String, Object> column(List<Map<String, Object>> columns, String fieldName) {
        for (Map<String, Object> column : columns) {
            if (column.get("fieldName").equals(fieldName)) {
                return column;
            }
        }
        return null;
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
