/*
 * Tests the idi_fieldlist picker by driving it with script commands and reading back the
 * entryentity grid. For a bill entity, header fields come first in a fixed order and entry and
 * subentry fields follow as "entry.field" paths. The opening parameters narrow that list, and
 * currentSelectField marks the preselected row. For attachment fields, each row is "key,fullName".
 * Clicking btnok returns a [propname, display name] pair for each selected row and closes the
 * form.
 */
package kd.data.idi.formplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

class IDIFieldListFormPluginTest extends FormTestSupport {
    /**
     * Header fields in the order the grid shows them; tests compare either the whole list or only
     * the leading part of a longer list.
     */
    private static final List<Object> HEAD_FIELDS = asList("billno", "billstatus", "bizdate", "audittime", "amount",
            "customer.number", "customer.name", "customer_id", "auxprop");

    /**
     * params is pasted straight after the entitynumber pair inside the JSON, so it must be empty
     * or begin with a comma.
     */
    private List<Object> names(String params) {
        return column(run("open idi_fieldlist {\"entitynumber\":\"idi_saleorder\"" + params + "}"), "entryentity", "propname");
    }

    private static int[] selected(FormView form) {
        return ((EntryGrid) form.getControl("entryentity")).getSelectRows();
    }

    @Test
    void picksBillFieldsAndReturnsTheSelectedPairs() {
        FormView form = run("open idi_fieldlist {\"entitynumber\":\"idi_saleorder\",\"currentSelectField\":\"amount\"}");
        List<Object> names = column(form, "entryentity", "propname");
        assertEquals(HEAD_FIELDS, names.subList(0, HEAD_FIELDS.size()));
        assertTrue(names.containsAll(asList("entryentity.qty", "subentryentity.lot", "planentry.plandate")));
        // "amount" sits at index 4 of HEAD_FIELDS, so currentSelectField preselects row 4.
        assertArrayEquals(new int[]{4}, selected(form));

        // The selection replaces the preselected row: rows 0 and the qty row give two pairs,
        // billno then entryentity.qty, and amount is gone.
        run("select entryentity 0 " + names.indexOf("entryentity.qty"), "click btnok");
        assertArrayEquals(new String[][]{{"billno", "单据编号"}, {"entryentity.qty", "数量"}}, (String[][]) form.getReturnData());
        assertTrue(form.isClosed());
    }

    @Test
    void paramsLimitTheFields() {
        // onlyheadfield gives exactly the header list, while isbillflow keeps only date fields
        // from both the header and the entries.
        assertEquals(HEAD_FIELDS, names(",\"onlyheadfield\":\"true\""));
        assertEquals(asList("bizdate", "audittime", "entryentity.deliverydate", "planentry.plandate"),
                names(",\"isbillflow\":true"));
        // limitfields names the entries whose fields are appended after the header, so an empty
        // list leaves just the header.
        List<Object> planOnly = names(",\"limitfields\":[\"planentry\"]");
        assertEquals(asList("planentry.plandate", "planentry.planamount"), planOnly.subList(HEAD_FIELDS.size(), planOnly.size()));
        assertEquals(HEAD_FIELDS, names(",\"limitfields\":[]"));
    }

    @Test
    void picksAttachmentFields() {
        // attachmentField is a JSON string nested inside the JSON parameter, hence the double
        // escaping; its keys group the fields, and here limitfields drops the listed field
        // (inv.amt) instead of keeping it.
        FormView form = run("open idi_fieldlist {\"attachmentField\":\"{\\\"100\\\":[{\\\"fullName\\\":\\\"inv.no\\\",\\\"fullDisplayName\\\":\\\"发票.号码\\\"},"
                + "{\\\"fullName\\\":\\\"inv.amt\\\",\\\"fullDisplayName\\\":\\\"发票.金额\\\"}],\\\"200\\\":[{\\\"fullName\\\":\\\"ct.no\\\",\\\"fullDisplayName\\\":\\\"合同.号码\\\"}]}\","
                + "\"limitfields\":[\"inv.amt\"],\"currentSelectField\":\"200,ct.no\"}");
        assertEquals(asList("filename", "100,inv.no", "200,ct.no"), column(form, "entryentity", "propname"));
        // "200,ct.no" matches row 2 after the leading filename row.
        assertArrayEquals(new int[]{2}, selected(form));

        run("click btnok");
        assertArrayEquals(new String[][]{{"200,ct.no", "合同.号码"}}, (String[][]) form.getReturnData());
    }
}
