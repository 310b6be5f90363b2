package kd.data.idi.formplugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.StatisticsConfig.DataProcessConfig;
import kd.data.idi.data.StatisticsConfig.DimFieldType;
import kd.data.idi.data.StatisticsConfig.MethodType;
import kd.data.idi.util.IDIJSONUtils;

/**
 * Holds no instance state of its own; everything lives in the form model, the view and the page
 * cache, so any handler may run in any later request.
 */
public class IDIStatisticsFormPlugin extends AbstractFormPlugin {

	// 日期时间过滤格式，如：IDI_BETWEEN_3M，单位为 M/W/Y
	private final static Pattern dateTimePattern = Pattern.compile("^IDI_BETWEEN_([0-9|H]+)([MWY])$");

	// 目标单类型
	private static final String KEY_TARGET_BILL_TYPE = "targetbilltype";

	// 条件
	private static final String KEY_CONDITION = "condition";
	// 过滤条件json
	private static final String KEY_CONDITION_JSON = "condition_json";

	// 按维度
	// 字段：维度
	private static final String KEY_DIM_FLEX = "dimflex";
	// 维度字段类型
	private static final String KEY_DIM_FIELD_TYPE = "dimfieldtype";
	// 按维度/不按维度
	private static final String KEY_PROCESS_CONFIG_FLEX = "processconfigflex";
	// 维度字段
	private static final String KEY_DIM_PROP_NAME_FLEX = "dimpropnameflex";
	/**
	 * Combo whose items are loaded at runtime from the target bill's filter fields; its value is a
	 * full field name and is saved as StatisticsConfig.dimPropName.
	 */
	private static final String KEY_DIM_PROP_NAME = "dimpropname";
	// 数据处理
	private static final String KEY_DIM_ENTRY_ENTITY_FLEX = "dimentryentityflex";
	/**
	 * Dimension-mode grid; its columns are method, propnamedim, displaynamedim and
	 * lasttimepropname, filled in that order by the TableValueSetter blocks below.
	 */
	private static final String KEY_DIM_ENTRY_ENTITY = "dimentryentity";
	private static final String KEY_METHOD = "method";
	private static final String KEY_PROP_NAME_DIM = "propnamedim";
	private static final String KEY_DISPLAY_NAME_DIM = "displaynamedim";
	// 时间过滤条件字段
	private static final String KEY_LAST_TIME_PROP_NAME = "lasttimepropname";

	// 按单据
	// 字段：数据处理
	private static final String KEY_NO_DIM_ENTRY_ENTITY_FLEX = "nodimentryentityflex";
	/**
	 * Per-document grid with just a field and a display name; save() writes every one of its rows
	 * with method DISPLAY.
	 */
	private static final String KEY_NO_DIM_ENTRY_ENTITY = "nodimentryentity";
	private static final String KEY_PROP_NAME_NO_DIM = "propnamenodim";
	private static final String KEY_DISPLAY_NAME_NO_DIM = "displaynamenodim";

	// 确定按钮
	private static final String KEY_BTN_OK = "btnok";

	// ============================================================
	// 目标单配置表单Id
	private static final String FORM_ID_IDI_STAT_TARGET_CONFIG = "idi_stat_target_config";

	// 传递给目标单配置参数：单据类型
	private static final String CustomParamKey_ENTITY_NUMBER = "entitynumber";
	// 传递给目标单配置参数：过滤条件
	private static final String CustomParamKey_FORMULA = "formula";
	// 传递给目标单配置参数：目标单
	private static final String CustomParamKey_TARGETENTITY_NUMBER = "targetEntityNumber";
	// 传递给目标单配置参数：详细配置
	private static final String CustomParamKey_DETAIL_CONFIG = "detailConfig";

	/**
	 * 设置目标单条件
	 */
	private static final String ACTION_ID_SET_TARGET_CONDITION = "setTargetCondition";
	// 按维度，分录新增
	private static final String KEY_OPERATE_DIMNEWENTRY = "dimnewentry";
	// 按维度，复制分录
	private static final String KEY_OPERATE_DIMCOPYENTRYROW = "dimcopyentryrow";
	// 不按维度，分录新增
	private static final String KEY_OPERATE_NODIMNEWENTRY = "nodimnewentry";
	// 不按维度，复制分录
	private static final String KEY_OPERATE_NODIMCOPYENTRYROW = "nodimcopyentryrow";

	/**
	 * 确认修改源单据
	 */
	private static final String CONFIRM_MODIFY_SOURCEBILL = "confirm_modify_sourcebill";

	/**
	 * Runs once the new data model exists, so values set here become the initial page state before
	 * the user can interact.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		IDataModel model = this.getModel();
		IFormView view = this.getView();

		// 参数处理
		FormShowParameter formShowParameter = view.getFormShowParameter();
		// Expected to be JSON of a StatisticsConfig in the same format save() produces, so a saved
		// configuration can be reopened and edited.
		String detailConfig = (String) formShowParameter.getCustomParam(CustomParamKey_DETAIL_CONFIG);
		if (StringUtils.isNotEmpty(detailConfig)) {
			// 初始化详细配置
			StatisticsConfig statisticsConfig = IDIJSONUtils.cast(detailConfig,
					StatisticsConfig.class);

			// 目标单类型
			model.setValue(KEY_TARGET_BILL_TYPE, statisticsConfig.getTargetBillType());

			// 过滤条件
			IDICondition condition = statisticsConfig.getCondition();
			// The JSON field is what gets saved; KEY_CONDITION only shows the description text and
			// is also the field whose change handler reacts to condition edits.
			model.setValue(KEY_CONDITION_JSON, IDIJSONUtils.toJsonString(condition));
			// 展示控件值处理
			model.setValue(KEY_CONDITION, condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");

			// 详细配置
			List<DataProcessConfig> processConfigList = statisticsConfig.getProcessConfigList();

			// A missing dimension field type becomes an empty string, which in dimension mode
			// leads handleStatisticsPageLogic to hide the dimension field and grid.
			String dimFieldType = statisticsConfig.getDimFieldType() != null ? statisticsConfig.getDimFieldType().getType() : "";
			String dimPropName = statisticsConfig.getDimPropName();

			// The flag is false so the entry-type path also loads the dimension-field, method and
			// date-field combos instead of only rebuilding rows.
			handleStatisticsPageLogic(IDIJSONUtils.toJsonString(condition), processConfigList, dimFieldType, dimPropName, false);
		} else {
			// 隐藏字段容器
			view.setVisible(Boolean.FALSE, KEY_DIM_FLEX, KEY_PROCESS_CONFIG_FLEX);
		}

		// Seeds the cache read as the "old" condition when KEY_CONDITION later changes, letting
		// propertyChanged compare the old mode with the new one.
		if (getModel().getValue(KEY_CONDITION_JSON) != null) {
			getPageCache().put(KEY_CONDITION_JSON, (String) getModel().getValue(KEY_CONDITION_JSON));
		}
	}

	/**
	 * Rebuilds the page for the given condition and selections. A null or empty processConfigList
	 * yields two blank rows instead of loaded rows. When dimPropNameChangeFlag is true the
	 * entry-type path leaves the dimension-field combo, its value, the method combo and the date
	 * combo as they are and only rebuilds the grid rows.
	 */
	private void handleStatisticsPageLogic(String conditionJson, List<DataProcessConfig> processConfigList, String dimFieldType,
			String dimPropName, boolean dimPropNameChangeFlag) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		// Without a condition or a target bill nothing can be configured, so every dependent value
		// is cleared and both containers hidden; basicPropertyChanged relies on this path when it
		// passes an empty condition.
		if (StringUtils.isEmpty(conditionJson) || model.getValue(KEY_TARGET_BILL_TYPE) == null) {
			// 数据无效，隐藏所有
			model.setValue(KEY_CONDITION_JSON, "");
			model.setValue(KEY_CONDITION, "");
			view.setVisible(Boolean.FALSE, KEY_DIM_FLEX, KEY_PROCESS_CONFIG_FLEX);
			model.setValue(KEY_DIM_FIELD_TYPE, "");
			model.setValue(KEY_DIM_PROP_NAME, "");
			model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
			model.deleteEntryData(KEY_NO_DIM_ENTRY_ENTITY);
			return;
		}

