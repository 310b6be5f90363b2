/*
 * Edits one decision rule configuration and returns it to the opening form as a JSON string.
 * afterCreateNewData fills the model from the opener's custom parameters: start condition, link-up
 * bill config, rule list, hover fields and deduction rows. Clicks on the rule, start condition,
 * target query rule, cross-entry rule and hover field cells open modal child forms. closedCallBack
 * writes each child's result back as a description field plus a hidden JSON field. propertyChanged
 * keeps dependent fields in step: clearing a description clears its JSON, and changing relation,
 * target or check type resets the entries that depend on them. On OK, preVerify runs first, then
 * the rules, hover fields, start condition, target and link-up config are packed into one map.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.Relation;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 卡片插件：配置规则
 */
public class IDIDecisionFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Has the same value as Key_RULE, so "rule" is both a control key routed by click and an
     * action id routed by closedCallBack.
     */
    private static final String ActionId_RULE = "rule";
    /**
     * Opener's custom parameter holding the source entity number. It is also the parameter name
     * this plugin uses when passing an entity number to every child form it opens.
     */
    private static final String CustParamKey_ENTITY_NUMBER = "entitynumber";
    private static final String CustParamKey_FORMULA = "formula";
    private static final String CustParamKey_MATCH_BILL = "matchBill";
    private static final String CustParamKey_TREENODES = "treenodes";
    private static final String FormId_IDI_CONDITION_EDIT = "idi_condition_edit";
    private static final String Key_BAR_FRONTEND = "bar_frontend";
    private static final String Key_BTN_NEW = "btn_new";
    private static final String Key_BTN_OK = "btnok";
    private static final String Key_DETAIL_CONFIG = "detailConfig";
    /**
     * Hover panel that afterCreateNewData hides; no code here makes it visible again.
     */
    private static final String Key_FLEX_HOVER = "flex_hover_panel";
    //规则配置
    private static final String Key_FRONTEND_CONFIG = "rule_frontend_config";
    private static final String Key_PERCENT = "percent";
    private static final String Key_RULE = "rule";
    private static final String Key_RULE_JSON = "rulejson";
    private static final String Key_RULE_LIST = "rulelist";
    private static final String Key_SHOW_LIST = "show_list";
    private static final String Key_STATUS = "status";
    private static final String Key_TITLE = "title";

    private static final String Key_STARTCONDITION_FIELD = "startcondition";
    private static final String Key_STARTCONDITION_JSON = "startcondition_json";
    /**
     * Used both as the custom parameter read in afterCreateNewData and as the key of the start
     * condition in the map returned on OK, so the opener can pass the returned value straight back
     * in.
     */
    private static final String CustomParam_START_CONDITION_JSON = "startConditionJson";
    private static final String ActionId_SET_START_CONDITION = "setStartCondition";
    private static final String CustomParam_LINKUPBILLCONFIG = "linkupbillconfig";
    private static final String Key_RELATION = "relation";
    private static final String Key_FLEX_RULEPANEL = "rulepanel";
    private static final String Key_CHECKTYPE = "checktype";
    private static final String Key_TARGET = "target";
    private static final String Key_TARGETQUERYRULE = "targetqueryrule";
    private static final String Key_TARGETQUERYRULEJSON = "targetqueryrule_json";
    private static final String FLEX_CROSSENTRY = "crossentryflex";
    private static final String KEY_CROSSENTRYRULE = "crossentryrule";
    private static final String KEY_CROSSENTRYRULEJSON = "crossentryrule_json";
    private static final String FORMID_IDI_CROSSENTRYRULE = "idi_crossentryrule";
    private static final String ACTIONID_SET_CROSSENTRYRULE = "setCrossEntryRule";
    private static final String Key_ISPASS = "ispass";
    private static final String FormId_IDI_QUERYTARGETBILL = "idi_querytargetbill";
    private static final String CustParamKey_TARGETENTITY_NUMBER = "targetEntityNumber";
    private static final String ActionId_SET_TARGETQUERYRULE = "setTargetQueryRule";
    private static final String Key_BILLTYPE = "billtype";
    private static final String Key_PROPDISPLAYNAME = "propdisplayname";
    private static final String Key_PROPNAME = "propname";
    private static final String Key_DISPLAYNAME = "displayname";
    private static final String ActionId_SET_BILLFIELD = "setBillField";
    private static final String CustParamKey_CURRENTSELECTFIELDS = "currentSelectField";
    /**
     * Only used as a non-empty placeholder for LINKDOWN in afterCreateNewData, so getComboData
     * offers the target-bill option; its text is never read as an entity number.
     */
    private static final String Key_TARGETNUMBER = "targetNumber";
    private static final String CustParamKey_LIMITFIELDS = "limitfields";
    private static final String WORDSCONFIG = "wordsconfig";
    private static final String TARGETEXISTWORDS = "targetexistwords";
    private static final String TARGETNOTEXISTWORDS = "targetnotexistwords";
    /**
     * Analysis mode passed by the opener; when it equals AnalysisMode.NOSCORE, the percent column
     * and the deduction entry are hidden and percents are not loaded.
     */
    private static final String CustParamKey_ANALYSISMODE = "analysisModel";
    private static final String Key_COMMONSET = "commonset";
    private static final String Key_SETENTRY = "setentry";
    private static final String Key_DEDUCTITEM = "deductitem";
    private static final String Key_DEDUCTPERCENT = "deductpercent";
    private static final String CustParamKey_SOURCEENTITYNUMBER = "sourceentitynumber";
    private static final String KEY_SHOWALLCHECKTRUE = "showallchecktrue";
    private static final String KEY_SHOWALLENTRYCHECKTRUE = "showallentrychecktrue";
    /**
     * Page cache key of a one-shot flag that makes propertyChanged skip the next event; set by
     * changeShowAll and cleared when consumed.
     */
    private static final String PAGECACHE_INTERRUPT = "interrupt";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(Key_BTN_OK, Key_RULE, Key_BTN_NEW, Key_STARTCONDITION_FIELD,
                Key_TARGETQUERYRULE,KEY_CROSSENTRYRULE,Key_PROPDISPLAYNAME);
        this.addItemClickListeners(Key_BAR_FRONTEND);
        BasedataEdit targetBase = this.getControl(Key_TARGET);
        targetBase.addBeforeF7SelectListener(this);
    }

    //监听按钮的点击事件
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (Key_BTN_NEW.equals(key)) {
            // Under the SELF relation this is the source entity from the form parameters;
            // otherwise it is the chosen target's primary key, or null when no target is set.
            String targetEntityNumber = this.getEntityNumber();
            if (StringUtils.isEmpty(targetEntityNumber)) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请先填写目标单类型。", "IDIDecisionFormPlugin_3",
                                        "data-idi-formplugin"));
                return;
            }
            //悬停字段单据后可以清掉，所以对于悬停字段来说，最多可以是5行
            int count = this.getModel().getEntryRowCount(Key_SHOW_LIST);
            // Blocks a sixth hover row. preVerify checks again on confirm.
            if (count >= 5) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("“悬停信息配置”分录行数应≤5行。",
                                        "IDIDecisionFormPlugin_0", "data-idi-formplugin"));
                return;
            }
            this.getModel().createNewEntryRow(Key_SHOW_LIST);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        switch (btnKey) {
            case Key_RULE:
                this.doClickRule();
                break;
            case Key_BTN_OK:
                // 1. 检验输入
                if (!this.preVerify()) {
                    return;
                }
                // Runs after preVerify, which has already deleted blank hover rows, so
                // getFrontEndConfig below sees only filled rows.
                List<DecisionRule> ruleList = this.getFormulaData();//判定规则
                // 前端配置
                DecisionFrontEndConfig frontEndConfig = this.getFrontEndConfig();
                //启动条件
                String startConditionJson = (String) this.getModel().getValue(Key_STARTCONDITION_JSON);
                //预设匹配对象
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("frontEndConfig", frontEndConfig);
                returnData.put("ruleList", ruleList);
                returnData.put(CustomParam_START_CONDITION_JSON, startConditionJson);
                // The matchBill key is only added when a target is chosen; under SELF,
                // changeRelation sets the target to null, so the key is absent.
                DynamicObject dob = (DynamicObject) this.getModel().getValue(Key_TARGET);
                if (dob != null) {
                    returnData.put(CustParamKey_MATCH_BILL, dob.getPkValue());
                }
                //关联单据的规则
                LinkUpBillConfig config = this.getLinkupBillConfig();
                returnData.put(CustomParam_LINKUPBILLCONFIG, config);
                // The whole map, including the nested config objects, is serialised into one JSON
                // string before it is returned and the view closes.
                this.getView().returnDataToParent(IDIJSONUtils.toJsonString(returnData));
                this.getView().close();
                break;
            case Key_STARTCONDITION_FIELD:
                this.showStartConditionForm();
                break;
            case Key_TARGETQUERYRULE:
                this.showTargetRuleForm();
                break;
            case KEY_CROSSENTRYRULE:
                this.showCrossEntryRule();
                break;
            case Key_PROPDISPLAYNAME:
                this.showBillFieldForm();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the idi_fieldlist picker for the current hover row and does nothing when no row is
     * current. The entity offered depends on the row's field source: "srcbill" uses the source
     * entity from this form's parameters, and any other value uses the target bill. Under the
     * bill-content check type it also sends the set of entry entities the rules already use, so
     * the picker can limit which sub-entries may be chosen.
     */
    private void showBillFieldForm() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(Key_SHOW_LIST);
        if (currentRowIndex > -1) {
            String billType = (String) this.getModel().getValue(Key_BILLTYPE, currentRowIndex);
            if (StringUtils.isEmpty(billType)) {
                this.getView().showTipNotification(
                        ResManager
                                .loadKDString("请先填写字段来源。", "IDIDecisionFormPlugin_11", "data-idi-formplugin"));
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("idi_fieldlist");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            FormShowParameter sourceFsp = this.getView().getFormShowParameter();
            String billEntityType;
            if ("srcbill".equalsIgnoreCase(billType)) {
                billEntityType = (String) sourceFsp.getCustomParam(CustParamKey_ENTITY_NUMBER);
            } else {
                // Any source other than "srcbill" reads the target bill, which must be chosen first.
                DynamicObject targetBill = (DynamicObject) this.getModel().getValue(Key_TARGET);
                if (targetBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写目标单类型。",
                            "IDIDecisionFormPlugin_3", "data-idi-formplugin"));
                    return;
                }
                billEntityType = (String) targetBill.getPkValue();
            }
            fsp.setCustomParam(CustParamKey_ENTITY_NUMBER, billEntityType);
            // Passes the row's current field code so the picker knows what is already selected.
            fsp.setCustomParam(CustParamKey_CURRENTSELECTFIELDS, this.getModel().getValue(Key_PROPNAME, currentRowIndex));
            String checkType = (String) this.getModel().getValue(Key_CHECKTYPE);
            if (LinkUpBillConfig.CheckType.CheckBillContent.getType().equals(checkType)) {
                //在关联单据规则配置中，如果选择了子单据字段，那么其子单据字段可选范围只能是当前单据，和的子单据
                int ruleCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
                // The prefix matches the node ids updateTreeNode builds for the condition editor's
                // field tree. For example, entity "pur_order" gives "pur_order_billObj.", so rule
                // variables of that bill start with it.
                String mainVarName = billEntityType + "_billObj.";
                //limitFields的元素是单据实体编码，这里不能用实体名称
                //已经关联本次存在的子分录实体编码
                Set<String> fieldLimitSet = new HashSet<>();
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntityType);
                // Maps every entity of the bill, keyed by entity key; the loop below skips the key
                // equal to the bill number itself.
                Map<String, EntityType> entityMap = mainType.getAllEntities();
                for (int i = 0; i < ruleCount; i++) {
                    String ruleJson = (String) this.getModel().getValue(Key_RULE_JSON, i);
                    if (StringUtils.isNotEmpty(ruleJson)) {
                        IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
                        String script = condition.getScript();
                        // Pulls the variable names used in each stored rule script, scoped to this
                        // bill's number.
                        Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{billEntityType});
                        for (String field : vars) {
                            //只检测源单据的字段
                            if (field.startsWith(mainVarName)) {
                                //subBillcontent.entryid.料号
                                String fullField = field.substring(mainVarName.length());
                                for (String entryKey : entityMap.keySet()) {
                                    if (!entryKey.equals(billEntityType) && fullField.contains(entryKey)) {
                                        fieldLimitSet.add(entryKey);
                                    }
                                }
                            }
                        }
                    }
                }
                // Sent even when empty, such as when no rule refers to an entry of this bill.
                fsp.setCustomParam(CustParamKey_LIMITFIELDS, fieldLimitSet);
            }
            fsp.setCloseCallBack(new CloseCallBack(this, ActionId_SET_BILLFIELD));
            this.getView().showForm(fsp);
        }
    }

    /**
     * Opens the target-bill query rule editor with the source entity, the target's primary key and
     * the existing rule JSON. It requires a chosen target.
     */
    private void showTargetRuleForm() {
        DynamicObject targetBill = (DynamicObject) this.getModel().getValue(Key_TARGET);
        if (targetBill == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先填写目标单类型。", "IDIDecisionFormPlugin_3",
                            "data-idi-formplugin"));
            return;
        }
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        // Throws NullPointerException if the form was opened without a source entity parameter,
        // instead of opening the editor with no source.
        Objects.requireNonNull(sourceBill);
        String conditionJson = (String) this.getModel().getValue(Key_TARGETQUERYRULEJSON);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_IDI_QUERYTARGETBILL);
        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, sourceBill);
        showParameter.getCustomParams().put(CustParamKey_TARGETENTITY_NUMBER, targetBill.getPkValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_TARGETQUERYRULE));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the cross-entry rule editor for the source entity only, seeding it with the stored
     * JSON. No target is needed, since this panel is only shown for the SELF relation.
     */
    private void showCrossEntryRule() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_IDI_CROSSENTRYRULE);
        showParameter.getCustomParams().put(CustParamKey_FORMULA,
                model.getValue(KEY_CROSSENTRYRULEJSON));
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER,
                view.getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER));
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_SET_CROSSENTRYRULE));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }


    /**
     * Builds the link-up bill config from the header fields and the deduction entry. Check type
     * and relation are converted from their stored codes, and the target query rule and
     * cross-entry rule are parsed from their hidden JSON fields.
     */
    private LinkUpBillConfig getLinkupBillConfig() {
        IDataModel model = this.getModel();
        String checkType = (String) model.getValue(Key_CHECKTYPE);
        String relation = (String) model.getValue(Key_RELATION);
        String targetRuleJson = (String) model.getValue(Key_TARGETQUERYRULEJSON);
        String crossEntryRuleJson = (String) model.getValue(KEY_CROSSENTRYRULEJSON);
        LinkUpBillConfig config = new LinkUpBillConfig();
        config.setCheckType(LinkUpBillConfig.CheckType.convertFromMatchType(checkType));
        config.setRelation(Relation.typeToRelation(relation));
        config.setMatchCondition(IDIJSONUtils.cast(targetRuleJson, IDICondition.class));
        config.setCrossEntryRule(IDIJSONUtils.cast(crossEntryRuleJson, IDICondition.class));
        //目标单存在
        String targetExistWords = (String) model.getValue(TARGETEXISTWORDS);
        //如果关联规则为空，默认给平台默认文案
        if (targetExistWords == null || targetExistWords.isEmpty()) {
            targetExistWords = ResManager.loadKDString("目标单存在", "IDIDecisionFormPlugin_15",
                    "data-idi-formplugin");
        }
        //目标单不存在
        String targetNotExistWords = (String) model.getValue(TARGETNOTEXISTWORDS);
        // Same fallback as above: a missing or empty text is replaced by the localized default
        // before it is stored.
        if (targetNotExistWords == null || targetNotExistWords.isEmpty()) {
            targetNotExistWords = ResManager.loadKDString("目标单不存在", "IDIDecisionFormPlugin_16",
                    "data-idi-formplugin");
        }
        config.setTargetExistWords(targetExistWords);
        config.setTargetNotExistWords(targetNotExistWords);
        // Each deduction row becomes one DeductionGradeConfig with a 1-based sequence: row 0 gets
        // seq 1 and row 2 gets seq 3. When the entry is empty, the list is left unset on the
        // config.
        int rowCount = this.getModel().getEntryRowCount(Key_SETENTRY);
        if (rowCount > 0) {
            List<DeductionGradeConfig> deductionGradeConfigList = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                int seq = i + 1;
                String item = (String) this.getModel().getValue(Key_DEDUCTITEM, i);
                // The percent cell is unboxed straight to int.
                int percent = (int) this.getModel().getValue(Key_DEDUCTPERCENT, i);
                DeductionGradeConfig deductionGradeConfig = new DeductionGradeConfig();
                deductionGradeConfig.setSeq(seq);
                deductionGradeConfig.setItem(DeductionGradeConfig.DeductionGradeItem.convertFromMatchType(item));
                deductionGradeConfig.setPercent(percent);
                deductionGradeConfigList.add(deductionGradeConfig);
            }
            config.setDeductionGradeConfigList(deductionGradeConfigList);
        }
        return config;
    }

    /**
     * Opens the condition editor for the start condition over the source entity only, seeded with
     * the stored JSON. The result comes back through receiveStartCondition.
     */
    private void showStartConditionForm() {
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        Objects.requireNonNull(sourceBill);
        String conditionJson = (String) this.getModel().getValue(Key_STARTCONDITION_JSON);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, sourceBill);
        showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_START_CONDITION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 数据校验
     *
     * @return .
     */
    private boolean preVerify() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //检测类型
        String checkType = (String) model.getValue(Key_CHECKTYPE);
        if (StringUtils.isEmpty(checkType)) {
            view.showTipNotification(
                    ResManager.loadKDString("请录入检查目标。", "IDIDecisionFormPlugin_6", "data-idi-formplugin"));
            return false;
        }
        //关系
        String relation = (String) model.getValue(Key_RELATION);
        if (StringUtils.isEmpty(relation)) {
            view.showTipNotification(
                    ResManager.loadKDString("请录入源单与目标单关系。", "IDIDecisionFormPlugin_7", "data-idi-formplugin"));
            return false;
        }
        //单据类型为空，则查询规则为空。如果单据类型不为空，那么目标单查询规则也不能为空
        if (Relation.CUSTOM.getType().equals(relation) ||
                Relation.BOTP.getType().equalsIgnoreCase(relation)) {
            Object target = model.getValue(Key_TARGET);
            if (target == null) {
                view.showTipNotification(
                        ResManager
                                .loadKDString("请录入目标单类型。", "IDIDecisionFormPlugin_5", "data-idi-formplugin"));
                return false;
            }
            //查找规则
            if (Relation.CUSTOM.getType().equals(relation)) {
                String targetRule = (String) model.getValue(Key_TARGETQUERYRULE);
                String targetRuleJson = (String) model.getValue(Key_TARGETQUERYRULEJSON);
                // Both the visible description and the hidden JSON must be present; clearing the
                // description also empties the JSON through changeTargetRule.
                if (StringUtils.isEmpty(targetRule) || StringUtils.isEmpty(targetRuleJson)) {
                    view.showTipNotification(
                            ResManager
                                    .loadKDString("请录入目标单查找规则。", "IDIDecisionFormPlugin_4", "data-idi-formplugin"));
                    return false;
                }
            }
        }
        //悬停字段不能重复，且不能长度超过5
        DynamicObjectCollection collection = model.getEntryEntity(Key_SHOW_LIST);
        List<String> hoverContents = new ArrayList<>();
        List<Integer> removeList = new ArrayList<>();
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            String billType = dynamicObject.getString(Key_BILLTYPE);
            String fieldNumber = dynamicObject.getString(Key_PROPNAME);
            //校验过程中，可能为空，那先删除
            if (StringUtils.isEmpty(billType) && StringUtils.isEmpty(fieldNumber)) {
                removeList.add(i);
            } else if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(fieldNumber)) {
                view.showTipNotification(
                        ResManager
                                .loadKDString("悬停展示字段请录入完整。", "IDIDecisionFormPlugin_10",
                                        "data-idi-formplugin"));
                return false;
            } else {
                // The key joins source and field code, for example "srcbill_billno". Two rows with
                // the same source and field give one key, so the counts below differ.
                String key = billType + "_" + fieldNumber;
                if (!hoverContents.contains(key)) {
                    hoverContents.add(key);
                }
            }
        }
        //删除为空的分录
        model.deleteEntryRows(Key_SHOW_LIST, removeList.stream().mapToInt(Integer::intValue).toArray());
        // Worked case: rows (srcbill, billno) and (srcbill, billno) give one key against two rows,
        // so the duplicate tip is shown.
        if (collection.size() != hoverContents.size()) {
            view.showTipNotification(
                    ResManager
                            .loadKDString("悬停展示字段不能重复。", "IDIDecisionFormPlugin_1", "data-idi-formplugin"));
            return false;
        }
        if (collection.size() > 5) {
            view.showTipNotification(
                    ResManager
                            .loadKDString("“悬停信息配置”分录行数应≤5行。", "IDIDecisionFormPlugin_0",
                                    "data-idi-formplugin"));
            return false;
        }

        //配置了跨分录关联规则时，判定规则中不能再使用arrayDiff函数
        String crossEntryRuleJson = (String) model.getValue(KEY_CROSSENTRYRULEJSON);
        // The conflict check searches each rule's JSON text for the substring "arrayDiff", so any
        // occurrence in that text counts, not only a function call.
        if (crossEntryRuleJson != null && !crossEntryRuleJson.isEmpty()) {
            //同时配置了跨分录规则和arrayDiff，那么会有问题，需要校验
            int entryRowCount = model.getEntryRowCount(Key_RULE_LIST);
            for (int i = 0; i < entryRowCount; i++) {
                String ruleJson = (String) model.getValue(Key_RULE_JSON, i);
                if (ruleJson != null && ruleJson.contains("arrayDiff")) {
                    view.showTipNotification(
                            ResManager
                                    .loadKDString("不支持同时配置跨分录关联规则和arrayDiff函数。", "IDIDecisionFormPlugin_13",
                                            "data-idi-formplugin"));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 构建前端配置
     * 悬停信息配置.
     *
     * @return .
     */
    private DecisionFrontEndConfig getFrontEndConfig() {
        DecisionFrontEndConfig config = new DecisionFrontEndConfig();
        int rowCount = this.getModel().getEntryRowCount(Key_SHOW_LIST);
        if (rowCount > 0) {
            List<DecisionFrontEndConfigField> hoverContents = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                String billType = (String) this.getModel().getValue(Key_BILLTYPE, i);
                String propDisplayName = (String) this.getModel().getValue(Key_PROPDISPLAYNAME, i);
                String propName = (String) this.getModel().getValue(Key_PROPNAME, i);
                String displayName = (String) this.getModel().getValue(Key_DISPLAYNAME, i);
                DecisionFrontEndConfigField dfef = new DecisionFrontEndConfigField();
                dfef.setBillType(billType);
                dfef.setDisplayName(displayName);
                dfef.setPropDisplayName(propDisplayName);
                dfef.setPropName(propName);
                hoverContents.add(dfef);
            }
            config.setHoverFieldContents(hoverContents);
        }
        return config;
    }

    //规则配置
    private List<DecisionRule> getFormulaData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_RULE_LIST);
        List<DecisionRule> ruleList = new ArrayList<>();
        for (DynamicObject obj : entryEntity) {
            String name = obj.getString(Key_TITLE);
            boolean ispass = obj.getBoolean(Key_ISPASS);
            String ruleJson = obj.getString(Key_RULE_JSON);
            // Read even in no-score mode, where the column is hidden and afterCreateNewData did
            // not load a percent.
            int percent = obj.getInt(Key_PERCENT);
            String status = obj.getString(Key_STATUS);
            boolean showAllCheckTrue = obj.getBoolean(KEY_SHOWALLCHECKTRUE);
            boolean showAllEntryCheckTrue = obj.getBoolean(KEY_SHOWALLENTRYCHECKTRUE);
            DecisionRule rule = new DecisionRule();
            rule.setName(name);
            rule.setRule(IDIJSONUtils.cast(ruleJson, IDICondition.class));
            rule.setDeductionGradePercent(percent);
            rule.setDecisionStatus(status);
            rule.setPass(ispass);
            rule.setShowAllCheckTrue(showAllCheckTrue);
            rule.setShowAllEntryCheckTrue(showAllEntryCheckTrue);
            ruleList.add(rule);
        }
        return ruleList;
    }

    /**
     * Opens the condition editor for the current rule row. It sends the row's JSON, the entity
     * number and a serialised field tree. The tree has a root node with the target bill's fields,
     * and also the source bill's fields when the source differs. Under SELF, getEntityNumber
     * returns the source itself, so only one subtree is built.
     */
    private void doClickRule() {
        String targetBillNumber = getEntityNumber();
        int row = this.getModel().getEntryCurrentRowIndex(Key_RULE_LIST);
        String conditionJson = (String) this.getModel().getValue(Key_RULE_JSON, row);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, targetBillNumber);
        // The root's id "root" is the parent id that updateTreeNode gives each bill subtree.
        TreeNode root = new TreeNode("", "root",
                ResManager
                        .loadKDString("单据对象", "IDIDecisionFormPlugin_2", "data-idi-formplugin"),
                true);
        root.setIsOpened(true);
        MainEntityType targetBillEntityType = EntityMetadataCache.getDataEntityType(targetBillNumber);
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(targetBillEntityType, new PropTreeBuildOption());
        // The subtree is renamed with the entity type's name, so its variables read
        // "<name>_billObj.<path>".
        updateTreeNode(billTreeNode, targetBillEntityType.getName());
        root.addChild(billTreeNode);
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        //变量是单据名称+动态对象
        if (StringUtils.isNotEmpty(sourceBill) && !sourceBill.equalsIgnoreCase(targetBillNumber)) {
            MainEntityType sourceBillEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            TreeNode sourceBillTreeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceBillEntityType, new PropTreeBuildOption());
            updateTreeNode(sourceBillTreeNode, sourceBillEntityType.getName());
            root.addChild(sourceBillTreeNode);
            sourceBillTreeNode.setIsOpened(false);
        }
        String fldNodes = SerializationUtils.toJsonString(root);
        showParameter.getCustomParams().put(CustParamKey_TREENODES, fldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_RULE));
        // The source entity number is sent separately from the tree, under its own key.
        showParameter.getCustomParams().put(CustParamKey_SOURCEENTITYNUMBER, sourceBill);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    //把单据字段树的节点id改为“单据编码_billObj.字段路径”的变量形式
    private void updateTreeNode(TreeNode treeNode, String billNumber) {
        String newRootId = billNumber + "_billObj";
        treeNode.setId(newRootId);
        treeNode.setParentid("root");
        if (treeNode.getChildren() == null) {
            return;
        }
        // The multi-select basedata set for the bill is fetched once here and passed down the
        // whole recursion.
        Set<String> mulBaseDataEntitySet = ExecutorHelper.getMulBaseDataEntity(billNumber);
        for (TreeNode node : treeNode.getChildren()) {
            node.setParentid(treeNode.getId());
            node.setId(treeNode.getId() + "." + node.getId());
            if (node.getChildren() != null) {
                updateTreeNodeChild(node, mulBaseDataEntitySet);
            }
        }
    }

    //递归改写子节点id，单据头字段直接挂在单据对象下
    private void updateTreeNodeChild(TreeNode parentNode, Set<String> mulBaseDataEntitySet) {
        boolean isHeadField = parentNode.getId().endsWith("billhead");
        for (TreeNode node : parentNode.getChildren()) {
            node.setParentid(parentNode.getId());
            String newNodeId;
            if (isHeadField) {
                newNodeId = parentNode.getId().replace("billhead", node.getId());
            } else {
                if (node.getId().indexOf('.') > -1) {
                    newNodeId = parentNode.getId() + node.getId().substring(node.getId().lastIndexOf('.'));
                } else {
                    newNodeId = parentNode.getId() + '.' + node.getId();
                }
            }
            //如果是多选基础资料字段，那么需要在.前面添加fbasedataid属性
            if (!mulBaseDataEntitySet.isEmpty()) {
                for (String mulEntityNumber : mulBaseDataEntitySet) {
                    if (newNodeId.contains(mulEntityNumber) && !newNodeId.contains(mulEntityNumber + ".fbasedataid")) {
                        newNodeId = newNodeId.replace(mulEntityNumber, mulEntityNumber + ".fbasedataid");
                    }
                }
            }
            node.setId(newNodeId);
            if (node.getChildren() != null) {
                updateTreeNodeChild(node, mulBaseDataEntitySet);
            }
        }
    }

    //处理子表单返回的内容
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case ActionId_RULE:
                this.receiveCondition((String) result, Key_RULE_LIST, Key_RULE_JSON, Key_RULE);
                break;
            case ActionId_SET_START_CONDITION:
                this.receiveStartCondition((String) result);
                break;
            case ActionId_SET_TARGETQUERYRULE:
                this.receiveTargetQueryRule((String) result);
                break;
            case ACTIONID_SET_CROSSENTRYRULE:
                this.receiveCrossEntryRule((String) result);
                break;
            case ActionId_SET_BILLFIELD:
                receiveBillField(result);
                break;
            default:
                break;

        }
    }

    /**
     * Expects a two-dimensional string array of [code, display name] pairs. Only the first pair is
     * applied, to the hover row that is current when the picker closes: the code goes to propname
     * and the display name, through a localizable "%s" pattern, to propdisplayname.
     */
    private void receiveBillField(Object result) {
        if (result != null) {
            String[][] fields = (String[][]) result;
            int currentIndex = this.getModel().getEntryCurrentRowIndex(Key_SHOW_LIST);
            for (int i = 0; i < fields.length; i++) {
                String[] field = fields[i];
                if (field != null && i == 0) {
                    this.getModel().setValue(Key_PROPNAME, field[0], currentIndex);
                    this.getModel()
                            .setValue(Key_PROPDISPLAYNAME,
                                    String.format(
                                            ResManager
                                                    .loadKDString("%s", "IDIDecisionFormPlugin_12", "data-idi-formplugin"),
                                                            field[1]), currentIndex);

                }
            }
        }
    }

    /**
     * The visible field gets the condition's localized description, or "" when it has none. The
     * description is written before the JSON because an empty description makes changeTargetRule
     * clear the JSON field, and writing the JSON last keeps the new value.
     */
    private void receiveTargetQueryRule(String result) {
        if (!StringUtils.isEmpty(result)) {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                this.getModel().setValue(Key_TARGETQUERYRULE,
                        condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");
                this.getModel().setValue(Key_TARGETQUERYRULEJSON, result);
            }
        }
    }

    /**
     * Same pattern as the target query rule: the description comes first, since an empty one makes
     * propertyChanged clear the cross-entry JSON, and then the JSON is written.
     */
    private void receiveCrossEntryRule(String result) {
        if (!StringUtils.isEmpty(result)) {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                IDataModel model = getModel();
                model.setValue(KEY_CROSSENTRYRULE,
                        condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");
                model.setValue(KEY_CROSSENTRYRULEJSON, result);
            }
        }
    }

    /**
     * The description comes from getExprDesc and is written before the JSON, because an empty
     * description makes changeStartCondition clear the JSON.
     */
    private void receiveStartCondition(String result) {
        if (!StringUtils.isEmpty(result)) {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                this.getModel().setValue(Key_STARTCONDITION_FIELD, exprTran);
                this.getModel().setValue(Key_STARTCONDITION_JSON, result);
            }
        }
    }

    /**
     * Stores a returned condition on the current row of the given entry: the JSON and the
     * description built by getExprDesc. It then recomputes whether the all-entry checkbox applies.
     * A blank entry key or an unparsable result changes nothing.
     */
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey,
                                  String descFldKey) {
        if (StringUtils.isNotEmpty(conditionJson)) {
            IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                if (!StringUtils.isBlank(entryEntityKey)) {
                    int row = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
                    this.getModel().setValue(conditionFldKey, conditionJson, row);
                    this.getModel().setValue(descFldKey, exprTran, row);
                    this.setShowAllEntryCheckTrue();
                }
            }
        }
    }

    //如果单据存在分录字段参与到规则配置中，那么显示“提供全分录的检查项为true”。
    private void setShowAllEntryCheckTrue() {
        int rowCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
        StringBuilder scriptBuild = new StringBuilder();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String ruleJson = (String) this.getModel().getValue(Key_RULE_JSON, rowIndex);
            if (StringUtils.isNotEmpty(ruleJson)) {
                IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
                scriptBuild.append(condition.getScript()).append(" || ");
            }
        }
        // No rule has a script, so the checkbox is hidden and cleared on every row, so that no
        // hidden row keeps a stale true.
        if (scriptBuild.length() <= 0) {
            this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                this.getModel().setValue(KEY_SHOWALLENTRYCHECKTRUE, false, rowIndex);
            }
            return;
        }
        String script = scriptBuild.substring(0, scriptBuild.length() - 3);
        String targetBillNumber = getEntityNumber();
        String sourceBill =
                (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        // The target bill's number joins the source's only when one is known, so that variables of
        // either bill are resolved.
        String[] billTypes;
        if (StringUtils.isNotEmpty(targetBillNumber)) {
            billTypes = new String[]{sourceBill, targetBillNumber};
        } else {
            billTypes = new String[]{sourceBill};
        }
        Set<String> propSet =
                ScriptUtils.getEntries(EntityMetadataCache.getDataEntityType(sourceBill), script, billTypes);
        // When the rules reference no entries, the flag is meaningless, so it is hidden and reset
        // on every row just like the empty case.
        if (propSet.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                this.getModel().setValue(KEY_SHOWALLENTRYCHECKTRUE, false, rowIndex);
            }
            return;
        }
        this.getView().setVisible(Boolean.TRUE, KEY_SHOWALLENTRYCHECKTRUE);
    }

    //获取条件的描述
    private String getExprDesc(IDICondition condition) {
        if (condition == null) {
            return "";
        }
        String handDesc = condition.getDescription() == null ? null : condition.getDescription().toString();
        if (StringUtils.isNotEmpty(handDesc)) {
            return handDesc;
        }
        return StringUtils.isNotEmpty(condition.getExprTran()) ? condition.getExprTran() : condition.getExpression();
    }

    //执行赋初值的操作
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //隐藏特殊
        view.setVisible(Boolean.FALSE,
                WORDSCONFIG, Key_FLEX_HOVER, FLEX_CROSSENTRY);
        //面板缓存数据
        String detailConfig =
                (String) view.getFormShowParameter().getCustomParam(Key_DETAIL_CONFIG);
        String frontEndConfig =
                (String) view.getFormShowParameter().getCustomParam(Key_FRONTEND_CONFIG);
        String startConditionJson =
                (String) view.getFormShowParameter().getCustomParam(CustomParam_START_CONDITION_JSON);
        String targetEntityNumber =
                (String) view.getFormShowParameter().getCustomParam(CustParamKey_MATCH_BILL);
        String linkupBillConfig =
                (String) view.getFormShowParameter().getCustomParam(CustomParam_LINKUPBILLCONFIG);
        String analysisMode = (String) view.getFormShowParameter().getCustomParam(CustParamKey_ANALYSISMODE);
        boolean isNoScore = AnalysisMode.NOSCORE.getType().equals(analysisMode);
        if (!StringUtils.isEmpty(startConditionJson)) {
            IDICondition condition = IDIJSONUtils.cast(startConditionJson, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                model.setValue(Key_STARTCONDITION_FIELD, exprTran);
                model.setValue(Key_STARTCONDITION_JSON, startConditionJson);
            }
        }
        //关联单据配置
        String initEntityBill = targetEntityNumber;
        LinkUpBillConfig.CheckType checkType = null;
        List<DeductionGradeConfig> deductionGradeConfigList = null;
        if (StringUtils.isNotEmpty(linkupBillConfig)) {
            LinkUpBillConfig linkUpBillConfig = IDIJSONUtils.cast(linkupBillConfig, LinkUpBillConfig.class);
            //加减分的标准
            checkType = linkUpBillConfig.getCheckType();
            deductionGradeConfigList = linkUpBillConfig.getDeductionGradeConfigList();
            if (checkType != null) {
                model.setValue(Key_CHECKTYPE, checkType.getType());
                // Applies panel visibility for the loaded check type directly; it does not call
                // changeCheckType, which would also wipe the rule list.
                changeCheckTypeControl(checkType.getType());
                //设置文案
                if (LinkUpBillConfig.CheckType.CheckBillExists.getType().equalsIgnoreCase(checkType.getType())) {
                    model.setValue(TARGETEXISTWORDS, linkUpBillConfig.getTargetExistWords());
                    model.setValue(TARGETNOTEXISTWORDS, linkUpBillConfig.getTargetNotExistWords());
                }
            }
            //源单与目标单的关系
            if (linkUpBillConfig.getRelation() != null) {
                model.setValue(Key_RELATION, linkUpBillConfig.getRelation().getType());
                changeRelationControl(linkUpBillConfig.getRelation().getType());
            }
            // The target is set from its primary key string, which is the target entity number.
            model.setValue(Key_TARGET, targetEntityNumber);
            //查询规则
            IDICondition condition = linkUpBillConfig.getMatchCondition();
            if (condition != null) {
                // Here the description object itself is stored, while the receive methods store
                // its localized value.
                model.setValue(Key_TARGETQUERYRULE, condition.getDescription());
                model.setValue(Key_TARGETQUERYRULEJSON, IDIJSONUtils.toJsonString(condition));
            }
            IDICondition crossEntryRule = linkUpBillConfig.getCrossEntryRule();
            if (crossEntryRule != null) {
                model.setValue(KEY_CROSSENTRYRULE, crossEntryRule.getDescription());
                model.setValue(KEY_CROSSENTRYRULEJSON, IDIJSONUtils.toJsonString(crossEntryRule));
            }
            if (Relation.LINKDOWN == linkUpBillConfig.getRelation()) {
                initEntityBill = Key_TARGETNUMBER;
            }
        }
        //初始化字段来源
        initComboList(initEntityBill, Key_BILLTYPE);
        //进行分录数据的赋初值
        if (StringUtils.isNotEmpty(detailConfig)) {
            // Any existing rule rows are deleted before rebuilding, so the loaded list replaces
            // them rather than being appended to them.
            List<DecisionRule> ruleList = IDIJSONUtils.jsonCastToList(detailConfig, DecisionRule.class);
            if (ruleList != null) {
                model.deleteEntryData(Key_RULE_LIST);
                for (DecisionRule rule : ruleList) {
                    int row = model.createNewEntryRow(Key_RULE_LIST);
                    model.setValue(Key_TITLE, rule.getName(), row);
                    model.setValue(Key_ISPASS, rule.isPass(), row);
                    // In no-score mode the percent is left at its default, since the column is
                    // hidden below.
                    if (!isNoScore) {
                        model.setValue(Key_PERCENT, rule.getDeductionGradePercent(), row);
                    }
                    model.setValue(Key_STATUS, rule.getDecisionStatus(), row);
                    model.setValue(Key_RULE, this.getExprDesc(rule.getRule()), row);
                    String ruleJson = rule.getRule() == null ? "" : IDIJSONUtils.toJsonString(rule.getRule());
                    model.setValue(Key_RULE_JSON, ruleJson, row);
                    model.setValue(KEY_SHOWALLCHECKTRUE, rule.isShowAllCheckTrue(), row);
                    model.setValue(KEY_SHOWALLENTRYCHECKTRUE, rule.isShowAllEntryCheckTrue(), row);
                }
                // Run once after all rows are in place, because it inspects every row's script.
                this.setShowAllEntryCheckTrue();
            }
        }
        if (isNoScore) {
            view.setVisible(Boolean.FALSE, Key_PERCENT);
        }
        //处理加减分分录
        this.changeCommonSetEntry(checkType == null ? null : checkType.getType(), deductionGradeConfigList, isNoScore);
        //悬停展示字段的配置
        if (StringUtils.isNotEmpty(frontEndConfig)) {
            DecisionFrontEndConfig decisionFrontEndConfig =
                    IDIJSONUtils.cast(frontEndConfig, DecisionFrontEndConfig.class);
            if (decisionFrontEndConfig != null) {
                List<DecisionFrontEndConfigField> contents = decisionFrontEndConfig.getHoverFieldContents();
                if (contents != null) {
                    // Hover rows are loaded without the 5-row limit, which preVerify enforces on
                    // confirm.
                    for (DecisionFrontEndConfigField configField : contents) {
                        int row = model.createNewEntryRow(Key_SHOW_LIST);
                        model.setValue(Key_BILLTYPE, configField.getBillType(), row);
                        model.setValue(Key_PROPDISPLAYNAME, configField.getPropDisplayName(), row);
                        model.setValue(Key_PROPNAME, configField.getPropName(), row);
                        model.setValue(Key_DISPLAYNAME, configField.getDisplayName(), row);
                    }
                }
            }
        }
    }

    /**
     * Hides the deduction panel when there is no check type or the mode is no-score. Otherwise it
     * rebuilds the entry from scratch: from the given list when it has rows, else from default
     * items at 0 percent. CheckBillExists gets two defaults (start condition not matched, no bill)
     * and other types get three (adding no matching rule).
     */
    private void changeCommonSetEntry(String checkType, List<DeductionGradeConfig> dataList, boolean isNoScore) {
        if (StringUtils.isEmpty(checkType) || isNoScore) {
            this.getView().setVisible(Boolean.FALSE, Key_COMMONSET, Key_SETENTRY);
        } else {
            this.getView().setVisible(Boolean.TRUE, Key_COMMONSET, Key_SETENTRY);
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData(Key_SETENTRY);
            // The cast gives access to beginInit, batchCreateNewEntryRow and endInit, which the
            // IDataModel interface here does not offer.
            AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
            TableValueSetter tvs = new TableValueSetter();
            tvs.addField(Key_DEDUCTITEM);
            tvs.addField(Key_DEDUCTPERCENT);
            if (dataList == null || dataList.isEmpty()) {
                String[] items;
                if (LinkUpBillConfig.CheckType.CheckBillExists.getType().equals(checkType)) {
                    items = new String[]{
                            DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH.getType(),
                            DeductionGradeConfig.DeductionGradeItem.NO_BILL.getType()
                    };
                } else {
                    items = new String[]{
                            DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH.getType(),
                            DeductionGradeConfig.DeductionGradeItem.NO_BILL.getType(),
                            DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE.getType()
                    };
                }
                for (String item : items) {
                    tvs.addRow(item, 0);
                }
            } else {
                for (DeductionGradeConfig dgc : dataList) {
                    tvs.addRow(dgc.getItem().getType(), dgc.getPercent());
                }
            }
            // Rows are created in one batch between beginInit and endInit, and then the entry
            // control is refreshed so the new rows are shown.
            model.beginInit();
            model.batchCreateNewEntryRow(Key_SETENTRY, tvs);
            model.endInit();
            this.getView().updateView(Key_SETENTRY);
        }
    }

    //初始化字段来源信息
    private void initComboList(String entityNumber, String... keys) {
        List<ComboItem> comboData = this.getComboData(entityNumber);
        for (String key : keys) {
            ComboEdit comboEdit = this.getView().getControl(key);
            comboEdit.setComboItems(comboData);
        }
    }

    //获取下拉列表中的信息
    private List<ComboItem> getComboData(String entityNumber) {
        List<ComboItem> list = new ArrayList<>();
        String sourceEntityNumber =
                (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        if (StringUtils.isNotEmpty(sourceEntityNumber)) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(
                    new LocaleString(ResManager.loadKDString("源单字段", "IDIDecisionFormPlugin_8",
                            "data-idi-formplugin")));
            comboItem.setValue("srcbill");
            list.add(comboItem);
        }
        if (StringUtils.isNotEmpty(entityNumber)) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(
                    new LocaleString(ResManager.loadKDString("目标单字段", "IDIDecisionFormPlugin_9",
                            "data-idi-formplugin")));
            comboItem.setValue("linkupbill");
            list.add(comboItem);
        }
        return list;
    }

    //监听字段的的改变
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (this.isInterruptPropertyChange()) {
            this.clearInterruptPropertyChange();
            return;
        }
        String property = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (property) {
            case Key_RELATION:
                // The old relation is needed because leaving SELF also clears the rule and hover
                // entries.
                String oldValue = (String) e.getChangeSet()[0].getOldValue();
                this.changeRelation((String) newValue, oldValue);
                break;
            case Key_CHECKTYPE:
                this.changeCheckType((String) newValue);
                // The analysis mode is not stored in the model, so it is read again from the form
                // parameters on each change.
                String analysisMode = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ANALYSISMODE);
                boolean isNoScore = AnalysisMode.NOSCORE.getType().equals(analysisMode);
                this.changeCommonSetEntry((String) newValue, null, isNoScore);
                break;
            case Key_TARGET:
                this.changeTarget(newValue);
                break;
            case Key_STARTCONDITION_FIELD:
                this.changeStartCondition(newValue);
                break;
            case Key_TARGETQUERYRULE:
                this.changeTargetRule((String) newValue);
                break;
            case Key_BILLTYPE:
                // The row index of the changed cell, so only that hover row's field is reset.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                this.changeBillTypeInFieldList(rowIndex);
                break;
            case Key_RULE:
                int ruleIndex = e.getChangeSet()[0].getRowIndex();
                this.changeRule((String) newValue, ruleIndex);
                break;
            case KEY_CROSSENTRYRULE:
                if (StringUtils.isEmpty((String) newValue)) {
                    this.getModel().setValue(KEY_CROSSENTRYRULEJSON, "");
                }
                break;
            case Key_PROPDISPLAYNAME:
                // String.valueOf turns null into "null", which is not empty. So only an
                // empty-string value enters this branch, and the null written below does not
                // re-enter it.
                if (StringUtils.isEmpty(String.valueOf(newValue))) {
                    int currentIndex = this.getModel().getEntryCurrentRowIndex(Key_SHOW_LIST);
                    this.getModel().setValue(Key_PROPNAME, null, currentIndex);
                    this.getModel().setValue(Key_DISPLAYNAME, null, currentIndex);
                    this.getModel().setValue(Key_PROPDISPLAYNAME, null, currentIndex);
                }
                break;
            case KEY_SHOWALLCHECKTRUE:
                // The two show-all flags are mutually exclusive: ticking one clears the other.
                this.changeShowAll((Boolean) newValue, KEY_SHOWALLENTRYCHECKTRUE);
                break;
            case KEY_SHOWALLENTRYCHECKTRUE:
                this.changeShowAll((Boolean) newValue, KEY_SHOWALLCHECKTRUE);
                break;
            default:
                break;
        }
    }

    /**
     * When a show-all flag is ticked, clears the other flag on every rule row, not just the
     * current one. The interrupt flag is raised only for rows where the other flag is currently
     * true, so that a real value change follows to consume it. Unticking does nothing.
     */
    private void changeShowAll(Boolean currentValue,String targetField) {
        if (currentValue) {
            int rowCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
            if (rowCount > 0) {
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    boolean targetValue = (boolean) this.getModel().getValue(targetField, rowIndex);
                    if (targetValue) {
                        this.interruptPropertyChange();
                    }
                    this.getModel().setValue(targetField, false, rowIndex);
                }
            }
        }
    }

    private void clearInterruptPropertyChange() {
        this.getPageCache().remove(PAGECACHE_INTERRUPT);
    }

    private boolean isInterruptPropertyChange() {
        // A missing cache entry parses as false, so the flag is off by default.
        return Boolean.parseBoolean(this.getPageCache().get(PAGECACHE_INTERRUPT));
    }

    private void interruptPropertyChange() {
        this.getPageCache().put(PAGECACHE_INTERRUPT, "true");
    }

    /**
     * Clearing a rule's description also clears that row's stored JSON, so the two cannot
     * disagree.
     */
    private void changeRule(String rule, int rowIndex) {
        if (StringUtils.isEmpty(rule)) {
            this.getModel().setValue(Key_RULE_JSON, "", rowIndex);
        }
    }

    /**
     * A new field source invalidates the field chosen for that row, so its code and display name
     * are cleared.
     */
    private void changeBillTypeInFieldList(int rowIndex) {
        this.getModel().setValue(Key_PROPNAME, "", rowIndex);
        this.getModel().setValue(Key_PROPDISPLAYNAME, "", rowIndex);
    }

    /**
     * Clearing the query rule's description also clears its hidden JSON, which preVerify checks.
     */
    private void changeTargetRule(String newValue) {
        if (StringUtils.isEmpty(newValue)) {
            this.getModel().setValue(Key_TARGETQUERYRULEJSON, "");
        }
    }

    /**
     * Clearing the start condition text empties its JSON, so an empty start condition is returned
     * on OK.
     */
    private void changeStartCondition(Object newValue) {
        if (StringUtils.isEmpty((String) newValue)) {
            this.getModel().setValue(Key_STARTCONDITION_JSON, "");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if ("newentry".equalsIgnoreCase(operate.getType())) {
            String targetEntityNumber = getEntityNumber();
            if (StringUtils.isEmpty(targetEntityNumber)) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请先填写目标单类型。", "IDIDecisionFormPlugin_3",
                                        "data-idi-formplugin"));
                args.setCancel(true);
            }
        }
    }


    /**
     * A new target invalidates everything built on the old one: rule rows, hover rows and the
     * query rule are cleared, and the field-source combo is rebuilt for the new target. A null
     * target leaves only the source option.
     */
    private void changeTarget(Object newValue) {
        this.getModel().deleteEntryData(Key_RULE_LIST);
        this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
        this.getModel().deleteEntryData(Key_SHOW_LIST);
        this.getModel().setValue(Key_TARGETQUERYRULE, null);
        this.getModel().setValue(Key_TARGETQUERYRULEJSON, null);
        this.initComboList(newValue == null ? null : (String) ((DynamicObject) newValue).getPkValue(), Key_BILLTYPE);
    }

    /**
     * A new check type clears all rule rows and hides the all-entry checkbox, since the rules were
     * written for the old type.
     */
    private void changeCheckType(String checkType) {
        this.changeCheckTypeControl(checkType);
        this.getModel().deleteEntryData(Key_RULE_LIST);
        this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
    }

    /**
     * CheckBillContent shows the rule panel, hides and clears the existing and not-existing texts,
     * and shows the cross-entry panel under SELF. Any other type hides the rule panel, shows the
     * texts, and hides and clears the cross-entry rule. A LINKDOWN relation is reset to "" when
     * content checking is chosen.
     */
    private void changeCheckTypeControl(String checkType) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (LinkUpBillConfig.CheckType.CheckBillContent.getType().equalsIgnoreCase(checkType)) {
            view.setVisible(Boolean.TRUE, Key_FLEX_RULEPANEL);
            String relation = (String) model.getValue(Key_RELATION);
            if (Relation.LINKDOWN.getType().equalsIgnoreCase(relation)) {
                model.setValue(Key_RELATION, "");
            }
            if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
                view.setVisible(Boolean.TRUE, FLEX_CROSSENTRY);
            }
            view.setVisible(Boolean.FALSE, WORDSCONFIG);
            model.setValue(TARGETEXISTWORDS, "");
            model.setValue(TARGETNOTEXISTWORDS, "");
        } else {
            view.setVisible(Boolean.FALSE, Key_FLEX_RULEPANEL);
            view.setVisible(Boolean.TRUE, WORDSCONFIG);
            view.setVisible(Boolean.FALSE, FLEX_CROSSENTRY);
            model.setValue(KEY_CROSSENTRYRULE, "");
            model.setValue(KEY_CROSSENTRYRULEJSON, "");
        }
    }

    /**
     * Any relation change clears the target and the query rule. SELF limits the field-source combo
     * to the source bill. Rule and hover rows are cleared when leaving SELF or entering LINKDOWN,
     * since their field paths depend on which bill is used.
     */
    private void changeRelation(String relation, String oldValue) {
        this.changeRelationControl(relation);
        this.getModel().setValue(Key_TARGET, null);
        this.getModel().setValue(Key_TARGETQUERYRULE, null);
        this.getModel().setValue(Key_TARGETQUERYRULEJSON, null);
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            this.initComboList(null, Key_BILLTYPE);
        }
        if (Relation.SELF.getType().equalsIgnoreCase(oldValue) || Relation.LINKDOWN.getType().equalsIgnoreCase(relation)) {
            this.getModel().deleteEntryData(Key_RULE_LIST);
            this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
            this.getModel().deleteEntryData(Key_SHOW_LIST);
        }
    }

    /**
     * Always hides and clears the cross-entry rule first. SELF then hides target and query rule,
     * and shows cross-entry only for the content check. BOTP and LINKDOWN show the target without
     * a query rule. Any other value, including CUSTOM or empty, shows both.
     */
    private void changeRelationControl(String relation) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        view.setVisible(Boolean.FALSE, FLEX_CROSSENTRY);
        model.setValue(KEY_CROSSENTRYRULE, "");
        model.setValue(KEY_CROSSENTRYRULEJSON, "");
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            view.setVisible(Boolean.FALSE, Key_TARGET, Key_TARGETQUERYRULE);
            String checkType = (String) model.getValue(Key_CHECKTYPE);
            if (LinkUpBillConfig.CheckType.CheckBillContent.getType().equalsIgnoreCase(checkType)) {
                view.setVisible(Boolean.TRUE, FLEX_CROSSENTRY);
            }
        } else if (!Relation.BOTP.getType().equalsIgnoreCase(relation) &&
                !Relation.LINKDOWN.getType().equalsIgnoreCase(relation)) {
            view.setVisible(Boolean.TRUE, Key_TARGET, Key_TARGETQUERYRULE);
        } else {
            view.setVisible(Boolean.FALSE, Key_TARGETQUERYRULE);
            view.setVisible(Boolean.TRUE, Key_TARGET);
        }
    }

    /**
     * Resolves the entity that rules are written against: the source bill under SELF, otherwise
     * the selected target's primary key, or null without one.
     */
    private String getEntityNumber() {
        String relation = (String) this.getModel().getValue(Key_RELATION);
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(Key_TARGET);
        return dynamicObject == null ? null : (String) dynamicObject.getPkValue();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (beforeF7SelectEvent.getProperty().getName().equals(Key_TARGET)) {
            //目标单不能选择源单本身
            String sourceEntity = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
            if (StringUtils.isNotEmpty(sourceEntity)) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "!=", sourceEntity));
            }
        }
    }
}
