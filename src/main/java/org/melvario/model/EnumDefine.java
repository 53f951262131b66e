/*
 * Enum definition data: besides the code, name and description from Define, it maps each item code
 * to that item's field map, in insertion order.
 */
package org.melvario.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * YoEnumDefine<br>
 */
public class EnumDefine extends Define {

    private LinkedHashMap<String, Map<String, String>> item;

    public LinkedHashMap<String, Map<String, String>> getItem() {
        return item;
    }

    @Override
    public String toString() {
        // Shows only the item codes, not the item fields, and needs the item map to be non-null.
        return "YoEnumDefine{" +
                "code='" + this.getCode() + '\'' +
                ", name='" + this.getName() + '\'' +
                ", desc='" + this.getDesc() + '\'' +
                ", item='" + this.item.keySet() + '\'' +
                '}';
    }
}
