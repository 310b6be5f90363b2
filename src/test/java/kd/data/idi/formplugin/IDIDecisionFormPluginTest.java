/*
 * Walks the decision card form for the idi_saleorder source bill through the runner. Helpers read
 * combo values, gather node ids from the field-tree JSON, read custom params of the child form
 * opened last and build a saved card. Tests cover restoring a saved card and returning it
 * unchanged, and how checktype and relation show panels and clear fields. They also cover editing
 * rules and conditions in child forms, the hover field list, confirm validation, and the need for
 * a bill before a rule row.
 */
package kd.data.idi.formplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

class IDIDecisionFormPluginTest extends FormTestSupport {
    /**
     * Left open so each test can append more keys or close it with }.
     */
    private static final String OPEN = "open idi_decision {\"entitynumber\":\"idi_saleorder\"";
    /**
     * The script reaches entryentity, so this rule counts as an entry rule and brings up the
     * showallentrychecktrue flag.
     */
    private static final String ENTRY_RULE = "{\"script\":\"idi_saleout_billObj.entryentity.qty > 0\",\"description\":{\"localeValue\":\"数量大于0\"}}";
    /**
     * A header-only script, used both as a start condition and as a rule that hides the entry
     * flag.
     */
    private static final String HEAD_RULE = "{\"script\":\"idi_saleout_billObj.amount > 0\",\"description\":{\"localeValue\":\"金额大于0\"}}";
    /**
     * A condition with an empty filter and only a description, used as both the target lookup rule
     * and the cross-entry rule.
     */
    private static final String QUERY_RULE = "{\"description\":{\"localeValue\":\"(单据编号 等于字段 单据编号)\"},\"filterCondition\":{\"filterRow\":[]}}";

    /** A content check against the target bill, custom relation. */
    private FormView contentCard() {
        // Content check with a custom relation and idi_saleout as target, the setup that the rule,
        // condition and hover tests start from.
        return run(OPEN + "}", "set checktype content", "set relation custom", "set target idi_saleout");
    }

