/*
 * Builds the alarm settings dialog. It fills a filter grid with the columns of the entity passed
 * by the parent form, reshaped so that each column offers only the comparisons this dialog
 * supports. It then loads any earlier alarm settings and returns the edited settings as JSON.
 * afterCreateNewData sets the grid's columns and the text and vote fields from the detailConfig
 * parameter, afterBindData restores the saved filter condition into that grid, and the OK button
 * gathers grid state and fields into a new AlarmConfig.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.util.IDIJSONUtils;

public class IDIAlarmFormPlugin extends AbstractFormPlugin implements FilterGridF7ClickListener {

    // parent form param

    /**
     * 实体编码
     */
    private static final String CUSTPARAMKEY_ENTITY_NUMBER = "entitynumber";
    /**
     * 只要显示主题字段
     */
    private static final String CUSTPARAMKEY_ONLYHEADFIELD = "onlyheadfield";

    /**
     * Parent parameter holding an AlarmConfig as a JSON string; it is parsed separately in
     * afterCreateNewData and afterBindData, and when it is absent or empty both steps leave the
     * form's defaults in place.
     */
    private static final String CUSTOMPARAM_DETAIL_CONFIG = "detailConfig";

    /**
     * Parent parameter compared with the type of AnalysisMode.NOSCORE; a match hides the vote
     * checkbox.
     */
    private static final String CUSTOMPARAM_ANALYSISMODE = "analysisModel";

    private static final String KEY_FAIL_TEXT = "fail_text";
    private static final String KEY_FILTERGRID = "filtergridap";
    private static final String KEY_SUCCESS_TEXT = "success_text";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_CHECK_VOTE = "checkvote";

    /**
     * Registers the OK button click and the filter grid's F7 event on this plugin, so that click
     * and filterGridF7Click below receive them.
     */
    @Override
    public void initialize() {
        addClickListeners(KEY_BTNOK);
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        filterGrid.addFilterGridF7ClickEvents(this);
    }

    /**
     * Edits cols in place so that each column keeps only the compare types this dialog allows.
     * Some types are renamed or lose their input, date columns get a fixed set of relative ranges,
     * and text columns get SIMILAR. A column left with no types, or with no compareTypes list, is
     * removed. billStatusField may be null or empty, and then no column counts as the bill status
     * field.
     */
    private void checkFilterColumns(List<Map<String, Object>> cols, String billStatusField) {
        Iterator<Map<String, Object>> colsIterator = cols.iterator();
        while (colsIterator.hasNext()) {
            Map<String, Object> item = colsIterator.next();
            String fieldName = (String) item.get("fieldName");

            boolean isBillStatus = StringUtils.isNotEmpty(billStatusField) && fieldName.equals(billStatusField);

            Object compareTypes = item.get("compareTypes");
            if (compareTypes instanceof List) {
                List<Object> compareTypeList = (List<Object>) compareTypes;
                boolean containDateGroup = false;
                List<Object> defaultDateCompareType = new ArrayList<>();
                Iterator<Object> compareTypesIterator = compareTypeList.iterator();
                while (compareTypesIterator.hasNext()) {
                    Object obj = compareTypesIterator.next();
                    if (obj instanceof CompareTypeDto) {
                        CompareTypeDto compareType = (CompareTypeDto) obj;
                        // Group 0 entries always stay, each set to input type -1 and to need no
                        // input; only EQUAL and NOTEQUAL also get new display names.
                        if (compareType.getGroupId() == 0) {
                            // 重置相等和不相等显示名称
                            compareType.setInputCtlType(-1);
                            compareType.setNeedInput(false);
                            if (CompareTypeEnum.EQUAL.getId().equals(compareType.getId())) {
                                compareType.setName(
                                        new LocaleString(ResManager.loadKDString("相等", "IDIAlarmFormPlugin_0",
                                                "data-idi-formplugin")));
                            } else if (CompareTypeEnum.NOTEQUAL.getId().equals(compareType.getId())) {
                                compareType.setName(
                                        new LocaleString(ResManager.loadKDString("不相等", "IDIAlarmFormPlugin_1",
                                                "data-idi-formplugin")));
                            }
                        } else if (compareType.getGroupId() == 5) {
                            // Every group 5 (date) entry is removed from the list here. Only TODAY
                            // and YESTERDAY are kept aside, without input, to be put back at the
                            // front after the loop.
                            containDateGroup = true;
                            if (CompareTypeEnum.TODAY.getId().equals(compareType.getId()) || CompareTypeEnum.YESTERDAY
                                    .getId().equals(compareType.getId())) {
                                compareType.setInputCtlType(-1);
                                compareType.setNeedInput(false);
                                defaultDateCompareType.add(compareType);
                            }
                            compareTypesIterator.remove();
                        } else if (isBillStatus && compareType.getGroupId() == 10) {
                            // 单据状态字段去掉checkbox相等、不相等
                            if (CompareTypeEnum.CHECKBOXEQUAL.getId().equals(compareType.getId())
                                    || CompareTypeEnum.CHECKBOXNOTEQUAL.getId().equals(compareType.getId())) {
                                compareTypesIterator.remove();
                            }
                        } else if (compareType.getGroupId() == 4) {
                            // number支持< <= > >=，其余去除
                            if ("number".equalsIgnoreCase((String) item.get("type"))) {
                                // Group 4 entries stay only on a number column and only for the
                                // four ordering ids, e.g. GREATER stays while any other group 4 id
                                // is removed; on any other column type every group 4 entry goes.
                                if (!CompareTypeEnum.LESS.getId().equals(compareType.getId()) && !CompareTypeEnum.LESSOREQUAL
                                        .getId().equals(compareType.getId()) && !CompareTypeEnum.GREATER.getId()
                                        .equals(compareType.getId())
                                        && !CompareTypeEnum.GREATEROREQUAL.getId().equals(compareType.getId())) {
                                    compareTypesIterator.remove();
                                }
                            } else {
                                compareTypesIterator.remove();
                            }
                        } else {
                            // Reached for every other group id, including group 10 on a column
                            // that is not the bill status field.
                            compareTypesIterator.remove();
                        }
                    } else {
                        // Entries that are not CompareTypeDto objects are always dropped.
                        compareTypesIterator.remove();
                    }
                }
                // Each addAll(0, ...) inserts at the head, so the list ends up as TODAY and
                // YESTERDAY in their original order, then the six IDI_BETWEEN ranges, then the
                // kept entries. Example: TODAY, YESTERDAY and a group 0 EQUAL end as TODAY,
                // YESTERDAY, the six ranges, EQUAL.
                if (containDateGroup) {
                    // 增加1周内，2周内，1个月内，本月内，前3个月，后3个月；去除一般的日期组下的比较类型
                    List<CompareTypeDto> addCompareType = Arrays.asList(
                            new CompareTypeDto("IDI_BETWEEN_1W", new LocaleString(
                                    ResManager.loadKDString("1周内", "IDIAlarmFormPlugin_2",
                                            "data-idi-formplugin")), false, "", 5, -1, false, false, false,
                                    false),
                            new CompareTypeDto("IDI_BETWEEN_2W", new LocaleString(
                                    ResManager.loadKDString("2周内", "IDIAlarmFormPlugin_3",
                                            "data-idi-formplugin")), false, "", 5, -1, false, false, false,
                                    false),
                            new CompareTypeDto("IDI_BETWEEN_1M", new LocaleString(
                                    ResManager.loadKDString("1个月内", "IDIAlarmFormPlugin_4",
                                            "data-idi-formplugin")), false, "", 5, -1, false, false, false,
                                    false),
                            new CompareTypeDto("IDI_BETWEEN_0C", new LocaleString(
                                    ResManager.loadKDString("本月内", "IDIAlarmFormPlugin_6",
                                            "data-idi-formplugin")), false, "", 5, -1, false, false, false,
                                    false),
                            new CompareTypeDto("IDI_BETWEEN_3M", new LocaleString(
                                    ResManager.loadKDString("前3个月", "IDIAlarmFormPlugin_7",
                                            "data-idi-formplugin")), false, "", 5, -1, false, false, false,
                                    false),
                            new CompareTypeDto("IDI_BETWEEN_-3M", new LocaleString(
                                    ResManager.loadKDString("后3个月", "IDIAlarmFormPlugin_8",
                                            "data-idi-formplugin")), false, "", 5, -1, false, false, false,
                                    false)
                    );
                    for (CompareTypeDto dto : addCompareType) {
                        dto.setVisible(true);
                    }
                    compareTypeList.addAll(0, addCompareType);
                    if (!defaultDateCompareType.isEmpty()) {
                        compareTypeList.addAll(0, defaultDateCompareType);
                    }
                }
                // SIMILAR is appended last, in group 0 and without input. It is added even when
                // every other entry was removed, so a text column with a compareTypes list never
                // fails the emptiness check below.
                if ("text".equalsIgnoreCase((String) item.get("type"))) {
                    CompareTypeDto similarType =
                            new CompareTypeDto("SIMILAR", new LocaleString(
                                    ResManager.loadKDString("相似", "IDIAlarmFormPlugin_5",
                                            "data-idi-formplugin")), false, "", 0, -1, false, false, false,
                                    false);
                    similarType.setVisible(true);
                    compareTypeList.add(similarType);
                }

                if (compareTypeList.isEmpty()) {
                    // 过滤数据类型
                    colsIterator.remove();
                }
            } else {
                // 过滤数据类型
                colsIterator.remove();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        String onlyHeadField = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ONLYHEADFIELD);
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        // Without an entity number the grid gets no columns, but the text and vote fields below
        // are still filled.
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            // onlyheadfield arrives as a string; only a value that Boolean.parseBoolean reads as
            // true limits the columns to header fields.
            List<Map<String, Object>> cols = helper
                    .getFilterColumns(entityType, !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField));
            String billStatusField = null;
            // Only bill entities supply a bill status field. For other entity types null is
            // passed, so no group 10 entry survives the reshaping.
            if (entityType instanceof BillEntityType) {
                BillEntityType billEntityType = (BillEntityType) entityType;
                billStatusField = billEntityType.getBillStatus();
            }
            // The column list is pruned in place before it is handed to the grid.
            checkFilterColumns(cols, billStatusField);
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(entityNumber);
        }

        // set alarm text and vote info
        String detailConfig = (String) getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_DETAIL_CONFIG);
        String analysisMode = (String) getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_ANALYSISMODE);
        boolean isNoScore = AnalysisMode.NOSCORE.getType().equals(analysisMode);
        if (StringUtils.isNotEmpty(detailConfig)) {
            AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
            // Null texts are stored as empty strings.
            getModel().setValue(KEY_SUCCESS_TEXT, alarmConfig.getSuccessText() == null ? "" : alarmConfig.getSuccessText());
            getModel().setValue(KEY_FAIL_TEXT, alarmConfig.getFailText() == null ? "" : alarmConfig.getFailText());
            getModel().setValue(KEY_CHECK_VOTE, alarmConfig.isCheckVote());
        }

        // The vote box is hidden for NOSCORE whatever detailConfig set it to.
        if (isNoScore) {
            getView().setVisible(Boolean.FALSE, KEY_CHECK_VOTE);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);

        // set filter grid value
        String detailConfig = (String) getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_DETAIL_CONFIG);
        // Only the filter condition is read from detailConfig here; the texts and the vote flag
        // were set in afterCreateNewData.
        if (StringUtils.isNotEmpty(detailConfig)) {
            AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
            filterGrid.SetValue(alarmConfig.getFilterCondition());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        // Clicks on other controls are ignored; the key comparison ignores case.
        if (KEY_BTNOK.equalsIgnoreCase(ctlSource.getKey())) {
            FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

            // Only these four values are set on the new AlarmConfig, taken from the grid state and
            // the three form fields.
            AlarmConfig alarmObj = new AlarmConfig();
            alarmObj.setFilterCondition(filterGridState.getFilterCondition());
            alarmObj.setSuccessText((String) getModel().getValue(KEY_SUCCESS_TEXT));
            alarmObj.setFailText((String) getModel().getValue(KEY_FAIL_TEXT));
            alarmObj.setCheckVote((Boolean) getModel().getValue(KEY_CHECK_VOTE));

            // The parent receives the settings as a JSON string, and the dialog closes.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(alarmObj));
            this.getView().close();
        }
    }

    /**
     * Cancels the event for every field, with no check of which field raised it.
     */
    @Override
    public void filterGridF7Click(FilterGridF7ClickEvent filterGridF7ClickEvent) {
        // 禁用过滤条件的F7选择
        filterGridF7ClickEvent.setCancel(true);
    }
}
