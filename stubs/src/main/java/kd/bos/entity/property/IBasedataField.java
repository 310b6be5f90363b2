// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.property;

/** Marks a field that refers to basedata. */
public interface IBasedataField {
}
