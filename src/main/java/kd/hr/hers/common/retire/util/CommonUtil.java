/*
 * Flattens a DynamicObject into a name-to-value map, reducing reference fields to their primary
 * key and optionally stripping a field-name prefix from the keys.
 */
package kd.hr.hers.common.retire.util;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 离退休公共工具
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 将动态对象展开为 字段名 -> 值 的映射，引用字段取其主键
     */
    public static HashMap<String, Object> parserDynamicObject(DynamicObject dy) {
        return parserDynamicObject(dy, null);
    }

    /**
     * 同上；字段名以 prefix 开头时去掉该前缀，例如前缀 "empposrel." 时 "empposrel.company" 变为
     * "company"，使键与单据字段同名。其余字段名保持不变。
     */
    public static HashMap<String, Object> parserDynamicObject(DynamicObject dy, String prefix) {
        HashMap<String, Object> result = new HashMap<>(16);
        if (dy == null) {
            return result;
        }
        for (IDataEntityProperty property : dy.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = dy.get(name);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            String key = name;
            // Only a name longer than the prefix is cut, so a field named exactly the prefix keeps
            // its name. If a cut key equals another field's name, whichever comes later in
            // getProperties() overwrites the other.
            if (prefix != null && !prefix.isEmpty() && name.startsWith(prefix) && name.length() > prefix.length()) {
                key = name.substring(prefix.length());
            }
            result.put(key, value);
        }
        return result;
    }
}
