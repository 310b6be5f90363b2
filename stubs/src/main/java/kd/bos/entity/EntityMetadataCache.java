// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The metadata store. A definition is a JSON object: number, name, type ("bill" or "basedata"),
 * billStatus, fields [{key, name, type, baseEntity}] and entries [{key, name, fields, entries}].
 * Every entry of a bill or basedata gets a "seq" field; a form file has no type and no seq.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> STORE = new LinkedHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = STORE.get(number);
        if (type == null) {
            throw new IllegalArgumentException("entity not in the metadata store: " + number);
        }
        return type;
    }

    /** Reads a definition and puts it in the store. */
    public static MainEntityType register(JSONObject definition) {
        MainEntityType type = parse(definition);
        STORE.put(type.getName(), type);
        return type;
    }

    /** The bills in the store, in the order they were loaded. */
    public static List<MainEntityType> getBillTypes() {
        List<MainEntityType> bills = new ArrayList<>();
        for (MainEntityType type : STORE.values()) {
            if (type instanceof BillEntityType) {
                bills.add(type);
            }
        }
        return bills;
    }

    public static MainEntityType parse(JSONObject definition) {
        String number = definition.getString("number");
        LocaleString name = new LocaleString(definition.getString("name"));
        MainEntityType type;
        if ("bill".equals(definition.getString("type"))) {
            BillEntityType bill = new BillEntityType(number, name);
            bill.setBillStatus(definition.getString("billStatus"));
            type = bill;
        } else {
            type = new MainEntityType(number, name);
        }
        addFields(type, definition.getJSONArray("fields"));
        addEntries(type, type, definition.getJSONArray("entries"), definition.containsKey("type"));
        return type;
    }

    private static void addEntries(MainEntityType main, EntityType parent, JSONArray entries, boolean seq) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject def = entries.getJSONObject(i);
            LocaleString name = new LocaleString(def.getString("name"));
            EntryType entry = parent == main ? new EntryType(def.getString("key"), name)
                    : new SubEntryType(def.getString("key"), name);
            entry.setParent(parent);
            if (seq) {
                entry.addProperty(new DynamicProperty("seq", new LocaleString(name + ".序号"), "seq"));
            }
            addFields(entry, def.getJSONArray("fields"));
            main.getAllEntities().put(entry.getName(), entry);
            addEntries(main, entry, def.getJSONArray("entries"), seq);
        }
    }

    private static void addFields(EntityType entity, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject def = fields.getJSONObject(i);
            String key = def.getString("key");
            String kind = def.getString("type");
            LocaleString name = new LocaleString(def.getString("name"));
            if ("basedata".equals(kind) || "billtype".equals(kind)) {
                BasedataProp prop = new BasedataProp(key, name, kind,
                        "billtype".equals(kind) ? "billtype" : def.getString("baseEntity"));
                entity.addProperty(prop);
                entity.addProperty((DynamicProperty) prop.getRefIdProp());
            } else if ("mulbasedata".equals(kind)) {
                entity.addProperty(new MulBasedataProp(key, name, def.getString("baseEntity")));
            } else if ("flex".equals(kind)) {
                entity.addProperty(new FlexProp(key, name));
            } else {
                entity.addProperty(new DynamicProperty(key, name, kind));
            }
        }
    }
}
