/*
 * Tests the idi_statistics form end to end. A target bill is chosen first, and the time condition
 * comes back from the idi_stat_target_config dialog. The condition then decides the layout: "last
 * three times" shows a per-bill process entry, while a period shows a dimension block. In that
 * block the dimension field type (header or entry) sets which methods and fields the combos offer.
 * On btnok, each missing value is reported in order and otherwise a StatisticsConfig is returned,
 * which can be reopened through detailConfig. Changing the target asks for confirmation and clears
 * the condition. Both entries cap their row count.
 */
package kd.data.idi.formplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.StatisticsConfig.DataProcessConfig;
import kd.data.idi.data.StatisticsConfig.MethodType;

class IDIStatisticsFormPluginTest extends FormTestSupport {
    /**
     * lastThreeTimes selects the per-bill layout without a dimension; a period such as
     * IDI_BETWEEN_1M selects the dimension layout.
     */
    private static final String LAST_THREE = "{\"fieldName\":\"bizdate\",\"compareType\":\"lastThreeTimes\"}";
    private static final String ONE_MONTH = "{\"fieldName\":\"bizdate\",\"compareType\":\"IDI_BETWEEN_1M\"}";

    /** Opens the form for the source bill, picks the target and answers the condition dialog with the rows. */
    private FormView withCondition(String source, String rows) {
        return run("open idi_statistics {\"entitynumber\":\"" + source + "\"}", "set targetbilltype idi_saleout",
                "click condition", "filter filtergridap [" + rows + "]", "click btnok");
    }

