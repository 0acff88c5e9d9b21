package com.quaralia.cdc.oracle.logminer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The LogMiner settings CDCEngine.init builds: connection, CDB connection, white list, fetch size.
 */
public class LogMinerSourceConnectorConfig {
    private final Map<String, String> props;

    public LogMinerSourceConnectorConfig(Map<String, String> props) {
        this.props = props;
    }

    public String getString(String key) {
        return props.get(key);
    }

    /**
     * A comma-separated setting as a list of trimmed entries; empty when the setting is blank.
     */
    public List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        String value = props.get(key);
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }
}
