/*
 * Holds the hover fields of a decision card; the decision form returns it under frontEndConfig and
 * accepts at most five rows.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 判定卡片的前端配置：悬停信息
 */
public class DecisionFrontEndConfig {
    private List<DecisionFrontEndConfigField> hoverFieldContents;

    public List<DecisionFrontEndConfigField> getHoverFieldContents() {
        return hoverFieldContents;
    }

    public void setHoverFieldContents(List<DecisionFrontEndConfigField> hoverFieldContents) {
        this.hoverFieldContents = hoverFieldContents;
    }
}
