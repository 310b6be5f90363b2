/*
 * Tests the idi_querytargetbill form, which turns filter rows typed into filtergridap into an
 * IDICondition. The condition's description text doubles as its filter string. Passing the
 * returned data back as formula restores the rows. The tests also check which compare types each
 * target column offers, which columns are missing, and that F7 is refused on date fields.
 */
package kd.data.idi.formplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.data.idi.data.IDICondition;

class IDIQueryTargetBillFormPluginTest extends FormTestSupport {
    /**
     * Left without its closing brace so each test can append "}" or further keys.
     */
    private static final String OPEN = "open idi_querytargetbill {\"entitynumber\":\"idi_saleout\",\"targetEntityNumber\":\"idi_saleorder\"";

    @Test
    void buildsTheQueryRuleAndRestoresIt() {
        // FIELDEQUAL takes a source-bill field name as its value (srcbillno), so the description
        // shows that field's label, not a literal.
        FormView form = run(OPEN + "}", "filter filtergridap [{\"fieldName\":\"billno\",\"compareType\":\"FIELDEQUAL\",\"value\":\"srcbillno\"},"
                + "{\"fieldName\":\"entryentity.qty\",\"compareType\":\"GREATER\",\"value\":\"5\"}]", "click btnok");
        IDICondition condition = returned(form, IDICondition.class);
        assertEquals("(单据编号 等于字段 源单编号) 并且 (数量 大于 5)", condition.getDescription().getLocaleValue());
        assertEquals(condition.getDescription().getLocaleValue(), condition.getFilterCondition().getFilter());

        // The returned data is serialized to JSON and fed back as formula, and the rows come back
        // in their original order.
        FormView again = run(OPEN + ",\"formula\":" + JSON.toJSONString(form.getReturnData()) + "}");
        List<SimpleFilterRow> rows = ((FilterGrid) again.getControl("filtergridap")).getFilterGridState().getFilterCondition().getFilterRow();
        assertEquals(asList("billno", "entryentity.qty"), asList(rows.get(0).getFieldName(), rows.get(1).getFieldName()));

        // Source and target are swapped here, and the path runs through a multi-value field; the
        // description labels only the last two path parts.
        FormView entryLabels = run("open idi_querytargetbill {\"entitynumber\":\"idi_saleorder\",\"targetEntityNumber\":\"idi_saleout\"}",
                "filter filtergridap [{\"fieldName\":\"entryentity.labels.fbasedataid.name\",\"compareType\":\"LIKE\",\"value\":\"VIP\"}]", "click btnok");
        assertEquals("(标签.名称 包含 VIP)", returned(entryLabels, IDICondition.class).getDescription().getLocaleValue());
    }

    @Test
    void gridOffersTheTargetColumnsTrimmedByFieldType() {
        FormView form = run(OPEN + "}");
        // A text field gets FIELDEQUAL first, followed by the plain text comparisons.
        assertEquals(asList("FIELDEQUAL", "EQUAL", "NOTEQUAL", "ISNULL", "ISNOTNULL", "LIKE"), compareTypes(form, "billno"));
        // Date fields add TODAY, YESTERDAY and the IDI_BETWEEN ranges between FIELDEQUAL and the
        // ordinary comparisons.
        assertEquals(asList("FIELDEQUAL", "TODAY", "YESTERDAY", "IDI_BETWEEN_1W", "IDI_BETWEEN_2W", "IDI_BETWEEN_1M", "IDI_BETWEEN_2M",
                "IDI_BETWEEN_1HY", "IDI_BETWEEN_1Y", "EQUAL", "NOTEQUAL", "ISNULL", "ISNOTNULL", "GREATER", "GREATEROREQUAL", "LESS",
                "LESSOREQUAL"), compareTypes(form, "bizdate"));
        // The status field offers only the two set checks and no FIELDEQUAL.
        assertEquals(asList("CHECKBOXIN", "NOTIN"), compareTypes(form, "billstatus"));
        // A reference id field can only be compared with another field.
        assertEquals(asList("FIELDEQUAL", "FIELDNOTEQUAL"), compareTypes(form, "entryentity.material_id"));
        assertEquals(asList("EQUAL", "NOTEQUAL", "ISNULL", "ISNOTNULL", "LIKE", "FIELDEQUAL", "FIELDNOTEQUAL"),
                compareTypes(form, "tags.fbasedataid.name"));
        assertTrue(compareTypes(form, "planentry.seq").contains("GREATER"));
        // A null result means the grid gives the field no compare types: subentryentity fields get
        // none, while planentry fields keep theirs.
        assertNull(compareTypes(form, "subentryentity.seq"));
        assertNull(compareTypes(form, "subentryentity.lot"));
        List<Map<String, Object>> fieldColumns = ((FilterGrid) form.getControl("filtergridap")).getFieldColumns();
        // entryentity.outtime appears among the field columns; it is not in the source field list
        // built from idi_saleorder in the field-list test.
        assertTrue(fieldColumns.stream().anyMatch(c -> "entryentity.outtime".equals(c.get("fieldName"))));
    }

    @Test
    void f7IsCancelledOnDateFieldsOnly() {
        run(OPEN + "}", "f7 filtergridap bizdate", "f7 filtergridap billno");
        // Index 0 of out is skipped, and the next two lines record the F7 events in the order they
        // were fired.
        assertEquals(asList("f7 bizdate: cancelled", "f7 billno: opens"), out.subList(1, 3));
    }
}
