// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** A bill or basedata: itself and all its entries and sub-entries, by key. */
public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, LocaleString displayName) {
        super(name, displayName);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
