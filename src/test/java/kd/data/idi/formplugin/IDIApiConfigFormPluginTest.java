/*
 * Checks the save validation of the API config form. Parameter rows that are half filled cancel
 * the save. A config numbered KDGJ must have a matching URL and a mobile row whose value passes
 * the phone check.
 */
package kd.data.idi.formplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;

class IDIApiConfigFormPluginTest extends FormTestSupport {
    /**
     * One message covers both a wrong parameter name and a wrong phone value.
     */
    private static final String MOBILE_TIP = "检查API配置中参数名是否为“mobile”，参数值是否为注册手机号。";

    /**
     * Builds and saves a KDGJ config with one parameter row; the value goes into row 0's
     * paramtype.
     */
    private FormView kdgj(String url, String name, String value) {
        return run("open idi_apiconfig", "set number KDGJ", "set url " + url, "op newentry", "set paramname " + name + " 0",
                "set paramtype " + value + " 0", "op save");
    }

    @Test
    void saveIsCancelledForHalfFilledRowsCheckedLastToFirst() {
        FormView form = run("open idi_apiconfig", "op newentry", "set paramname key 0", "op newentry", "op newentry",
                "set paramdesc 说明 2", "op save");
        // Row 2 is blank and not reported, row 3 has only a description and misses both name and
        // value, and row 1 misses its value; messages run from the last row back to the first.
        assertEquals(asList("请填写“参数信息”第3行:“参数名”和“参数值”。", "请填写“参数信息”第1行:“参数值”。"), form.getNotifications());
        assertTrue(out.contains("cancelled save"));
    }

    @Test
    void kdgjNeedsTheUrlAndAMobileRowWithAPhoneNumber() {
        // A trailing slash on the URL is enough to fail the URL check.
        assertEquals(singletonList("API配置中URL配置错误。"), kdgj("https://b.kuaidi100.com/", "mobile", "13812345678").getNotifications());
        assertEquals(singletonList(MOBILE_TIP), kdgj("https://b.kuaidi100.com", "phone", "13812345678").getNotifications());
        // A ten-digit value is refused while the eleven-digit one below passes.
        assertEquals(singletonList(MOBILE_TIP), kdgj("https://b.kuaidi100.com", "mobile", "1381234567").getNotifications());
        // Clears earlier outcomes so the next check sees only this save.
        out.clear();
        assertTrue(kdgj("https://b.kuaidi100.com", "mobile", "13812345678").getNotifications().isEmpty());
        assertTrue(out.contains("done save"));
    }
}
