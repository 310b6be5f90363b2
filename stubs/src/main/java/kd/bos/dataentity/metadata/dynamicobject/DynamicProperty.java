// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;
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
                return Types.NVARCHAR;
            case "combo":
            case "billstatus":
                return Types.VARCHAR;
            case "date":
                return Types.DATE;
            case "datetime":
                return Types.TIMESTAMP;
            case "decimal":
                return Types.DECIMAL;
            case "integer":
            case "seq":
                return Types.INTEGER;
            case "boolean":
                return Types.BOOLEAN;
            default:
                return Types.BIGINT;
        }
    }

    /** The column type a filter grid shows. */
    public String getColumnType() {
        switch (getSqlType()) {
            case Types.NVARCHAR:
                return "text";
            case Types.VARCHAR:
                return "enum";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
                return "datetime";
            case Types.BOOLEAN:
                return "boolean";
            default:
                return "number";
        }
    }

    /** Compare types by group: 0 equal, 2 null, 3 like, 4 greater/less, 5 dates, 9 field compare, 10 enumeration. */
    public List<CompareType> getCompareTypes() {
        List<CompareTypeEnum> types = new ArrayList<>();
        int sqlType = getSqlType();
        if (sqlType != Types.VARCHAR) {
            Collections.addAll(types, CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL);
        }
        Collections.addAll(types, CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL);
        if (sqlType == Types.NVARCHAR) {
            types.add(CompareTypeEnum.LIKE);
        } else if (sqlType == Types.VARCHAR) {
            Collections.addAll(types, CompareTypeEnum.CHECKBOXIN, CompareTypeEnum.NOTIN,
                    CompareTypeEnum.CHECKBOXEQUAL, CompareTypeEnum.CHECKBOXNOTEQUAL);
        } else if (!"id".equals(kind) && !"flex".equals(kind)) {
            Collections.addAll(types, CompareTypeEnum.GREATER, CompareTypeEnum.GREATEROREQUAL,
                    CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL);
            if (sqlType == Types.DATE || sqlType == Types.TIMESTAMP) {
                Collections.addAll(types, CompareTypeEnum.TODAY, CompareTypeEnum.YESTERDAY);
            }
        }
        if (sqlType == Types.NVARCHAR || types.contains(CompareTypeEnum.GREATER)) {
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
