// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

/**
 * A basedata field "f": its filter fields are the basedata's own fields as "f.name"; its id is
 * kept by the ref id property "f_id". baseEntity "billtype" refers to the bills in the store.
 */
public class BasedataProp extends DynamicProperty implements IBasedataField {
    private final String baseEntity;
    private final DynamicProperty refIdProp;

    public BasedataProp(String name, LocaleString displayName, String kind, String baseEntity) {
        super(name, displayName, kind);
        this.baseEntity = baseEntity;
        this.refIdProp = new DynamicProperty(name + "_id", displayName, "id");
    }

    public String getBaseEntityId() {
        return baseEntity;
    }

    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    /** Path between the field and a basedata field: "." here, ".fbasedataid." for multi-select. */
    protected String subFieldPath() {
        return ".";
    }

    @Override
    public List<FilterField> createFilterFields(MainEntityType entityType) {
        List<FilterField> list = new ArrayList<>();
        MainEntityType base = EntityMetadataCache.getDataEntityType(baseEntity);
        for (IDataEntityProperty prop : base.getFields().values()) {
            DynamicProperty sub = (DynamicProperty) prop;
            FilterField field = new FilterField(entityType, this, this, getName() + subFieldPath() + sub.getName(),
                    new LocaleString(getDisplayName() + "." + sub.getDisplayName()));
            field.setFieldProp(sub);
            list.add(field);
        }
        return list;
    }
}
