/*
 * Describes a statistics check: the target bill, the filter for its rows, whether the dimension
 * field sits on the header or an entry, the dimension field itself, and an ordered list of
 * aggregations. Each DataProcessConfig pairs a MethodType with the field it reads. MethodType
 * gives localized labels through ResManager and turns a stored name back into a constant through
 * convert.
 */
package kd.data.idi.data;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 统计检查项配置：目标单、过滤条件、维度及数据处理
 */
public class StatisticsConfig {
    /**
     * Entity number of the bill the statistics read.
     */
    private String targetBillType;
    private IDICondition condition;
    /**
     * Tells whether dimPropName is a header field or an entry field.
     */
    private DimFieldType dimFieldType;
    private String dimPropName;
    /**
     * Aggregations applied to the grouped data; each entry names its own method and field.
     */
    private List<DataProcessConfig> processConfigList;

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public IDICondition getCondition() {
        return condition;
    }

    public void setCondition(IDICondition condition) {
        this.condition = condition;
    }

    public DimFieldType getDimFieldType() {
        return dimFieldType;
    }

    public void setDimFieldType(DimFieldType dimFieldType) {
        this.dimFieldType = dimFieldType;
    }

    public String getDimPropName() {
        return dimPropName;
    }

    public void setDimPropName(String dimPropName) {
        this.dimPropName = dimPropName;
    }

    public List<DataProcessConfig> getProcessConfigList() {
        return processConfigList;
    }

    public void setProcessConfigList(List<DataProcessConfig> processConfigList) {
        this.processConfigList = processConfigList;
    }

    /**
     * 数据处理：处理方式、处理字段、结果命名及日期字段
     */
    public static class DataProcessConfig {
        /**
         * Aggregation to apply; MethodType.convert yields null when the stored name is not one of
         * the constants.
         */
        private MethodType method;
        /**
         * Field the method reads, for example a quantity that SUM adds up.
         */
        private String propName;
        /**
         * Name under which the result is shown.
         */
        private String displayName;
        /**
         * Date field kept with this processing step.
         */
        private String lastTimePropName;

        public MethodType getMethod() {
            return method;
        }

        public void setMethod(MethodType method) {
            this.method = method;
        }

        public String getPropName() {
            return propName;
        }

        public void setPropName(String propName) {
            this.propName = propName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getLastTimePropName() {
            return lastTimePropName;
        }

        public void setLastTimePropName(String lastTimePropName) {
            this.lastTimePropName = lastTimePropName;
        }
    }

    /**
     * 维度字段类型
     */
    public enum DimFieldType {
        HEADER("header"),
        ENTRY("entry");

        private final String type;

        DimFieldType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Scans both constants; null or an unknown code returns null, because each constant's code
         * is compared with equals.
         */
        public static DimFieldType convert(String type) {
            for (DimFieldType dimFieldType : values()) {
                if (dimFieldType.type.equals(type)) {
                    return dimFieldType;
                }
            }
            return null;
        }
    }

    /**
     * 处理方式
     */
    public enum MethodType {
        /**
         * Unlike the other enums here, the constant names are the codes, so renaming a constant
         * changes the value getType gives and convert accepts.
         */
        MIN,
        MAX,
        SUM,
        AVG,
        RANK,
        COUNT,
        LAST,
        DISPLAY;

        /**
         * 类型即枚举名，处理方式下拉框的值
         */
        public String getType() {
            return name();
        }

        /**
         * Localized label looked up by the keys MethodType_0 to MethodType_7 in the
         * data-idi-formplugin resource, with the given Chinese text as the default.
         */
        public String getDesc() {
            switch (this) {
                case MIN:
                    return ResManager.loadKDString("最小值", "MethodType_0", "data-idi-formplugin");
                case MAX:
                    return ResManager.loadKDString("最大值", "MethodType_1", "data-idi-formplugin");
                case SUM:
                    return ResManager.loadKDString("求和", "MethodType_2", "data-idi-formplugin");
                case AVG:
                    return ResManager.loadKDString("平均值", "MethodType_3", "data-idi-formplugin");
                case RANK:
                    return ResManager.loadKDString("排名", "MethodType_4", "data-idi-formplugin");
                case COUNT:
                    return ResManager.loadKDString("计数", "MethodType_5", "data-idi-formplugin");
                case LAST:
                    return ResManager.loadKDString("最近一次值", "MethodType_6", "data-idi-formplugin");
                // DISPLAY reaches this default branch, and so would any constant added without its
                // own case.
                default:
                    return ResManager.loadKDString("展示", "MethodType_7", "data-idi-formplugin");
            }
        }

        /**
         * Exact, case-sensitive match on the constant name, so "SUM" gives SUM while "sum" gives
         * null.
         */
        public static MethodType convert(String type) {
            for (MethodType methodType : values()) {
                if (methodType.name().equals(type)) {
                    return methodType;
                }
            }
            return null;
        }
    }
}
