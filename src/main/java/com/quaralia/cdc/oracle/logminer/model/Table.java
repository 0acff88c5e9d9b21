package com.quaralia.cdc.oracle.logminer.model;

import java.util.Set;

/**
 * A table as a white list names it: database, owner and table, e.g. "ORCL.SCOTT.EMP".
 */
public class Table {
    private final String databaseName;
    private final String ownerName;
    private final String tableName;

    public Table(String databaseName, String ownerName, String tableName) {
        this.databaseName = databaseName;
        this.ownerName = ownerName;
        this.tableName = tableName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getQualifiedName() {
        return databaseName + "." + ownerName + "." + tableName;
    }

    /**
     * True when the list names this table or all tables of its owner ("ORCL.SCOTT.*"), ignoring
     * case as Oracle does for unquoted names; a null list matches every table.
     */
    public boolean matches(Set<String> whiteList) {
        if (whiteList == null) {
            return true;
        }
        for (String entry : whiteList) {
            if (entry.equalsIgnoreCase(getQualifiedName())
                    || entry.equalsIgnoreCase(databaseName + "." + ownerName + ".*")) {
                return true;
            }
        }
        return false;
    }
}
