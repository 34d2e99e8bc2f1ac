/*
 * Stand-in for the platform's form data model: header values, entries and their rows.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String field);

    Object getValue(String field, int row);

    void setValue(String field, Object value);

    void setValue(String field, Object value, int row);

    void setItemValueByNumber(String field, String number);

    void beginInit();

    void endInit();

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    void deleteEntryRow(String entry, int row);

    void deleteEntryData(String entry);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    int createNewEntryRow(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryCurrentRowIndex(String entry);
}
