/*
 * Carries one mined change to the host: the struct and its schema as poll builds them, a partition
 * keyed by the table's qualified name, and the offset as a commit SCN/row id map.
 */
package com.quaralia.cdc.oracle.logminer.model;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;

/**
 * One mined change: its value struct, and where it came from (the table) and stands (its offset).
 */
public class LogMinerEvent {
    private final Schema schema;
    private final Struct struct;
    private final Table table;
    private final Offset offset;

    public LogMinerEvent(Schema schema, Struct struct, Table table, Offset offset) {
        this.schema = schema;
        this.struct = struct;
        this.table = table;
        this.offset = offset;
    }

    public Schema getSchema() {
        return schema;
    }

    public Struct getStruct() {
        return struct;
    }

    public Map<String, String> getPartition() {
        // One partition per table, e.g. {TABLE=ORCL.SCOTT.EMP}.
        return Collections.singletonMap("TABLE", table.getQualifiedName());
    }

    public Map<String, Object> getOffset() {
        return offset.toMap();
    }
}
