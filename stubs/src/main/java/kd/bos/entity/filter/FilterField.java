// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * A field that a filter can use. fieldName is relative to its entity ("qty", "customer.name"),
 * fullFieldName carries the entry key ("entryentity.qty"); entityKey is the entry key, or the
 * bill's number for header fields.
 */
public class FilterField {
    private final MainEntityType entityType;
    private final IDataEntityProperty srcFieldProp;
    private final IDataEntityProperty latestParent;
    private DynamicProperty fieldProp;
    private String fieldName;
    private String fullFieldName;
    private LocaleString caption;
    private List<CompareType> compareTypes;
    private String compareGroupID;
    private String baseDataFilterControlType;

    public FilterField(MainEntityType entityType, IDataEntityProperty srcFieldProp, IDataEntityProperty latestParent,
                       String fieldName, LocaleString caption) {
        this.entityType = entityType;
        this.srcFieldProp = srcFieldProp;
        this.latestParent = latestParent;
        this.fieldProp = (DynamicProperty) srcFieldProp;
        this.fieldName = fieldName;
        this.caption = caption;
        String entityKey = getEntityKey();
        this.fullFieldName = fieldName == null || entityKey.equals(entityType.getName()) ? fieldName
                : entityKey + "." + fieldName;
        setCompareTypes(fieldProp.getCompareTypes());
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public IDataEntityProperty getLatestParent() {
        return latestParent;
    }

    public DynamicProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(DynamicProperty fieldProp) {
        this.fieldProp = fieldProp;
        setCompareTypes(fieldProp.getCompareTypes());
    }

    public String getEntityKey() {
        return srcFieldProp.getParent().getName();
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getFieldType() {
        return fieldProp.getSqlType();
    }

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }

    /** Also sets the compare group ids, e.g. "0,2,3". */
    public void setCompareTypes(List<CompareType> compareTypes) {
        this.compareTypes = compareTypes;
        Set<String> groups = new LinkedHashSet<>();
        for (CompareType type : compareTypes) {
            groups.add(String.valueOf(type.getGroupId()));
        }
        this.compareGroupID = String.join(",", groups);
    }

    public CompareType getCompareType(String id) {
        for (CompareType type : compareTypes) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }

    public String getDefaultCompareTypeId() {
        return compareTypes.isEmpty() ? null : compareTypes.get(0).getId();
    }

    public String getCompareGroupID() {
        return compareGroupID;
    }

    public void setCompareGroupID(String compareGroupID) {
        this.compareGroupID = compareGroupID;
    }

    public String getBaseDataFilterControlType() {
        return baseDataFilterControlType;
    }

    public void setBaseDataFilterControlType(String baseDataFilterControlType) {
        this.baseDataFilterControlType = baseDataFilterControlType;
    }

    /** The column a filter grid shows for this field. */
    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", caption.toString());
        column.put("entryEntity", getEntityKey());
        column.put("entityId", latestParent instanceof BasedataProp
                ? ((BasedataProp) latestParent).getBaseEntityId() : entityType.getName());
        column.put("type", fieldProp.getColumnType());
        column.put("fieldType", getFieldType());
        List<Object> dtos = new ArrayList<>(compareTypes.size());
        for (CompareType type : compareTypes) {
            dtos.add(CompareTypeDto.of(type));
        }
        column.put("compareTypes", dtos);
        column.put("compareGroupID", compareGroupID);
        return column;
    }
}
