/*
 * Drives the alarm form through the test runner. A filled form returns an AlarmConfig as JSON, and
 * reopening with that JSON restores the same values. Each filter-grid column offers only the
 * compare types the dialog supports, and noscore mode hides the vote flag while F7 lookups in the
 * grid are cancelled.
 */
package kd.data.idi.formplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.data.idi.data.AlarmConfig;

class IDIAlarmFormPluginTest extends FormTestSupport {

    @Test
    void returnsTheAlarmAndRestoresIt() {
        FormView form = run("open idi_alarm {\"entitynumber\":\"idi_saleorder\"}", "set success_text 通过", "set checkvote true",
                "filter filtergridap [{\"fieldName\":\"billno\",\"compareType\":\"SIMILAR\",\"value\":\"SO\"}]", "click btnok");
        AlarmConfig config = returned(form, AlarmConfig.class);
        assertEquals("通过", config.getSuccessText());
        // The fail text, never set, comes back as an empty string, not null.
        assertEquals("", config.getFailText());
        assertTrue(config.isCheckVote());
        assertEquals("SIMILAR", config.getFilterCondition().getFilterRow().get(0).getCompareType());

        // getReturnData is already a JSON string, so toJSONString quotes it again and detailConfig
        // arrives as a string value.
        FormView again = run("open idi_alarm {\"entitynumber\":\"idi_saleorder\",\"detailConfig\":"
                + JSON.toJSONString(form.getReturnData()) + "}");
        assertEquals("通过", again.getModel().getValue("success_text"));
        assertEquals(true, again.getModel().getValue("checkvote"));
        // The filter is read back from the grid state, which shows that the restored condition
        // reached the grid itself.
        SimpleFilterRow row = ((FilterGrid) again.getControl("filtergridap")).getFilterGridState().getFilterCondition()
                .getFilterRow().get(0);
        assertEquals("billno", row.getFieldName());
        assertEquals("SO", row.getValue().get(0).getValue());
    }

    @Test
    void columnsKeepTheCompareTypesTheDialogSupports() {
        FormView form = run("open idi_alarm {\"entitynumber\":\"idi_saleout\"}");
        // Text fields get equal, not equal and similar only.
        assertEquals(asList("EQUAL", "NOTEQUAL", "SIMILAR"), compareTypes(form, "billno"));
        assertEquals(asList("EQUAL", "NOTEQUAL", "GREATER", "GREATEROREQUAL", "LESS", "LESSOREQUAL"),
                compareTypes(form, "amount"));
        // Date columns list the relative ranges first, in exactly this order, then equal and not
        // equal.
        assertEquals(asList("TODAY", "YESTERDAY", "IDI_BETWEEN_1W", "IDI_BETWEEN_2W", "IDI_BETWEEN_1M", "IDI_BETWEEN_0C",
                "IDI_BETWEEN_3M", "IDI_BETWEEN_-3M", "EQUAL", "NOTEQUAL"), compareTypes(form, "bizdate"));
        // A status field offers only in and not in.
        assertEquals(asList("CHECKBOXIN", "NOTIN"), compareTypes(form, "billstatus"));
        // outtype gets no column at all.
        assertNull(compareTypes(form, "outtype"));
    }

    @Test
    void noScoreHidesTheVoteFlagAndGridF7IsCancelled() {
        FormView form = run("open idi_alarm {\"entitynumber\":\"idi_saleorder\",\"onlyheadfield\":\"true\",\"analysisModel\":\"noscore\"}",
                "f7 filtergridap billno");
        assertFalse(form.isVisible("checkvote"));
        // onlyheadfield leaves only header fields in the grid, so the entry field qty has no
        // column.
        assertNull(compareTypes(form, "qty"));
        // The runner records each F7 outcome in out, which is how the cancelled lookup is seen.
        assertTrue(out.contains("f7 billno: cancelled"));
    }
}
