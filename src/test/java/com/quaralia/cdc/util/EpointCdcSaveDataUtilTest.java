/*
 * Runs EpointCdcSaveDataUtil.SaveDataIDU against a MySQL database, cdc_test, and checks the rows
 * it leaves behind. It also checks how transValue renders Debezium time types and Oracle numbers.
 * apply recreates the table and replays operations given as triples: operation code, change JSON,
 * and the column reported as set to null. It then reads the table back sorted by its first two
 * columns. Each change JSON holds before_data and after_data images, and every field in them
 * carries a type and a value.
 */
package com.quaralia.cdc.util;

import static org.junit.Assert.assertEquals;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.database.DatabaseMeta;

public class EpointCdcSaveDataUtilTest {
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/cdc_test?useSSL=false";

    /**
     * ops is read three entries at a time, so its length must be a multiple of three. The setup
     * statements run after the table is dropped, so each call starts from scratch.
     */
    private static List<String> apply(String table, String keys, String[] ops, String... setup) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "cdc", "cdc");
                Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS cdc_test");
            s.execute("USE cdc_test");
            s.execute("DROP TABLE IF EXISTS " + table);
            for (String sql : setup) {
                s.execute(sql);
            }
            for (int i = 0; i < ops.length; i += 3) {
                HashMap<String, Integer> nullColumns = new HashMap<>();
                // A null third entry means no column is reported as nulled; otherwise the named
                // column maps to 1.
                if (ops[i + 2] != null) {
                    nullColumns.put(ops[i + 2], 1);
                }
                // The array follows the change-row layout: an empty first field (the binlog
                // position in captured rows), schema, table, operation, JSON, key fields, database
                // type, an empty field and the null-column map.
                EpointCdcSaveDataUtil.SaveDataIDU(new Object[] { "", "cdc_test", table, ops[i], ops[i + 1], keys, "mysql", "",
                    nullColumns }, CommonDao.getInstance(new DataSourceConfig(URL, "cdc", "cdc")),
                        new DatabaseMeta("t", "MySQL", "Native", "127.0.0.1", "cdc_test", "3306", "cdc", "cdc"));
            }
            // Ordering by two columns gives the keyless table's two id-1 rows a fixed order.
            try (ResultSet rs = s.executeQuery("SELECT * FROM " + table + " ORDER BY 1, 2")) {
                while (rs.next()) {
                    rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
                }
            }
        }
        return rows;
    }

    /**
     * Builds one image of id, name and note. id is written bare as a JSON number, while name and
     * note are quoted strings.
     */
    private static String image(String side, Object id, String name, String note) {
        return "\"" + side + "\":{\"id\":{\"type\":\"null:INT32\",\"value\":" + id + "},\"name\":{\"type\":\"null:STRING\","
                + "\"value\":\"" + name + "\"},\"note\":{\"type\":\"null:STRING\",\"value\":\"" + note + "\"}}";
    }

    /**
     * An update whose after image keeps note (as CDCEngine does) but lists it as set to null, and
     * one that changes no column.
     */
    private static final String[] OPS = {
        "U", "{" + image("before_data", 1, "a", "x") + "," + image("after_data", 1, "b", "x") + "}", "note",
        "U", "{" + image("before_data", 3, "a", "y") + "," + image("after_data", 3, "a", "y") + "}", null,
        "D", "{" + image("before_data", 2, "a", "y") + "," + image("after_data", 2, "a", "y") + "}", null };

    @Test
    public void updateAndDeleteFindTheRowByItsKeyFields() throws Exception {
        // Keyed by id: row 1 gets name b, and its note becomes null because the null map overrides
        // the after image. Row 3 is rewritten unchanged, and row 2 is deleted.
        assertEquals(Arrays.asList("1|b|null", "3|a|y"), apply("keyed", "id", OPS,
                "CREATE TABLE keyed(id INT PRIMARY KEY, name VARCHAR(9), note VARCHAR(9))",
                "INSERT INTO keyed VALUES (1, 'a', 'x'), (2, 'a', 'y'), (3, 'a', 'y')"));
    }

    @Test
    public void withoutKeyFieldsUpdateAndDeleteMatchEveryNonNullBeforeValue() throws Exception {
        // With no key fields, rows match on their before values. Only (1,a,x) matches the first
        // update, so (1,c,x) is untouched. The delete removes (2,a,y) but leaves (3,a,y).
        assertEquals(Arrays.asList("1|b|null", "1|c|x", "3|a|y"), apply("keyless", "", OPS,
                "CREATE TABLE keyless(id INT, name VARCHAR(9), note VARCHAR(9))",
                "INSERT INTO keyless VALUES (1, 'a', 'x'), (1, 'c', 'x'), (2, 'a', 'y'), (3, 'a', 'y')"));
    }

    @Test
    public void transValueRendersDebeziumDatesAndOracleNumbers() {
        // An INT32 Date counts days since the epoch; 19723 days renders as midnight in yyyy-MM-dd
        // HH:mm:ss form.
        assertEquals("2024-01-01 00:00:00", EpointCdcSaveDataUtil.transValue("io.debezium.time.Date:INT32", 19723, "mysql"));
        // Epoch milliseconds lose their fraction: the trailing 500 ms is cut, not rounded up.
        assertEquals("2024-01-01 00:00:01",
                EpointCdcSaveDataUtil.transValue("io.debezium.time.Timestamp:INT64", 1704067201500L, "mysql"));
        // A zoned timestamp keeps its own wall-clock time. Neither Z nor +08:00 shifts the hour,
        // and the .250 fraction is dropped.
        assertEquals("2024-01-01 10:00:00",
                EpointCdcSaveDataUtil.transValue("io.debezium.time.ZonedTimestamp:STRING", "2024-01-01T10:00:00Z", "mysql"));
        assertEquals("2024-01-01 10:00:00", EpointCdcSaveDataUtil.transValue("io.debezium.time.ZonedTimestamp:STRING",
                "2024-01-01T10:00:00.250+08:00", "mysql"));
        // For oracle, a FLOAT64 becomes a BigDecimal matching its decimal text, and a whole value
        // loses its .0. assertEquals on BigDecimal compares scale too, so 12345678901 must carry
        // no fraction.
        assertEquals(new BigDecimal("12.7"), EpointCdcSaveDataUtil.transValue("null:FLOAT64", 12.7, "oracle"));
        assertEquals(new BigDecimal("12345678901"), EpointCdcSaveDataUtil.transValue("null:FLOAT64", 12345678901.0, "oracle"));
        // For mysql, the Double comes back unconverted.
        assertEquals(12.7, EpointCdcSaveDataUtil.transValue("null:FLOAT64", 12.7, "mysql"));
        // A null value stays null instead of being rendered.
        assertEquals(null, EpointCdcSaveDataUtil.transValue("io.debezium.time.Date:INT32", null, "mysql"));
    }
}
