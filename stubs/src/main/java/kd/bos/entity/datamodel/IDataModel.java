// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int getEntryRowCount(String entry);

    int createNewEntryRow(String entry);

    void deleteEntryData(String entry);

    void deleteEntryRows(String entry, int[] rows);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryCurrentRowIndex(String entry);
}
