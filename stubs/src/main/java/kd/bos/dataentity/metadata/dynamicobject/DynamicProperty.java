// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;

/**
 * A field of an entity. Its kind (text, combo, billstatus, boolean, integer, decimal, date,
 * datetime, seq, id, flex, basedata, mulbasedata, billtype) gives its java.sql.Types code, its
 * column type and its compare types.
 */
public class DynamicProperty implements IDataEntityProperty, IFieldHandle {
    private final String name;
    private final LocaleString displayName;
    private final String kind;
    private EntityType parent;

    public DynamicProperty(String name, LocaleString displayName, String kind) {
        this.name = name;
        this.displayName = displayName;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    /** java.sql.Types code of the stored value. */
    public int getSqlType() {
        switch (kind) {
            case "text":
                return -9;
            case "combo":
            case "billstatus":
                return 12;
            case "date":
                return 91;
            case "datetime":
                return 93;
            case "decimal":
                return 3;
            case "integer":
            case "seq":
                return 4;
            case "boolean":
                return 16;
            default:
                return -5;
        }
    }

    /** The column type a filter grid shows. */
    public String getColumnType() {
        switch (getSqlType()) {
            case -9:
                return "text";
            case 12:
                return "enum";
            case 91:
                return "date";
            case 93:
                return "datetime";
            case 16:
                return "boolean";
            default:
                return "number";
        }
    }

    /** Compare types by group: 0 equal, 2 null, 3 like, 4 greater/less, 5 dates, 9 field compare, 10 enumeration. */
    public List<CompareType> getCompareTypes() {
        List<CompareTypeEnum> types = new ArrayList<>();
        int sqlType = getSqlType();
        if (sqlType != 12) {
            Collections.addAll(types, CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL);
        }
        Collections.addAll(types, CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL);
        if (sqlType == -9) {
            types.add(CompareTypeEnum.LIKE);
        } else if (sqlType == 12) {
            Collections.addAll(types, CompareTypeEnum.CHECKBOXIN, CompareTypeEnum.NOTIN,
                    CompareTypeEnum.CHECKBOXEQUAL, CompareTypeEnum.CHECKBOXNOTEQUAL);
        } else if (!"id".equals(kind) && !"flex".equals(kind)) {
            Collections.addAll(types, CompareTypeEnum.GREATER, CompareTypeEnum.GREATEROREQUAL,
                    CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL);
            if (sqlType == 91 || sqlType == 93) {
                Collections.addAll(types, CompareTypeEnum.TODAY, CompareTypeEnum.YESTERDAY);
            }
        }
        if (sqlType == -9 || types.contains(CompareTypeEnum.GREATER)) {
            Collections.addAll(types, CompareTypeEnum.FIELDEQUAL, CompareTypeEnum.FIELDNOTEQUAL);
        }
        List<CompareType> result = new ArrayList<>(types.size());
        for (CompareTypeEnum type : types) {
            result.add(type.toCompareType());
        }
        return result;
    }

    @Override
    public FilterField createFilterField(MainEntityType entityType, String fieldName) {
        FilterField field = new FilterField(entityType, this, null, fieldName, displayName);
        if ("id".equals(kind)) {
            field.setBaseDataFilterControlType("basedata");
        }
        return field;
    }

    @Override
    public List<FilterField> createFilterFields(MainEntityType entityType) {
        List<FilterField> list = new ArrayList<>(1);
        list.add(createFilterField(entityType, name));
        return list;
    }
}
