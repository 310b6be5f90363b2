// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.MulBasedataProp;

/** Filter fields and columns of a bill: its header fields, then each entry's (seq and multi-select basedata left out). */
public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType entityType, boolean onlyHeadField) {
        List<FilterField> fields = new ArrayList<>();
        for (EntityType entity : entityType.getAllEntities().values()) {
            if (onlyHeadField && entity != entityType) {
                continue;
            }
            for (IDataEntityProperty prop : entity.getFields().values()) {
                if (!(prop instanceof MulBasedataProp) && !"seq".equals(((DynamicProperty) prop).getKind())) {
                    fields.addAll(((DynamicProperty) prop).createFilterFields(entityType));
                }
            }
        }
        return fields;
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean onlyHeadField) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FilterField field : getFilterFields(entityType, onlyHeadField)) {
            columns.add(field.createFilterColumn());
        }
        return columns;
    }

    /** A new list: the given compare types, then field-equal and, if asked, field-not-equal. */
    public static List<CompareType> setCompareTypes(List<CompareType> compareTypes, boolean fieldEqual,
                                                    boolean fieldNotEqual) {
        List<CompareType> result = new ArrayList<>(compareTypes);
        if (fieldEqual) {
            result.add(CompareTypeEnum.FIELDEQUAL.toCompareType());
        }
        if (fieldNotEqual) {
            result.add(CompareTypeEnum.FIELDNOTEQUAL.toCompareType());
        }
        return result;
    }
}