    /**
     * Values, not captions, of the combo's current items.
     */
    private static List<String> items(FormView form, String combo) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) form.getControl(combo)).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    /**
     * Depth-first walk that adds each node's id; a node without children ends that branch.
     */
    private static void ids(JSONObject node, Set<String> ids) {
        ids.add(node.getString("id"));
        JSONArray children = node.getJSONArray("children");
        // A null children array ends the loop before size is read.
        for (int i = 0; children != null && i < children.size(); i++) {
            ids(children.getJSONObject(i), ids);
        }
    }

    /**
     * Reads a custom parameter of the child form shown most recently.
     */
    private static String param(FormView form, String key) {
        return (String) form.getChild().getFormShowParameter().getCustomParam(key);
    }

    /**
     * A stored card as the form receives it: nested configs are JSON strings, not objects, and the
     * enums in linkupbillconfig use constant names.
     */
    private static JSONObject savedCard() {
        JSONObject card = new JSONObject();
        card.put("entitynumber", "idi_saleorder");
        card.put("matchBill", "idi_saleout");
        // Rule values differ from the defaults, such as percent 10, so a field lost on the way
        // shows up in the round trip.
        card.put("detailConfig", "[{\"name\":\"规则1\",\"pass\":true,\"deductionGradePercent\":10,\"decisionStatus\":\"1\","
                + "\"showAllCheckTrue\":true,\"rule\":" + ENTRY_RULE + "}]");
        card.put("rule_frontend_config", "{\"hoverFieldContents\":[{\"billType\":\"linkupbill\",\"propName\":\"billno\","
                + "\"propDisplayName\":\"单据编号\",\"displayName\":\"出库单号\"}]}");
        card.put("startConditionJson", HEAD_RULE);
        // Only one deduction row, NO_BILL at 30 percent, which must replace the default rows.
        card.put("linkupbillconfig", "{\"checkType\":\"CheckBillContent\",\"relation\":\"CUSTOM\",\"matchCondition\":" + QUERY_RULE
                + ",\"crossEntryRule\":" + QUERY_RULE + ",\"targetExistWords\":\"目标单存在\",\"targetNotExistWords\":\"目标单不存在\","
                + "\"deductionGradeConfigList\":[{\"seq\":1,\"item\":\"NO_BILL\",\"percent\":30}]}");
        return card;
    }

    @Test
    void reopensASavedCardAndReturnsItAgain() {
        JSONObject card = savedCard();
        FormView form = run("open idi_decision " + card.toJSONString());
        // checktype shows the short code content although the stored enum name is
        // CheckBillContent.
        assertEquals("content", form.getModel().getValue("checktype"));
        // target holds a bill record whose primary key is the entity number.
        assertEquals("idi_saleout", ((DynamicObject) form.getModel().getValue("target")).getPkValue());
        assertEquals("(单据编号 等于字段 单据编号)", form.getModel().getValue("crossentryrule"));
        assertEquals("金额大于0", form.getModel().getValue("startcondition"));
        // Restored rule rows show descriptions, not scripts.
        assertEquals(asList("数量大于0"), column(form, "rulelist", "rule"));
        assertEquals(asList("no_bill"), column(form, "setentry", "deductitem"));
        // A content check with a custom relation shows the rule panel and the lookup rule; the
        // entry flag shows because the rule script reaches entryentity.
        assertTrue(form.isVisible("rulepanel") && form.isVisible("targetqueryrule") && form.isVisible("showallentrychecktrue"));
        // The words config belongs to existence checks only.
        assertFalse(form.isVisible("wordsconfig"));

        // Confirms with the model unchanged, so the returned card should match the input.
        run("click btnok");
        JSONObject result = JSON.parseObject((String) form.getReturnData());
        // The rule is compared as parsed JSON, so key order does not matter.
        assertEquals(JSON.parseArray(card.getString("detailConfig")).getJSONObject(0).getJSONObject("rule"),
                result.getJSONArray("ruleList").getJSONObject(0).getJSONObject("rule"));
        assertEquals(10, result.getJSONArray("ruleList").getJSONObject(0).getIntValue("deductionGradePercent"));
        // The hover config comes back as an object under frontEndConfig, although it went in as a
        // string under rule_frontend_config.
        assertEquals(JSON.parseObject(card.getString("rule_frontend_config")), result.getJSONObject("frontEndConfig"));
        // The start condition is returned as the same JSON string it was given.
        assertEquals(HEAD_RULE, result.getString("startConditionJson"));
        assertEquals("idi_saleout", result.getString("matchBill"));
        assertEquals(JSON.parseObject(card.getString("linkupbillconfig")), result.getJSONObject("linkupbillconfig"));

        // The same card in noscore mode hides both the percent field and the deduction table.
        card.put("analysisModel", "noscore");
        FormView noScore = run("open idi_decision " + card.toJSONString());
        assertFalse(noScore.isVisible("percent") || noScore.isVisible("setentry"));
    }

    @Test
    void checkTypeAndRelationDriveThePanels() {
        // The self relation needs no target, so target and lookup rule stay hidden while the
        // cross-entry rule becomes available.
        FormView form = run(OPEN + "}", "set checktype content", "set relation self");
        assertTrue(form.isVisible("rulepanel") && form.isVisible("crossentryflex"));
        assertFalse(form.isVisible("wordsconfig") || form.isVisible("target") || form.isVisible("targetqueryrule"));
        // A content check lists all three deduction items by default.
        assertEquals(asList("startcondition_notmatch", "no_bill", "no_match_rule"), column(form, "setentry", "deductitem"));
        // Without a target, hover fields can come only from the source bill.
        assertEquals(singletonList("srcbill"), items(form, "billtype"));

        // Switching to exists clears a cross-entry rule already set and drops the no_match_rule
        // row.
        run("set crossentryrule_json x", "set checktype exists");
        assertTrue(form.isVisible("wordsconfig"));
        assertFalse(form.isVisible("rulepanel") || form.isVisible("crossentryflex"));
        assertEquals("", form.getModel().getValue("crossentryrule_json"));
        assertEquals(asList("startcondition_notmatch", "no_bill"), column(form, "setentry", "deductitem"));

        // botp shows the target but keeps the lookup rule hidden.
        run("set relation botp");
        assertTrue(form.isVisible("target"));
        assertFalse(form.isVisible("targetqueryrule"));
        // Fills target, lookup rule, a rule row and a hover row before the next change, to see
        // what each change clears.
        run("set relation custom", "set target idi_saleout", "set targetqueryrule 规则", "set targetqueryrule_json {}",
                "op newentry", "item bar_frontend btn_new", "f7 target");
        // With a target set, hover fields may also come from the target bill.
        assertEquals(asList("srcbill", "linkupbill"), items(form, "billtype"));
        // The F7 on target lists idi_saleout, and the runner prints the offered keys to out.
        assertTrue(out.contains("f7 target: [idi_saleout]"));
        // linkdown clears both the target and the lookup rule JSON.
        run("set relation linkdown");
        assertNull(form.getModel().getValue("target"));
        assertNull(form.getModel().getValue("targetqueryrule_json"));
        // Changing the target to another bill empties the rule list and the hover list, which were
        // built against the old target.
        run("set relation custom", "set target idi_saleout", "op newentry", "item bar_frontend btn_new", "set target idi_saleorder");
        assertEquals(0, form.getModel().getEntryRowCount("rulelist") + form.getModel().getEntryRowCount("show_list"));
    }

    @Test
    void editsARuleWithTheBillFieldTree() {
        FormView form = contentCard();
        // Two rule rows; clicking rule on row 0 opens the condition editor for that row.
        run("op newentry", "op newentry", "row rulelist 0", "click rule");
        assertEquals("idi_condition_edit", form.getChild().getFormShowParameter().getFormId());
        // The editor gets the target as entitynumber and the card's own bill as
        // sourceentitynumber.
        assertEquals("idi_saleout", param(form, "entitynumber"));
        assertEquals("idi_saleorder", param(form, "sourceentitynumber"));
        Set<String> ids = new TreeSet<>();
        // Tree ids use the form_billObj.path shape that ScriptFormIdHandler parses, and cover both
        // bills, multi-select basedata paths through fbasedataid, and a sub-entry under
        // entryentity.
        ids(JSON.parseObject(param(form, "treenodes")), ids);
        assertTrue(ids.containsAll(asList("idi_saleout_billObj.billno", "idi_saleout_billObj.customer.name",
                "idi_saleout_billObj.entryentity.qty", "idi_saleout_billObj.entryentity.labels.fbasedataid.name",
                "idi_saleorder_billObj.tags.fbasedataid.number", "idi_saleorder_billObj.entryentity.subentryentity.lot")));

        // return answers the open child with this JSON; the row shows the description and keeps
        // the raw JSON in rulejson.
        run("return " + HEAD_RULE);
        assertEquals("金额大于0", form.getModel().getValue("rule", 0));
        assertEquals(HEAD_RULE, form.getModel().getValue("rulejson", 0));
        // A header-only rule hides the entry flag.
        assertFalse(form.isVisible("showallentrychecktrue"));
        run("row rulelist 1", "click rule", "return " + ENTRY_RULE);
        assertTrue(form.isVisible("showallentrychecktrue"));

        // Row 0 holds a header rule and does not keep its flag; on row 1 the two flags exclude
        // each other, so setting showallchecktrue after showallentrychecktrue leaves only the
        // former.
        run("set showallchecktrue true 0", "set showallentrychecktrue true 1", "set showallchecktrue true 1");
        assertEquals(asList(false, true), column(form, "rulelist", "showallchecktrue"));
        assertEquals(asList(false, false), column(form, "rulelist", "showallentrychecktrue"));
        // Clearing the rule text also clears its JSON.
        run("set rule \"\" 1");
        assertEquals("", form.getModel().getValue("rulejson", 1));
        // Without a description, the returned exprTran becomes the row text.
        run("click rule", "return {\"script\":\"idi_saleout_billObj.amount > 1\",\"exprTran\":\"金额大于1\"}");
        assertEquals("金额大于1", form.getModel().getValue("rule", 1));
    }

    @Test
    void conditionFormsAnswerTextAndJson() {
        FormView form = contentCard();
        // The start condition editor works on the card's own bill.
        run("click startcondition");
        assertEquals("idi_condition_edit", form.getChild().getFormShowParameter().getFormId());
        assertEquals("idi_saleorder", param(form, "entitynumber"));
        // The lookup rule editor gets the target under a different key, targetEntityNumber.
        run("return " + HEAD_RULE, "click targetqueryrule");
        assertEquals("idi_saleout", param(form, "targetEntityNumber"));
        // The lookup child is confirmed through its own grid; switching to self then opens the
        // cross-entry form instead.
        run("filter filtergridap [{\"fieldName\":\"billno\",\"compareType\":\"FIELDEQUAL\",\"value\":\"billno\"}]", "click btnok",
                "set relation self", "click crossentryrule");
        assertEquals("idi_crossentryrule", form.getChild().getFormShowParameter().getFormId());
        run("filter filtergridap [{\"fieldName\":\"entryentity.qty\",\"compareType\":\"FIELDEQUAL\",\"value\":\"planentry.planamount\"}]",
                "click btnok");
        // The card writes both texts back from what each child returned.
        assertEquals("金额大于0", form.getModel().getValue("startcondition"));
        assertEquals("(数量 等于字段 收款金额)", form.getModel().getValue("crossentryrule"));
        assertTrue(((String) form.getModel().getValue("crossentryrule_json")).contains("planentry.planamount"));
        // Back to custom, so the lookup rule can be set from a returned condition.
        run("set relation custom", "set target idi_saleout", "click targetqueryrule", "return " + QUERY_RULE);
        assertEquals("(单据编号 等于字段 单据编号)", form.getModel().getValue("targetqueryrule"));

        // Emptying a text field also empties its JSON field.
        run("set startcondition \"\"", "set targetqueryrule \"\"");
        assertEquals("", form.getModel().getValue("startcondition_json"));
        assertEquals("", form.getModel().getValue("targetqueryrule_json"));
    }

    @Test
    void hoverFieldsComeFromTheFieldList() {
        // Adding a hover row before any target is set is refused with a notification.
        FormView form = run(OPEN + "}", "item bar_frontend btn_new");
        assertEquals(singletonList("请先填写目标单类型。"), form.getNotifications());
        run("set checktype content", "set relation custom", "set target idi_saleout", "op newentry", "click rule",
                "return " + ENTRY_RULE);
        // Six adds, one over the limit: five rows stay and the sixth add gives the second
        // notification.
        for (int i = 0; i < 6; i++) {
            run("item bar_frontend btn_new");
        }
        assertEquals(5, form.getModel().getEntryRowCount("show_list"));
        assertEquals("“悬停信息配置”分录行数应≤5行。", form.getNotifications().get(1));

        // Row 1 is set to the target bill; picking its display name opens the target's field list
        // with entryentity passed as limitfields.
        run("set billtype linkupbill 1", "click propdisplayname");
        assertEquals("idi_saleout", param(form, "entitynumber"));
        assertEquals(singletonList("entryentity"), form.getChild().getFormShowParameter().getCustomParam("limitfields"));
        // Selecting the first row of the list fills both the key and its display name.
        run("select entryentity 0", "click btnok");
        assertEquals("billno", form.getModel().getValue("propname", 1));
        assertEquals("单据编号", form.getModel().getValue("propdisplayname", 1));
        // Switching the row back to the source bill clears the chosen key and opens the source
        // field list.
        run("set billtype srcbill 1", "click propdisplayname");
        assertEquals("idi_saleorder", param(form, "entitynumber"));
        assertNull(form.getModel().getValue("propname", 1));

        JSONObject linkDownCard = new JSONObject();
        linkDownCard.put("entitynumber", "idi_saleorder");
        // An existence check by linkdown has no target bill, so a linkupbill hover row cannot open
        // a field list and no child form is shown.
        linkDownCard.put("linkupbillconfig", "{\"checkType\":\"CheckBillExists\",\"relation\":\"LINKDOWN\"}");
        linkDownCard.put("rule_frontend_config", "{\"hoverFieldContents\":[{\"billType\":\"linkupbill\"}]}");
        FormView linkDown = run("open idi_decision " + linkDownCard.toJSONString(), "click propdisplayname");
        assertEquals(singletonList("请先填写目标单类型。"), linkDown.getNotifications());
        assertNull(linkDown.getChild());
    }

    @Test
    void confirmValidatesTheCard() {
        // Each confirm after filling one more field gives the next message, in the order the
        // checks run: check type, relation, target, lookup rule, an incomplete hover row, then two
        // identical srcbill amount rows.
        FormView form = run(OPEN + "}", "click btnok", "set checktype content", "click btnok", "set relation custom", "click btnok",
                "set target idi_saleout", "click btnok", "set targetqueryrule 规则", "set targetqueryrule_json " + QUERY_RULE,
                "item bar_frontend btn_new", "item bar_frontend btn_new", "item bar_frontend btn_new",
                "set billtype srcbill 1", "click btnok", "set propname amount 1", "set billtype srcbill 2", "set propname amount 2",
                "click btnok");
        assertEquals(asList("请录入检查目标。", "请录入源单与目标单关系。", "请录入目标单类型。", "请录入目标单查找规则。",
                "悬停展示字段请录入完整。", "悬停展示字段不能重复。"), form.getNotifications());
        // The fully blank hover row is gone after confirm, leaving the two filled rows.
        assertEquals(2, form.getModel().getEntryRowCount("show_list"));

        // Making the rows distinct, then pairing a cross-entry rule with an arrayDiff script,
        // gives the seventh message.
        run("set propname billno 1", "set crossentryrule_json x", "op newentry", "click rule",
                "return {\"script\":\"arrayDiff(a, b)\",\"description\":{\"localeValue\":\"差异\"}}", "click btnok");
        assertEquals("不支持同时配置跨分录关联规则和arrayDiff函数。", form.getNotifications().get(6));
        // Without the cross-entry rule the card confirms and returns the arrayDiff rule as
        // entered.
        run("set crossentryrule_json \"\"", "click btnok");
        JSONObject result = JSON.parseObject((String) form.getReturnData());
        assertEquals(2, result.getJSONObject("frontEndConfig").getJSONArray("hoverFieldContents").size());
        assertEquals("差异", result.getJSONArray("ruleList").getJSONObject(0).getJSONObject("rule").getJSONObject("description")
                .getString("localeValue"));

        JSONObject sixRows = savedCard();
        JSONArray hover = new JSONArray();
        for (String field : asList("billno", "billstatus", "bizdate", "audittime", "amount", "auxprop")) {
            hover.add(JSON.parseObject("{\"billType\":\"srcbill\",\"propName\":\"" + field + "\"}"));
        }
        sixRows.put("rule_frontend_config", "{\"hoverFieldContents\":" + hover + "}");
        // Six hover rows in a saved card are caught only on confirm; opening the card gives no
        // message.
        FormView six = run("open idi_decision " + sixRows.toJSONString(), "click btnok");
        assertEquals(singletonList("“悬停信息配置”分录行数应≤5行。"), six.getNotifications());
    }

    @Test
    void newRuleRowNeedsABill() {
        // With neither a target nor the self relation, no rule row can be added.
        FormView form = run(OPEN + "}", "op newentry");
        assertEquals(singletonList("请先填写目标单类型。"), form.getNotifications());
        assertEquals(0, form.getModel().getEntryRowCount("rulelist"));
        // The self relation alone is enough for the row to be added without a target.
        run("set relation self", "op newentry");
        assertEquals(1, form.getModel().getEntryRowCount("rulelist"));
    }
}
