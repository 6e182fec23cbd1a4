// Stand-in for the host platform: the rows of an entry, or a list of data objects of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final MainEntityType dynamicObjectType;

    /**
     * The parent object is not kept: nothing here reads it.
     */
    public DynamicObjectCollection(MainEntityType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public MainEntityType getDynamicObjectType() {
        return dynamicObjectType;
    }
}
