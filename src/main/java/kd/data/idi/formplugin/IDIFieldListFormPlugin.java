/*
 * Fills an entry grid with pickable fields when the form binds and returns the chosen ones to the
 * caller on OK. Show parameters decide the source: an attachment JSON grouped by template id takes
 * precedence; otherwise a bill entity's filter columns are listed, optionally header-only,
 * date-only for bill flow, and limited by an entry allowlist. While rows are collected the index
 * of the row matching currentSelectField is remembered and selected once the model holds the rows.
 * click reads name and caption from the model for each selected row.
 */
package kd.data.idi.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.attachment.AttachmentField;

/**
 * 字段列表
 */
public class IDIFieldListFormPlugin extends AbstractFormPlugin {

    /**
     * 字段列表分录标识
     */
    private static final String FIELD_ENTRYENTITY = "entryentity";
    /**
     * 字段显示名称
     */
    private static final String FIELD_PROPDISPLAYNAME = "propdisplayname";
    /**
     * 字段名称
     */
    private static final String FIELD_PROPNAME = "propname";
    /**
     * 实体标识
     */
    private static final String CUSTOM_ENTITYNUMBER = "entitynumber";
    /**
     * 当前选择字段
     */
    private static final String CUSTOM_CURRENTSELECTFIELD = "currentSelectField";
    /**
     * 按钮标识
     */
    private static final String CONTROL_BTNOK = "btnok";
    /**
     * 主单字段标识,true表示只加载主单字段
     */
    private static final String CUSTOM_ONLYHEADFIELD = "onlyheadfield";
    /**
     * 字段标识设置,用于限制可选字段范围
     */
    private static final String CONTROL_LIMITFIELDS = "limitfields";

    /**
     * 附件字段
     */
    private static final String CUSTOM_ATTACHMENTFIELD = "attachmentField";


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(CONTROL_BTNOK);
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        String currentSelectField = (String) fsp.getCustomParam(CUSTOM_CURRENTSELECTFIELD);
        // Unchecked cast; the list means different things per mode: names to hide for attachments,
        // entry keys to allow for bill fields.
        List<String> limitFieldSet = (List<String>) fsp.getCustomParam(CONTROL_LIMITFIELDS);
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField(FIELD_PROPDISPLAYNAME);
        tvs.addField(FIELD_PROPNAME);
        // currentRowIndex is the index the next added row will get; needSelectRowIndex stays -1
        // when nothing matches.
        int currentRowIndex = 0;
        int needSelectRowIndex = -1;
        String attachmentFieldJson = (String) fsp.getCustomParam(CUSTOM_ATTACHMENTFIELD);

