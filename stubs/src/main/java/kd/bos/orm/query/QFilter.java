// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/** A single condition "property cp value"; the stand-in knows "=" and "!=". */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject obj) {
        boolean equal = Objects.equals(String.valueOf(obj.get(property)), String.valueOf(value));
        return "!=".equals(cp) || "<>".equals(cp) ? !equal : equal;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
