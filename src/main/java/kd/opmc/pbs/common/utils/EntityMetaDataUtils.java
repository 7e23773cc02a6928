/*
 * Reads entity metadata: the display name of a combo field's item.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * @description: 实体元数据工具
 */
public class EntityMetaDataUtils {

    /** The display name of the item with that value of the combo field, or the value itself when the field has no such item. */
    public static String getEntityComboFieldItemName(String entityName, String fieldName, String value) {
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityName).getProperty(fieldName);
        return property == null ? value : property.getComboItems().getOrDefault(value, value);
    }
}
