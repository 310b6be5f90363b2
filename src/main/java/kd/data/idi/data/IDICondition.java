/*
 * A condition held either as a platform filter or as a script, with a localized description. The
 * condition editor and the cross-entry form both return it as JSON.
 */
package kd.data.idi.data;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

/**
 * 条件：过滤条件或脚本表达式，及其描述
 */
public class IDICondition {
    private LocaleString description;
    private FilterCondition filterCondition;
    /**
     * Script text whose bill variables take the form formId_billObj.path, the shape
     * ScriptFormIdHandler extracts.
     */
    private String script;
    private String expression;
    /**
     * Text form of the expression; per the decision test, the rule cell shows it when the returned
     * condition has no description.
     */
    private String exprTran;

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
