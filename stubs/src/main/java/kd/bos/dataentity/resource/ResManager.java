// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.dataentity.resource;

/** Gives back the text as written: this stand-in has a single language. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
