// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

/** A compare type as a filter field holds it. */
public class CompareType {
    private final String id;
    private final LocaleString name;
    private final int groupId;
    private final boolean needInput;

    public CompareType(String id, LocaleString name, int groupId, boolean needInput) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.needInput = needInput;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public int getGroupId() {
        return groupId;
    }

    public boolean isNeedInput() {
        return needInput;
    }
}
