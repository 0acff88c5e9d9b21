/*
 * Checks how CDCEngine.init qualifies the configured table list for each database type, and how
 * filterTables then applies the list to Oracle tables. Each call to qualified gets its own batch
 * number, and it reads the stored list back from Redis through RedisCacheUtil.
 */
package com.quaralia.cdc;

import static org.junit.Assert.assertEquals;

import com.quaralia.cdc.CDCEngine.DBType;
import com.quaralia.cdc.oracle.logminer.model.Table;
import com.quaralia.core.utils.memory.RedisCacheUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CDCEngineTest {

    /** The table list init stores for the batch, after qualifying it. */
    private static String qualified(CDCEngine engine, DBType type, String tables, String whitelist) throws Exception {
        // nanoTime gives every call a new batch, so a key written by an earlier call is never read
        // back by mistake.
        String batch = String.valueOf(System.nanoTime());
        engine.init(type, "127.0.0.1", 1, "orcl", "scott", "tiger", tables, whitelist, "job_" + batch, null, null, null);
        // The key suffix follows the type: mysql gives Mysql, oracle gives Oracle, and any other
        // type gives SqlServer. For batch 123 and oracle, init receives job_123 and the key read
        // is cdc-123_OracleWhitelist.
        String kind = type == DBType.mysql ? "Mysql" : type == DBType.oracle ? "Oracle" : "SqlServer";
        return new RedisCacheUtil().getByString("cdc-" + batch + "_" + kind + "Whitelist");
    }

    @Test
    public void initQualifiesTheTableList() throws Exception {
        CDCEngine engine = new CDCEngine();
        // With no list, mysql falls back to every table of the database, orcl.*. The list a;b is
        // split and prefixed, while the already qualified x.a,x.b is kept as it is and joined with
        // commas.
        assertEquals("orcl.*", qualified(engine, DBType.mysql, null, null));
        assertEquals("orcl.a,orcl.b", qualified(engine, DBType.mysql, "a;b", null));
        assertEquals("x.a,x.b", qualified(engine, DBType.mysql, "x.a,x.b", null));
        // Oracle upper-cases named tables and prefixes database and user, but its all-tables
        // default stays lower case. A given whitelist replaces the table list entirely.
        assertEquals("ORCL.SCOTT.A,ORCL.SCOTT.B", qualified(engine, DBType.oracle, "a;b", null));
        assertEquals("orcl.scott.*", qualified(engine, DBType.oracle, null, null));
        assertEquals("ORCL.HR.*", qualified(engine, DBType.oracle, "a;b", "ORCL.HR.*"));
        // SQL Server prefixes dbo rather than the database name.
        assertEquals("dbo.a,dbo.b", qualified(engine, DBType.msSQL, "a;b", null));
    }

    private static List<String> filtered(String tables, String whitelist) throws Exception {
        CDCEngine engine = new CDCEngine();
        // Called only for init's side effect, which filterTables relies on.
        qualified(engine, DBType.oracle, tables, whitelist);
        List<String> names = new ArrayList<>();
        for (Table table : engine.filterTables(Arrays.asList(new Table("ORCL", "SCOTT", "A"),
                new Table("ORCL", "SCOTT", "B"), new Table("ORCL", "HR", "A")))) {
            names.add(table.getQualifiedName());
        }
        return names;
    }

    @Test
    public void theOracleWhiteListKeepsTheNamedTablesOrAllOfAnOwner() throws Exception {
        assertEquals(Arrays.asList("ORCL.SCOTT.A"), filtered("a", null));
        assertEquals(Arrays.asList("ORCL.SCOTT.A", "ORCL.SCOTT.B"), filtered(null, null));
        // The whitelist overrides the list a: it names SCOTT.B and every HR table, so SCOTT.A is
        // dropped.
        assertEquals(Arrays.asList("ORCL.SCOTT.B", "ORCL.HR.A"), filtered("a", "ORCL.SCOTT.B,ORCL.HR.*"));
    }
}
