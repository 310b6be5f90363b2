/*
 * Drives a dialog whose filter grid builds a condition on a target entity, optionally comparing it
 * with a source entity; both are named by custom show parameters. afterCreateNewData loads the
 * target's filter columns and adds entry seq columns. It trims each column's compare types by SQL
 * field type, prepends nine extra date compare types from a static list, and prefixes entry fields
 * with their entry name. afterBindData restores a saved condition. On OK, getCondition drops empty
 * rows, checks brackets and writes the extra compare types into the description by hand; validate
 * then gates returning the JSON to the parent.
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

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.util.StringUtils;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.IDIJSONUtils;

public class IDIStatisticsTargetConfigFormPlugin extends AbstractFormPlugin  implements FilterGridF7ClickListener {
	private final static String CONTROL_BTNOK = "btnok";
	private static final String CONTROL_FILTER = "filtergridap";
	private static final String PARAM_SOURCEENTITYNUMBER = "entitynumber";
	private static final String PARAM_TARGETENTITYNUMBER = "targetEntityNumber";
	private static final String PARAM_TARGETCONDITIONCONFIG = "formula";
	/**
	 * Ids stripped from basedata columns in afterCreateNewData; membership is tested with
	 * String.contains on this comma-joined text, not by splitting it.
	 */
	private final static String COMPARE_TYPE_IDS = "-1,-2,-3,-4";

	/**
	 * Nine extra compare types: seven relative ranges from one week to one year, plus "lastTime"
	 * and "lastThreeTimes". filterField inserts this same shared list in front of every column
	 * offering a group-5 compare type. getCondition spells rows using them into the description
	 * itself.
	 */
	private static final List<CompareTypeDto> addCompareType = Arrays
			.asList(new CompareTypeDto("IDI_BETWEEN_1W",
							new LocaleString(ResManager.loadKDString("1周内", "IDIStatisticsTargetConfigFormPlugin_0", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
					new CompareTypeDto("IDI_BETWEEN_2W",
							new LocaleString(ResManager.loadKDString("2周内", "IDIStatisticsTargetConfigFormPlugin_1", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
					new CompareTypeDto("IDI_BETWEEN_1M",
							new LocaleString(ResManager.loadKDString("1个月内", "IDIStatisticsTargetConfigFormPlugin_2", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
					new CompareTypeDto("IDI_BETWEEN_2M",
							new LocaleString(ResManager.loadKDString("2个月内", "IDIStatisticsTargetConfigFormPlugin_3", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
					new CompareTypeDto("IDI_BETWEEN_3M",
							new LocaleString(ResManager.loadKDString("3个月内", "IDIStatisticsTargetConfigFormPlugin_4", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
					new CompareTypeDto("IDI_BETWEEN_1HY",
							new LocaleString(ResManager.loadKDString("半年内", "IDIStatisticsTargetConfigFormPlugin_5", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
					new CompareTypeDto("IDI_BETWEEN_1Y",
							new LocaleString(ResManager.loadKDString("1年内", "IDIStatisticsTargetConfigFormPlugin_6", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
					new CompareTypeDto("lastTime",
							new LocaleString(ResManager.loadKDString("最近一次", "IDIStatisticsTargetConfigFormPlugin_7", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
					new CompareTypeDto("lastThreeTimes",
							new LocaleString(ResManager.loadKDString("最近三次", "IDIStatisticsTargetConfigFormPlugin_8", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false));

	@Override
	public void initialize() {
		FilterGrid filterGrid = getView().getControl(CONTROL_FILTER);
		//增加F7的点击监听事件
		filterGrid.addFilterGridF7ClickEvents(this);
		// The DTOs are static and shared by every instance of this plugin, so this marks the
		// shared objects, not per-dialog copies.
		for (CompareTypeDto dto : addCompareType) {
			dto.setVisible(true);
		}
	}

	public void registerListener(EventObject e) {
		// Only the OK button is registered; click ignores any other control key.
		this.addClickListeners(CONTROL_BTNOK);
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String entityNumber = this.getTargetEntityNumber();
		// With an empty target parameter nothing is built and the grid gets no columns.
		if (StringUtils.isNotEmpty(entityNumber)) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			EntityTypeUtil helper = new EntityTypeUtil();
			List<Map<String, Object>> cols = new ArrayList<>(10);
			List<FilterField> filterFields = helper.getFilterFields(entityType, false);
			Iterator<FilterField> filterFieldIterator = filterFields.iterator();

			while(filterFieldIterator.hasNext()) {
				FilterField filterField = filterFieldIterator.next();
				Map<String, Object> filterColumn = filterField.createFilterColumn();
				// Basedata columns get their compare types reset through setCompareTypes. The ids
				// in COMPARE_TYPE_IDS are then removed before the list replaces the column's own.
				if (filterField.getLatestParent() instanceof IBasedataField) {
					List<CompareType> filterList = EntityTypeUtil.setCompareTypes((List)filterColumn.get("compareTypes"), true, true);
					Iterator compareTypeIterator = filterList.iterator();
					while(compareTypeIterator.hasNext()) {
						Object nextObj = compareTypeIterator.next();
						if (nextObj instanceof CompareTypeDto) {
							CompareTypeDto dto = (CompareTypeDto) nextObj;
							if (COMPARE_TYPE_IDS.contains(dto.getId())) {
								compareTypeIterator.remove();
							}
						}
					}
					filterColumn.put("compareTypes", filterList);
				}
				cols.add(filterColumn);
			}

			// Seq columns are appended before filterField so their compare types are trimmed too.
			// processPropertyName renames entry fields only afterwards, since filterField reads
			// fieldType and compareTypes but not fieldName.
			List<Map<String, Object>> seqCols = this.createEntrySeq(entityType);
			cols.addAll(seqCols);
			this.filterField(cols);
			FilterGrid filterGrid = this.getView().getControl(CONTROL_FILTER);
			this.processPropertyName(entityNumber, cols);
			filterGrid.setFilterColumns(cols);
			filterGrid.setEntityNumber(entityNumber);
			String sourceNumber = this.getSourceEntityNumber();
			// Source columns are set only for a distinct source entity, as the grid's field
			// columns that rows can be compared against, named the same entry-prefixed way.
			if (StringUtils.isNotEmpty(sourceNumber) && !sourceNumber.equalsIgnoreCase(entityNumber)) {
				MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(sourceNumber);
				List<Map<String, Object>> sourceCols = helper.getFilterColumns(sourceEntityType, false);
				List<Map<String, Object>> sourceSeqCols = this.createEntrySeq(sourceEntityType);
				sourceCols.addAll(sourceSeqCols);
				this.processPropertyName(sourceNumber, sourceCols);
				filterGrid.setFieldColumns(sourceCols);
			}
		}
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A saved condition arrives as IDICondition JSON in the "formula" parameter. Only its
		// FilterCondition goes back into the grid; the description is rebuilt on OK.
		String conditionJson = this.getConditionJson();
		if (StringUtils.isNotEmpty(conditionJson)) {
			IDICondition conditionObj = SerializationUtils.fromJsonString(conditionJson, IDICondition.class);
			FilterCondition filterCondition = conditionObj.getFilterCondition();
			if (filterCondition != null) {
				FilterGrid filterGrid = this.getView().getControl(CONTROL_FILTER);
				filterGrid.SetValue(filterCondition);
			}
		}
	}

	public void click(EventObject evt) {
		Control control = (Control)evt.getSource();
		if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
			IDICondition condition = this.getCondition();
			// getCondition has already shown a notification when it returns null, so the dialog
			// simply stays open.
			if (condition == null) {
				return;
			}
			if (validate(condition)) {
				// The parent receives the whole IDICondition, description included, as JSON.
				this.getView().returnDataToParent(IDIJSONUtils.toJsonString(condition));
				this.getView().close();
			}
		}
	}

	//后台校验 日期，和最近一次等的校验
	private boolean validate(IDICondition condition){
		// Both checks run on the rows left after getCondition removed empty ones. Example: one
		// lastTime row and one lastThreeTimes row give a count of 2 and are rejected. A single
		// lastThreeTimes row on a date field passes.
		boolean hasDateTypeCondition = false;
		List<SimpleFilterRow> rows = condition.getFilterCondition().getFilterRow();
		int lastTimeCount = 0;
		for (SimpleFilterRow filterRow : rows) {
			// One row on any DATE or TIMESTAMP field of the target is enough to meet the date
			// requirement.
			if (parseDateTimeCondition(filterRow)) {
				hasDateTypeCondition = true;
			}
			if ("lastTime".equals(filterRow.getCompareType()) || "lastThreeTimes".equals(filterRow.getCompareType())) {
				lastTimeCount++;
            }
		}
        if (!hasDateTypeCondition) {
            this.getView().showErrorNotification(ResManager.loadKDString("“目标单过滤条件”处请填写日期类过滤条件。", "IDIStatisticsTargetConfigFormPlugin_9", "data-idi-formplugin"));
            return false;
        }
        if(lastTimeCount > 1){
            this.getView().showErrorNotification(ResManager.loadKDString("最近一次或最近三次只能单独出现一次。", "IDIStatisticsTargetConfigFormPlugin_10", "data-idi-formplugin"));
            return false;
        }
        return true;
    }

	private IDICondition getCondition() {
		MainEntityType dataType = EntityMetadataCache.getDataEntityType(this.getTargetEntityNumber());
		FilterGrid filterGrid = this.getControl(CONTROL_FILTER);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		// The builder works on the target's metadata and the grid's current condition; the time
		// and user services must be set before buildFilter.
		FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true);
		filterBuilder.setTimeService(this.getView().getService(ITimeService.class));
		filterBuilder.setUserService(this.getView().getService(IUserService.class));
		String sourceNumber = this.getSourceEntityNumber();
		// Source fields are registered under their full names as compare fields, so the builder
		// can resolve rows that compare a target field with a source field.
		if (StringUtils.isNotEmpty(sourceNumber)) {
			MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(sourceNumber);
			EntityTypeUtil helper = new EntityTypeUtil();
			List<FilterField> fieldFilter = helper.getFilterFields(sourceEntityType, false);
			Iterator<FilterField> fieldFilterIterator = fieldFilter.iterator();

			while(fieldFilterIterator.hasNext()) {
				FilterField ff = fieldFilterIterator.next();
				ff.setFieldName(ff.getFullFieldName());
			}

			filterBuilder.getFilterObject().addCompareFileds(fieldFilter);
		}

		// After buildFilter, fo.getFilter() holds the text that becomes the description. The loop
		// below splices in rows using this plugin's extra compare types.
		filterBuilder.buildFilter(false);
		FilterObject fo = filterBuilder.getFilterObject();
		EntityTypeUtil helper = new EntityTypeUtil();
		List<FilterField> targetFieldFilter = helper.getFilterFields(dataType, false);
		for (FilterField ff : targetFieldFilter) {
			// Full names, as the rows carry them.
			ff.setFieldName(ff.getFullFieldName());
		}
		List<SimpleFilterRow> originalFilterRows = filterGridState.getFilterCondition().getFilterRow();
		String filterString = StringUtils.isEmpty(fo.getFilter()) ? "" : fo.getFilter();
		// Running count of open left brackets over the kept rows; checkBracket returns null as
		// soon as it turns negative.
		Integer countOfBracket = 0;
		List<SimpleFilterRow> deleteFilterRows = new ArrayList<>();
		String become = ResManager.loadKDString(" 为 ", "IDIStatisticsTargetConfigFormPlugin_11", "data-idi-formplugin");

		for(int i = 0; i < originalFilterRows.size(); ++i) {
			SimpleFilterRow originalFilterRow = originalFilterRows.get(i);
			CompareTypeDto compareTypeDto = this.getCompareType(originalFilterRow);
			// A row is dropped when it uses a stock compare type, has no value or an empty first
			// value, and that compare type needs input. Dropped rows skip the bracket count, so
			// brackets on them are ignored.
			if (compareTypeDto == null && (originalFilterRow.getValue().size() == 0 || StringUtils.isEmpty((String)originalFilterRow.getValue().get(0).getValue()))
					&& this.getDefaultCompareType(targetFieldFilter, originalFilterRow, dataType).isNeedInput()) {
				deleteFilterRows.add(originalFilterRow);
			} else {
				countOfBracket = this.checkBracket(countOfBracket, originalFilterRow);
				if (countOfBracket == null) {
					return null;
				}

				if (compareTypeDto != null) {
					// A first row goes before the builder text and, when that text is not empty,
					// is followed by its own logic linking it to what comes next. A later row is
					// appended after the previous row's logic. Example: row 0 with caption C,
					// IDI_BETWEEN_1W, logic "0" and builder text T gives "C 为 1周内 并且 T".
					if (i == 0) {
						String rowString = originalFilterRow.getLeftBracket() + this.getFieldCaption(originalFilterRow.getFieldName(), targetFieldFilter) + become + compareTypeDto.getName() + originalFilterRow.getRightBracket() + " " + (StringUtils.isEmpty(fo.getFilter()) ? "" : this.getLogicName(originalFilterRow.getLogic()) + " ");
						filterString = rowString + filterString;
					} else {
						filterString = filterString + " " + this.getLogicName(originalFilterRows.get(i - 1).getLogic()) + " " + originalFilterRow.getLeftBracket() + this.getFieldCaption(originalFilterRow.getFieldName(), targetFieldFilter) + become + compareTypeDto.getName() + originalFilterRow.getRightBracket() + " ";
					}
				}
			}
		}

		// Left brackets still open after the last row, e.g. "((" then ")" leaving 1, are rejected
		// here.
		if (countOfBracket != 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "IDIStatisticsTargetConfigFormPlugin_12", "data-idi-formplugin"));
			return null;
		} else {
			// Removing the empty rows changes the grid state's own condition object. That object
			// is returned with the rebuilt text as both filter and description.
			originalFilterRows.removeAll(deleteFilterRows);
			fo.setFilter(filterString);
			FilterCondition fc = filterGridState.getFilterCondition();
			fc.setFilter(fo.getFilter());
			IDICondition condition = new IDICondition();
			condition.setDescription(new LocaleString(fo.getFilter()));
			condition.setFilterCondition(fc);
			return condition;
		}
	}
	//获取过滤行所用的比较类型，取不到时依次取字段默认比较类型、第一个比较类型
	private CompareType getDefaultCompareType(List<FilterField> fieldFilter, SimpleFilterRow filterRow, MainEntityType billEntityType) {
		// A row whose field is not among the target's filter fields raises fieldNotExist with the
		// entity and field names. The last fallback takes index 0 of the field's compare types.
		Iterator<FilterField> fieldIterator = fieldFilter.iterator();

		FilterField filterField;
		do {
			if (!fieldIterator.hasNext()) {
				throw new KDBizException(BosErrorCode.fieldNotExist, billEntityType.getName(), filterRow.getFieldName());
			}

			filterField = fieldIterator.next();
		} while(!filterField.getFieldName().equalsIgnoreCase(filterRow.getFieldName()));

		CompareType compareType = filterField.getCompareType(filterRow.getCompareType());
		if (compareType == null) {
			compareType = filterField.getCompareType(filterField.getDefaultCompareTypeId());
		}

		if (compareType == null) {
			compareType = filterField.getCompareTypes().get(0);
		}

		return compareType;
	}

	/**
	 * Adds the non-space characters of the left bracket text and subtracts those of the right.
	 * Example: left "( (" from 0 gives 2, and a later right "))" returns to 0. ")))" would give
	 * -1, show the mismatch notification and return null.
	 */
	private Integer checkBracket(int countOfBracket, SimpleFilterRow row) {
		if (StringUtils.isNotEmpty(row.getLeftBracket())) {
			countOfBracket += row.getLeftBracket().replace(" ", "").length();
		}

		if (StringUtils.isNotEmpty(row.getRightBracket())) {
			countOfBracket -= row.getRightBracket().replace(" ", "").length();
		}

		if (countOfBracket < 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "IDIStatisticsTargetConfigFormPlugin_12", "data-idi-formplugin"));
			return null;
		} else {
			return countOfBracket;
		}
	}

	private String getLogicName(String logic) {
		// Logic "1" reads as "or"; any other value, null included, reads as "and".
		return "1".equals(logic) ? ResManager.loadKDString("或者", "IDIStatisticsTargetConfigFormPlugin_13", "data-idi-formplugin") : ResManager.loadKDString("并且", "IDIStatisticsTargetConfigFormPlugin_14", "data-idi-formplugin");
	}

	private CompareTypeDto getCompareType(SimpleFilterRow originalFilterRow) {
		// Case-insensitive linear lookup of the row's compare type id among the extra types; null
		// means a stock compare type.
		Iterator<CompareTypeDto> compareTypeIterator = addCompareType.iterator();

		CompareTypeDto compareTypeDto;
		do {
			if (!compareTypeIterator.hasNext()) {
				return null;
			}

			compareTypeDto = compareTypeIterator.next();
		} while(!compareTypeDto.getId().equalsIgnoreCase(originalFilterRow.getCompareType()));

		return compareTypeDto;
	}

	private String getFieldCaption(String fieldName, List<FilterField> targetFieldFilter) {
		// An unknown field yields an empty caption rather than an error, so the description still
		// builds.
		Iterator<FilterField> fieldIterator = targetFieldFilter.iterator();

		FilterField filterField;
		do {
			if (!fieldIterator.hasNext()) {
				return "";
			}

			filterField = fieldIterator.next();
		} while(!filterField.getFieldName().equalsIgnoreCase(fieldName));

		return filterField.getCaption().toString();
	}

	private void processPropertyName(String entityNumber, List<Map<String, Object>> fieldColumn) {
		Iterator<Map<String, Object>> columnIterator = fieldColumn.iterator();

		while(columnIterator.hasNext()) {
			Map<String, Object> map = columnIterator.next();
			String entryEntity = (String)map.get("entryEntity");
			String fieldName = (String)map.get("fieldName");
			String value = fieldName;
			// Fields of an entry other than the entity itself become "entry.field", e.g. entry
			// "entryentity" and field "qty" give "entryentity.qty". Header fields keep their plain
			// name. The maps are changed in place.
			if (StringUtils.isNotEmpty(entryEntity) && !entityNumber.equals(entryEntity)) {
				value = entryEntity + "." + fieldName;
			}

			map.put("fieldName", value);
		}
	}

	private List<Map<String, Object>> createEntrySeq(MainEntityType entityType) {
		String billType = entityType.getName();
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, EntityType> entityMap = entityType.getAllEntities();
		Iterator<Map.Entry<String, EntityType>> entryIterator = entityMap.entrySet().iterator();

		entryLoop:
		while(true) {
			while(true) {
				String key;
				Map.Entry<String, EntityType> entry;
				do {
					if (!entryIterator.hasNext()) {
						return list;
					}

					entry = entryIterator.next();
					key = entry.getKey();
				} while(key.equals(billType));

				EntityType entryEntity = entry.getValue();
				// Sub-entries are skipped. An entry contributes columns only when it has a "seq"
				// property, whose filter fields are created against the main entity type.
				if (!(entryEntity instanceof SubEntryType)) {
					DynamicProperty property = entryEntity.getProperty("seq");
					if (property != null) {
						IFieldHandle seqField = (IFieldHandle)property;
						List<FilterField> seqFields = seqField.createFilterFields(entityType);
						Iterator<FilterField> seqFieldIterator = seqFields.iterator();

						while(true) {
							if (!seqFieldIterator.hasNext()) {
								// The labeled continue moves to the next entity once this entry's
								// seq columns are added; the method returns when the entities run
								// out.
								continue entryLoop;
							}

							FilterField filterField = seqFieldIterator.next();
							Map<String, Object> map = filterField.createFilterColumn();
							list.add(map);
						}
					}
				}
			}
		}
	}

	private void filterField(List<Map<String, Object>> fieldColumns) {
		if (fieldColumns == null) {
			return;
		}

		// Maps a compare-type group id to the ids allowed in it: group 0 equal and not-equal, 5
		// today and yesterday, 10 checkbox-in, 9 field-equal.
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
		set = new HashSet<>();
		acceptCompareType.put(9, set);
		set.add(CompareTypeEnum.FIELDEQUAL.getId());
		// Maps a JDBC type to its allowed groups, depending on whether target and source entity
		// match; a null source counts as different. Same entity: NVARCHAR, INTEGER and DECIMAL get
		// group 0, dates get 5. Different: those get 9, dates get 5 and 9. VARCHAR always gets 10.
		Map<Integer, Set<Integer>> fieldTypeMap = new HashMap<>();
		Set<Integer> compareTypeSet = new HashSet<>();
		fieldTypeMap.put(Types.NVARCHAR, compareTypeSet);
		if (this.getTargetEntityNumber().equalsIgnoreCase(this.getSourceEntityNumber())) {
			compareTypeSet.add(0);
		} else {
			compareTypeSet.add(9);
		}

		compareTypeSet = new HashSet<>();
		fieldTypeMap.put(Types.DATE, compareTypeSet);
		fieldTypeMap.put(Types.TIMESTAMP, compareTypeSet);
		compareTypeSet.add(5);
		if (!this.getTargetEntityNumber().equalsIgnoreCase(this.getSourceEntityNumber())) {
			compareTypeSet.add(9);
		}

		compareTypeSet = new HashSet<>();
		fieldTypeMap.put(Types.INTEGER, compareTypeSet);
		fieldTypeMap.put(Types.DECIMAL, compareTypeSet);
		if (this.getTargetEntityNumber().equalsIgnoreCase(this.getSourceEntityNumber())) {
			compareTypeSet.add(0);
		} else {
			compareTypeSet.add(9);
		}

		compareTypeSet = new HashSet<>();
		fieldTypeMap.put(Types.VARCHAR, compareTypeSet);
		compareTypeSet.add(10);
		Iterator<Map<String, Object>> columnIterator = fieldColumns.iterator();

		while(true) {
			while(columnIterator.hasNext()) {
				Map<String, Object> fieldMap = columnIterator.next();
				Object compareTypes = fieldMap.get("compareTypes");
				String entityId = (String) fieldMap.get("entityId");
				if ("bd_materialpurchaseinfo".equals(entityId)) {
					fieldMap.put("type", "text");
				}
				Integer fieldType = (Integer)fieldMap.get("fieldType");
				// A field type missing from fieldTypeMap leaves compareTypeSet null, and then no
				// group-based removal happens for that column.
				compareTypeSet = fieldTypeMap.get(fieldType);
				if (compareTypes instanceof List) {
					List compareTypeList = (List)compareTypes;
					Iterator compareTypesIterator = compareTypeList.iterator();
					boolean containsDate = false;
					List<CompareTypeDto> defaultDateCompareType = new ArrayList<>();
					CompareTypeDto firstCompareType = null;

					while(compareTypesIterator.hasNext()) {
						Object obj = compareTypesIterator.next();
						if (obj instanceof CompareTypeDto) {
							CompareTypeDto compareType = (CompareTypeDto)obj;
							int groupId = compareType.getGroupId();
							// Any group-5 entry marks the column as a date column, even one
							// removed below. Today and yesterday are made input-free and set aside
							// to be put back at the front.
							if (groupId == 5) {
								containsDate = true;
								if (CompareTypeEnum.TODAY.getId().equals(compareType.getId()) || CompareTypeEnum.YESTERDAY.getId().equals(compareType.getId())) {
									compareType.setInputCtlType(-1);
									compareType.setNeedInput(false);
									defaultDateCompareType.add(compareType);
									compareTypesIterator.remove();
									continue;
								}
							}

							// Groups 6, 7 and 8 are never limited. Example: a DATE column with the
							// same source drops every group-0 type, since 0 is not allowed for
							// dates. Its group-5 types other than today and yesterday, already set
							// aside, are dropped too.
							boolean needLimit = groupId != 6 && groupId != 7 && groupId != 8 && compareTypeSet != null;
							if (needLimit) {
								Set<String> idSet = acceptCompareType.get(groupId);
								if (!compareTypeSet.contains(groupId) || idSet == null || !idSet.contains(compareType.getId())) {
									compareTypesIterator.remove();
									continue;
								}

								if (CompareTypeEnum.FIELDEQUAL.getId().equals(compareType.getId())) {
									firstCompareType = compareType;
									compareTypesIterator.remove();
								}
							}
						}
					}

					// Three inserts at index 0 give the final order: field-equal, then today and
					// yesterday, then the nine extra types, then what remained.
					if (containsDate) {
						compareTypeList.addAll(0, addCompareType);
						if (!defaultDateCompareType.isEmpty()) {
							compareTypeList.addAll(0, defaultDateCompareType);
						}
					}

					if (firstCompareType != null) {
						compareTypeList.add(0, firstCompareType);
					}
				}
			}

			// The outer loop runs once; the method returns after every column is processed.
			return;
		}
	}

	private String getTargetEntityNumber() {
		// Custom parameters are read afresh from the show parameter on each call, so these getters
		// never cache.
		return (String)this.getView().getFormShowParameter().getCustomParam(PARAM_TARGETENTITYNUMBER);
	}

	private String getSourceEntityNumber() {
		return (String)this.getView().getFormShowParameter().getCustomParam(PARAM_SOURCEENTITYNUMBER);
	}

	private String getConditionJson() {
		return (String)this.getView().getFormShowParameter().getCustomParam(PARAM_TARGETCONDITIONCONFIG);
	}

	@Override
	public void filterGridF7Click(FilterGridF7ClickEvent filterGridF7ClickEvent) {
		// Cancels the F7 lookup for date and timestamp fields of the target. The clicked name is
		// matched against entry-prefixed column names.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.getTargetEntityNumber());
		EntityTypeUtil helper = new EntityTypeUtil();
		List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
		// Entry fields by "entry.field", as the grid names them.
		this.processPropertyName(this.getTargetEntityNumber(), cols);
		Iterator<Map<String, Object>> columnIterator = cols.iterator();
		while(columnIterator.hasNext()) {
			Map<String, Object> fieldMap = columnIterator.next();
			if (filterGridF7ClickEvent.getFieldName().equals( fieldMap.get("fieldName") )) {
				Integer fieldType = (Integer)fieldMap.get("fieldType");
				if (fieldType == Types.DATE || fieldType == Types.TIMESTAMP) {
					filterGridF7ClickEvent.setCancel(true);
				}
			}
		}
	}

	private boolean parseDateTimeCondition(SimpleFilterRow filterRow) {
		// Reloads the target's filter columns for every row. The row's field name is matched
		// against column names as getFilterColumns returns them, without the entry prefix added by
		// processPropertyName.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.getTargetEntityNumber());
		EntityTypeUtil helper = new EntityTypeUtil();
		List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
		Iterator<Map<String, Object>> columnIterator = cols.iterator();
		while(columnIterator.hasNext()) {
			Map<String, Object> fieldMap = columnIterator.next();
			if (filterRow.getFieldName().equals( fieldMap.get("fieldName") )) {
				Integer fieldType = (Integer)fieldMap.get("fieldType");
				if (fieldType == Types.DATE || fieldType == Types.TIMESTAMP) {
					return true;
				}
			}
		}
		return false;
	}
}
