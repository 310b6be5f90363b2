/*
 * Describes one hover field: which bill it is read from, the property key, that property's display
 * name and the label shown on hover.
 */
package kd.data.idi.data;

/**
 * 悬停展示字段
 */
public class DecisionFrontEndConfigField {
    /**
     * 字段来源：srcbill 源单，linkupbill 目标单
     */
    private String billType;
    /**
     * Property key such as billno, picked from the field list of the bill that billType selects.
     */
    private String propName;
    private String propDisplayName;
    /**
     * Label shown on hover, kept apart from propDisplayName.
     */
    private String displayName;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropDisplayName() {
        return propDisplayName;
    }

    public void setPropDisplayName(String propDisplayName) {
        this.propDisplayName = propDisplayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
