// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** The live rows of an entry. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
