/*
 * One row of the scoring table: its sequence, the deduction item it applies to and the percent
 * taken.
 */
package kd.data.idi.data;

/**
 * 加减分标准：序号、扣分项及比例
 */
public class DeductionGradeConfig {
    private int seq;
    private DeductionGradeItem item;
    /**
     * Percent for the item; a saved card holds, for example, 30 for NO_BILL.
     */
    private int percent;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public DeductionGradeItem getItem() {
        return item;
    }

    public void setItem(DeductionGradeItem item) {
        this.item = item;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * 扣分项
     */
    public enum DeductionGradeItem {
        /**
         * These codes fill setentry's deductitem column; a content check lists all three, an
         * existence check only the first two.
         */
        STARTCONDITION_NOTMATCH("startcondition_notmatch"),
        NO_BILL("no_bill"),
        NO_MATCH_RULE("no_match_rule");

        private final String type;

        DeductionGradeItem(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Linear scan over the lowercase codes, so "no_bill" gives NO_BILL; an unknown or null
         * code gives null, because equals on the constant's code is false for null.
         */
        public static DeductionGradeItem convertFromMatchType(String type) {
            for (DeductionGradeItem item : values()) {
                if (item.type.equals(type)) {
                    return item;
                }
            }
            return null;
        }
    }
}
