/*
 * The one analysis mode, whose code "noscore" is the value the forms receive as analysisModel.
 */
package kd.data.idi.data;

/**
 * 分析模式
 */
public enum AnalysisMode {
    /**
     * 不计分
     */
    NOSCORE("noscore");

    private final String type;

    AnalysisMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
