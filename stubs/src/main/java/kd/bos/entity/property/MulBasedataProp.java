// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/** A multi-select basedata field: its rows keep the basedata under "fbasedataid". */
public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp(String name, LocaleString displayName, String baseEntity) {
        super(name, displayName, "mulbasedata", baseEntity);
    }

    @Override
    protected String subFieldPath() {
        return ".fbasedataid.";
    }
}
