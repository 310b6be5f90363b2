/*
 * Exercises the cross-entry rule form on idi_saleorder. Rows comparing fields of two entries
 * return an IDICondition with a joined description and close the form. Rows reaching a third entry
 * are refused and leave the form open. The grid offers entry fields with FIELDEQUAL only, while
 * sequence columns keep the full set.
 */
package kd.data.idi.formplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.data.idi.data.IDICondition;

class IDICrossEntryRuleFormPluginTest extends FormTestSupport {
    private static final String OPEN = "open idi_crossentryrule {\"entitynumber\":\"idi_saleorder\"}";
    /**
     * Compares an entryentity field with a planentry field, the basic two-entry link that each
     * test reuses.
     */
    private static final String QTY_TO_PLAN = "{\"fieldName\":\"entryentity.qty\",\"compareType\":\"FIELDEQUAL\",\"value\":\"planentry.planamount\"}";

    @Test
    void returnsARuleAcrossTwoEntries() {
        FormView form = run(OPEN, "filter filtergridap [" + QTY_TO_PLAN + ",{\"fieldName\":\"entryentity.deliverydate\","
                + "\"compareType\":\"FIELDEQUAL\",\"value\":\"planentry.plandate\"}]", "click btnok");
        IDICondition condition = returned(form, IDICondition.class);
        // Each row is described with field display names, and the rows are joined by 并且 in row
        // order.
        assertEquals("(数量 等于字段 收款金额) 并且 (交货日期 等于字段 收款日期)", condition.getDescription().getLocaleValue());
        assertTrue(form.isClosed());

        // A sequence compared with a plain value, and a header id column, name no entry.
        FormView withHeader = run(OPEN, "filter filtergridap [" + QTY_TO_PLAN + ",{\"fieldName\":\"planentry.seq\","
                + "\"compareType\":\"EQUAL\",\"value\":\"1\"},{\"fieldName\":\"customer_id\",\"compareType\":\"ISNOTNULL\"}]", "click btnok");
        // All three rows are kept in the returned filter, so rows that name no entry are neither
        // dropped nor counted toward the limit.
        assertEquals(3, returned(withHeader, IDICondition.class).getFilterCondition().getFilterRow().size());
        assertTrue(withHeader.isClosed());
    }

    @Test
    void refusesRowsSpanningThreeEntries() {
        FormView form = run(OPEN, "filter filtergridap [" + QTY_TO_PLAN + ",{\"fieldName\":\"entryentity.price\","
                + "\"compareType\":\"FIELDEQUAL\",\"value\":\"subentryentity.lotqty\"}]", "click btnok");
        // entryentity, planentry and subentryentity appear together, one entry more than allowed.
        assertEquals(singletonList("仅支持配置两个分录间的跨分录关联规则，请修改。"), form.getNotifications());
        assertFalse(form.isClosed());
    }

    @Test
    void offersEntryFieldsWithFieldEqualOnly() {
        FormView form = run(OPEN);
        // Entry fields, both basedata and dates, offer FIELDEQUAL alone.
        assertEquals(singletonList("FIELDEQUAL"), compareTypes(form, "entryentity.material_id"));
        assertEquals(singletonList("FIELDEQUAL"), compareTypes(form, "planentry.plandate"));
        // Header fields such as billno have no column.
        assertNull(compareTypes(form, "billno"));
        // A seq column keeps plain comparisons beside the field ones, so a row can match a fixed
        // sequence number.
        assertEquals(asList("EQUAL", "NOTEQUAL", "ISNULL", "ISNOTNULL", "GREATER", "GREATEROREQUAL", "LESS", "LESSOREQUAL",
                "FIELDEQUAL", "FIELDNOTEQUAL"), compareTypes(form, "subentryentity.seq"));
    }
}
