/*
 * Carries one alarm setting as a plain bean: the filter a bill must match, the texts for success
 * and failure, and a vote flag. The alarm form returns it as JSON, and fastjson fills it through
 * these setters.
 */
package kd.data.idi.data;

import kd.bos.entity.filter.FilterCondition;

/**
 * 预警配置：过滤条件、成功/失败文案及是否投票
 */
public class AlarmConfig {
    private FilterCondition filterCondition;
    private String successText;
    private String failText;
    /**
     * Defaults to false; the alarm test expects true once the form's checkvote field is set.
     */
    private boolean checkVote;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getSuccessText() {
        return successText;
    }

    public void setSuccessText(String successText) {
        this.successText = successText;
    }

    public String getFailText() {
        return failText;
    }

    public void setFailText(String failText) {
        this.failText = failText;
    }

    public boolean isCheckVote() {
        return checkVote;
    }

    public void setCheckVote(boolean checkVote) {
        this.checkVote = checkVote;
    }
}