        // With a non-empty attachment JSON the bill branch is skipped, even if the JSON parses to
        // an empty map.
        if (attachmentFieldJson != null && !attachmentFieldJson.isEmpty()) {
            Map<Long, List<AttachmentField>> fieldClassifyMap = JSON.parseObject(attachmentFieldJson, new TypeReference<Map<Long, List<AttachmentField>>>() {
            });

            if (fieldClassifyMap != null && !fieldClassifyMap.isEmpty()) {
                // The fixed filename row takes index 0, so the counter moves to 1 first and
                // attachment fields start at row 1.
                currentRowIndex += 1;
                tvs.addRow(ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin"), "filename");
                if ("filename".equalsIgnoreCase(currentSelectField)) {
                    needSelectRowIndex = 0;
                }
                for (Map.Entry<Long, List<AttachmentField>> entry : fieldClassifyMap.entrySet()) {
                    Long templateId = entry.getKey();
                    List<AttachmentField> value = entry.getValue();
                    for (AttachmentField attachmentField : value) {
                        String fieldName = attachmentField.getFullName();
                        if (limitFieldSet != null && !limitFieldSet.isEmpty()) {
                            // 跳过限制列表中的字段
                            if (limitFieldSet.contains(fieldName)) {
                                continue;
                            }
                        }

                        // Example: template 100 and field name a.b give 100,a.b, which is both the
                        // stored name and what currentSelectField must equal, ignoring case.
                        String showFieldName = templateId != null ? templateId + "," + fieldName : fieldName;
                        tvs.addRow(attachmentField.getFullDisplayName(), showFieldName);
                        if (showFieldName.equalsIgnoreCase(currentSelectField)) {
                            needSelectRowIndex = currentRowIndex;
                        }
                        currentRowIndex++;
                    }
                }


            }
        } else {
            String billEntityType = (String) fsp.getCustomParam(CUSTOM_ENTITYNUMBER);
            if (StringUtils.isNotEmpty(billEntityType)) {
                String onlyHeadField = (String) fsp.getCustomParam(CUSTOM_ONLYHEADFIELD);
                // isbillflow, when present, is cast to boolean; absent means false.
                boolean isBillFlow = fsp.getCustomParam("isbillflow") == null ? false
                        : (boolean) fsp.getCustomParam("isbillflow");
                // 加载单据字段
                boolean isOnlyHeadField = !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntityType);
                EntityTypeUtil helper = new EntityTypeUtil();
                List<Map<String, Object>> cols = helper.getFilterColumns(entityType, isOnlyHeadField);
                for (Map<String, Object> map : cols) {
                    String entryEntity = (String) map.get("entryEntity");
                    String fieldName = (String) map.get("fieldName");
                    String fieldCaption = (String) map.get("fieldCaption");
                    // In bill flow mode only columns typed date or datetime are listed.
                    if (isBillFlow) {
                        String columnType = (String) map.get("type");
                        if (!"date".equalsIgnoreCase(columnType) && !"datetime".equalsIgnoreCase(columnType)) {
                            continue;
                        }
                    }
                    // 有分录
                    String value = fieldName;
                    boolean entryEntityNotEmpty = StringUtils.isNotEmpty(entryEntity);
                    // A field counts as an entry field when its entry key differs from the bill
                    // number; an empty key is treated as header by the combined checks below.
                    boolean isEntry = !billEntityType.equals(entryEntity);

                    if (entryEntityNotEmpty && isEntry) {
                        value = entryEntity + "." + fieldName;
                    }
                    // Entry fields pass only if their entry key is in the limit list; header
                    // fields always pass and a null list allows all, while an empty list hides
                    // every entry field.
                    if (entryEntityNotEmpty && isEntry && limitFieldSet != null && !limitFieldSet.contains(entryEntity)) {
                        // 只对分录进行限制
                        continue;
                    }
                    tvs.addRow(fieldCaption, value);
                    // Preselection compares the bare fieldName, not the prefixed value, so an
                    // entry field is matched by its name without the entry key.
                    if (fieldName.equalsIgnoreCase(currentSelectField)) {
                        needSelectRowIndex = currentRowIndex;
                    }
                    currentRowIndex++;
                }
            }

        }
        if (tvs.getCount() > 0) {
            // 表单数据模型管理数据
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // 开始初始化数据模型
            model.beginInit();
            // 初始化字段分录数据
            model.batchCreateNewEntryRow(FIELD_ENTRYENTITY, tvs);
            // 数据模型初始化完成
            model.endInit();
            view.updateView(FIELD_ENTRYENTITY);
        }
        // Selection is applied after the rows exist in the model, since the index refers to the
        // created rows.
        if (needSelectRowIndex > -1) {
            EntryGrid entry = this.getControl(FIELD_ENTRYENTITY);
            entry.selectRows(needSelectRowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
            EntryGrid entry = this.getControl(FIELD_ENTRYENTITY);
            // Rows are read in the order getSelectRows returns; an empty selection returns an
            // empty array and still closes the form.
            int[] indexes = entry.getSelectRows();
            // 字段名称,显示名称
            String[][] fields = new String[indexes.length][2];
            int i = 0;
            for (int index : indexes) {
                String[] row = new String[2];
                // propname holds the stored value, which may carry an entry prefix or a template
                // id prefix.
                row[0] = (String) this.getModel().getValue(FIELD_PROPNAME, index);
                row[1] = (String) this.getModel().getValue(FIELD_PROPDISPLAYNAME, index);
                fields[i++] = row;
            }
            this.getView().returnDataToParent(fields);
            this.getView().close();
        }
    }

}
