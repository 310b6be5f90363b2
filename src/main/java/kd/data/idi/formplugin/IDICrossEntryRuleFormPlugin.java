/*
 * Lets a user build a cross-entry rule on one bill entity in a filter grid and returns it to the
 * calling form as JSON. The source entity number and any saved condition arrive as custom show
 * parameters. afterCreateNewData fills the grid with entry fields and generated _id columns
 * limited to field-equal comparison, plus entry sequence columns, and afterBindData restores the
 * saved condition. On OK, getCondition compiles the grid state against the field list from
 * addCompareField, and validate rejects rules spanning more than two entries.
 */
package kd.data.idi.formplugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.IDIJSONUtils;

/**
 * Also listens for F7 clicks on the filter grid; initialize registers it, and filterGridF7Click
 * decides per field whether the picker may open.
 */
public class IDICrossEntryRuleFormPlugin extends AbstractFormPlugin implements FilterGridF7ClickListener {
    private static final String CONTROL_BTNOK = "btnok";
    private static final String CONTROL_FILTER = "filtergridap";
    /**
     * Custom parameter holding the number of the bill entity whose fields the grid offers; every
     * metadata lookup here reads it through getSourceEntityNumber.
     */
    private static final String PARAM_SOURCEENTITYNUMBER = "entitynumber";
    /**
     * Custom parameter carrying a previously saved condition as IDICondition JSON, read back in
     * afterBindData.
     */
    private static final String PARAM_TARGETCONDITIONCONFIG = "formula";