    /**
     * Collects the combo's values in the order shown.
     */
    private static List<String> items(FormView form, String combo) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) form.getControl(combo)).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    /**
     * The trailing number of each set command is the row index. Row 0 is a LAST row with qty and
     * bizdate as its time field, and row 1 is a COUNT row that only needs a name. The last command
     * adds one more row through dimnewentry.
     */
    private FormView entryDimension() {
        return run("set dimfieldtype entry", "set dimpropname entryentity.material.number", "set method LAST 0",
                "set propnamedim entryentity.qty 0", "set displaynamedim 最近数量 0", "set lasttimepropname bizdate 0",
                "set method COUNT 1", "set displaynamedim 次数 1", "op dimnewentry");
    }

    @Test
    void configuresAnEntryDimensionAndReturnsTheConfig() {
        FormView form = withCondition("idi_saleorder", ONE_MONTH);
        // Opening the condition dialog passes the target, an empty formula and the source entity.
        assertTrue(out.contains("open idi_stat_target_config {\"targetEntityNumber\":\"idi_saleout\",\"formula\":\"\",\"entitynumber\":\"idi_saleorder\"}"));
        // The condition text keeps a trailing space, and condition_json keeps the raw compare
        // type.
        assertEquals("业务日期 为 1个月内 ", form.getModel().getValue("condition"));
        assertTrue(((String) form.getModel().getValue("condition_json")).contains("IDI_BETWEEN_1M"));

        entryDimension();
        // An entry dimension on a bill other than the target offers LAST but not SUM; compare the
        // header and same-bill lists further down.
        assertEquals(asList("MIN", "MAX", "AVG", "LAST", "COUNT"), items(form, "method"));
        assertEquals(singletonList("entryentity.qty"), items(form, "propnamedim"));
        assertEquals(singletonList("bizdate"), items(form, "lasttimepropname"));
        // The time field is editable only on the LAST row, and the COUNT row disables both field
        // combos.
        assertTrue(form.isEnabled("lasttimepropname", 0));
        assertFalse(form.isEnabled("propnamedim", 1));
        assertFalse(form.isEnabled("lasttimepropname", 1));

        run("click btnok");
        StatisticsConfig config = returned(form, StatisticsConfig.class);
        assertEquals("idi_saleout", config.getTargetBillType());
        assertEquals("entryentity.material.number", config.getDimPropName());
        List<DataProcessConfig> rows = config.getProcessConfigList();
        assertEquals(2, rows.size());
        assertEquals(asList(MethodType.LAST, MethodType.COUNT), asList(rows.get(0).getMethod(), rows.get(1).getMethod()));
        assertEquals("bizdate", rows.get(0).getLastTimePropName());
    }

    @Test
    void layoutFollowsTheConditionAndTheDimensionType() {
        FormView perBill = withCondition("idi_saleorder", LAST_THREE);
        // The per-bill layout hides the dimension block and starts the process entry with two
        // rows.
        assertFalse(perBill.isVisible("dimflex"));
        assertTrue(perBill.isVisible("nodimentryentityflex"));
        assertEquals(2, perBill.getModel().getEntryRowCount("nodimentryentity"));
        assertEquals(asList("billno", "billstatus", "bizdate", "amount", "customer.number", "customer.name", "customer_id",
                "srcbillno", "outtype"), items(perBill, "propnamenodim"));

        FormView header = withCondition("idi_saleorder", ONE_MONTH);
        run("set dimfieldtype header");
        // A header dimension on another bill offers SUM instead of LAST, and only amount as a
        // field.
        assertEquals(asList("MIN", "MAX", "SUM", "AVG", "COUNT"), items(header, "method"));
        assertEquals(singletonList("amount"), items(header, "propnamedim"));
        assertFalse(header.isVisible("dimpropnameflex"));
        FormView sameBill = withCondition("idi_saleout", ONE_MONTH);
        run("set dimfieldtype header");
        // When the source and target are the same bill, RANK is offered as well.
        assertEquals(asList("MIN", "MAX", "SUM", "AVG", "RANK", "COUNT"), items(sameBill, "method"));

        FormView entry = withCondition("idi_saleorder", ONE_MONTH);
        run("set dimfieldtype entry");
        // With the entry type chosen but no dimension field yet, the process entry stays hidden;
        // after a reopen with a field set, it is visible.
        assertFalse(entry.isVisible("dimentryentityflex"));
        assertEquals(asList("entryentity.material.number", "entryentity.material.name", "entryentity.material_id",
                "entryentity.qty", "entryentity.outtime"), items(entry, "dimpropname"));
    }

    @Test
    void btnokReportsTheFirstMissingValueByRow() {
        FormView form = withCondition("idi_saleorder", ONE_MONTH);
        // Each btnok reports only the first gap it finds. No type gives message 1. Choosing entry
        // gives the missing dimension field. A SUM at row index 1 without a field gives a message
        // for the second row, since messages count rows from 1. Setting the field then leaves only
        // the missing result name.
        run("click btnok", "set dimfieldtype entry", "click btnok", "set dimpropname entryentity.qty", "set method SUM 1",
                "click btnok", "set method MAX 1", "set propnamedim entryentity.qty 1", "click btnok");
        assertEquals(asList("请选择“字段类型”。", "请选择“维度字段”。", "第2行“处理字段”不能为空。", "第2行“处理结果命名”不能为空。"),
                form.getNotifications());
        assertFalse(form.isClosed());
    }

    @Test
    void reopensASavedConfig() {
        FormView form = withCondition("idi_saleorder", ONE_MONTH);
        entryDimension();
        run("click btnok");

        // detailConfig takes the returned config serialized to JSON.
        FormView again = run("open idi_statistics {\"entitynumber\":\"idi_saleorder\",\"detailConfig\":" + JSON.toJSONString(form.getReturnData()) + "}");
        assertEquals("idi_saleout", ((DynamicObject) again.getModel().getValue("targetbilltype")).getPkValue());
        assertEquals("业务日期 为 1个月内 ", again.getModel().getValue("condition"));
        assertEquals("entryentity.material.number", again.getModel().getValue("dimpropname"));
        assertEquals(asList("LAST", "COUNT"), column(again, "dimentryentity", "method"));
        // The COUNT row comes back with an empty time field, not null.
        assertEquals(asList("bizdate", ""), column(again, "dimentryentity", "lasttimepropname"));
        assertFalse(again.isEnabled("propnamedim", 1));
        assertTrue(again.isVisible("dimentryentityflex"));
        assertEquals(singletonList("entryentity.qty"), items(again, "propnamedim"));
        assertEquals(asList("MIN", "MAX", "AVG", "LAST", "COUNT"), items(again, "method"));
    }

    @Test
    void switchingTheTargetAsksFirst() {
        FormView form = withCondition("idi_saleorder", LAST_THREE);
        // Answering no keeps the old target and the two rows, and the question is asked only once.
        run("set targetbilltype idi_saleorder", "confirm no");
        assertEquals("idi_saleout", ((DynamicObject) form.getModel().getValue("targetbilltype")).getPkValue());
        assertEquals(1, out.stream().filter(line -> line.startsWith("confirm:")).count());
        assertEquals(2, form.getModel().getEntryRowCount("nodimentryentity"));

        // Answering yes clears the condition text and JSON, empties the per-bill entry and hides
        // the process block.
        run("set targetbilltype idi_saleorder", "confirm yes");
        assertEquals("idi_saleorder", ((DynamicObject) form.getModel().getValue("targetbilltype")).getPkValue());
        assertEquals("", form.getModel().getValue("condition"));
        assertEquals("", form.getModel().getValue("condition_json"));
        assertEquals(0, form.getModel().getEntryRowCount("nodimentryentity"));
        assertFalse(form.isVisible("processconfigflex"));
    }

    @Test
    void rowLimitsOfBothEntries() {
        FormView perBill = withCondition("idi_saleorder", LAST_THREE);
        // Starting from 2 rows: two adds give 4 and the copy gives 5. The next add and copy are
        // both cancelled, so the per-bill cap is 5.
        run("op nodimnewentry", "op nodimnewentry", "row nodimentryentity 0", "op nodimcopyentryrow", "op nodimnewentry",
                "op nodimcopyentryrow");
        assertEquals(5, perBill.getModel().getEntryRowCount("nodimentryentity"));
        assertEquals(asList("cancelled nodimnewentry", "cancelled nodimcopyentryrow"),
                out.stream().filter(line -> line.startsWith("cancelled")).collect(Collectors.toList()));

        FormView entry = withCondition("idi_saleorder", ONE_MONTH);
        entryDimension();
        // entryDimension leaves the entry near its cap: the copy is accepted, the add is refused
        // with the cap-of-4 message, and 4 rows remain.
        run("op dimcopyentryrow", "op dimnewentry");
        assertEquals(4, entry.getModel().getEntryRowCount("dimentryentity"));
        assertEquals("维度字段类型为“分录字段”时的“数据处理”最多增加4行。", entry.getNotifications().get(0));

        // Six process rows are built by hand. toJSONString turns the whole config into a JSON
        // string literal, so the form opens with them and only btnok applies the cap of 5.
        String sixRows = "{\"targetBillType\":\"idi_saleout\",\"condition\":" + perBill.getModel().getValue("condition_json")
                + ",\"processConfigList\":[" + String.join(",", Collections.nCopies(6, "{\"propName\":\"billno\"}")) + "]}";
        FormView restored = run("open idi_statistics {\"entitynumber\":\"idi_saleorder\",\"detailConfig\":" + JSON.toJSONString(sixRows) + "}",
                "click btnok");
        assertEquals(singletonList("时间过滤为“最近三次”时的“数据处理”最多增加5行。"), restored.getNotifications());
    }
}
