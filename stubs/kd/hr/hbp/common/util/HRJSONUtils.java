// Stand-in for the host platform: JSON text to and from objects, over fastjson.
package kd.hr.hbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.dataentity.entity.DynamicObject;

public class HRJSONUtils {
    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The JSON text as an object of the class; null for empty text. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** A custom parameter (number or numeric text) as a long; 0 when missing. */
    public static long getLongValOfCustomParam(Object value) {
        return DynamicObject.toLong(value);
    }
}
