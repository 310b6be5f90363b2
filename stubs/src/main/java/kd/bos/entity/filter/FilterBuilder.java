// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

/**
 * Writes the readable text of a filter condition: "(caption compare value)" per row, joined by
 * 并且/或者 as the row before says. Rows are matched to the fields by name; a row whose field
 * or compare type is not among them, or that lacks the value its compare type needs, is left out.
 */
public class FilterBuilder {
    private final FilterCondition condition;
    private final List<FilterField> fields;
    private final FilterObject filterObject = new FilterObject();
    private ITimeService timeService;
    private IUserService userService;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean fieldCompare) {
        this(entityType, condition, fieldCompare, null);
    }

    /** Without fields, the entity's own fields by full name (they carry their field-compare types). */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean fieldCompare,
                         List<FilterField> fields) {
        this.condition = condition;
        if (fields == null) {
            fields = new EntityTypeUtil().getFilterFields(entityType, false);
            for (FilterField field : fields) {
                field.setFieldName(field.getFullFieldName());
            }
        }
        this.fields = fields;
    }

    public void setTimeService(ITimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(IUserService userService) {
        this.userService = userService;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public void buildFilter(boolean rebuild) {
        StringBuilder text = new StringBuilder();
        String logic = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            FilterField field = find(fields, row.getFieldName());
            CompareType type = field == null ? null : field.getCompareType(row.getCompareType());
            if (type == null || type.isNeedInput() && row.getValue().isEmpty()) {
                continue;
            }
            if (logic != null) {
                text.append("1".equals(logic) ? " 或者 " : " 并且 ");
            }
            text.append(row.getLeftBracket()).append('(').append(field.getCaption()).append(' ').append(type.getName());
            List<String> values = new ArrayList<>();
            for (FilterValue value : row.getValue()) {
                String v = String.valueOf(value.getValue());
                if (type.getGroupId() == 9) {
                    FilterField compared = find(filterObject.getCompareFields(), v);
                    compared = compared == null ? find(fields, v) : compared;
                    v = compared == null ? v : compared.getCaption().toString();
                }
                values.add(v);
            }
            if (type.isNeedInput()) {
                text.append(' ').append(String.join(",", values));
            }
            text.append(')').append(row.getRightBracket());
            logic = row.getLogic();
        }
        filterObject.setFilter(text.toString());
    }

    private static FilterField find(List<FilterField> fields, String name) {
        for (FilterField field : fields) {
            if (field.getFieldName() != null && field.getFieldName().equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }
}
