// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String toString() {
        return localeValue == null ? "" : localeValue;
    }
}
