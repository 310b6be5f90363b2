/*
 * Collects the multi-select basedata properties of a bill from all of its entities and turns them
 * into filter fields or filter-grid columns. Each public method looks up the main entity type in
 * EntityMetadataCache by number. It then walks every entity's fields and keeps the MulBasedataProp
 * instances in the order met. The two filter methods differ only in how the fields leave: renamed
 * to full paths, or as columns with short names.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 多选基础资料字段：单据过滤字段不含多选基础资料，这里单独补充
 */
public class ExecutorHelper {

    /**
     * 单据中所有多选基础资料字段的标识
     */
    public static Set<String> getMulBaseDataEntity(String entityNumber) {
        // A linked set keeps the order in which fields are met and keeps a name only once even if
        // two entities share it.
        Set<String> keys = new LinkedHashSet<>();
        for (MulBasedataProp prop : getMulBaseDataProps(EntityMetadataCache.getDataEntityType(entityNumber))) {
            keys.add(prop.getName());
        }
        return keys;
    }

    /**
     * 多选基础资料的比较字段，以全名命名，如 entryentity.labels.fbasedataid.name
     */
    public static List<FilterField> getMulBaseDataFilterFiled(String entityNumber, EntityTypeUtil helper) {
        List<FilterField> fields = createMulBaseDataFilterFields(entityNumber);
        for (FilterField field : fields) {
            // Swaps the name for the full path, so a field on an entry keeps its entry prefix; a
            // bare name would not tell apart fields of different entries.
            field.setFieldName(field.getFullFieldName());
        }
        return fields;
    }

    /**
     * 多选基础资料的过滤列，字段名不带分录前缀，由表单按 entryEntity 加上
     */
    public static List<Map<String, Object>> buildMulBaseDataFilter(String entityNumber, EntityTypeUtil helper) {
        List<Map<String, Object>> cols = new ArrayList<>();
        // Names stay as createFilterFields gave them, unlike getMulBaseDataFilterFiled.
        for (FilterField field : createMulBaseDataFilterFields(entityNumber)) {
            cols.add(field.createFilterColumn());
        }
        return cols;
    }

    private static List<FilterField> createMulBaseDataFilterFields(String entityNumber) {
        // One metadata lookup serves both the property scan and createFilterFields, which takes
        // the main type.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<FilterField> fields = new ArrayList<>();
        for (MulBasedataProp prop : getMulBaseDataProps(entityType)) {
            fields.addAll(prop.createFilterFields(entityType));
        }
        return fields;
    }

    private static List<MulBasedataProp> getMulBaseDataProps(MainEntityType entityType) {
        List<MulBasedataProp> props = new ArrayList<>();
        // Visits every entity the type returns; fields are picked by their class, not by name.
        for (EntityType entity : entityType.getAllEntities().values()) {
            for (IDataEntityProperty prop : entity.getFields().values()) {
                if (prop instanceof MulBasedataProp) {
                    props.add((MulBasedataProp) prop);
                }
            }
        }
        return props;
    }
}
