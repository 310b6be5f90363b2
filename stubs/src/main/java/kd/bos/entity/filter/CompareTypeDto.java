// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

/** A compare type as a filter grid column offers it. */
public class CompareTypeDto {
    private final String id;
    private LocaleString name;
    private final boolean multiValue;
    private final String valueField;
    private final int groupId;
    private Integer inputCtlType;
    private boolean needInput;
    private boolean visible;
    private final boolean fieldCompare;
    private final boolean defaultType;

    public CompareTypeDto(String id, LocaleString name, boolean multiValue, String valueField, int groupId,
                          int inputCtlType, boolean needInput, boolean visible, boolean fieldCompare,
                          boolean defaultType) {
        this.id = id;
        this.name = name;
        this.multiValue = multiValue;
        this.valueField = valueField;
        this.groupId = groupId;
        this.inputCtlType = inputCtlType;
        this.needInput = needInput;
        this.visible = visible;
        this.fieldCompare = fieldCompare;
        this.defaultType = defaultType;
    }

    static CompareTypeDto of(CompareType type) {
        return new CompareTypeDto(type.getId(), type.getName(), false, "", type.getGroupId(),
                type.isNeedInput() ? 0 : -1, type.isNeedInput(), true, type.getGroupId() == 9, false);
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getGroupId() {
        return groupId;
    }

    public Integer getInputCtlType() {
        return inputCtlType;
    }

    public void setInputCtlType(Integer inputCtlType) {
        this.inputCtlType = inputCtlType;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
