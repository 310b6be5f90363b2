// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An entry inside an entry. */
public class SubEntryType extends EntryType {
    public SubEntryType(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
