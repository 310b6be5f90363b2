/*
 * Settings for linking a source bill to target bills: what to check, how the bills relate, the
 * condition that finds targets, an optional cross-entry rule, texts for found and missing targets,
 * and the deduction table. The decision form restores it from linkupbillconfig and returns it
 * under the same key. In that JSON the enums are written by constant name, such as
 * CheckBillContent and CUSTOM.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 关联单据配置：检查目标、源单与目标单关系、查找规则、跨分录规则、文案与加减分标准
 */
public class LinkUpBillConfig {
    private CheckType checkType;
    private Relation relation;
    /**
     * Target lookup rule, edited through targetqueryrule; the decision form shows that field only
     * for the CUSTOM relation.
     */
    private IDICondition matchCondition;
    /**
     * The decision form refuses this rule when any rule script also uses arrayDiff.
     */
    private IDICondition crossEntryRule;
    /**
     * Texts edited in wordsconfig, which the form shows only when checkType is CheckBillExists.
     */
    private String targetExistWords;
    private String targetNotExistWords;
    /**
     * A saved row replaces the default deduction rows when the card is reopened.
     */
    private List<DeductionGradeConfig> deductionGradeConfigList;

    public CheckType getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckType checkType) {
        this.checkType = checkType;
    }

    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public IDICondition getMatchCondition() {
        return matchCondition;
    }

    public void setMatchCondition(IDICondition matchCondition) {
        this.matchCondition = matchCondition;
    }

    public IDICondition getCrossEntryRule() {
        return crossEntryRule;
    }

    public void setCrossEntryRule(IDICondition crossEntryRule) {
        this.crossEntryRule = crossEntryRule;
    }

    public String getTargetExistWords() {
        return targetExistWords;
    }

    public void setTargetExistWords(String targetExistWords) {
        this.targetExistWords = targetExistWords;
    }

    public String getTargetNotExistWords() {
        return targetNotExistWords;
    }

    public void setTargetNotExistWords(String targetNotExistWords) {
        this.targetNotExistWords = targetNotExistWords;
    }

    public List<DeductionGradeConfig> getDeductionGradeConfigList() {
        return deductionGradeConfigList;
    }

    public void setDeductionGradeConfigList(List<DeductionGradeConfig> deductionGradeConfigList) {
        this.deductionGradeConfigList = deductionGradeConfigList;
    }

    /**
     * 检查目标：单据内容或目标单是否存在
     */
    public enum CheckType {
        CheckBillContent("content"),
        CheckBillExists("exists");

        private final String type;

        CheckType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Matches the short code, so "content" gives CheckBillContent; any other string, or null,
         * gives null.
         */
        public static CheckType convertFromMatchType(String type) {
            for (CheckType checkType : values()) {
                if (checkType.type.equals(type)) {
                    return checkType;
                }
            }
            return null;
        }
    }
}
