// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.metadata.treebuilder;

/** Options of the field tree; the stand-in builds the full tree. */
public class PropTreeBuildOption {
}
