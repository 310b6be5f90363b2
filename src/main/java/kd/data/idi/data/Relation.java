/*
 * Ways a source bill finds its targets, each with a lowercase code used by the relation combo.
 * typeToRelation maps a code back and returns null when none matches.
 */
package kd.data.idi.data;

/**
 * 源单与目标单的关系
 */
public enum Relation {
    /**
     * 自定义查找规则
     */
    CUSTOM("custom"),
    /**
     * 上查（单据转换）
     */
    BOTP("botp"),
    /**
     * 下查
     */
    LINKDOWN("linkdown"),
    /**
     * 单据自身
     */
    SELF("self");

    private final String type;

    Relation(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static Relation typeToRelation(String type) {
        for (Relation relation : values()) {
            if (relation.type.equals(type)) {
                return relation;
            }
        }
        return null;
    }
}
