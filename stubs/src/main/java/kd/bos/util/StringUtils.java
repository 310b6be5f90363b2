// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
