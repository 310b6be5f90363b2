// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

/** The compare types with their group: 0 equal, 2 null, 3 like, 4 greater/less, 5 dates, 7 user, 9 field compare, 10 enumeration. */
public enum CompareTypeEnum {
    EQUAL("等于", 0, true),
    NOTEQUAL("不等于", 0, true),
    ISNULL("为空", 2, false),
    ISNOTNULL("不为空", 2, false),
    LIKE("包含", 3, true),
    GREATER("大于", 4, true),
    GREATEROREQUAL("大于或等于", 4, true),
    LESS("小于", 4, true),
    LESSOREQUAL("小于或等于", 4, true),
    TODAY("今天", 5, false),
    YESTERDAY("昨天", 5, false),
    CURRENTUSER("当前用户", 7, false),
    NOTCURRENTUSER("非当前用户", 7, false),
    FIELDEQUAL("等于字段", 9, true),
    FIELDNOTEQUAL("不等于字段", 9, true),
    CHECKBOXIN("属于", 10, true),
    NOTIN("不属于", 10, true),
    CHECKBOXEQUAL("勾选等于", 10, true),
    CHECKBOXNOTEQUAL("勾选不等于", 10, true);

    private final String caption;
    private final int groupId;
    private final boolean needInput;

    CompareTypeEnum(String caption, int groupId, boolean needInput) {
        this.caption = caption;
        this.groupId = groupId;
        this.needInput = needInput;
    }

    public String getId() {
        return name();
    }

    public CompareType toCompareType() {
        return new CompareType(getId(), new LocaleString(caption), groupId, needInput);
    }
}
