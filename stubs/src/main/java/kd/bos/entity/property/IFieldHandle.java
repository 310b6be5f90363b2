// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {
    FilterField createFilterField(MainEntityType entityType, String fieldName);

    List<FilterField> createFilterFields(MainEntityType entityType);
}
