// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A bill, an entry or a sub-entry with its own fields. */
public class EntityType {
    private final String name;
    private final LocaleString displayName;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private EntityType parent;

    public EntityType(String name, LocaleString displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) fields.get(name);
    }

    public void addProperty(DynamicProperty prop) {
        prop.setParent(this);
        fields.put(prop.getName(), prop);
    }
}
