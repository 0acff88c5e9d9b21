/*
 * Answers the connector task's offset requests from one fixed position or from the Kafka Connect
 * offset store. The start-position string is parsed once in the constructor. When it parses,
 * offset and offsets ignore the store and return that same map for every partition. Otherwise both
 * delegate to an OffsetStorageReaderImpl built over the given backing store, namespace and
 * converters.
 */
package com.quaralia.cdc.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.storage.Converter;
import org.apache.kafka.connect.storage.OffsetBackingStore;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.apache.kafka.connect.storage.OffsetStorageReaderImpl;

/**
 * The offset reader CDCEngine hands the connector task. A start position "mysql:file,pos" or
 * "mssql:commit_lsn,change_lsn" is answered as that connector's start offset for every partition;
 * without one, the offsets come from the offset store.
 */
public class EpointOffsetStorageReaderImpl implements OffsetStorageReader {
    private final OffsetStorageReader storeReader;

    /**
     * Null when startPos is null or has neither prefix.
     */
    private final Map<String, Object> startOffset;

    public EpointOffsetStorageReaderImpl(OffsetBackingStore backingStore, String namespace, Converter keyConverter,
            Converter valueConverter, String startPos) {
        storeReader = new OffsetStorageReaderImpl(backingStore, namespace, keyConverter, valueConverter);
        startOffset = toOffset(startPos);
    }

    /**
     * "mysql:bin.000003,1540" gives {file=bin.000003, pos=1540}; "mssql:c,x" gives {commit_lsn=c,
     * change_lsn=x}; anything else gives null.
     */
    private static Map<String, Object> toOffset(String startPos) {
        if (startPos == null) {
            return null;
        }
        Map<String, Object> offset = new HashMap<>();
        if (startPos.startsWith("mysql:")) {
            // Splits the text after the prefix on commas; a missing second part throws
            // ArrayIndexOutOfBoundsException, and a non-numeric pos throws NumberFormatException.
            String[] parts = startPos.substring(6).split(",");
            offset.put("file", parts[0]);
            offset.put("pos", Long.parseLong(parts[1]));
        } else if (startPos.startsWith("mssql:")) {
            String[] parts = startPos.substring(6).split(",");
            offset.put("commit_lsn", parts[0]);
            offset.put("change_lsn", parts[1]);
        } else {
            return null;
        }
        return offset;
    }

    @Override
    public <T> Map<String, Object> offset(Map<String, T> partition) {
        return startOffset != null ? startOffset : storeReader.offset(partition);
    }

    @Override
    public <T> Map<Map<String, T>, Map<String, Object>> offsets(Collection<Map<String, T>> partitions) {
        if (startOffset == null) {
            return storeReader.offsets(partitions);
        }
        // Every partition key maps to the same startOffset instance.
        Map<Map<String, T>, Map<String, Object>> offsets = new HashMap<>();
        for (Map<String, T> partition : partitions) {
            offsets.put(partition, startOffset);
        }
        return offsets;
    }
}
