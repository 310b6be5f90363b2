/*
 * One named rule of a decision card: an IDICondition plus its scoring and display flags, changed
 * through plain accessors. The decision form returns a list of these as ruleList.
 */
package kd.data.idi.data;

/**
 * 判定规则
 */
public class DecisionRule {
    private String name;
    private IDICondition rule;
    /**
     * Percent deducted for this rule; the form hides the percent field in noscore mode.
     */
    private int deductionGradePercent;
    /**
     * Kept as a string; a saved card holds "1".
     */
    private String decisionStatus;
    private boolean pass;
    /**
     * Per the decision test, a row keeps at most one of this flag and showAllEntryCheckTrue, and a
     * header-only rule does not keep this one.
     */
    private boolean showAllCheckTrue;
    /**
     * The form shows this flag only for rules whose script reaches an entry, such as
     * entryentity.qty.
     */
    private boolean showAllEntryCheckTrue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IDICondition getRule() {
        return rule;
    }

    public void setRule(IDICondition rule) {
        this.rule = rule;
    }

    public int getDeductionGradePercent() {
        return deductionGradePercent;
    }

    public void setDeductionGradePercent(int deductionGradePercent) {
        this.deductionGradePercent = deductionGradePercent;
    }

    public String getDecisionStatus() {
        return decisionStatus;
    }

    public void setDecisionStatus(String decisionStatus) {
        this.decisionStatus = decisionStatus;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public boolean isShowAllCheckTrue() {
        return showAllCheckTrue;
    }

    public void setShowAllCheckTrue(boolean showAllCheckTrue) {
        this.showAllCheckTrue = showAllCheckTrue;
    }

    public boolean isShowAllEntryCheckTrue() {
        return showAllEntryCheckTrue;
    }

    public void setShowAllEntryCheckTrue(boolean showAllEntryCheckTrue) {
        this.showAllEntryCheckTrue = showAllEntryCheckTrue;
    }
}
