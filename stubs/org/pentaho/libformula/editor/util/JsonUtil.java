// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
package org.pentaho.libformula.editor.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
    public static Object jsonToObject(String json, Class<?> type) {
        return JSON.parseObject(json, type);
    }
}
