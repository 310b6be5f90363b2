// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
