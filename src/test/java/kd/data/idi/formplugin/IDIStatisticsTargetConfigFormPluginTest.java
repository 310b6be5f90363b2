/*
 * Tests the idi_stat_target_config dialog, which turns date-based filter rows on the target bill
 * into an IDICondition. Custom period types are written as plain text, and standard rows appear in
 * parentheses. Rows that need a value but have none are dropped. The compare types offered depend
 * on whether the source and target are the same bill. Confirming is refused for unmatched
 * brackets, for a missing date row, and for both "last" types together.
 */
package kd.data.idi.formplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.data.idi.data.IDICondition;

class IDIStatisticsTargetConfigFormPluginTest extends FormTestSupport {
    /**
     * Custom date types, listed in the order they follow TODAY and YESTERDAY.
     */
    private static final List<String> CUSTOM = asList("IDI_BETWEEN_1W", "IDI_BETWEEN_2W", "IDI_BETWEEN_1M", "IDI_BETWEEN_2M",
            "IDI_BETWEEN_3M", "IDI_BETWEEN_1HY", "IDI_BETWEEN_1Y", "lastTime", "lastThreeTimes");

    /**
     * The target is always idi_saleorder, and only the source bill varies.
     */
    private FormView confirm(String source, String rows) {
        return run("open idi_stat_target_config {\"entitynumber\":\"" + source + "\",\"targetEntityNumber\":\"idi_saleorder\"}",
                "filter filtergridap [" + rows + "]", "click btnok");
    }

    /**
     * extra is pasted before the closing brace, so it must be empty or start with a comma.
     */
    private static String row(String field, String type, String extra) {
        return "{\"fieldName\":\"" + field + "\",\"compareType\":\"" + type + "\"" + extra + "}";
    }

    @Test
    void writesCustomRowsIntoTheTextAndDropsRowsWithoutValue() {
        // billno EQUAL has no value and is dropped, leaving 2 filter rows. The custom 1W row is
        // still counted but shown unbracketed, while qty = 5 is bracketed.
        FormView form = confirm("idi_saleorder", row("bizdate", "IDI_BETWEEN_1W", "") + "," + row("billno", "EQUAL", "")
                + "," + row("entryentity.qty", "EQUAL", ",\"value\":\"5\""));
        IDICondition condition = returned(form, IDICondition.class);
        assertEquals("业务日期 为 1周内 并且 (数量 等于 5)", condition.getDescription().getLocaleValue());
        assertEquals(2, condition.getFilterCondition().getFilterRow().size());
        // An entry date field also takes a custom type. TODAY needs no value and stays, while qty
        // EQUAL without a value is dropped.
        FormView entry = confirm("idi_saleorder", row("entryentity.deliverydate", "IDI_BETWEEN_1M", "") + ","
                + row("entryentity.qty", "EQUAL", "") + "," + row("bizdate", "TODAY", ""));
        condition = returned(entry, IDICondition.class);
        assertEquals("交货日期 为 1个月内 并且 (业务日期 今天)", condition.getDescription().getLocaleValue());
        assertEquals(2, condition.getFilterCondition().getFilterRow().size());
    }

    @Test
    void dateColumnsOfferTheCustomTypes() {
        // Same source and target: bizdate lists TODAY, YESTERDAY, then the nine custom types, and
        // billno offers no field comparison.
        FormView same = run("open idi_stat_target_config {\"entitynumber\":\"idi_saleorder\",\"targetEntityNumber\":\"idi_saleorder\"}");
        List<String> dateTypes = compareTypes(same, "bizdate");
        assertEquals(asList("TODAY", "YESTERDAY"), dateTypes.subList(0, 2));
        assertEquals(CUSTOM, dateTypes.subList(2, 11));
        assertEquals(asList("EQUAL", "NOTEQUAL"), compareTypes(same, "billno"));
        // Different source: FIELDEQUAL is billno's only type and comes first for bizdate.
        FormView other = run("open idi_stat_target_config {\"entitynumber\":\"idi_saleout\",\"targetEntityNumber\":\"idi_saleorder\"}");
        assertEquals(singletonList("FIELDEQUAL"), compareTypes(other, "billno"));
        assertEquals("FIELDEQUAL", compareTypes(other, "bizdate").get(0));
    }

    @Test
    void refusesUnmatchedBracketsMissingDateRowsAndTwoLastTimeRows() {
        // Two left brackets against one right bracket are rejected, and so is a lone right
        // bracket.
        assertEquals(singletonList("左括号与右括号不匹配，请重新设置。"),
                confirm("idi_saleorder", row("bizdate", "TODAY", ",\"leftBracket\":\"((\",\"rightBracket\":\")\"")).getNotifications());
        assertEquals(singletonList("左括号与右括号不匹配，请重新设置。"),
                confirm("idi_saleorder", row("bizdate", "TODAY", ",\"rightBracket\":\")\"")).getNotifications());
        // A condition with no date row is refused.
        assertEquals(singletonList("“目标单过滤条件”处请填写日期类过滤条件。"),
                confirm("idi_saleorder", row("billno", "EQUAL", ",\"value\":\"A\"")).getNotifications());
        // lastTime and lastThreeTimes in one condition are refused, and the dialog stays open.
        FormView twice = confirm("idi_saleorder", row("bizdate", "lastTime", "") + "," + row("audittime", "lastThreeTimes", ""));
        assertEquals(singletonList("最近一次或最近三次只能单独出现一次。"), twice.getNotifications());
        assertFalse(twice.isClosed());
    }
}