		// 反序列化，用于读取过滤条件字段
		IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);

		// 判断是否按维度
		boolean lastTimeFlag = isLastTimes(condition);

		// ============================================================
		if (lastTimeFlag) {
			// 按单据
			// 重置值
			model.setValue(KEY_DIM_FIELD_TYPE, "");
			// Per-document mode: dimension values and rows are cleared so nothing from dimension
			// mode remains in the model when save() reads it.
			model.setValue(KEY_DIM_PROP_NAME, "");
			model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
			// 隐藏字段
			view.setVisible(Boolean.FALSE, KEY_DIM_FLEX, KEY_DIM_PROP_NAME_FLEX, KEY_DIM_ENTRY_ENTITY_FLEX);
			// Only the per-document grid is shown; the dimension containers hidden on the line
			// above stay hidden.
			view.setVisible(Boolean.TRUE, KEY_PROCESS_CONFIG_FLEX, KEY_NO_DIM_ENTRY_ENTITY_FLEX);
			// 重置值
			model.deleteEntryData(KEY_NO_DIM_ENTRY_ENTITY);

			// Saved rows are loaded in one batch; the call order beginInit,
			// batchCreateNewEntryRow, endInit, then updateView is the same in every loading branch
			// of this method.
			if (processConfigList != null && !processConfigList.isEmpty()) {
				// 设置值
				AbstractFormDataModel formDataModel = (AbstractFormDataModel) model;
				formDataModel.beginInit();

				// Field order here must match the addRow argument order: field name first, then
				// display name.
				TableValueSetter tvs = new TableValueSetter();
				tvs.addField(KEY_PROP_NAME_NO_DIM);
				tvs.addField(KEY_DISPLAY_NAME_NO_DIM);

				for (DataProcessConfig processConfig : processConfigList) {
					tvs.addRow(processConfig.getPropName(), processConfig.getDisplayName());
				}
				formDataModel.batchCreateNewEntryRow(KEY_NO_DIM_ENTRY_ENTITY, tvs);
				formDataModel.endInit();
				getView().updateView(KEY_NO_DIM_ENTRY_ENTITY);

			} else {
				// 默认两行
				model.createNewEntryRow(KEY_NO_DIM_ENTRY_ENTITY);
				// Two blank starter rows; validate() later removes any row whose field is still
				// empty.
				model.createNewEntryRow(KEY_NO_DIM_ENTRY_ENTITY);
			}

			// Fills the per-document field combo; isLastTimes is true here, so the header branch
			// of initPropNameComb lists every header filter field without a numeric restriction.
			initPropNameComb(IDIJSONUtils.toJsonString(condition));
		} else {
			// 按维度
			model.deleteEntryData(KEY_NO_DIM_ENTRY_ENTITY);
			// Dimension mode: the per-document grid is emptied and hidden before the dimension
			// area is shown.
			view.setVisible(Boolean.FALSE, KEY_NO_DIM_ENTRY_ENTITY_FLEX);
			// 显示字段区域
			view.setVisible(Boolean.TRUE, KEY_DIM_FLEX);

			// An empty type is written back too, which sends the flow to the else branch at the
			// end that hides the dimension field and grid.
			model.setValue(KEY_DIM_FIELD_TYPE, dimFieldType);
			// 展示控件判断
			if (StringUtils.isNotEmpty(dimFieldType)) {
				view.setVisible(Boolean.TRUE, KEY_PROCESS_CONFIG_FLEX);

				// Header type: rows are not tied to a dimension field, so the dimension-field
				// value is cleared, its combo and the date column are hidden, and the method list
				// omits LAST.
				if (DimFieldType.HEADER.getType().equalsIgnoreCase(dimFieldType)) {
					// 为表头类型
					// 展示分录字段容器
					view.setVisible(Boolean.TRUE, KEY_DIM_ENTRY_ENTITY_FLEX);
					// 重置值
					model.setValue(KEY_DIM_PROP_NAME, "");
					// 隐藏维度字段下拉框
					view.setVisible(Boolean.FALSE, KEY_DIM_PROP_NAME_FLEX, KEY_LAST_TIME_PROP_NAME);
					// 重置值
					model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);

					if (processConfigList != null && !processConfigList.isEmpty()) {
						// 设置值
						AbstractFormDataModel formDataModel = (AbstractFormDataModel) model;
						formDataModel.beginInit();

						// Three columns in the order method, field, display name, matching the
						// addRow call below.
						TableValueSetter tvs = new TableValueSetter();
						tvs.addField(KEY_METHOD);
						tvs.addField(KEY_PROP_NAME_DIM);
						tvs.addField(KEY_DISPLAY_NAME_DIM);

						for (DataProcessConfig processConfig : processConfigList) {
							tvs.addRow(processConfig.getMethod(), processConfig.getPropName(),
									processConfig.getDisplayName());
						}
						formDataModel.batchCreateNewEntryRow(KEY_DIM_ENTRY_ENTITY, tvs);
						formDataModel.endInit();
						getView().updateView(KEY_DIM_ENTRY_ENTITY);
					} else {
						// 默认两行
						model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
						model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
					}

					// 初始化处理方式下拉框
					initMethodComb(DimFieldType.HEADER);

					// In header mode with no lastTime filter this lists only numeric, non-flex
					// header fields that have no base-data filter control type.
					initPropNameComb(IDIJSONUtils.toJsonString(condition));
				} else {
					//获取目标单类型下下拉框值
					if (!dimPropNameChangeFlag) {
						// Skipped when this call comes from a dimension-field change, because that
						// field already holds the user's choice; otherwise the combo items are
						// loaded before the stored value is applied.
						view.setVisible(Boolean.TRUE, KEY_DIM_PROP_NAME_FLEX);
						initDimPropNameCombo();
						model.setValue(KEY_DIM_PROP_NAME, dimPropName);

						// Entry-type method list, which includes LAST and excludes SUM and RANK.
						initMethodComb(DimFieldType.ENTRY);
						// 初始化时间过滤字段
						initTimePropComb(IDIJSONUtils.toJsonString(condition));
					}

					// 为分录类型
					// 清空分录数据
					model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
					// Entry rows make sense only once a dimension field is chosen; until then the
					// grid stays hidden and is left empty by the delete above.
					if (StringUtils.isNotEmpty(dimPropName)) {
						view.setVisible(Boolean.TRUE, KEY_DIM_ENTRY_ENTITY_FLEX, KEY_LAST_TIME_PROP_NAME);
						if (processConfigList != null && !processConfigList.isEmpty()) {
							// 设置值
							AbstractFormDataModel formDataModel = (AbstractFormDataModel) model;
							formDataModel.beginInit();

							TableValueSetter tvs = new TableValueSetter();
							tvs.addField(KEY_METHOD);
							tvs.addField(KEY_PROP_NAME_DIM);
							tvs.addField(KEY_DISPLAY_NAME_DIM);
							// A fourth column for the LAST method's date field, which only the
							// entry path loads.
							tvs.addField(KEY_LAST_TIME_PROP_NAME);

							for (DataProcessConfig processConfig : processConfigList) {
								tvs.addRow(processConfig.getMethod(), processConfig.getPropName(),
										processConfig.getDisplayName(), processConfig.getLastTimePropName());
							}
							formDataModel.batchCreateNewEntryRow(KEY_DIM_ENTRY_ENTITY, tvs);
							formDataModel.endInit();
							getView().updateView(KEY_DIM_ENTRY_ENTITY);
						} else {
							// 默认两行
							model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
							model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
						}

						// Lists numeric fields from the same entry as the chosen dimension field.
						initPropNameComb(IDIJSONUtils.toJsonString(condition));
					} else {
						view.setVisible(Boolean.FALSE, KEY_DIM_ENTRY_ENTITY_FLEX);
					}
				}
				// Row indexes match the list order because rows were created in that order. For
				// example, row 0 with LAST enables its date cell, and row 1 with COUNT clears and
				// disables its field cell. Default blank rows are not touched here.
				if (processConfigList != null && !processConfigList.isEmpty()) {
					for (int rowIndex = 0; rowIndex < processConfigList.size(); rowIndex++) {
						DataProcessConfig processConfig = processConfigList.get(rowIndex);
						// 值变更置灰状态
						methodChange(processConfig.getMethod() != null ? processConfig.getMethod().getType() : "", rowIndex);
					}
				}
			} else {
				// 隐藏字段
				model.setValue(KEY_DIM_PROP_NAME, "");
				// No field type chosen yet: the dimension field and grid are cleared and hidden
				// until a type is picked.
				model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
				view.setVisible(Boolean.FALSE, KEY_DIM_PROP_NAME_FLEX, KEY_DIM_ENTRY_ENTITY_FLEX);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The condition field acts as a button that opens the condition dialog, and btnok triggers
		// validation and the return of data.
		addClickListeners(KEY_CONDITION, KEY_BTN_OK);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();

		String key = ctl.getKey();
		switch (key) {
		case KEY_CONDITION:
			showConditionForm();
			break;
		case KEY_BTN_OK: {
			// Data goes back to the parent and the form closes only if validation passes;
			// otherwise a notification is shown and the form stays open.
			if (validate()) {
				// 序列化
				String result = save();
				this.getView().returnDataToParent(result);
				this.getView().close();
			}
		}
		break;
		}
	}

	/**
	 * 校验
	 */
	private boolean validate() {
		// Checks required header values, then applies mode-specific row rules. As a side effect it
		// deletes blank rows from the model, so a later rejection (for example, too many rows)
		// still leaves those rows removed.
		IDataModel model = this.getModel();

		Object targetBill = model.getValue(KEY_TARGET_BILL_TYPE);
		String targetCondition = (String) model.getValue(KEY_CONDITION);
		String targetConditionJson = (String) model.getValue(KEY_CONDITION_JSON);
		StringBuilder notifyMessage = new StringBuilder();
		if (targetBill == null) {
			// 目标单类型不能为空
			notifyMessage.append(ResManager.loadKDString("“目标单类型”", "IDIStatisticsFormPlugin_11", "data-idi-formplugin"));
		}
		if (StringUtils.isEmpty(targetCondition) || StringUtils.isEmpty(targetConditionJson)) {
			// 目标单过滤条件不能为空
			if (notifyMessage.length() > 0) {
				// Missing labels are joined with a full-width comma; if both are missing, the tip
				// lists both labels inside the one "please enter" message.
				notifyMessage.append('，');
			}
			notifyMessage.append(ResManager.loadKDString("“目标单过滤条件”", "IDIStatisticsFormPlugin_12", "data-idi-formplugin"));
		}
		if (notifyMessage.length() > 0) {
			// 请录入 {0}。
			getView()
				.showTipNotification(String.format(ResManager.loadKDString("请录入%s。", "IDIStatisticsFormPlugin_4", "data-idi-formplugin"),
						notifyMessage.toString()));
			return false;
		}

		// 判断是否按维度
		List<Integer> deleteList = new ArrayList<>();
		// The mode is derived from the condition JSON with the same test handleStatisticsPageLogic
		// uses, so validation matches the grid that is visible.
		if (isLastTimes(IDIJSONUtils.cast(targetConditionJson, IDICondition.class))) {
			// 按单据
			int rowCount = model.getEntryRowCount(KEY_NO_DIM_ENTRY_ENTITY);
			for (int i = 0; i < rowCount; i++) {
				String propName = (String) model.getValue(KEY_PROP_NAME_NO_DIM, i);
				//清除空行
				if (StringUtils.isEmpty(propName)) {
					// Indexes are collected in ascending order and deleted in a single call
					// afterwards, so they remain valid while the loop runs.
					deleteList.add(i);
				}
			}
			int[] deleteArr = new int[deleteList.size()];
			for (int i = 0; i < deleteArr.length; i++) {
				deleteArr[i] = deleteList.get(i);
			}
			model.deleteEntryRows(KEY_NO_DIM_ENTRY_ENTITY, deleteArr);
			rowCount = getModel().getEntryRowCount(KEY_NO_DIM_ENTRY_ENTITY);
			// Five rows is the cap only for lastThreeTimes; a lastTime-only condition has no row
			// cap here. For example, six filled rows under lastThreeTimes are rejected.
			if (rowCount > 5 && isLastThreeTimes()) {
				getView()
					.showTipNotification(
							ResManager.loadKDString("时间过滤为“最近三次”时的“数据处理”最多增加5行。", "IDIStatisticsFormPlugin_2", "data-idi-formplugin"));
				return false;
			}
			
			if (rowCount == 0) {
				getView().showErrorNotification(ResManager.loadKDString("请录入“展示字段”信息。", "IDIStatisticsFormPlugin_5", "data-idi-formplugin"));
				return false;
			}
		} else {
			// Dimension mode: a field type is required, and the entry type also requires a
			// dimension field.
			String dimFieldType = (String) this.getModel().getValue(KEY_DIM_FIELD_TYPE);
			if (StringUtils.isEmpty(dimFieldType)) {
				getView().showTipNotification(ResManager.loadKDString("请选择“字段类型”。", "IDIStatisticsFormPlugin_8", "data-idi-formplugin"));
				return false;
			}
			
			String dimPropName = (String) this.getModel().getValue(KEY_DIM_PROP_NAME);
			if (DimFieldType.ENTRY.getType().equalsIgnoreCase(dimFieldType) && StringUtils.isEmpty(dimPropName)) {
				getView().showTipNotification(ResManager.loadKDString("请选择“维度字段”。", "IDIStatisticsFormPlugin_3", "data-idi-formplugin"));
				return false;
			}

			int rowCount = model.getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
			for (int i = 0; i < rowCount; i++) {
				String method = (String) model.getValue(KEY_METHOD, i);
				String propName = (String) model.getValue(KEY_PROP_NAME_DIM, i);
				String displayNameDim = (String) model.getValue(KEY_DISPLAY_NAME_DIM, i);

				//清除空行
				if (StringUtils.isEmpty(method) && StringUtils.isEmpty(propName)) {
					// A row counts as blank when both method and field are empty, even if a
					// display name was typed; such rows are deleted rather than reported.
					deleteList.add(i);
				} else {
					// Reported row numbers are i + 1 on the grid as the user sees it, because
					// deletion happens only after this loop.
					if (StringUtils.isEmpty(method)) {
						// {0}行{1}不能为空
						getView().showTipNotification(
								String.format(
										ResManager.loadKDString("第%1$d行%2$s不能为空。", "IDIStatisticsFormPlugin_6", "data-idi-formplugin"),
										(i + 1), ResManager.loadKDString("“处理方式”", "IDIStatisticsFormPlugin_13", "data-idi-formplugin")));
						return false;
					}

					// COUNT is the only method allowed an empty field, matching methodChange,
					// which clears and disables that cell for COUNT.
					if (!MethodType.COUNT.getType().equalsIgnoreCase(method) && StringUtils.isEmpty(propName)) {
						getView().showTipNotification(
								String.format(
										ResManager.loadKDString("第%1$d行%2$s不能为空。", "IDIStatisticsFormPlugin_6", "data-idi-formplugin"),
										(i + 1), ResManager.loadKDString("“处理字段”", "IDIStatisticsFormPlugin_14", "data-idi-formplugin")));
						return false;
					}
					if (StringUtils.isEmpty(displayNameDim)) {
						getView().showTipNotification(
								String.format(
										ResManager.loadKDString("第%1$d行%2$s不能为空。", "IDIStatisticsFormPlugin_6", "data-idi-formplugin"),
										(i + 1), ResManager.loadKDString("“处理结果命名”", "IDIStatisticsFormPlugin_15", "data-idi-formplugin")));
						return false;
					}

					String lastTimePropName = (String) model.getValue(KEY_LAST_TIME_PROP_NAME, i);
					// LAST needs the date field that decides which record counts as the latest.
					if (MethodType.LAST.getType().equalsIgnoreCase(method) && StringUtils.isEmpty(lastTimePropName)) {
						getView().showTipNotification(
								String.format(
										ResManager.loadKDString("第%1$d行%2$s不能为空。", "IDIStatisticsFormPlugin_6", "data-idi-formplugin"),
										(i + 1), ResManager.loadKDString("“日期字段”", "IDIStatisticsFormPlugin_16", "data-idi-formplugin")));
						return false;
					}
				}
			}

			int[] deleteArr = new int[deleteList.size()];
			for (int i = 0; i < deleteArr.length; i++) {
				deleteArr[i] = deleteList.get(i);
			}
			model.deleteEntryRows(KEY_DIM_ENTRY_ENTITY, deleteArr);
			rowCount = model.getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
			// The entry-type cap of four is checked after blank rows are gone; header type has no
			// cap here.
			if (DimFieldType.ENTRY.getType().equalsIgnoreCase(dimFieldType) && rowCount > 4) {
				getView().showTipNotification(
						ResManager.loadKDString("维度字段类型为“分录字段”时的“数据处理”最多增加4行。", "IDIStatisticsFormPlugin_1", "data-idi-formplugin"));
				return false;
			}

			if (rowCount == 0) {
				getView().showErrorNotification(ResManager.loadKDString("请录入“处理方式”和“处理字段”信息。", "IDIStatisticsFormPlugin_7", "data-idi-formplugin"));
				return false;
			}
		}
		return true;
	}

	/**
	 * 保存并序列化
	 */
	private String save() {
		// Must run only after validate() returns true, which ensures a target bill exists for the
		// cast and getPkValue call below.
		IDataModel model = getModel();

		StatisticsConfig statisticsConfig = new StatisticsConfig();
		// 目标单id
		statisticsConfig.setTargetBillType((String) ((DynamicObject) model.getValue(KEY_TARGET_BILL_TYPE)).getPkValue());
		// 过滤条件
		String conditionJson = (String) model.getValue(KEY_CONDITION_JSON);
		statisticsConfig.setCondition(IDIJSONUtils.cast(conditionJson, IDICondition.class));
		// 维度字段类型
		statisticsConfig.setDimFieldType(DimFieldType.convert((String) model.getValue(KEY_DIM_FIELD_TYPE)));
		// 维度字段
		statisticsConfig.setDimPropName((String) model.getValue(KEY_DIM_PROP_NAME));
		// 详细配置
		List<DataProcessConfig> processConfigList = new ArrayList<>();
		// 判断是否按维度
		if (isLastTimes(IDIJSONUtils.cast(conditionJson, IDICondition.class))) {
			// 按单据
			DynamicObjectCollection collection = model.getEntryEntity(KEY_NO_DIM_ENTRY_ENTITY);
			Iterator<DynamicObject> iterator = collection.iterator();
			while (iterator.hasNext()) {
				DynamicObject dynamicObject = iterator.next();
				DataProcessConfig dataProcessConfig = new DataProcessConfig();
				// 方式
				dataProcessConfig.setMethod(MethodType.DISPLAY);
				// 字段
				dataProcessConfig.setPropName(dynamicObject.getString(KEY_PROP_NAME_NO_DIM));
				// 字段名称
				dataProcessConfig.setDisplayName(dynamicObject.getString(KEY_DISPLAY_NAME_NO_DIM));
				processConfigList.add(dataProcessConfig);
			}
		} else {
			// 按维度
			DynamicObjectCollection collection = model.getEntryEntity(KEY_DIM_ENTRY_ENTITY);
			Iterator<DynamicObject> iterator = collection.iterator();
			while (iterator.hasNext()) {
				DynamicObject dynamicObject = iterator.next();
				DataProcessConfig dataProcessConfig = new DataProcessConfig();
				// 方式
				dataProcessConfig.setMethod(MethodType.convert(dynamicObject.getString(KEY_METHOD)));
				// 字段
				dataProcessConfig.setPropName(dynamicObject.getString(KEY_PROP_NAME_DIM));
				// 字段名称
				dataProcessConfig.setDisplayName(dynamicObject.getString(KEY_DISPLAY_NAME_DIM));
				// 时间字段
				dataProcessConfig.setLastTimePropName(dynamicObject.getString(KEY_LAST_TIME_PROP_NAME));
				processConfigList.add(dataProcessConfig);
			}
		}
		statisticsConfig.setProcessConfigList(processConfigList);

		// Same JSON shape that afterCreateNewData reads from the detailConfig parameter.
		return IDIJSONUtils.toJsonString(statisticsConfig);
	}

	/**
	 * 显示目标单条件设置弹框
	 */
	private void showConditionForm() {
		// 目标单实体类型
		DynamicObject targetBill = (DynamicObject) getModel().getValue(KEY_TARGET_BILL_TYPE);
		// The condition dialog needs the target entity to offer its fields, so it is blocked until
		// a target bill is chosen.
		if (targetBill == null) {
			getView().showErrorNotification(ResManager.loadKDString("请先填写“目标单类型”。", "IDIStatisticsFormPlugin_0", "data-idi-formplugin"));
			return;
		}
		// 源单据实体类型
		String sourceBill = getSourceEntityNumber();
		// The source entity number comes from the caller's custom parameter; requireNonNull throws
		// a NullPointerException if the caller did not pass it.
		Objects.requireNonNull(sourceBill);

		// 条件json
		String conditionJson = (String) getModel().getValue(KEY_CONDITION_JSON);

		// 构建参数
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORM_ID_IDI_STAT_TARGET_CONFIG);
		showParameter.setCaption(ResManager.loadKDString("目标单过滤条件", "IDIStatisticsFormPlugin_9", "data-idi-formplugin"));
		// 目标条件json
		showParameter.getCustomParams().put(CustomParamKey_FORMULA, conditionJson);
		// 源单据实体类型
		showParameter.getCustomParams().put(CustomParamKey_ENTITY_NUMBER, sourceBill);
		// 目标单据实体类型
		showParameter.getCustomParams().put(CustomParamKey_TARGETENTITY_NUMBER, targetBill.getPkValue());

		// The action id routes the dialog's return data to receiveStatisticsTargetConfig in
		// closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_SET_TARGET_CONDITION));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		// Only the condition dialog's action id is handled; other callbacks fall through the
		// switch untouched.
		String actionId = closedCallBackEvent.getActionId();
		Object result = closedCallBackEvent.getReturnData();
		switch (actionId) {
			case ACTION_ID_SET_TARGET_CONDITION:
				// 结果为目标条件json、描述，json入库，描述用于展示
				receiveStatisticsTargetConfig((String) result);
				break;
		}
	}

	/**
	 * 接收目标单配置结果
	 */
	private void receiveStatisticsTargetConfig(String result) {
		// An empty result, such as a dialog closed without confirming, keeps the current
		// condition. The JSON is written before the description because the KEY_CONDITION change
		// handler reads the new condition from KEY_CONDITION_JSON.
		if (StringUtils.isNotEmpty(result)) {
			// 反序列化
			IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);

			// json入库
			getModel().setValue(KEY_CONDITION_JSON, result);
			// 设置描述
			getModel().setValue(KEY_CONDITION, condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// Row caps are enforced here, before an add or copy operation runs, and again in
		// validate(). For example, with entry type and four rows present, a fifth add is
		// cancelled.
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// 维度字段类型为分录字段时最多4行，时间过滤为最近三次时最多5行
		boolean newEntry = KEY_OPERATE_DIMNEWENTRY.equalsIgnoreCase(operateKey)
				|| KEY_OPERATE_DIMCOPYENTRYROW.equalsIgnoreCase(operateKey);

		if (newEntry && DimFieldType.ENTRY.getType()
			.equalsIgnoreCase((String) this.getModel().getValue(KEY_DIM_FIELD_TYPE))) {
			int count = getModel().getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
			if (count >= 4) {
				args.setCancel(true);
				getView()
						.showTipNotification(
								ResManager.loadKDString("维度字段类型为“分录字段”时的“数据处理”最多增加4行。", "IDIStatisticsFormPlugin_1", "data-idi-formplugin"));
			}
		} else {
			// Also reached for dimension add operations when the type is not entry; newEntry is
			// then recomputed from the per-document keys only, so those operations get no cap.
			newEntry = KEY_OPERATE_NODIMNEWENTRY.equalsIgnoreCase(operateKey)
					|| KEY_OPERATE_NODIMCOPYENTRYROW.equalsIgnoreCase(operateKey);
			// The five-row cap applies only when some condition row uses lastThreeTimes.
			if (newEntry && isLastThreeTimes()) {
				int count = getModel().getEntryRowCount(KEY_NO_DIM_ENTRY_ENTITY);
				if (count >= 5) {
					args.setCancel(true);
					getView().showTipNotification(
							ResManager.loadKDString("时间过滤为“最近三次”时的“数据处理”最多增加5行。", "IDIStatisticsFormPlugin_2", "data-idi-formplugin"));
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String actionId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
		if (CONFIRM_MODIFY_SOURCEBILL.equalsIgnoreCase(actionId)) {
			// On No, the old value is restored. The "mark" set first makes the resulting
			// target-bill change skip the confirmation, and propertyChanged removes the mark
			// again.
			if (MessageBoxResult.No == messageBoxResult) {
				// 还原
				String oldNumber = messageBoxClosedEvent.getCustomVaule();
				getPageCache().put("mark", "-1");
				getModel().setValue(KEY_TARGET_BILL_TYPE, oldNumber);
			} else if (MessageBoxResult.Yes == messageBoxResult) {
				// 确认切换，清空过滤条件
				basicPropertyChanged(KEY_TARGET_BILL_TYPE, null);

			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();

		// Only the first change record is read; for KEY_METHOD its row index identifies the edited
		// grid row.
		ChangeData changeData = e.getChangeSet()[0];
		Object oldValue = changeData.getOldValue();
		Object newValue = changeData.getNewValue();
		switch (propertyName) {
			case KEY_TARGET_BILL_TYPE: {
				// 目标单变化 -> 提示是否确认修改
				String mark = getPageCache().get("mark");
				// No mark means a user change. Replacing an existing bill asks for confirmation
				// while the model already holds the new value; picking a first bill clears the
				// condition directly.
				if (StringUtils.isEmpty(mark)) {
					if (oldValue != null) {
						// 清空配置：目标单过滤条件和按维度下拉框
						DynamicObject oldBill = (DynamicObject) oldValue;
						getView().showConfirm(
								ResManager.loadKDString("目标单类型切换后，该检查项配置内容会被全部清空，是否确认切换？", "IDIStatisticsFormPlugin_10", "data-idi-formplugin"),
								null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_MODIFY_SOURCEBILL, this),
								null, (String) oldBill.get("number"));
					} else {
						if (newValue != null) {
							// 清空过滤条件
							basicPropertyChanged(propertyName, null);
						}
					}
				} else {
					// The "-1" mark is consumed by exactly one change event, the revert set in
					// confirmCallBack.
					if ("-1".equals(getPageCache().get("mark"))) {
						getPageCache().remove("mark");
					}
				}
			}
			break;
			case KEY_CONDITION: {
				// 目标单过滤条件变化：按单据/按维度模式改变时重置配置，否则刷新日期字段下拉框
				if (!StringUtils.isEmpty((String) oldValue) && !StringUtils.isEmpty((String) newValue)) {
					IDICondition oldCondition = IDIJSONUtils
						.cast(getPageCache().get(KEY_CONDITION_JSON), IDICondition.class);
					IDICondition newCondition = IDIJSONUtils
						.cast((String) this.getModel().getValue(KEY_CONDITION_JSON), IDICondition.class);
					if (isLastTimes(oldCondition) != isLastTimes(newCondition)) {
						basicPropertyChanged(propertyName, (String) newValue);
					} else {
						initTimePropComb((String) this.getModel().getValue(KEY_CONDITION_JSON));
					}
				} else {
					// A first condition or a cleared one: the page is rebuilt, and an empty
					// description ends in the clear-all path.
					basicPropertyChanged(propertyName, (String) newValue);
				}
				// The cache is updated after every condition change so the next comparison sees
				// this condition as the old one.
				getPageCache().put(KEY_CONDITION_JSON, (String) this.getModel().getValue(KEY_CONDITION_JSON));
			}
			break;
			case KEY_DIM_FIELD_TYPE:
				// 维度字段类型变化 -> 切换表体
				dimFieldTypeChanged((String) newValue);
				break;

			case KEY_DIM_PROP_NAME:
				// 维度字段变化 -> 重建数据处理分录
				dimPropNameChanged((String) newValue);
				break;

			case KEY_METHOD:
				int rowIndex = e.getChangeSet()[0].getRowIndex();
				// 值变更置灰状态
				methodChange((String) newValue, rowIndex);
				break;
		}
	}

	/**
	 * 值变更置灰状态
	 */
	private void methodChange(String methodType, int rowIndex) {
		// Only LAST uses a date field; for other methods any date already chosen is cleared and
		// the cell is disabled, so save() writes none.
		if (MethodType.LAST.getType().equalsIgnoreCase(methodType)) {
			this.getView().setEnable(Boolean.TRUE, rowIndex, KEY_LAST_TIME_PROP_NAME);
		} else {
			this.getModel().setValue(KEY_LAST_TIME_PROP_NAME, "", rowIndex);
			this.getView().setEnable(Boolean.FALSE, rowIndex, KEY_LAST_TIME_PROP_NAME);
		}

		// COUNT needs no source field, so the value is cleared and the cell disabled; any other
		// method re-enables it.
		if (MethodType.COUNT.getType().equalsIgnoreCase(methodType)) {
			// 清空处理字段
			this.getModel().setValue(KEY_PROP_NAME_DIM, "", rowIndex);
			// 处理字段置灰，不是必录
			this.getView().setEnable(Boolean.FALSE, rowIndex, KEY_PROP_NAME_DIM);
		} else {
			this.getView().setEnable(Boolean.TRUE, rowIndex, KEY_PROP_NAME_DIM);
		}
	}

	/**
	 * 基础属性变更，删除维度字段类型及后面的子项
	 */
	private void basicPropertyChanged(String key, String newValue) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// A target-bill change blanks only the condition fields here; any other key hides the
		// containers and rebuilds the page with no saved rows.
		if (KEY_TARGET_BILL_TYPE.equalsIgnoreCase(key)) {
			model.setValue(KEY_CONDITION_JSON, "");
			model.setValue(KEY_CONDITION, "");
		} else {
			// 隐藏字段容器
			view.setVisible(Boolean.FALSE, KEY_DIM_FLEX, KEY_PROCESS_CONFIG_FLEX);
			// An empty new value keeps conditionJson empty, which makes handleStatisticsPageLogic
			// clear and hide everything.
			String conditionJson = "";
			if (StringUtils.isNotEmpty(newValue)) {
				conditionJson = (String) this.getModel().getValue(KEY_CONDITION_JSON);
			}
			handleStatisticsPageLogic(conditionJson, null, null, null, false);
		}
	}

	/**
	 * 维度字段类型变更，切换表体
	 */
	private void dimFieldTypeChanged(String newValue) {
		// Choosing a type rebuilds the page with null rows, giving two blank rows; clearing the
		// type is ignored here.
		if (StringUtils.isNotEmpty(newValue)) {
			// 过滤条件json
			String conditionJson = (String) this.getModel().getValue(KEY_CONDITION_JSON);
			handleStatisticsPageLogic(conditionJson, null, newValue, null, false);
		}
	}

	/**
	 * 选择维度字段变化，重建数据处理分录
	 */
	private void dimPropNameChanged(String newValue) {
		// Passes true so the dimension-field combo and its value are left as chosen, and only the
		// grid and field combo are rebuilt for the new entry.
		if (StringUtils.isNotEmpty(newValue)) {
			String conditionJson = (String) this.getModel().getValue(KEY_CONDITION_JSON);
			String dimFieldType = (String) this.getModel().getValue(KEY_DIM_FIELD_TYPE);
			handleStatisticsPageLogic(conditionJson, null, dimFieldType, newValue, true);
		}
	}

	/**
	 * 初始化下拉框值
	 */
	private void initDimPropNameCombo() {
		// Lists filter fields whose entity key differs from the target bill's key, with the full
		// field name as value; that value is what initPropNameComb later matches to find the
		// entry.
		DynamicObject targetBill = (DynamicObject) getModel().getValue(KEY_TARGET_BILL_TYPE);
		String targetBillPkValue = (String) targetBill.getPkValue();

		MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetBillPkValue);
		EntityTypeUtil helper = new EntityTypeUtil();

		List<FilterField> filterFields = helper.getFilterFields(entityType, Boolean.FALSE);

		List<ComboItem> comboItemList = new ArrayList<>(10);
		ComboEdit comboEdit = getControl(KEY_DIM_PROP_NAME);
		for (FilterField filterField : filterFields) {
			if (!filterField.getEntityKey().equalsIgnoreCase(targetBillPkValue)) {
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(filterField.getCaption());
				comboItem.setValue(filterField.getFullFieldName());
				comboItemList.add(comboItem);
			}
		}
		comboEdit.setComboItems(comboItemList);
	}

	/**
	 * 初始化处理方式下拉框值
	 */
	private void initMethodComb(DimFieldType dimFieldType) {
		List<ComboItem> comboItemList = new ArrayList<>(6);
		List<MethodType> methodTypeList;
		// Example: for header type with source equal to target, the list is MIN, MAX, SUM, AVG,
		// RANK, COUNT; with a different target, RANK is left out; entry type gets MIN, MAX, AVG,
		// LAST, COUNT.
		if (dimFieldType.getType().equalsIgnoreCase(DimFieldType.ENTRY.getType())) {
			methodTypeList = Arrays.asList(MethodType.MIN, MethodType.MAX, MethodType.AVG, MethodType.LAST, MethodType.COUNT);
		} else {
			String sourceBill = getSourceEntityNumber();
			DynamicObject targetBill = (DynamicObject) getModel().getValue(KEY_TARGET_BILL_TYPE);
			String targetBillNumber = (String) targetBill.getPkValue();
			// The source number comes from the caller's parameter and is compared with the target
			// bill's primary key.
			if (sourceBill.equals(targetBillNumber)) {
				methodTypeList = Arrays.asList(MethodType.MIN, MethodType.MAX, MethodType.SUM, MethodType.AVG,
						MethodType.RANK, MethodType.COUNT);
			} else {
				methodTypeList = Arrays.asList(MethodType.MIN, MethodType.MAX, MethodType.SUM, MethodType.AVG, MethodType.COUNT);
			}
		}

		for (MethodType methodType : methodTypeList) {
			ComboItem comboItem = new ComboItem();
			// The enum's desc becomes the caption and its type string the stored value, which
			// save() converts back with MethodType.convert.
			comboItem.setCaption(new LocaleString(methodType.getDesc()));
			comboItem.setValue(methodType.getType());
			comboItemList.add(comboItem);
		}
		ComboEdit comboEdit = getControl(KEY_METHOD);
		comboEdit.setComboItems(comboItemList);
	}

	/**
	 * 初始化字段下拉框值
	 */
	private void initPropNameComb(String conditionJson) {
		// 反序列化，用于读取过滤条件字段
		IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);

		// Items go to the per-document field column or the dimension field column, depending on
		// the mode of the passed condition.
		List<ComboItem> comboItemList = new ArrayList<>(10);

		DynamicObject targetBill = (DynamicObject) getModel().getValue(KEY_TARGET_BILL_TYPE);
		// 转换字段类型
		MainEntityType entityType = EntityMetadataCache.getDataEntityType((String) targetBill.getPkValue());
		EntityTypeUtil helper = new EntityTypeUtil();
		// Entry type: the entity key of the chosen dimension field is looked up first; if none
		// matches, the combo is left empty.
		if (isEntryDimFieldType()) {
			// 选择的维度字段类型为“分录字段”
			List<FilterField> filterFields = helper.getFilterFields(entityType, Boolean.FALSE);
			String dimPropName = (String) this.getModel().getValue(KEY_DIM_PROP_NAME);
			String entityKey = null;
			for (FilterField filterField : filterFields) {
				if (filterField.getFullFieldName().equalsIgnoreCase(dimPropName)) {
					entityKey = filterField.getEntityKey();
					break;
				}
			}
			if (StringUtils.isNotEmpty(entityKey)) {
				for (FilterField filterField : filterFields) {
					// Flex fields and fields with a base-data filter control type are skipped,
					// leaving plain numeric fields of the same entry.
					if ((filterField.getFieldProp() instanceof FlexProp)
							|| StringUtils.isNotEmpty(filterField.getBaseDataFilterControlType())) {
						continue;
					}
					if (filterField.getEntityKey().equalsIgnoreCase(entityKey)
							&& isNumberField(filterField.getFieldType())) {
						ComboItem comboItem = new ComboItem();
						comboItem.setCaption(filterField.getCaption());
						comboItem.setValue(filterField.getFullFieldName());
						comboItemList.add(comboItem);
					}
				}
			}
		} else {
			// 选择的维度字段类型为“表头字段”

			List<FilterField> filterFields = helper.getFilterFields(entityType, Boolean.TRUE);
			// In per-document mode every header field is offered, since those rows only display
			// values; otherwise the same numeric, non-flex, no-control-type filter applies.
			boolean lastTime = isLastTimes(condition);
			for (FilterField filterField : filterFields) {
				if (lastTime || (isNumberField(filterField.getFieldType()) && !(filterField.getFieldProp() instanceof FlexProp)
						&& StringUtils.isEmpty(filterField.getBaseDataFilterControlType()))) {
					ComboItem comboItem = new ComboItem();
					comboItem.setCaption(filterField.getCaption());
					comboItem.setValue(filterField.getFullFieldName());
					comboItemList.add(comboItem);
				}
			}
		}

		ComboEdit comboEdit;
		// The target control is chosen by mode, so the list fills the grid column that is
		// currently shown.
		if (isLastTimes(condition)) {
			comboEdit = getControl(KEY_PROP_NAME_NO_DIM);
		} else {
			comboEdit = getControl(KEY_PROP_NAME_DIM);
		}
		comboEdit.setComboItems(comboItemList);
	}

	/**
	 * 字段类型是否为数字类型
	 * 
	 * @param fieldType java.sql.Types 值，仅包含：BIT(-7)、BIGINT(-5)、DECIMAL(3)、FLOAT(6)、
	 *                  INTEGER(4)、NUMERIC(2)、REAL(7)、SMALLINT(5)、TINYINT(-6)、DOUBLE(8)
	 */
	private boolean isNumberField(int fieldType) {
		// Date, timestamp and character types return false; BIT is counted as numeric.
		return (fieldType == Types.BIT || fieldType == Types.BIGINT || fieldType == Types.DECIMAL
				|| fieldType == Types.FLOAT || fieldType == Types.INTEGER || fieldType == Types.NUMERIC
				|| fieldType == Types.REAL || fieldType == Types.SMALLINT || fieldType == Types.TINYINT
				|| fieldType == Types.DOUBLE);
	}

	/**
	 * 是否为按单据，true:是，false:否
	 * 
	 * @param condition
	 */
	private boolean isLastTimes(IDICondition condition) {
		// 获取过滤条件字段
		if (condition == null) {
			// A null condition counts as dimension mode.
			return false;
		}

		FilterCondition filterCondition = condition.getFilterCondition();
		// One row with lastTime or lastThreeTimes is enough. For example, rows [date
		// lastThreeTimes, status equals] return true, while rows with only other compare types
		// return false.
		if (filterCondition != null) {
			List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
			for (SimpleFilterRow filterRow : filterRowList) {
				if ("lastTime".equals(filterRow.getCompareType()) || "lastThreeTimes".equals(filterRow.getCompareType())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 是否为最近三次，true:是，false:否
	 */
	private boolean isLastThreeTimes() {
		// Reads the model's current condition JSON rather than taking a parameter, and only
		// lastThreeTimes counts, so a lastTime-only condition returns false.
		IDICondition condition = IDIJSONUtils.cast((String) this.getModel().getValue(KEY_CONDITION_JSON),
				IDICondition.class);

		FilterCondition filterCondition = condition.getFilterCondition();
		List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
		for (SimpleFilterRow filterRow : filterRowList) {
			if ("lastThreeTimes".equals(filterRow.getCompareType())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 当前维度字段类型为“分录字段”，true:是，false:否
	 */
	private boolean isEntryDimFieldType() {
		String dimFieldType = (String) this.getModel().getValue(KEY_DIM_FIELD_TYPE);
		return DimFieldType.ENTRY.getType().equalsIgnoreCase(dimFieldType);
	}

	/**
	 * 初始化日期字段下拉框值
	 * 
	 * @param conditionJson
	 */
	private void initTimePropComb(String conditionJson) {
		// 反序列化，用于读取过滤条件字段
		IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
		// 获取过滤条件字段
		FilterCondition filterCondition = condition.getFilterCondition();
		// Without a filter condition, neither the combo nor any row is changed.
		if (filterCondition != null) {
			List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
			ComboEdit comboEdit = getControl(KEY_LAST_TIME_PROP_NAME);

			// 目标单id
			DynamicObject targetBill = (DynamicObject) this.getModel().getValue(KEY_TARGET_BILL_TYPE);
			// 转换字段类型
			MainEntityType entityType = EntityMetadataCache.getDataEntityType((String) targetBill.getPkValue());
			EntityTypeUtil helper = new EntityTypeUtil();
			List<FilterField> filterFields = helper.getFilterFields(entityType, Boolean.FALSE);
			List<ComboItem> comboItemList = new ArrayList<>(filterRowList.size());
			List<String> fieldNameList = new ArrayList<>(filterRowList.size());
			for (SimpleFilterRow filterRow : filterRowList) {
				// 同一字段可在多个条件中出现，跳过重复字段
				if (fieldNameList.contains(filterRow.getFieldName())) {
					continue;
				}
				// 仅筛选日期/日期时间字段
				if (!parseDateTimeCondition(filterRow)) {
					continue;
				}

				// Matching uses the short field name, but the stored item value is the full field
				// name; the first match wins.
				for (FilterField filterField : filterFields) {
					if (filterField.getFieldName().equalsIgnoreCase(filterRow.getFieldName())) {
						ComboItem comboItem = new ComboItem();
						comboItem.setCaption(filterField.getCaption());
						comboItem.setValue(filterField.getFullFieldName());
						comboItemList.add(comboItem);
						break;
					}
				}
				fieldNameList.add(filterRow.getFieldName());
			}
			comboEdit.setComboItems(comboItemList);

			// 当已维护的时间字段不在 条件设置字段集中时，清除
			int entryRowCount = this.getModel().getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
			for (int i = 0; i < entryRowCount; i++) {
				String timeProp = (String) getModel().getValue(KEY_LAST_TIME_PROP_NAME, i);
				boolean exist = false;
				for (String fieldName : fieldNameList) {
					if (fieldName.equalsIgnoreCase(timeProp)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					getModel().setValue(KEY_LAST_TIME_PROP_NAME, null, i);
				}
			}
		}
	}

	/**
	 * 过滤行字段是否为日期/日期时间类型
	 * 
	 * @param filterRow
	 */
	private boolean parseDateTimeCondition(SimpleFilterRow filterRow) {

		// 目标单id
		String targetFormId = (String) ((DynamicObject) this.getModel().getValue(KEY_TARGET_BILL_TYPE)).getPkValue();
		// Loads the target's filter columns on each call, once per condition row checked by
		// initTimePropComb, and reads the "fieldName" and "fieldType" map keys.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetFormId);
		EntityTypeUtil helper = new EntityTypeUtil();
		List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);

		for (Map<String, Object> fieldMap : cols) {
			if (filterRow.getFieldName().equals(fieldMap.get("fieldName"))) {
				// 仅筛选日期/日期时间
				Integer fieldType = (Integer) fieldMap.get("fieldType");
				// A same-named column of another type is skipped and the search continues; the
				// result is true at the first DATE or TIMESTAMP column with that name, otherwise
				// false.
				if (fieldType != Types.DATE && fieldType != Types.TIMESTAMP) {
					continue;
				}

				return true;

			}
		}
		return false;
	}

	/**
	 * 源单据类型
	 */
	private String getSourceEntityNumber() {
		// Comes from the caller's custom parameter and is null when absent; showConditionForm and
		// the header branch of initMethodComb both use it.
		return (String) getView().getFormShowParameter().getCustomParam(CustomParamKey_ENTITY_NUMBER);

	}
}
