/*
 * Mines committed row changes of chosen Oracle tables over JDBC and hands them out as Kafka
 * Connect structs. start builds a row schema and an event schema per table, starts LogMiner on the
 * mining connection and prepares one query over V$LOGMNR_CONTENTS. Each poll reads up to 500 rows
 * from a result set kept open between calls, drops rows at or before the stored commit position,
 * and fills BEFORE/AFTER by tokenizing SQL_REDO through parseRedo, readPairs and readValue. poll
 * then returns the batch sorted by commit SCN and row id and stores its last position. close ends
 * LogMiner and closes both connections.
 */
package com.quaralia.cdc.oracle.logminer;

import com.quaralia.cdc.oracle.logminer.model.LogMinerEvent;
import com.quaralia.cdc.oracle.logminer.model.Offset;
import com.quaralia.cdc.oracle.logminer.model.Table;
import com.quaralia.core.utils.memory.RedisCacheUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A LogMiner session over JDBC. It mines the committed inserts, updates and deletes of the tables
 * it is started with, from sessionStartSCN on, and hands them out as events in commit order. A
 * change at or before lastsessionCommitSCN/lastRow_ID is skipped; with haveData false the change
 * at that very position is handed out again.
 */
public class LogMinerSession {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogMinerSession.class);

    /**
     * Most events one poll returns; a poll that returns fewer has read the result set to its end.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * Mines from the bound SCN, reads the dictionary from the online catalog, adds logs as they
     * appear, returns only committed changes, and keeps ROWID clauses out of SQL_REDO.
     */
    private static final String START_LOGMNR = "BEGIN DBMS_LOGMNR.START_LOGMNR(STARTSCN => ?, OPTIONS => "
            + "DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG + DBMS_LOGMNR.CONTINUOUS_MINE + DBMS_LOGMNR.COMMITTED_DATA_ONLY"
            + " + DBMS_LOGMNR.NO_ROWID_IN_STMT); END;";

    /** Quoted names, string literals, words, numbers and single characters of a redo statement. */
    private static final Pattern TOKEN = Pattern.compile(
            "\"((?:[^\"]|\"\")*)\"|'((?:[^']|'')*)'|([A-Za-z_][A-Za-z0-9_$#]*)|(-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)|(\\S)");

    private final LogMinerSourceConnectorConfig config;
    private final Connection connection;
    /**
     * The same object as connection when cdb.connection.url is blank; close compares them by
     * identity, so that connection is closed only once.
     */
    private final Connection miningConnection;

    /**
     * 0 means unset: start then reads the current SCN instead.
     */
    private Long sessionStartSCN = 0L;
    /**
     * Commit SCN of the last change handed out; it is bound as the query's lower limit only when
     * the result set is reopened.
     */
    private Long lastsessionCommitSCN = 0L;
    /**
     * Compared with ROW_ID as strings, not as numbers.
     */
    private String lastRow_ID = "0";
    /**
     * When true, a row exactly at the stored position counts as delivered and is skipped.
     */
    private boolean haveData = true;
    /**
     * "-1" means no Redis key, and start stores nothing.
     */
    private String oracleRedisKeyString = "-1";

    /** Per "OWNER.TABLE": the table, the schema of its BEFORE/AFTER images and of its events. */
    private final Map<String, Table> tables = new HashMap<>();
    /**
     * Filled only by start; keys are built as the query's SEG_OWNER || '.' || TABLE_NAME, so rows
     * can be looked up by them.
     */
    private final Map<String, Schema> rowSchemas = new HashMap<>();
    private final Map<String, Schema> eventSchemas = new HashMap<>();

    /**
     * Null until start runs with at least one table; poll returns an empty list while it is null.
     */
    private PreparedStatement miningStatement;
    /**
     * Kept open across polls, so a batch cut at BATCH_SIZE resumes at the next row; null makes the
     * next poll run the query again.
     */
    private ResultSet results;

    public LogMinerSession(LogMinerSourceConnectorConfig config) throws SQLException {
        this.config = config;
        connection = DriverManager.getConnection(config.getString("connection.url"),
                config.getString("connection.user"), config.getString("connection.password"));
        String cdbUrl = config.getString("cdb.connection.url");
        // A non-empty CDB URL gets its own connection with the CDB user and password; catalog
        // lookups stay on the first one.
        miningConnection = cdbUrl == null || cdbUrl.isEmpty() ? connection
                : DriverManager.getConnection(cdbUrl, config.getString("cdb.connection.user"),
                        config.getString("cdb.connection.password"));
    }

    /**
     * Every table the connection's user can see, named with the database's name.
     */
    public List<Table> getVisibleTables() throws SQLException {
        String databaseName;
        // V$DATABASE has one row; its NAME becomes the first part of every table's qualified name.
        try (PreparedStatement ps = connection.prepareStatement("SELECT NAME FROM V$DATABASE");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            databaseName = rs.getString(1);
        }
        List<Table> visible = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT OWNER, TABLE_NAME FROM ALL_TABLES ORDER BY OWNER, TABLE_NAME");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                visible.add(new Table(databaseName, rs.getString(1), rs.getString(2)));
            }
        }
        return visible;
    }

    /**
     * Starts LogMiner at sessionStartSCN (the current SCN when none was set) for the given tables.
     */
    public void start(Map<Table, Offset> state) throws SQLException {
        LOGGER.info("LogMiner session {} starting for {} tables", Version.getVersion(), state.size());
        // Only the keys of state are read; its Offset values play no part here.
        for (Table table : state.keySet()) {
            String name = table.getOwnerName() + "." + table.getTableName();
            tables.put(name, table);
            rowSchemas.put(name, rowSchema(table));
            // BEFORE and AFTER share the optional row schema, so either may be null in an event.
            eventSchemas.put(name, SchemaBuilder.struct().name(name)
                    .field("SCN", Schema.INT64_SCHEMA).field("COMMIT_SCN", Schema.INT64_SCHEMA)
                    .field("ROW_ID", Schema.STRING_SCHEMA).field("SEG_OWNER", Schema.STRING_SCHEMA)
                    .field("TABLE_NAME", Schema.STRING_SCHEMA).field("TIMESTAMP", Schema.STRING_SCHEMA)
                    .field("OPERATION", Schema.STRING_SCHEMA).field("SQL_REDO", Schema.STRING_SCHEMA)
                    .field("BEFORE", rowSchemas.get(name)).field("AFTER", rowSchemas.get(name)).build());
        }
        // The current SCN is used only when no start SCN was set before start.
        if (sessionStartSCN == 0L) {
            try (PreparedStatement ps = connection.prepareStatement("SELECT CURRENT_SCN FROM V$DATABASE");
                    ResultSet rs = ps.executeQuery()) {
                rs.next();
                sessionStartSCN = rs.getLong(1);
            }
        }
        // Publishes the SCN mining starts at under the key given by setOracleRedisKeyString.
        if (!"-1".equals(oracleRedisKeyString)) {
            new RedisCacheUtil().putByString(oracleRedisKeyString, String.valueOf(sessionStartSCN));
        }
        // With no tables LogMiner is not started and miningStatement stays null.
        if (tables.isEmpty()) {
            return;
        }
        // LogMiner's contents are visible only in the session that started it, so the query below
        // is prepared on the same connection.
        try (CallableStatement call = miningConnection.prepareCall(START_LOGMNR)) {
            call.setLong(1, sessionStartSCN);
            call.execute();
        }
        // Operation codes 1, 2 and 3 are insert, delete and update; the IN list gets one
        // placeholder per table, e.g. two tables give "IN (?, ?)".
        StringBuilder sql = new StringBuilder("SELECT SCN, COMMIT_SCN, TIMESTAMP, OPERATION, SEG_OWNER, TABLE_NAME,"
                + " ROW_ID, SQL_REDO FROM V$LOGMNR_CONTENTS WHERE OPERATION_CODE IN (1, 2, 3) AND COMMIT_SCN >= ?"
                + " AND SEG_OWNER || '.' || TABLE_NAME IN (");
        for (int i = 0; i < tables.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        miningStatement = miningConnection.prepareStatement(sql.append(")").toString());
        miningStatement.setFetchSize(Integer.parseInt(config.getString("db.fetch.size")));
        // Parameter 1 is the commit SCN poll binds; table names fill 2 onward in the map's
        // iteration order.
        int index = 2;
        for (String name : tables.keySet()) {
            miningStatement.setString(index++, name);
        }
    }

    /** NUMBER columns become optional FLOAT64 fields, all others optional strings. */
    private Schema rowSchema(Table table) throws SQLException {
        // Optional so that BEFORE or AFTER can be null; fields follow COLUMN_ID order.
        SchemaBuilder builder = SchemaBuilder.struct().optional();
        try (PreparedStatement ps = connection.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE FROM ALL_TAB_COLUMNS"
                + " WHERE OWNER = ? AND TABLE_NAME = ? ORDER BY COLUMN_ID")) {
            ps.setString(1, table.getOwnerName());
            ps.setString(2, table.getTableName());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Only the exact type name "NUMBER" maps to FLOAT64; e.g. DATE or FLOAT become
                    // strings.
                    builder.field(rs.getString(1), "NUMBER".equals(rs.getString(2)) ? Schema.OPTIONAL_FLOAT64_SCHEMA
                            : Schema.OPTIONAL_STRING_SCHEMA);
                }
            }
        }
        return builder.build();
    }

    /**
     * The next changes, in ascending order of commit SCN and row id; empty when none are new.
     */
    public List<LogMinerEvent> poll() throws SQLException {
        List<LogMinerEvent> events = new ArrayList<>();
        if (miningStatement == null) {
            return events;
        }
        // The query runs only when no result set is open, with the lower bound
        // lastsessionCommitSCN has at that moment.
        if (results == null) {
            miningStatement.setLong(1, lastsessionCommitSCN);
            results = miningStatement.executeQuery();
        }
        // Writes a literal ".0" after the seconds rather than the real fraction.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
        List<CommitOrderKey> order = new ArrayList<>();
        // Skipped rows don't count toward BATCH_SIZE.
        while (events.size() < BATCH_SIZE && results.next()) {
            long commitScn = results.getLong("COMMIT_SCN");
            String rowId = results.getString("ROW_ID");
            // Example: with position 100/"AAB" and haveData true, rows 99/any, 100/"AAA" and
            // 100/"AAB" are skipped and 100/"AAC" or 101/any kept; with haveData false 100/"AAB"
            // is kept too.
            int byRow = rowId.compareTo(lastRow_ID);
            if (commitScn < lastsessionCommitSCN
                    || (commitScn == lastsessionCommitSCN && (byRow < 0 || (byRow == 0 && haveData)))) {
                continue;
            }
            String name = results.getString("SEG_OWNER") + "." + results.getString("TABLE_NAME");
            Struct struct = new Struct(eventSchemas.get(name)).put("SCN", results.getLong("SCN"))
                    .put("COMMIT_SCN", commitScn).put("ROW_ID", rowId)
                    .put("SEG_OWNER", results.getString("SEG_OWNER")).put("TABLE_NAME", results.getString("TABLE_NAME"))
                    .put("TIMESTAMP", format.format(results.getTimestamp("TIMESTAMP")))
                    .put("OPERATION", results.getString("OPERATION")).put("SQL_REDO", results.getString("SQL_REDO"));
            parseRedo(struct, rowSchemas.get(name));
            // index is the event's place in events, so the sorted keys can be mapped back to their
            // events.
            order.add(new CommitOrderKey(String.valueOf(commitScn), rowId, events.size()));
            events.add(new LogMinerEvent(struct.schema(), struct, tables.get(name), new Offset(commitScn, rowId)));
        }
        if (events.size() < BATCH_SIZE) {
            // The mined contents were read to their end: the next poll queries them again.
            results.close();
            results = null;
        }
        if (events.isEmpty()) {
            return events;
        }
        // CommitOrderKey ranks the latest change first: walk it backwards for commit order.
        Collections.sort(order);
        List<LogMinerEvent> sorted = new ArrayList<>();
        // Example: keys "101" and "100" sort with "101" first; walking backwards yields 100, then
        // 101.
        for (int i = order.size() - 1; i >= 0; i--) {
            sorted.add(events.get(order.get(i).index));
        }
        // order.get(0) is the top-ranked key, i.e. the last event of the returned batch.
        lastsessionCommitSCN = Long.valueOf(order.get(0).commitscn);
        lastRow_ID = order.get(0).rowid;
        // The row just stored is skipped if it comes again.
        haveData = true;
        return sorted;
    }

    /**
     * Fills BEFORE and AFTER from SQL_REDO: an insert gives AFTER from its values, a delete gives
     * BEFORE from its where clause, an update gives BEFORE from its where clause and AFTER from
     * BEFORE with its set clause applied.
     */
    private static void parseRedo(Struct struct, Schema rowSchema) {
        List<String[]> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(struct.getString("SQL_REDO"));
        while (m.find()) {
            // Each token is {group, text}: 1 quoted name with doubled quotes undone, 2 string
            // literal with doubled apostrophes undone, 3 word, 4 number, 5 any other single
            // character.
            for (int group = 1; group <= 5; group++) {
                if (m.group(group) != null) {
                    String text = group == 1 ? m.group(1).replace("\"\"", "\"")
                            : group == 2 ? m.group(2).replace("''", "'") : m.group(group);
                    tokens.add(new String[] { String.valueOf(group), text });
                }
            }
        }
        String operation = struct.getString("OPERATION");
        Map<String, String> before = new LinkedHashMap<>();
        Map<String, String> after = new LinkedHashMap<>();
        // tokens.size() when the statement has no where clause.
        int where = indexOfWord(tokens, "where", 0);
        if ("INSERT".equals(operation)) {
            List<String> columns = new ArrayList<>();
            // into+4 is the "(" after into, owner, "." and table; the quoted names before the next
            // ")" are the columns.
            int i = indexOfWord(tokens, "into", 0) + 4;
            while (!")".equals(tokens.get(i)[1])) {
                if ("1".equals(tokens.get(i)[0])) {
                    columns.add(tokens.get(i)[1]);
                }
                i++;
            }
            // values+2 skips "values" and "(" to the first value; each value is followed by a
            // comma or ")", hence the +1 below.
            i = indexOfWord(tokens, "values", i) + 2;
            for (String column : columns) {
                String[] value = new String[1];
                i = readValue(tokens, i, value) + 1;
                after.put(column, value[0]);
            }
        } else {
            // Delete and update both take BEFORE from the where clause.
            readPairs(tokens, where + 1, before);
            if ("UPDATE".equals(operation)) {
                // AFTER starts as BEFORE, so columns the set clause leaves out keep their old
                // values.
                after.putAll(before);
                // The set clause ends at "where", where readPairs stops.
                readPairs(tokens, indexOfWord(tokens, "set", 0) + 1, after);
            }
        }
        struct.put("BEFORE", "INSERT".equals(operation) ? null : toStruct(before, rowSchema));
        struct.put("AFTER", "DELETE".equals(operation) ? null : toStruct(after, rowSchema));
    }

    /**
     * Finds a word token (group 3) from index from, ignoring case; returns tokens.size() when
     * absent.
     */
    private static int indexOfWord(List<String[]> tokens, String word, int from) {
        for (int i = from; i < tokens.size(); i++) {
            if ("3".equals(tokens.get(i)[0]) && tokens.get(i)[1].equalsIgnoreCase(word)) {
                return i;
            }
        }
        return tokens.size();
    }

    /** Reads `"COL" = value` and `"COL" IS NULL` pairs until the clause ends at "where" or ";". */
    private static void readPairs(List<String[]> tokens, int i, Map<String, String> values) {
        // Only a quoted name starts a pair; "=", "and" and other tokens are stepped over one at a
        // time.
        while (i < tokens.size() && !";".equals(tokens.get(i)[1]) && !"where".equalsIgnoreCase(tokens.get(i)[1])) {
            String[] token = tokens.get(i);
            if ("1".equals(token[0]) && i + 2 < tokens.size()) {
                String[] value = new String[1];
                // `"C" IS NULL` uses three tokens and stores null; `"C" = v` reads v two tokens
                // on, e.g. `"SAL" = 100` stores SAL -> "100".
                i = "IS".equalsIgnoreCase(tokens.get(i + 1)[1]) ? i + 3 : readValue(tokens, i + 2, value);
                values.put(token[1], value[0]);
            } else {
                i++;
            }
        }
    }

    /**
     * Columns missing from values stay null; FLOAT64 fields parse the text with Double.valueOf
     * (e.g. "1.5" -> 1.5), which throws NumberFormatException on non-numeric text.
     */
    private static Struct toStruct(Map<String, String> values, Schema rowSchema) {
        Struct struct = new Struct(rowSchema);
        for (org.apache.kafka.connect.data.Field field : rowSchema.fields()) {
            String value = values.get(field.name());
            struct.put(field, value == null || field.schema().type() != Schema.Type.FLOAT64 ? value
                    : (Object) Double.valueOf(value));
        }
        return struct;
    }

    /**
     * Reads one value at index i into value[0]: a literal, NULL, or a function such as TO_DATE whose
     * first literal is taken. Returns the index after it.
     */
    private static int readValue(List<String[]> tokens, int i, String[] value) {
        String[] token = tokens.get(i);
        // A word followed by "(" is a function call, e.g. F('x', 'y') gives "x".
        if ("3".equals(token[0]) && i + 1 < tokens.size() && "(".equals(tokens.get(i + 1)[1])) {
            int depth = 0;
            do {
                String text = tokens.get(i)[1];
                depth += "(".equals(text) ? 1 : ")".equals(text) ? -1 : 0;
                if (value[0] == null && ("2".equals(tokens.get(i)[0]) || "4".equals(tokens.get(i)[0]))) {
                    value[0] = text;
                }
                i++;
            } while (depth > 0 || "3".equals(tokens.get(i - 1)[0]));
            return i;
        }
        // A bare NULL word gives null; any other token gives its text, quotes already stripped.
        value[0] = "3".equals(token[0]) && "NULL".equalsIgnoreCase(token[1]) ? null : token[1];
        return i + 1;
    }

    /**
     * Closes the open result set, ends LogMiner if it was started, then the separate mining
     * connection if any, then the main one.
     */
    public void close() throws SQLException {
        if (results != null) {
            results.close();
        }
        if (miningStatement != null) {
            try (CallableStatement call = miningConnection.prepareCall("BEGIN DBMS_LOGMNR.END_LOGMNR; END;")) {
                call.execute();
            }
        }
        if (miningConnection != connection) {
            miningConnection.close();
        }
        connection.close();
    }

    /**
     * Must be set before start for the start SCN to be stored.
     */
    public void setOracleRedisKeyString(String oracleRedisKeyString) {
        this.oracleRedisKeyString = oracleRedisKeyString;
    }

    public void setHaveData(boolean haveData) {
        this.haveData = haveData;
    }

    public Long getSessionStartSCN() {
        return sessionStartSCN;
    }

    /**
     * Takes effect only before start; 0 makes start use the current SCN.
     */
    public void setSessionStartSCN(Long sessionStartSCN) {
        this.sessionStartSCN = sessionStartSCN;
    }

    /** The SCN the session mines from, which the last changes handed out were mined under. */
    public Long getLastSessionStartSCN() {
        return sessionStartSCN;
    }

    public Long getLastsessionCommitSCN() {
        return lastsessionCommitSCN;
    }

    /**
     * The row filter uses it at once, but the query bound only on the next reopen: before the
     * first poll or after one that read to the end.
     */
    public void setLastsessionCommitSCN(Long lastsessionCommitSCN) {
        this.lastsessionCommitSCN = lastsessionCommitSCN;
    }

    /**
     * Forms the skip position together with lastsessionCommitSCN.
     */
    public void setLastRow_ID(String lastRow_ID) {
        this.lastRow_ID = lastRow_ID;
    }
}
