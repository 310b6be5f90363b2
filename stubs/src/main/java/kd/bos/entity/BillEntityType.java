// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BillEntityType extends MainEntityType {
    private String billStatus;

    public BillEntityType(String name, LocaleString displayName) {
        super(name, displayName);
    }

    /** Key of the bill status field, or null. */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
