// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/** A data row: values by property name; the primary key lives under "id". */
public class DynamicObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(values.get(name));
    }

    public int getInt(String name) {
        Object v = values.get(name);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
