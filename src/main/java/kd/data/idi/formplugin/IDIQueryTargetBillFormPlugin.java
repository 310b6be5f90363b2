/*
 * Configures and runs a filter-condition dialog: the user builds a filter on a target bill entity
 * and may compare its fields against the fields of a source bill entity. When the form is created,
 * filter columns come from the target entity's metadata and field columns from the source
 * entity's, and compare types are trimmed and reordered for each column. After data binding, a
 * saved condition passed as JSON is restored into the grid. On OK, a FilterBuilder turns the grid
 * state into a filter string, and the result goes back to the parent as a serialized IDICondition.
 */
package kd.data.idi.formplugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.IDICondition;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 单据查询条件
 *
 */
public class IDIQueryTargetBillFormPlugin
		extends AbstractFormPlugin
    implements FilterGridF7ClickListener {
	private static final String CONTROL_BTNOK = "btnok";
	private static final String CONTROL_FILTER = "filtergridap";

	/**
	 * Custom parameter keys read from the form show parameter; the caller must supply the target
	 * entity number, or afterCreateNewData leaves the grid unconfigured.
	 */
	private static final String PARAM_SOURCEENTITYNUMBER = "entitynumber";
	private static final String PARAM_TARGETENTITYNUMBER = "targetEntityNumber";
	/**
	 * This parameter carries the JSON of a previously saved IDICondition, which afterBindData
	 * deserializes to pre-fill the grid.
	 */
	private static final String PARAM_TARGETCONDITIONCONFIG = "formula";

    @Override
    public void initialize() {
        // Registering this plugin as the grid's F7 listener is what makes filterGridF7Click run
        // for grid lookups.
        FilterGrid filterGrid = getView().getControl(CONTROL_FILTER);
        filterGrid.addFilterGridF7ClickEvents(this);
    }
	
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(CONTROL_BTNOK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Target columns go through filterField, which trims compare types; source columns only
		// get entry prefixes, so they keep every compare type createFieldMap produced.
		String entityNumber = getTargetEntityNumber();
		if (StringUtils.isNotBlank(entityNumber)) {
			EntityTypeUtil helper = new EntityTypeUtil();
			//确定筛选字段
			List<Map<String, Object>> cols = createFieldMap(entityNumber, helper);
			filterField(cols);
			//确定过滤框展示字段
			FilterGrid filterGrid = getView().getControl(CONTROL_FILTER);
			// Entry fields must be renamed to "entry.field" before the columns reach the grid,
			// because the grid and filterGridF7Click match fields by that prefixed name.
			processPropertyName(entityNumber, cols);
			filterGrid.setFilterColumns(cols);
			filterGrid.setEntityNumber(entityNumber);
			//确定基准单据字段
			String sourceNumber = getSourceEntityNumber();
			if (StringUtils.isNotBlank(sourceNumber)) {
				// A fresh EntityTypeUtil is not needed here; the same helper builds the source
				// columns the grid offers for field-to-field comparison.
				List<Map<String, Object>> sourceCols = createFieldMap(sourceNumber, helper);
				processPropertyName(sourceNumber, sourceCols);
				filterGrid.setFieldColumns(sourceCols);
			}
		}
		super.afterCreateNewData(e);
	}

	/**
	 * Builds filter-column maps for an entity: main and entry fields first, then entry seq and
	 * "_id" columns, then multi-select basedata columns from ExecutorHelper. Fields under a
	 * sub-entry are left out.
	 */
	private List<Map<String, Object>> createFieldMap(String entityNumber, EntityTypeUtil helper) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		List<Map<String, Object>> cols = new ArrayList<>(10);
		List<FilterField> filterFields = helper.getFilterFields(entityType, false);
		Iterator<FilterField> filterFieldIterator = filterFields.iterator();
		Set<String> idSet = new HashSet<>(10);
		while (filterFieldIterator.hasNext()) {
			FilterField filterField = filterFieldIterator.next();
			// Fields whose property sits on a sub-entry produce no column at all.
			if (filterField.getSrcFieldProp().getParent() instanceof SubEntryType) {
				continue;
			}
			Map<String, Object> filterColumn = filterField.createFilterColumn();
			// For basedata sub-fields, date-typed columns lose the current-user compare types, and
			// field-equal compare types are appended. An id column for the basedata reference may
			// also be added, ahead of the field's own column.
			if (filterField.getLatestParent() instanceof IBasedataField) {
				List<CompareTypeDto> oldCompareList = (List<CompareTypeDto>) filterColumn.get("compareTypes");
				String type = (String)filterColumn.get("type");
				if (StringUtils.isNotEmpty(type) && type.indexOf("date") >= 0) {
					Iterator<CompareTypeDto> iterator = oldCompareList.iterator();
					while (iterator.hasNext()) {
						CompareTypeDto ct = iterator.next();
						if (ct.getId().equals(CompareTypeEnum.CURRENTUSER.getId())
								|| ct.getId().equals(CompareTypeEnum.NOTCURRENTUSER.getId())) {
							iterator.remove();
						}
					}
				}
				List<CompareType> fieldEqList = new ArrayList<>(5);
				fieldEqList = EntityTypeUtil.setCompareTypes(fieldEqList, true, true);
				List<Object> compareList = new ArrayList<>();
				compareList.addAll(oldCompareList);
				compareList.addAll(fieldEqList);
				// distinct() keeps the first of any entries that are equal by equals(), so compare
				// types from the original list win over the appended ones.
				compareList = compareList.stream().distinct().collect(Collectors.toList());
				filterColumn.put("compareTypes", compareList);
				// genIdColumn returns null after the first sub-field of a basedata reference,
				// because idSet already holds its key, so each reference yields at most one id
				// column.
				Map<String, Object> idColumn = genIdColumn(filterField, idSet, entityType);
				if (idColumn != null) {
					cols.add(idColumn);
				}				
			}
			cols.add(filterColumn);
		}	
		//子单据序时薄
		List<Map<String, Object>> seqCols = createEntrySeq(entityType);
		cols.addAll(seqCols);
		// If the multi-select basedata columns fail, the user sees a tip and the columns built so
		// far are still returned.
		try {
			cols.addAll(ExecutorHelper.buildMulBaseDataFilter(entityNumber, helper));
		} catch (Exception e) {
			getView().showTipNotification(String.format(ResManager.loadKDString("添加多选基础资料属性失败：%s。",
					"IDIQueryTargetBillFormPlugin_7", "data-idi-formplugin"), e.getMessage()));
		} 
		return cols;
	}

	/**
	 * Derives one id column per basedata reference from a dotted field name. For example, field
	 * "customer.name" with caption "Customer.Name" gives key "customer_id" and caption "Customer".
	 * It returns null for blank or undotted names, for a key already in idSet, or when the
	 * reference id property is not an IFieldHandle.
	 */
	private Map<String, Object> genIdColumn(FilterField filterField, Set<String> idSet, MainEntityType entityType){//生成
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
		// Set.add returns false for a key that is already present, which suppresses duplicate id
		// columns.
		if (idSet.add(key)) {
			BasedataProp basedataProp = (BasedataProp)filterField.getLatestParent();
			IDataEntityProperty prop = basedataProp.getRefIdProp();
			if (prop instanceof IFieldHandle) {
				FilterField idFilterField = ((IFieldHandle)prop).createFilterField(entityType, prop.getName());
				Map<String, Object> idColumn = idFilterField.createFilterColumn();
				idColumn.put("entryEntity", filterField.getEntityKey());
				idColumn.put("fieldName", key);
				idColumn.put("fieldCaption", caption);
				// The id column gets compare group "9" and only the compare types that
				// setCompareTypes(…, true, true) yields, replacing whatever its FilterField
				// produced.
				idColumn.put("compareGroupID", "9");
				List<CompareType> compareTypes = new ArrayList<>(4);
				idColumn.put("compareTypes", 
						EntityTypeUtil.setCompareTypes(compareTypes, true, true));
				return idColumn;
			} 
		}
		return null;
	}

	/**
	 * Turns the seq and "_id" filter fields into column maps in the same order.
	 */
	private List<Map<String, Object>> createEntrySeq(MainEntityType entityType) {
		List<FilterField> filterFields = createEntrySeqField(entityType);
		List<Map<String, Object>> list = new ArrayList<>(filterFields.size());
		for (FilterField filterField : filterFields) {
			list.add(filterField.createFilterColumn());
		} 
		return list;
	}

	/**
	 * Walks every entity of the bill, including the main one. Sub-entries are skipped entirely:
	 * the continue also bypasses the "_id" lookup below. Other entry entities with a "seq"
	 * property contribute seq filter fields. The main entity and each entry contribute their "_id"
	 * fields.
	 */
	private List<FilterField> createEntrySeqField(MainEntityType entityType){
		String billType = entityType.getName();
		List<FilterField> list = new ArrayList<>();
		Map<String, EntityType> entityMap = entityType.getAllEntities();
		for (Map.Entry<String, EntityType> entry : entityMap.entrySet()) {
			String key = entry.getKey();
			EntityType entryEntity = entry.getValue();
			if (!key.equals(billType)) {
				if (entryEntity instanceof SubEntryType)
					continue; 
				DynamicProperty property = entryEntity.getProperty("seq");
				if (property != null) {
					IFieldHandle seqField = (IFieldHandle)property;
					List<FilterField> seqFields = seqField.createFilterFields(entityType);
					list.addAll(seqFields);
				} 
			}
			list.addAll(findBasedataIdProp(entryEntity, entityType));
		} 
		return list;
	}

	// 查找实体中以 _id 结尾的基础资料ID字段
	private List<FilterField> findBasedataIdProp(EntityType entityType, MainEntityType mainType) {
		List<FilterField> idList = new ArrayList<>(10);
		Map<String, IDataEntityProperty> allProp = entityType.getFields();
		for (Map.Entry<String, IDataEntityProperty> entry : allProp.entrySet()) {
			if (entry.getKey().endsWith("_id")) {
				IDataEntityProperty idProp = entry.getValue();
				IFieldHandle idField = (IFieldHandle)idProp;
				idList.addAll(idField.createFilterFields(mainType));
			} 
		} 
		return idList;
	}

	// 分录字段名加上分录实体前缀。
	private void processPropertyName(String entityNumber, List<Map<String, Object>> fieldColumn) {
		for (Map<String, Object> map : fieldColumn) {
			String entryEntity = (String)map.get("entryEntity");
			String fieldName = (String)map.get("fieldName");
			String value = fieldName;
			if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity))
				value = entryEntity + "." + fieldName; 
			map.put("fieldName", value);
		} 
	}

	/**
	 * Trims each column's compare types with two tables. acceptCompareType maps a compare group id
	 * to the compare ids allowed in it, and fieldTypeMap maps a java.sql.Types code to the groups
	 * allowed for it. Groups 6, 7 and 8 are never trimmed, and a column whose fieldType has no
	 * entry keeps all its compare types. Date groups and field-equal are still reordered.
	 */
	private void filterField(List<Map<String, Object>> fieldColumns) {
		if (fieldColumns == null)
			return; 
		Map<Integer, Set<String>> acceptCompareType = new HashMap<>();
		Set<String> set = new HashSet<>();
		acceptCompareType.put(0, set);
		set.add(CompareTypeEnum.EQUAL.getId());
		set.add(CompareTypeEnum.NOTEQUAL.getId());
		set = new HashSet<>();
		acceptCompareType.put(5, set);
		set.add(CompareTypeEnum.TODAY.getId());
		set.add(CompareTypeEnum.YESTERDAY.getId());
		set = new HashSet<>();
		acceptCompareType.put(10, set);
		set.add(CompareTypeEnum.CHECKBOXIN.getId());
		set.add(CompareTypeEnum.NOTIN.getId());
		set = new HashSet<>();
		acceptCompareType.put(4, set);
		set.add(CompareTypeEnum.GREATER.getId());
		set.add(CompareTypeEnum.LESS.getId());
		set.add(CompareTypeEnum.GREATEROREQUAL.getId());
		set.add(CompareTypeEnum.LESSOREQUAL.getId());
		set = new HashSet<>();
		acceptCompareType.put(2, set);
		set.add(CompareTypeEnum.ISNULL.getId());
		set.add(CompareTypeEnum.ISNOTNULL.getId());
		set = new HashSet<>();
		acceptCompareType.put(9, set);
		set.add(CompareTypeEnum.FIELDEQUAL.getId());
		set = new HashSet<>();
		acceptCompareType.put(3, set);
		set.add(CompareTypeEnum.LIKE.getId());
		Map<Integer, Set<Integer>> fieldTypeMap = new HashMap<>();
		Set<Integer> compareTypeSet = new HashSet<>();
		// For example, a DECIMAL column keeps GREATER (group 4, allowed) but loses LIKE (group 3,
		// not in {0,2,4,9}). DATE and TIMESTAMP share one set, and VARCHAR allows only group 10.
		fieldTypeMap.put(Types.NVARCHAR, compareTypeSet);
		compareTypeSet.add(0);
		compareTypeSet.add(2);
		compareTypeSet.add(9);
		compareTypeSet.add(3);
		compareTypeSet = new HashSet<>();
		fieldTypeMap.put(Types.DATE, compareTypeSet);
		fieldTypeMap.put(Types.TIMESTAMP, compareTypeSet);
		compareTypeSet.add(0);
		compareTypeSet.add(2);
		compareTypeSet.add(4);
		compareTypeSet.add(5);
		compareTypeSet.add(9);
		compareTypeSet = new HashSet<>();
		fieldTypeMap.put(Types.INTEGER, compareTypeSet);
		fieldTypeMap.put(Types.DECIMAL, compareTypeSet);
		compareTypeSet.add(0);
		compareTypeSet.add(2);
		compareTypeSet.add(4);
		compareTypeSet.add(9);
		compareTypeSet = new HashSet<>();
		fieldTypeMap.put(Types.VARCHAR, compareTypeSet);
		compareTypeSet.add(10);
		Iterator<Map<String, Object>> columnIterator = fieldColumns.iterator();
		while (columnIterator.hasNext()) {
			Map<String, Object> fieldMap = columnIterator.next();
			String fieldName = String.valueOf(fieldMap.get("fieldName"));
			// Columns whose name contains ".fbasedataid" are left exactly as built.
			if (fieldName.contains(".fbasedataid"))
				continue; 
			Object compareTypes = fieldMap.get("compareTypes");
			String entityId = (String)fieldMap.get("entityId");
			// Columns from this entity are shown as plain text inputs.
			if ("bd_materialpurchaseinfo".equals(entityId))
				fieldMap.put("type", "text");
			Integer fieldType = (Integer)fieldMap.get("fieldType");
			compareTypeSet = fieldTypeMap.get(fieldType);
			if (compareTypes instanceof List) {
				List compareTypeList = (List)compareTypes;
				Iterator compareTypesIterator = compareTypeList.iterator();
				boolean containsDate = false;
				List<CompareTypeDto> defaultDateCompareType = new ArrayList<>();
				CompareTypeDto firstCompareType = null;
				while (compareTypesIterator.hasNext()) {
					boolean needLimit;
					Object obj = compareTypesIterator.next();
					if (obj instanceof CompareTypeDto) {
						CompareTypeDto compareType = (CompareTypeDto)obj;
						int groupId = compareType.getGroupId();
						// Any group-5 entry marks the column as a date column. TODAY and YESTERDAY
						// are always pulled out, set to need no input, and re-added at the front
						// later, whatever the column's type set allows.
						if (groupId == 5) {
							containsDate = true;
							if (CompareTypeEnum.TODAY.getId().equals(compareType.getId()) ||
									CompareTypeEnum.YESTERDAY.getId().equals(compareType.getId())) {
								compareType.setInputCtlType(-1);
								compareType.setNeedInput(false);
								defaultDateCompareType.add(compareType);
								compareTypesIterator.remove();
								continue;
							} 
						} 
						if (groupId != 6 && groupId != 7 && groupId != 8) {
							needLimit = true;
						} else {
							needLimit = false;
						} 
						// A compare type is removed when its group is not allowed for the field
						// type, when the group has no allowed-id set, or when its id is not in
						// that set.
						if (needLimit && compareTypeSet != null) {
							Set<String> idSet = acceptCompareType.get(groupId);
							if (!compareTypeSet.contains(groupId) 
									|| idSet == null || !idSet.contains(compareType.getId())) {
								compareTypesIterator.remove();
							} else if (CompareTypeEnum.FIELDEQUAL.getId().equals(compareType.getId())) {
								firstCompareType = compareType;
								compareTypesIterator.remove();
							} 
						} 
					} 
				} 
				// The six relative-range types (one week to one year) are prepended, then TODAY
				// and YESTERDAY are prepended ahead of them. A date column therefore starts today,
				// yesterday, 1W, 2W, 1M, 2M, half-year, 1Y, followed by the remaining types.
				if (containsDate) {
					List<CompareTypeDto> addCompareType = Arrays.asList(
									new CompareTypeDto("IDI_BETWEEN_1W", new LocaleString(ResManager.loadKDString("1周内", "IDIQueryTargetBillFormPlugin_1", "data-idi-formplugin")),false, "", 5, -1,false, false, false, false),
									new CompareTypeDto("IDI_BETWEEN_2W", new LocaleString(ResManager.loadKDString("2周内", "IDIQueryTargetBillFormPlugin_2", "data-idi-formplugin")),false, "", 5, -1, false,false, false, false),
									new CompareTypeDto("IDI_BETWEEN_1M", new LocaleString(ResManager.loadKDString("1个月内", "IDIQueryTargetBillFormPlugin_3", "data-idi-formplugin")),false, "", 5, -1, false,false, false, false),
									new CompareTypeDto("IDI_BETWEEN_2M", new LocaleString(ResManager.loadKDString("2个月内", "IDIQueryTargetBillFormPlugin_4", "data-idi-formplugin")),false, "", 5, -1, false,false, false, false),
									new CompareTypeDto("IDI_BETWEEN_1HY", new LocaleString(ResManager.loadKDString("半年内", "IDIQueryTargetBillFormPlugin_5", "data-idi-formplugin")),false, "", 5, -1, false,false, false, false),
									new CompareTypeDto("IDI_BETWEEN_1Y", new LocaleString(ResManager.loadKDString("1年内", "IDIQueryTargetBillFormPlugin_6", "data-idi-formplugin")),false, "", 5, -1, false,false, false, false));
					for (CompareTypeDto dto : addCompareType) {
						dto.setVisible(true);
					}
					compareTypeList.addAll(0, addCompareType);
					if (!defaultDateCompareType.isEmpty())
						compareTypeList.addAll(0, defaultDateCompareType); 
				} 
				// Any other copy of field-equal is removed first, so the field-equal type ends up
				// once, at index 0, ahead of the date entries.
				if (firstCompareType != null) {
					Object deletedCompareType = deleteAndReturnCompareType(compareTypeList, firstCompareType.getId());
					if (deletedCompareType != null) {
						compareTypeList.add(0, deletedCompareType);
					} else {
						compareTypeList.add(0, firstCompareType);
					} 
				} 
			} 
		} 
	}

	/**
	 * Removes every entry whose id matches, whether CompareTypeDto or CompareType, and returns the
	 * last one removed. It returns null for an empty list, an empty id or no match.
	 */
	private Object deleteAndReturnCompareType(List compareTypes, String compareTypeId) {
		if (CollectionUtils.isEmpty(compareTypes) || StringUtils.isEmpty(compareTypeId))
			return null; 
		Iterator compareTypesIterator = compareTypes.iterator();
		Object deletedCompareType = null;
		while (compareTypesIterator.hasNext()) {
			Object compareType = compareTypesIterator.next();
			if (compareType == null) {
				continue;
			}
			if (compareType instanceof CompareTypeDto) {
				if (StringUtils.equals(((CompareTypeDto)compareType).getId(), compareTypeId)) {
					deletedCompareType = compareType;
					compareTypesIterator.remove();
				} 
				continue;
			} 
			if (compareType instanceof CompareType && 
					StringUtils.equals(((CompareType)compareType).getId(), compareTypeId)) {
				deletedCompareType = compareType;
				compareTypesIterator.remove();
			} 
		} 
		return deletedCompareType;
	}

	private String getSourceEntityNumber() {
		return (String)getView().getFormShowParameter().getCustomParam(PARAM_SOURCEENTITYNUMBER);
	}
	
	private String getTargetEntityNumber() {
		return (String)getView().getFormShowParameter().getCustomParam(PARAM_TARGETENTITYNUMBER);
	}
	
	private String getConditionJson() {
		return (String)getView().getFormShowParameter().getCustomParam(PARAM_TARGETCONDITIONCONFIG);
	}
	
	/**
	 * This runs after afterCreateNewData has set the grid's columns, so the restored
	 * FilterCondition can refer to them. With an empty parameter the grid starts blank.
	 */
	@Override
	public void afterBindData(EventObject e) {
		String conditionJson = getConditionJson();
		if (StringUtils.isNotEmpty(conditionJson)) {
			IDICondition conditionObj = SerializationUtils.fromJsonString(conditionJson, IDICondition.class);
			FilterCondition filterCondition = conditionObj.getFilterCondition();
			if (filterCondition != null) {
				FilterGrid filterGrid = getView().getControl(CONTROL_FILTER);
				filterGrid.SetValue(filterCondition);
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control)evt.getSource();
		// When validation fails, the form stays open with an error, and nothing is returned to the
		// parent.
		if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
			IDICondition condition = getCondition();
			if (validate(condition)) {
				getView().returnDataToParent(IDIJSONUtils.toJsonString(condition));
				getView().close();
			}
		}
	}
	
	private boolean validate(IDICondition condition) {
		// The condition built by getCondition always has a description set, so this check mainly
		// guards against a missing FilterCondition.
		if (condition == null || condition.getFilterCondition() == null || condition.getDescription() == null) {
            getView().showErrorNotification(ResManager.loadKDString("源单字段、比较条件、目标单字段请录入完整。", 
                		"IDIQueryTargetBillFormPlugin_0", "data-idi-formplugin"));
            return false;
        }
        return true;
    }
	
	/**
	 * Builds the filter over the target entity with the target fields as compare fields, and adds
	 * the source fields so field-to-field conditions can resolve. The built filter string goes
	 * back into the grid's own FilterCondition and also becomes the description.
	 */
	private IDICondition getCondition(){
		String targetEntityNumber = getTargetEntityNumber();
		MainEntityType dataType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
		FilterGrid filterGrid = getControl(CONTROL_FILTER);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		String sourceNumber = getSourceEntityNumber();
		List<FilterField> sourceFields = addCompareField(sourceNumber);
		List<FilterField> targetFields = addCompareField(targetEntityNumber);
		FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true, targetFields);
		// The builder receives the view's time and user services before buildFilter runs.
		filterBuilder.setTimeService(getView().getService(ITimeService.class));
		filterBuilder.setUserService(getView().getService(IUserService.class));
		filterBuilder.getFilterObject().addCompareFileds(sourceFields);
		filterBuilder.buildFilter(false);
		FilterObject fo = filterBuilder.getFilterObject();
		FilterCondition fc = filterGridState.getFilterCondition();
		fc.setFilter(fo.getFilter());
		IDICondition condition = new IDICondition();
		condition.setDescription(new LocaleString(fo.getFilter()));
		condition.setFilterCondition(fc);
		return condition;
	}
	/**
	 * Builds FilterField objects for an entity from its base filter fields plus seq and "_id"
	 * fields. Compare types are extended by setCompareTypes(…, true, true), id fields are added
	 * for basedata references, and multi-select basedata fields are appended last. It returns null
	 * for a blank entity number.
	 */
	private List<FilterField> addCompareField(String entityNumber) {
		if (StringUtils.isNotBlank(entityNumber)) {
			MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			EntityTypeUtil helper = new EntityTypeUtil();
			List<FilterField> fieldFilter = helper.getFilterFields(sourceEntityType, false);
			
			//子单据序时薄
			List<FilterField> seqFieldList = createEntrySeqField(sourceEntityType);
			
			Set<String> idSet = new HashSet<>(10);
			fieldFilter.addAll(seqFieldList);
            
			List<FilterField> idFieldList = new ArrayList<>(10);
			for(FilterField ff : fieldFilter) {
				// Sub-entry fields stay in the list; they only miss the extended compare types and
				// id-field generation.
				if (ff.getSrcFieldProp().getParent() instanceof SubEntryType) {
					continue;
                }
                List<CompareType> compareTypes = ff.getCompareTypes();
                compareTypes = EntityTypeUtil.setCompareTypes(compareTypes, true, true);
                ff.setCompareTypes(compareTypes);
                // Id fields are gathered separately and appended after the loop, because adding to
                // fieldFilter while iterating it would fail.
                if (ff.getLatestParent() instanceof IBasedataField) {
                	FilterField idFilterField = genIdField(ff, idSet, sourceEntityType);
                	if (idFilterField != null) {
                		idFieldList.add(idFilterField);
					}
				}
			}
			fieldFilter.addAll(idFieldList);
			
			// Every field's name becomes its full name. The multi-select fields are appended after
			// this loop, so their names are left as ExecutorHelper set them.
			for (FilterField ff : fieldFilter) {
				ff.setFieldName(ff.getFullFieldName());
			}
			
			fieldFilter.addAll(ExecutorHelper.getMulBaseDataFilterFiled(entityNumber, helper));
			return fieldFilter;
		}
		return null;
	}
	
	/**
	 * Works like genIdColumn but on FilterField objects: the short name and the full name are cut
	 * back to their last dot separately, and each gets "_id". For example, "customer.name" gives
	 * key "customer_id". The same idSet rule ensures one id field per reference key.
	 */
	private FilterField genIdField(FilterField filterField, Set<String> idSet, MainEntityType entityType) {
		String fieldName = filterField.getFieldName();
		String fullFieldName = filterField.getFullFieldName();
		String caption = filterField.getCaption().toString();
		if (StringUtils.isBlank(fullFieldName))
			return null;
		String key = null;
		if (fieldName.indexOf('.') > -1) {
			key = fieldName.substring(0, fieldName.lastIndexOf('.'));
			fullFieldName = fullFieldName.substring(0, fullFieldName.lastIndexOf('.'));
			caption = caption.substring(0, caption.lastIndexOf('.'));
		} 
		if (key == null)
			return null; 
		key = key + "_id";
		fullFieldName = fullFieldName + "_id";
		if (idSet.add(key)) {
			BasedataProp basedataProp = (BasedataProp)filterField.getLatestParent();
			IDataEntityProperty prop = basedataProp.getRefIdProp();
			if (prop instanceof IFieldHandle) {
				// Built on the reference id property; caption, names and compare types are set
				// below.
				FilterField idFilterField = new FilterField(entityType, prop, null, null, null);
				idFilterField.setCaption(new LocaleString(caption));
				idFilterField.setFieldName(key);
				idFilterField.setFullFieldName(fullFieldName);
				idFilterField.setCompareGroupID("9");
				List<CompareType> compareTypes = new ArrayList<>(4);
				compareTypes = EntityTypeUtil.setCompareTypes(compareTypes, true, true);
				idFilterField.setCompareTypes(compareTypes);
				return idFilterField;
			} 
		} 
		return null;
	}

	@Override
    public void filterGridF7Click(FilterGridF7ClickEvent filterGridF7ClickEvent) {
        // Rebuilds the target entity's columns so the clicked grid field name can be matched
        // against them.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getTargetEntityNumber());
		EntityTypeUtil helper = new EntityTypeUtil();	
		List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
		// Entry fields by "entry.field", as the grid names them.
		processPropertyName(getTargetEntityNumber(), cols);
        for (Map<String, Object> fieldMap : cols) {
            //字段类型为 91、93 时取消F7弹出
            if(filterGridF7ClickEvent.getFieldName().equals(fieldMap.get("fieldName")) && ((Integer)fieldMap.get("fieldType") == Types.DATE|| (Integer)fieldMap.get("fieldType") == Types.TIMESTAMP)){
                filterGridF7ClickEvent.setCancel(true);
            }
        }
    }

}
