/*
 * Pairs a field's full name with its full display name for an attachment template, both set and
 * read through plain accessors.
 */
package kd.data.idi.engine.attachment;

/**
 * 附件模板中的字段
 */
public class AttachmentField {
    /**
     * 字段全名
     */
    private String fullName;
    /**
     * 字段显示全名
     */
    private String fullDisplayName;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFullDisplayName() {
        return fullDisplayName;
    }

    public void setFullDisplayName(String fullDisplayName) {
        this.fullDisplayName = fullDisplayName;
    }
}
