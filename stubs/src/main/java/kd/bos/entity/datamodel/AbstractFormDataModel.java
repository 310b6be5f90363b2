// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;

/**
 * The data of an open form: a header row and the rows of each entry, typed by the form's
 * fields. While initialising (beginInit/endInit) setValue fires no change; otherwise a real
 * change (null and "" differ) is reported to the listener at once.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> listener;
    private final DynamicObject head;
    private final Map<String, DynamicObjectCollection> entries = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    protected AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        this.head = newRow(type);
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type) {
                entries.put(entity.getName(), new DynamicObjectCollection());
            }
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return head;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        DynamicObjectCollection rows = entry(entry);
        for (Object[] row : values.getRows()) {
            DynamicObject obj = newRow(type.getAllEntities().get(entry));
            for (int i = 0; i < values.getFields().size(); i++) {
                String key = values.getFields().get(i);
                obj.set(key, convert(prop(key), row[i]));
            }
            rows.add(obj);
        }
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(prop(key)));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject obj = target(prop(key), row);
        return obj == null ? null : obj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(prop(key)));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty prop = prop(key);
        DynamicObject obj = target(prop, row);
        if (obj == null) {
            throw new IndexOutOfBoundsException(key + ": no row " + row);
        }
        Object newValue = convert(prop, value);
        Object oldValue = obj.get(key);
        if (Objects.equals(pk(oldValue), pk(newValue))) {
            return;
        }
        obj.set(key, newValue);
        if (initDepth == 0) {
            listener.accept(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(row, oldValue, newValue)}));
        }
    }

    @Override
    public int getEntryRowCount(String entry) {
        return entry(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = entry(entry);
        rows.add(newRow(type.getAllEntities().get(entry)));
        currentRows.put(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    /** Adds a copy of the focused row after the last row. */
    public int copyEntryRow(String entry) {
        DynamicObjectCollection rows = entry(entry);
        int current = getEntryCurrentRowIndex(entry);
        DynamicObject copy = new DynamicObject();
        copy.getValues().putAll(rows.get(current).getValues());
        rows.add(copy);
        currentRows.put(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entry) {
        entry(entry).clear();
        currentRows.put(entry, -1);
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection collection = entry(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            collection.remove(sorted[i]);
        }
        currentRows.put(entry, Math.min(getEntryCurrentRowIndex(entry), collection.size() - 1));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return entry(entry);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        entry(entry);
        return currentRows.getOrDefault(entry, -1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        entry(entry);
        currentRows.put(entry, row);
    }

    public DynamicProperty prop(String key) {
        for (EntityType entity : type.getAllEntities().values()) {
            IDataEntityProperty prop = entity.getFields().get(key);
            if (prop != null) {
                return (DynamicProperty) prop;
            }
        }
        throw new IllegalArgumentException("form has no field " + key);
    }

    private DynamicObjectCollection entry(String entry) {
        DynamicObjectCollection rows = entries.get(entry);
        if (rows == null) {
            throw new IllegalArgumentException("form has no entry " + entry);
        }
        return rows;
    }

    private int currentRow(DynamicProperty prop) {
        return prop.getParent() == type ? 0 : getEntryCurrentRowIndex(prop.getParent().getName());
    }

    private DynamicObject target(DynamicProperty prop, int row) {
        if (prop.getParent() == type) {
            return head;
        }
        DynamicObjectCollection rows = entry(prop.getParent().getName());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private static DynamicObject newRow(EntityType entity) {
        DynamicObject row = new DynamicObject();
        for (IDataEntityProperty prop : entity.getFields().values()) {
            String kind = ((DynamicProperty) prop).getKind();
            row.set(prop.getName(), "text".equals(kind) || "combo".equals(kind) ? "" : convert((DynamicProperty) prop, null));
        }
        return row;
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The value in the field's type: text and combo keep strings, boolean and integer take false and 0 for null. */
    private static Object convert(DynamicProperty prop, Object value) {
        switch (prop.getKind()) {
            case "boolean":
                return value instanceof String ? Boolean.valueOf((String) value) : Boolean.TRUE.equals(value);
            case "integer":
            case "seq":
                return value == null || "".equals(value) ? 0 : value instanceof Number
                        ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "basedata":
            case "billtype":
                if (value == null || "".equals(value) || value instanceof DynamicObject) {
                    return "".equals(value) ? null : value;
                }
                return lookup((BasedataProp) prop, value);
            default:
                return value == null ? null : value.toString();
        }
    }

    /** A basedata value by primary key; bill types are the bills in the metadata store. */
    private static DynamicObject lookup(BasedataProp prop, Object pk) {
        // In this stub the object is built from the key alone: id, number and name all take the
        // key, and only a bill type's name comes from the metadata store. The platform's model
        // instead reads the basedata record with that key, so any other field of that record is
        // missing here.
        DynamicObject obj = new DynamicObject();
        obj.set("id", pk);
        obj.set("number", pk);
        obj.set("name", "billtype".equals(prop.getBaseEntityId())
                ? EntityMetadataCache.getDataEntityType(pk.toString()).getDisplayName().toString() : pk);
        return obj;
    }
}