    @Override
    public void initialize() {
        // Registering here ties F7 clicks on the grid to filterGridF7Click of this plugin; without
        // it the date and timestamp check never runs.
        FilterGrid filterGrid = this.getControl(CONTROL_FILTER);
        filterGrid.addFilterGridF7ClickEvents(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is wired, and click ignores any other source.
        this.addClickListeners(CONTROL_BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String sourceNumber = getSourceEntityNumber();
        // Without a source entity number the grid gets no columns and stays empty.
        if (sourceNumber != null && !sourceNumber.isEmpty()) {
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = createFieldMap(sourceNumber, helper);
            FilterGrid filterGrid = this.getControl(CONTROL_FILTER);
            // Renaming happens before the list is handed to the grid, so filter and field columns
            // both carry entry-qualified names; the same list object serves both setters.
            processPropertyName(sourceNumber, cols);
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(sourceNumber);
            filterGrid.setFieldColumns(cols);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // A saved condition is optional; when the parameter is null or empty the grid keeps the
        // columns set in afterCreateNewData and holds no value.
        String conditionJson = getConditionJson();
        if (StringUtils.isNotEmpty(conditionJson)) {
            IDICondition conditionObj = SerializationUtils.fromJsonString(conditionJson,
                    IDICondition.class);
            // Only the stored FilterCondition is restored; the description in the JSON is not
            // shown and is rebuilt on OK.
            FilterCondition filterCondition = conditionObj.getFilterCondition();
            if (filterCondition != null) {
                FilterGrid filterGrid = this.getControl(CONTROL_FILTER);
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    public void filterGridF7Click(FilterGridF7ClickEvent e) {
        // Columns are rebuilt from metadata on every click rather than taken from the grid, using
        // the full filter column list with header fields included.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getSourceEntityNumber());
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
        // Entry fields by "entry.field", as the grid names them.
        processPropertyName(getSourceEntityNumber(), cols);
        // Each column whose name equals the clicked field is checked; the loop does not stop at
        // the first match.
        for (Map<String, Object> fieldMap : cols) {
            if (e.getFieldName().equals(fieldMap.get("fieldName"))) {
                Integer fieldType = (Integer) fieldMap.get("fieldType");
                // 字段类型91、93不支持F7选择
                if (fieldType == Types.DATE || fieldType == Types.TIMESTAMP) {
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // When validate fails the form stays open and shows the notification raised there.
        if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
            IDICondition condition = getCondition();
            if (validate(condition)) {
                // The parent receives the condition serialized to JSON, the same shape
                // afterBindData reads from the formula parameter.
                this.getView().returnDataToParent(IDIJSONUtils.toJsonString(condition));
                this.getView().close();
            }
        }
    }

    /**
     * 处理分录字段名称 分录.字段
     */
    private void processPropertyName(String entityNumber, List<Map<String, Object>> fieldColumn) {
        // Maps are changed in place. Example: on a bill numbered demo_bill, entryEntity
        // entryentity with fieldName qty becomes entryentity.qty, while a field whose entryEntity
        // is empty or equals demo_bill keeps qty.
        for (Map<String, Object> map : fieldColumn) {
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");
            String value = fieldName;
            if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity)) {
                value = entryEntity + "." + fieldName;
            }
            map.put("fieldName", value);
        }
    }

    /**
     * 组装去除主单其他字段数据
     */
    private List<Map<String, Object>> createFieldMap(String entityNumber, EntityTypeUtil helper) {
        List<CompareType> fieldEqualCompareType = getFieldEqualCompareType();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<FilterField> filterFields = helper.getFilterFields(entityType, false);
        List<Map<String, Object>> resultFieldCols = new ArrayList<Map<String, Object>>(filterFields.size());
        Iterator<FilterField> filterFieldIterator = filterFields.iterator();
        Set<String> idSet = new HashSet<String>(10);
        while (filterFieldIterator.hasNext()) {
            FilterField filterField = filterFieldIterator.next();
            // Only fields whose source property sits in an entry type are kept, so header fields
            // never become columns here.
            if (filterField.getSrcFieldProp().getParent() instanceof EntryType) {
                Map<String, Object> filterColumn = filterField.createFilterColumn();
                // Entry field columns accept only the field-equal comparison, so a rule compares
                // one field with another field.
                filterColumn.put("compareTypes", fieldEqualCompareType);
                // For a field under a basedata property its _id column is added ahead of the field
                // column; idSet spans the whole loop, so each basedata property yields at most one
                // _id column.
                if (filterField.getLatestParent() instanceof IBasedataField) {
                    Map<String, Object> idColumn = genIdColumn(filterField, idSet, entityType, fieldEqualCompareType);
                    if (idColumn != null) {
                        resultFieldCols.add(idColumn);
                    }
                }
                resultFieldCols.add(filterColumn);
            }
        }
        // Sequence columns of each entry and columns for properties already keyed with _id are
        // appended last, without the compareTypes restriction set above.
        List<Map<String, Object>> seqCols = createEntrySeq(entityType);
        resultFieldCols.addAll(seqCols);
        return resultFieldCols;
    }

    /**
     * 获取用于字段比较的类型
     */
    public static List<CompareType> getFieldEqualCompareType() {
        // Starts from the common compare types built for an empty list with both flags true, then
        // drops every type whose id is not FIELDEQUAL, so the result holds only field-equal types,
        // or nothing if none was present.
        List<CompareType> commonCompareTypes = EntityTypeUtil.setCompareTypes(Collections.emptyList(),
                true, true);
        Iterator<CompareType> compareTypeIterator = commonCompareTypes.iterator();
        while (compareTypeIterator.hasNext()) {
            CompareType next = compareTypeIterator.next();
            String compareTypeId = next.getId();
            if (!compareTypeId.equals(CompareTypeEnum.FIELDEQUAL.getId())) {
                compareTypeIterator.remove();
            }
        }
        return commonCompareTypes;
    }

    /**
     * 构造所有单据分录序号字段
     */
    private List<Map<String, Object>> createEntrySeq(MainEntityType entityType) {
        // Turns each FilterField from createEntrySeqField into the column map the grid expects.
        List<FilterField> filterFields = createEntrySeqField(entityType);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(filterFields.size());
        for (FilterField filterField : filterFields) {
            list.add(filterField.createFilterColumn());
        }
        return list;
    }

    /**
     * 为基础资料字段生成ID比较列，字段名由字段+”_id”组成，显示名称与来源字段显示名称相同
     */
    private Map<String, Object> genIdColumn(FilterField filterField, Set<String> idSet, MainEntityType entityType,
                                            List<CompareType> fieldEqualCompareType) {
        // Works on the dotted name of a property under a basedata field. Example:
        // entryentity.material.number gives key entryentity.material_id, and the caption is cut at
        // its last dot the same way. A name without a dot yields null.
        String fullFieldName = filterField.getFieldName();
        String caption = filterField.getCaption().toString();
        if (StringUtils.isBlank(fullFieldName)) {
            return null;
        }
        String key = null;
        if (fullFieldName.indexOf('.') > -1) {
            key = fullFieldName.substring(0, fullFieldName.lastIndexOf('.'));
            caption = caption.substring(0, caption.lastIndexOf('.'));
        }
        if (key == null) {
            return null;
        }
        key = key + "_id";
        // idSet.add returns false for a key seen before, so a second field under the same basedata
        // property gets null.
        if (idSet.add(key)) {
            BasedataProp basedataProp = (BasedataProp) filterField.getLatestParent();
            IDataEntityProperty prop = basedataProp.getRefIdProp();
            if (prop instanceof IFieldHandle) {
                // The column is made from the reference id property, then its entry key, name and
                // caption are replaced with those derived from the source field.
                FilterField idFilterField = ((IFieldHandle) prop).createFilterField(entityType, prop.getName());
                Map<String, Object> idColumn = idFilterField.createFilterColumn();
                idColumn.put("entryEntity", filterField.getEntityKey());
                idColumn.put("fieldName", key);
                idColumn.put("fieldCaption", caption);
                idColumn.put("compareGroupID", "9");
                idColumn.put("compareTypes", fieldEqualCompareType);// 仅支持字段比较
                return idColumn;
            }
        }
        // Null also results when the reference id property is not an IFieldHandle.
        return null;
    }

    private IDICondition getCondition() {
        FilterGrid filterGrid = this.getControl(CONTROL_FILTER);
        // The grid state holds the rows the user entered; its FilterCondition later receives the
        // compiled filter text and goes into the returned condition.
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String sourceNumber = getSourceEntityNumber();
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(sourceNumber);
        // The builder gets the same extended field set the grid showed, so rows that reference
        // generated _id and sequence fields are known to it.
        List<FilterField> sourceFields = addCompareField(sourceNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true,
                sourceFields);
        // Services are attached before buildFilter so the build step has them available.
        filterBuilder.setTimeService(this.getView().getService(ITimeService.class));
        filterBuilder.setUserService(this.getView().getService(IUserService.class));
        filterBuilder.getFilterObject().addCompareFileds(sourceFields);
        filterBuilder.buildFilter(false);
        FilterObject fo = filterBuilder.getFilterObject();
        FilterCondition fc = filterGridState.getFilterCondition();
        // The compiled filter string is written back into the grid's condition and also used as
        // the description, so both carry the same text.
        fc.setFilter(fo.getFilter());
        IDICondition condition = new IDICondition();
        condition.setDescription(new LocaleString(fo.getFilter()));
        condition.setFilterCondition(fc);
        return condition;
    }

    /**
     * 添加源实体字段。
     */
    private List<FilterField> addCompareField(String entityNumber) {
        // Returns null for a blank entity number; otherwise a list mixing the entity's filter
        // fields, entry sequence and existing _id fields, and generated basedata _id fields.
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<FilterField> fieldFilter = helper.getFilterFields(sourceEntityType, false);
            List<FilterField> seqFieldList = createEntrySeqField(sourceEntityType);
            Set<String> idSet = new HashSet<String>(10);
            // Sequence and existing _id fields are appended before the loop, so entry-level ones
            // among them also get the field-equal restriction and may reach genIdField.
            fieldFilter.addAll(seqFieldList);
            List<FilterField> idFieldList = new ArrayList<FilterField>(10);
            List<CompareType> fieldEqualCompareType = getFieldEqualCompareType();
            for (FilterField ff : fieldFilter) {
                if (ff.getSrcFieldProp().getParent() instanceof EntryType) {
                    ff.setCompareTypes(fieldEqualCompareType);
                    // 基础资料字段查找内码
                    if (ff.getLatestParent() instanceof IBasedataField) {
                        FilterField idFilterField = genIdField(ff, idSet, sourceEntityType, fieldEqualCompareType);
                        if (idFilterField != null) {
                            idFieldList.add(idFilterField);
                        }
                    }
                }
            }
            // Generated id fields are collected separately and appended after the loop rather than
            // added to fieldFilter while it is being iterated.
            fieldFilter.addAll(idFieldList);
            // Every field, generated ones included, ends with its name equal to its full name.
            for (FilterField ff : fieldFilter) {
                ff.setFieldName(ff.getFullFieldName());
            }
            return fieldFilter;
        }
        return null;
    }

    /**
     * 构造所有单据分录序号字段及_id字段
     */
    private List<FilterField> createEntrySeqField(MainEntityType entityType) {
        // The main entity's own name is used to skip the header in the sequence step.
        String billType = entityType.getName();
        List<FilterField> list = new ArrayList<FilterField>(10);
        Map<String, EntityType> entityMap = entityType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : entityMap.entrySet()) {
            String key = entry.getKey();
            EntityType entryEntity = entry.getValue();
            // Only entry types other than the bill itself contribute seq fields, and only when
            // they define a property named seq.
            if (!key.equals(billType) && entryEntity instanceof EntryType) {
                DynamicProperty property = entryEntity.getProperty("seq");
                if (property != null) {
                    IFieldHandle seqField = (IFieldHandle) property;
                    List<FilterField> seqFields = seqField.createFilterFields(entityType);
                    list.addAll(seqFields);
                }
            }
            // This runs for every entity, the header included, so _id fields are collected from
            // all of them.
            list.addAll(findBaseDataIdProp(entryEntity, entityType));
        }
        return list;
    }

    /**
     * 为基础资料字段生成ID比较字段，字段名由字段+”_id”组成，显示名称与来源字段显示名称相同
     */
    private FilterField genIdField(FilterField filterField, Set<String> idSet, MainEntityType entityType,
                                   List<CompareType> fieldEqualCompareType) {
        // Like genIdColumn but returns a FilterField: the key comes from the short field name and
        // the full name is trimmed separately, both ending in _id. Example: fieldName a.b with
        // full name e.a.b gives key a_id and full name e.a_id.
        String fieldName = filterField.getFieldName();
        String fullFieldName = filterField.getFullFieldName();
        String caption = filterField.getCaption().toString();
        // A blank full name, or a field name without a dot, yields null.
        if (StringUtils.isBlank(fullFieldName)) {
            return null;
        }
        String key = null;
        if (fieldName.indexOf('.') > -1) {
            key = fieldName.substring(0, fieldName.lastIndexOf('.'));
            fullFieldName = fullFieldName.substring(0, fullFieldName.lastIndexOf('.'));
            caption = caption.substring(0, caption.lastIndexOf('.'));
        }
        if (key == null) {
            return null;
        }
        key = key + "_id";
        fullFieldName = fullFieldName + "_id";
        // Keys already in idSet yield null, keeping one id field per basedata property across the
        // addCompareField loop.
        if (idSet.add(key)) {
            BasedataProp basedataProp = (BasedataProp) filterField.getLatestParent();
            IDataEntityProperty prop = basedataProp.getRefIdProp();
            if (prop instanceof IFieldHandle) {
                // The id field is built on the reference id property, with its caption and names
                // set below.
                FilterField idFilterField = new FilterField(entityType, prop, null, null, null);
                idFilterField.setCaption(new LocaleString(caption));
                idFilterField.setFieldName(key);
                idFilterField.setFullFieldName(fullFieldName);
                // Group and compare types match those genIdColumn puts on the grid column for the
                // same field.
                idFilterField.setCompareGroupID("9");
                idFilterField.setCompareTypes(fieldEqualCompareType);// 仅支持字段比较
                return idFilterField;
            }
        }
        return null;
    }

    /**
     * 如果存在字段_id，则添加id字段信息
     */
    private List<FilterField> findBaseDataIdProp(EntityType entityType, MainEntityType mainType) {
        List<FilterField> idList = new ArrayList<FilterField>(10);
        Map<String, IDataEntityProperty> allProp = entityType.getFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allProp.entrySet()) {
            // Every field keyed with an _id suffix must be an IFieldHandle, as it is cast without
            // a check.
            if (entry.getKey().endsWith("_id")) {
                IDataEntityProperty idProp = entry.getValue();
                IFieldHandle idField = (IFieldHandle) idProp;
                idList.addAll(idField.createFilterFields(mainType));
            }
        }
        return idList;
    }

    private boolean validate(IDICondition condition) {
        IFormView view = this.getView();
        // A null condition, filter condition or description fails at once with a prompt to
        // complete the rule.
        if (condition == null || condition.getFilterCondition() == null || condition.getDescription() == null) {
            view.showErrorNotification(
                    ResManager.loadKDString("源单字段、比较条件、目标单字段请录入完整。", "IDIQueryTargetBillFormPlugin_0",
                            "data-idi-formplugin"));
            return false;
        }
        // Collects the distinct entry keys across all rows; header fields contribute nothing.
        Set<String> differentEntrySet = new HashSet<>(2);
        FilterCondition filterCondition = condition.getFilterCondition();
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        if (filterRow != null && !filterRow.isEmpty()) {
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                // Only the first value of a row is read. The entry key is the text before the first
                // dot; a header field, a plain value or a row without value names no entry.
                String valueName = simpleFilterRow.getValue().isEmpty() ? ""
                        : simpleFilterRow.getValue().get(0).getValue().toString();
                String leftEntryName = fieldName.substring(0, Math.max(fieldName.indexOf('.'), 0));
                String rightEntryName = valueName.substring(0, Math.max(valueName.indexOf('.'), 0));
                differentEntrySet.add(leftEntryName);
                differentEntrySet.add(rightEntryName);
                // The empty key from header fields or plain values is dropped after each row so
                // only real entries are counted.
                differentEntrySet.remove("");
                // Example: a row comparing ea.qty with eb.qty leaves {ea, eb}; a later row naming
                // ec.price makes three and fails at once.
                if (differentEntrySet.size() > 2) {
                    view.showErrorNotification(
                            ResManager.loadKDString("仅支持配置两个分录间的跨分录关联规则，请修改。", "IDICrossEntryRuleFormPlugin_0",
                                    "data-idi-formplugin"));
                    return false;
                }
            }
        }
        // No rows, or rows within two entries, pass.
        return true;
    }

    private String getSourceEntityNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_SOURCEENTITYNUMBER);
    }

    private String getConditionJson() {
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TARGETCONDITIONCONFIG);
    }
}
