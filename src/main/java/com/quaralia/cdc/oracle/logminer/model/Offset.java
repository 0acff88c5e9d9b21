package com.quaralia.cdc.oracle.logminer.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A position in the mined redo: the commit SCN of a change and the row id it touched.
 */
public class Offset {
    public static final Offset DEFAULT_OFFSET = new Offset(0L, "0");

    private final Long commitScn;
    private final String rowId;

    public Offset(Long commitScn, String rowId) {
        this.commitScn = commitScn;
        this.rowId = rowId;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("COMMIT_SCN", commitScn);
        map.put("ROW_ID", rowId);
        return map;
    }
}
