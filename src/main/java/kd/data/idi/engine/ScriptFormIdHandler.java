/*
 * Finds the bill variables a script uses for the given form ids and returns each distinct match in
 * the order first found.
 */
package kd.data.idi.engine;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 脚本中的单据变量，形如 单据标识_billObj.字段路径
 */
public class ScriptFormIdHandler {

    /**
     * 脚本中引用给定单据的变量，如 sal_order_billObj.entryentity.qty
     */
    public static Set<String> extractVariables(String script, String[] formIds) {
        Set<String> vars = new LinkedHashSet<>();
        // A null script gives an empty set, not null.
        if (script == null) {
            return vars;
        }
        for (String formId : formIds) {
            // Null ids are skipped.
            if (formId == null) {
                continue;
            }
            // The lookbehind rejects a match after a word character or a dot, so for form a,
            // x_a_billObj.f and y.a_billObj.f are skipped. Quoting makes the id literal, and at
            // least one .field must follow, so a bare a_billObj is never returned.
            Matcher matcher = Pattern.compile("(?<![\\w.])" + Pattern.quote(formId) + "_billObj(\\.\\w+)+").matcher(script);
            while (matcher.find()) {
                vars.add(matcher.group());
            }
        }
        return vars;
    }
}
