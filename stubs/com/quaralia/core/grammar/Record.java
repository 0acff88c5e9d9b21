// Stand-in for the maker's framework record: an ordered map of column name to value.
package com.quaralia.core.grammar;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Record {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public int size() {
        return values.size();
    }
}
