/*
 * Captures row changes from MySQL, Oracle or SQL Server and turns each change into a flat Object[]
 * row. Oracle is read through a LogMiner session; MySQL and SQL Server run Debezium connectors
 * in-process as Kafka Connect source tasks. Calls go init, then start with an optional saved
 * position, then poll repeatedly, then stop, and dbType picks the branch taken in each. init
 * builds the table list, stores it in Redis and prepares the source configuration; start opens the
 * source, searching the MySQL binlog first for a usable start event. poll fills the slots getMeta
 * names and, for MySQL and SQL Server, appends ",2" to rows that match or precede the saved
 * position kept by start; mysqlconfig and mycount are static, so every instance shares them.
 */
package com.quaralia.cdc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.quaralia.cdc.oracle.logminer.LogMinerSession;
import com.quaralia.cdc.oracle.logminer.LogMinerSourceConnectorConfig;
import com.quaralia.cdc.oracle.logminer.model.LogMinerEvent;
import com.quaralia.cdc.oracle.logminer.model.Offset;
import com.quaralia.cdc.oracle.logminer.model.Table;
import com.quaralia.cdc.util.EpointCdcSaveDataUtil;
import com.quaralia.cdc.util.EpointOffsetStorageReaderImpl;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;

import io.debezium.config.Configuration;
import io.debezium.config.Field;
import io.debezium.connector.mysql.MySqlJdbcContext;
import io.debezium.embedded.spi.OffsetCommitPolicy;
import io.debezium.jdbc.JdbcConnection;
import io.debezium.relational.history.FileDatabaseHistory;
import io.debezium.relational.history.MemoryDatabaseHistory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.runtime.WorkerConfig;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.Converter;
import org.apache.kafka.connect.storage.FileOffsetBackingStore;
import org.apache.kafka.connect.storage.OffsetBackingStore;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import test.TestMysql;
import test.TestSqlServer;

public class CDCEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(CDCEngine.class);

    /**
     * Handed to the LogMinerSession in start through setOracleRedisKeyString; it stays "-1" unless
     * a caller sets it before start.
     */
    public String oracleRedisKey = "-1";

    public String getOracleRedisKey() {
        return oracleRedisKey;
    }

    public void setOracleRedisKey(String oracleRedisKey) {
        this.oracleRedisKey = oracleRedisKey;
    }

    /**
     * Chooses the branch taken in init, start, poll and stop; it is set by init, so init must run
     * before any of the others.
     */
    public static enum DBType {
        mysql, oracle, msSQL
    }

    /**
     * 
     * 数据库类型
     * 
     */
    public DBType dbType;

    /**
     * 
     * 计数器
     * 
     */
    static int totalCount = 0;
    /**
     * Static total of records received by every poll of every instance, including records that
     * poll later skips without making a row.
     */
    public static int mycount = 0;

    /**
     * 
     * oracle配置参数
     * 
     */
    Properties oraclep = new Properties();

    /**
     * Built only by the Oracle branch of init; poll reads its "topic" and filterTables reads its
     * "table.whitelist".
     */
    private LogMinerSourceConnectorConfig oracleconfig;
    /**
     * Created anew by each Oracle start, read by poll for new events and the session start SCN,
     * and closed by stop.
     */
    private LogMinerSession session;

    public LogMinerSession getSession() {
        return session;
    }

    public void setSession(LogMinerSession session) {
        this.session = session;
    }

    /**
     * Every table the session reports as visible; filteredTables keeps those matching the
     * whitelist, and state maps each of them to its starting offset.
     */
    public List<Table> tables;
    public List<Table> filteredTables;
    Map<Table, Offset> state;

    /**
     * 
     * mysql配置参数
     * 
     */

    public static Configuration mysqlconfig;// mysql配置信息

    /**
     * Set when the saved MySQL position ends in ",1". It changes which rows poll() marks with
     * ",2".
     */
    public boolean mysqlFlag = false;
    /**
     * The saved MySQL position with its "mysql," prefix removed, in the form "file,pos#currentPos"
     * with an optional ",1"; empty when start got no position.
     */
    public String startMysqlPos = "";

    /**
     * 
     * sqlserver配置参数
     * 
     */
    Configuration sqlserverconfig;
    /**
     * Set from a trailing "1" in the saved SQL Server position; with it, poll marks only rows
     * strictly before startMssqlPos, and without it, rows equal to it as well.
     */
    public boolean mssqlFlag = false;
    /**
     * The saved "commit_lsn,change_lsn" pair, compared as a string against each SQL Server row
     * position in poll.
     */
    public String startMssqlPos = "";
    /**
     * 批次流水号
     */
    String batchid;

    String lastMs;

    /**
     * 初始化方法
     *
     * @param type   数据库类型
     * @param hosts  数据库ip
     * @param port   数据库端口
     * @param dbName 数据库名称
     * @param tables 表名
     */
    public void init(DBType type, String hosts, int port, String dbName, String user, String password, String tables,
            String whitelist,
            String batchid, String oracleServiceName, String oracleUsername, String oraclePassword) throws IOException {
        // Each branch below reads batchid.split("_")[1], so the batch id must contain an
        // underscore; for "job_42_x" the Redis keys and the MySQL history file use "42".
        this.batchid = batchid;
        this.dbType = type;

        // A null table list means every table of the database ("shop.*" for dbName "shop"); names
        // without a dot are split on ";" and qualified, so "a;b" becomes "shop.a,shop.b". A list
        // that already contains a dot is used unchanged, and the whitelist argument plays no part
        // for MySQL.
        if (dbType == DBType.mysql) {
            if (tables == null) {
                tables = new StringBuilder().append(dbName).append(".").append("*").toString();
            } else if (!tables.contains(".")) {
                StringBuffer buff = new StringBuffer();
                String[] ss = tables.split(";");
                for (String str : ss) {
                    buff.append(dbName + "." + str + ",");
                }
                tables = StringUtil.trimEnd(buff.toString(), ",");
            }
            // The final list also feeds table.whitelist below, and stripping every ".suffix" from
            // it gives database.whitelist, so "shop.a,shop.b" yields "shop,shop".
            // database.server.id is the current time in milliseconds minus a random amount below
            // one billion.
            new RedisCacheUtil().putByString("cdc-" + batchid.split("_")[1] + "_" + "MysqlWhitelist", tables);
            // The connector name gets a random suffix from 1000 to 9999. Offsets live only in
            // memory; the schema history of a batch is kept between its runs in
            // "cdc-42-history.dat". snapshot.mode "never" starts streaming without reading
            // existing rows.
            mysqlconfig = Configuration.empty().withSystemProperties(Function.identity()).edit()
                    .with("connector.class", "io.debezium.connector.mysql.MySqlConnector")
                    .with("name",
                            dbName + (int) (Math.random() * 9 * 1000 + 1000))

                    .with("database.server.name", dbName)
                    .with("database.server.id",
                            System.currentTimeMillis() - (int) (Math.random() * 1000000000))
                    .with("offset.storage", "org.apache.kafka.connect.storage.MemoryOffsetBackingStore")
                    .with("database.history",
                            FileDatabaseHistory.class
                                    .getName())
                    .with("database.history.file.filename", "cdc-" + batchid.split("_")[1] + "-history.dat")
                    .with("schemas.enable", false)
                    .with("database.hostname", hosts)
                    .with("database.port", port)
                    .with("database.user", user)
                    .with("database.password", password)
                    .with("database.autoReconnect", "true")
                    .with("max.queue.size",
                            1024)
                    .with("max.batch.size",
                            512)
                    .with("snapshot.mode", "never")
                    .with("database.whitelist", tables.replaceAll("\\.[^,]*", ""))
                    .with("table.whitelist", tables)
                    .with("batchid", batchid)
                    .build();
            // "%2B8" is the URL-encoded "+8", so the JDBC URL asks the driver for GMT+8; the URL,
            // user and password are kept in fields next to the Debezium settings.
            connectionUrl = "jdbc:mysql://" + hosts + ":" + port + "/" + dbName
                    + "?useSSL=false&serverTimezone=GMT%2B8";
            username = user;
            passwd = password;
        } else if (dbType == DBType.oracle) {
            // Oracle names have three parts: with dbName "ORCL" and user "APP", a null list
            // becomes "ORCL.APP.*", and "a;b" becomes "ORCL.APP.A,ORCL.APP.B" because only the
            // built list is upper-cased.
            if (tables == null) {
                tables = new StringBuilder().append(dbName).append(".").append(user).append(".").append("*")
                        .toString();
            } else if (!tables.contains(".")) {
                StringBuffer buff = new StringBuffer();
                String[] ss = tables.split(";");
                for (String str : ss) {
                    buff.append(dbName + "." + user + "." + str + ",");
                }
                tables = StringUtil.trimEnd(buff.toString(), ",").toUpperCase();
            }
            // A non-null whitelist replaces whatever list was built above, and that is the value
            // cached in Redis and given to table.whitelist.
            if (whitelist != null) {
                tables = whitelist;
            }
            new RedisCacheUtil().putByString("cdc-" + batchid.split("_")[1] + "_" + "OracleWhitelist", tables);
            // LogMinerSourceConnectorConfig takes a Map<String, String>, so the Properties entries
            // are copied into this map further down; every value set here is a String, which keeps
            // the casts there valid.
            Map<String, String> props = new HashMap<>();
            oraclep.setProperty("name", "logminer");
            // With CDB credentials the main URL uses the "/name" service form with dbName, and the
            // CDB URL uses the ":SID" form with oracleServiceName. Without them, the main URL uses
            // the ":SID" form with dbName and the CDB entries are empty strings.
            if (oracleUsername != null) {
                oraclep.setProperty("connection.url", "jdbc:oracle:thin:@" + hosts + ":" + port + "/" + dbName);
                oraclep.setProperty("cdb.connection.url", "jdbc:oracle:thin:@" + hosts + ":" + port + ":"
                        + oracleServiceName);
                oraclep.setProperty("cdb.connection.user", oracleUsername);
                oraclep.setProperty("cdb.connection.password", oraclePassword);
            } else {
                oraclep.setProperty("connection.url", "jdbc:oracle:thin:@" + hosts + ":" + port + ":" + dbName);
                oraclep.setProperty("cdb.connection.url", "");
                oraclep.setProperty("cdb.connection.user", "");
                oraclep.setProperty("cdb.connection.password", "");
            }
            oraclep.setProperty("connection.user", user);
            oraclep.setProperty("connection.password", password);
            oraclep.setProperty("db.fetch.size", "1");
            // 白名单设置
            oraclep.setProperty("table.whitelist", tables);
            oraclep.setProperty("table.blacklist", "");
            oraclep.setProperty("topic", "testdb.events");
            oraclep.setProperty("topic.prefix", "");
            oraclep.setProperty("parse.dml.data", "true");
            oraclep.setProperty("scn", "current");
            oraclep.setProperty("dialect", "single");
            oraclep.setProperty("batchid", batchid);
            // oraclep is a field, so a second init on the same instance overwrites these keys
            // rather than starting from an empty set.
            Set<Map.Entry<Object, Object>> entrySet = oraclep.entrySet();
            for (Map.Entry<Object, Object> entry : entrySet) {
                props.put((String) entry.getKey(), (String) entry.getValue());
            }
            oracleconfig = new LogMinerSourceConnectorConfig(props);
        } else if (dbType == DBType.msSQL) {
            // SQL Server tables are qualified with the "dbo" schema only: null becomes "dbo.*",
            // and "a;b" becomes "dbo.a,dbo.b"; dbName does not enter the table names.
            if (tables == null) {
                tables = "dbo.*";
            } else if (!tables.contains(".")) {
                StringBuffer buff = new StringBuffer();
                String[] ss = tables.split(";");
                for (String str : ss) {
                    buff.append("dbo." + str + ",");
                }
                tables = StringUtil.trimEnd(buff.toString(), ",");
            }
            new RedisCacheUtil().putByString("cdc-" + batchid.split("_")[1] + "_" + "SqlServerWhitelist", tables);
            // Offsets and schema history are both kept in memory, and initial_schema_only reads
            // table structure without copying existing rows. Debezium names SQL Server topics
            // "server.schema.table" from the server name set here, which poll splits to fill the
            // database and table slots.
            sqlserverconfig = Configuration.empty().withSystemProperties(Function.identity()).edit()
                    .with("connector.class", "io.debezium.connector.sqlserver.SqlServerConnector")
                    .with("name", dbName + (int) (Math.random() * 9 * 1000 + 1000))
                    .with("database.server.id", (int) (Math.random() * 9 * 1000 + 1000))

                    .with("offset.storage", "org.apache.kafka.connect.storage.MemoryOffsetBackingStore")
                    .with("database.history", MemoryDatabaseHistory.class.getName())
                    .with("schemas.enable", false)
                    .with("database.hostname", hosts)
                    .with("database.port", port)
                    .with("database.user", user)
                    .with("database.password", password)
                    .with("database.dbname", dbName)
                    .with("database.server.name", "server")
                    .with("table.whitelist", tables).with("snapshot.mode", "initial_schema_only")
                    .with("batchid", batchid).build();
        }

    }

    /**
     * Set by start for MySQL and SQL Server, used by poll to fetch records, and cleared by stop;
     * Oracle leaves them null.
     */
    SourceTask task = null;
    OffsetBackingStore offsetStore = null;
    SourceConnector connector = null;

    String connectionUrl;
    String username;
    String passwd;
    BufferedWriter bw;

    /**
     * Oracle closes the LogMiner session; MySQL and SQL Server stop the running task, the connector
     * and the offset store. Each step is skipped when nothing was started, and the MySQL and SQL
     * Server ones when they were stopped already.
     */
    public void stop() throws Exception {

        if (dbType == DBType.oracle) {
            if (session != null) {
                session.close();
            }
        } else if (dbType == DBType.mysql) {
            if (task != null) {
                System.out.println("关闭连接");
                task.stop();
            }
        } else if (dbType == DBType.msSQL) {
            if (task != null) {
                task.stop();
            }
        }
        // Runs for every dbType, but an Oracle instance normally has no connector or offset store,
        // so for it only the session is closed.
        if (connector != null) {
            connector.stop();
        }
        if (offsetStore != null) {
            offsetStore.stop();
        }
        // start creates new objects anyway, so a stop and start on the same instance builds a
        // fresh task, connector and offset store.
        task = null;
        connector = null;
        offsetStore = null;
    }

    /**
     * Opens the configured source and resumes from pos when it is given. Accepted forms are
     * "oracle,startSCN,commitSCN,rowId[,1]", "mysql,file,pos#currentPos[,1]" and
     * "mssql,commitLsn,changeLsn[,1]"; a null or empty pos starts from the source's default
     * position. For MySQL and SQL Server the steps follow the Kafka Connect order: load and start
     * the offset store, initialize the connector, start it, build one task config, then initialize
     * and start the task with an offset reader that supplies the resume point.
     */
    public void start(String pos) throws Exception {
        if (dbType == DBType.oracle) {
            String sessionStartSCN = "0";
            String lastsessionCommitSCN = "0";
            String row_id = "0";
            session = new LogMinerSession(oracleconfig);
            session.setOracleRedisKeyString(this.getOracleRedisKey());
            // For "oracle,100,205,AAAx,1", substring(7) drops "oracle" and its separator, leaving
            // four parts; the SCNs must parse as longs, and a fourth part "1" calls
            // setHaveData(false).
            if (pos != null && pos.startsWith("oracle")) {
                pos = pos.substring(7);
                String[] posarr = pos.split(",");
                sessionStartSCN = posarr[0];
                lastsessionCommitSCN = posarr[1];
                row_id = posarr[2];
                if (posarr.length >= 4 && posarr[3].equals("1")) {
                    session.setHaveData(false);
                }
                session.setSessionStartSCN(Long.parseLong(sessionStartSCN));
                session.setLastsessionCommitSCN(Long.parseLong(lastsessionCommitSCN));
                session.setLastRow_ID(row_id);
            }

            // The table list comes from the session, so it is read only after the saved SCNs have
            // been applied above.
            tables = session.getVisibleTables();

            // 根据白名单过滤表
            filteredTables = filterTables(tables);

            // Each table starts at Offset.DEFAULT_OFFSET; the resume point reaches the session
            // through the setters, not through this map. Collectors.toMap throws
            // IllegalStateException if two tables compare equal.
            state = filteredTables.stream()
                    .collect(Collectors.toMap(t -> t, t -> Offset.DEFAULT_OFFSET));
            session.start(state);
        } else if (dbType == DBType.mysql) {
            // TestMysql's class loader loads the connector, the offset store and the converters,
            // so those classes must be visible to it.
            ClassLoader classLoader = TestMysql.class.getClassLoader();
            final String engineName = mysqlconfig.getString("name");
            final String connectorClassName = mysqlconfig.getString("connector.class");

            // Builds the worker settings from the name, connector class and offset-storage fields.
            // Kafka's WorkerConfig requires key.converter and value.converter, which are added on
            // the next lines before EmbeddedConfig parses the map.
            final Map<String, String> embeddedConfig = mysqlconfig.asMap(Field.setOf(Field.create("name"), Field.create("connector.class"))
                    .with(Field.create("offset.storage").withDefault(FileOffsetBackingStore.class.getName()),
                            Field.create("offset.storage.file.filename").withDefault(""),
                            Field.create("offset.flush.interval.ms")
                                    .withDefault(60000L).withValidation(Field::isNonNegativeInteger),
                            Field.create("offset.flush.timeout.ms").withDefault(5000L).withValidation(Field::isPositiveInteger),
                            Field.create("internal.key.converter").withDefault(JsonConverter.class.getName()),
                            Field.create("internal.value.converter").withDefault(JsonConverter.class.getName())));
            embeddedConfig.put("key.converter", JsonConverter.class.getName());
            embeddedConfig.put("value.converter", JsonConverter.class.getName());
            final WorkerConfig workerConfig = new EmbeddedConfig(embeddedConfig);
            OffsetCommitPolicy offsetCommitPolicy = mysqlconfig.getInstance(
                    Field.create("offset.commit.policy").withDefault(OffsetCommitPolicy.PeriodicCommitOffsetPolicy.class.getName())
                            .withValidation(Field::isClassName),
                    OffsetCommitPolicy.class, mysqlconfig);
            // These converters go to the offset reader further down, which uses them to turn
            // stored offsets back into maps.
            final Converter keyConverter = mysqlconfig.getInstance(
                    Field.create("internal.key.converter").withDefault(JsonConverter.class.getName()),
                    Converter.class,
                    () -> classLoader);
            final Converter valueConverter = mysqlconfig.getInstance(
                    Field.create("internal.value.converter").withDefault(JsonConverter.class.getName()),
                    Converter.class,
                    () -> classLoader);

            // Both classes are loaded by the names held in mysqlconfig; the offset store is
            // configured and started before the connector runs, because the task reads offsets
            // through it.
            final Class<? extends SourceConnector> connectorClass = (Class<SourceConnector>) classLoader.loadClass(connectorClassName);
            connector = connectorClass.newInstance();

            final String offsetStoreClassName = mysqlconfig.getString("offset.storage");
            final Class<? extends OffsetBackingStore> offsetStoreClass = (Class<OffsetBackingStore>) classLoader.loadClass(offsetStoreClassName);
            offsetStore = offsetStoreClass.newInstance();
            offsetStore.configure(workerConfig);
            offsetStore.start();
            if (offsetCommitPolicy == null) {
                offsetCommitPolicy = mysqlconfig.getInstance(
                        Field.create("offset.commit.policy").withDefault(OffsetCommitPolicy.PeriodicCommitOffsetPolicy.class.getName())
                                .withValidation(Field::isClassName),
                        OffsetCommitPolicy.class, mysqlconfig);
            }
            // A context whose callbacks do nothing: reconfiguration requests and errors reported
            // by the connector are not acted on here.
            ConnectorContext context = new ConnectorContext() {
                @Override
                public void requestTaskReconfiguration() {
                }

                @Override
                public void raiseError(Exception e) {
                }
            };
            connector.initialize(context);
            // Becomes "mysql:file,pos" once the binlog search below settles on a start event, and
            // is given to the offset reader; without a saved position it stays null.
            String startPoString = null;
            if (pos != null && !"".equals(pos)) {// 寻找偏移量
                Map<String, Object> map = new HashMap<>();
                // For "mysql,bin.000019,1234#1300,1" the map gets file "bin.000019" and pos
                // "1234"; the "#1300" part is not used in the search, and a third part "1" sets
                // mysqlFlag.
                if (pos.startsWith("mysql,")) {
                    pos = pos.substring(6);
                    String[] str = pos.split(",");
                    map.put("file", str[0]);
                    String[] posAndcurrentPos = str[1].split("#");
                    map.put("pos", posAndcurrentPos[0]);
                    if (str.length == 3 && str[2].equals("1")) {
                        mysqlFlag = true;
                    }
                }

                // The JDBC context uses the connection settings from mysqlconfig;
                // try-with-resources closes it once the search ends, whichever way the loop exits.
                try (MySqlJdbcContext jdbcContext = new MySqlJdbcContext(mysqlconfig);) {// 开启jdbc访问
                    jdbcContext.start();

                    JdbcConnection mysql = jdbcContext.jdbc();

                    // Counts how many times the search has moved on to the next binlog file.
                    int i = 0;

                    // Scans up to 1000 binlog events from the saved offset until it finds a Query
                    // (or MariaDB Gtid) event. That event's offset becomes the start point, written as
                    // "mysql:file,pos". Each row read moves "pos" forward, so a window with no
                    // Query event makes the next pass begin at the last offset seen. A pass that
                    // reads nothing past its own start (the end of the binlog, or its last event)
                    // makes that offset the start point.
                    while (true) {// 循环查找可用位点
                        // Kept to tell whether this pass moved "pos" at all, which the no-progress
                        // check after the scan relies on.
                        String passStart = String.valueOf(map.get("pos"));
                        // Only the file name is text in this statement; it goes through
                        // escapeSqlLiteral, and the position is parsed as a long, so only a number
                        // is added for it.
                        String binlogQuery = "show binlog events in '"
                                + escapeSqlLiteral(String.valueOf(map.get("file"))) + "' from "
                                + Long.parseLong(String.valueOf(map.get("pos"))) + " limit 1000";
                        LOGGER.info("开始查找位点：{}", binlogQuery);
                        try (PreparedStatement miningQuery = mysql.connection()
                                .prepareCall(binlogQuery)) {
                            ResultSet rs;
                            boolean flag = false;// 是否找到 Query 事件
                            rs = miningQuery.executeQuery();
                            while (rs != null && rs.next()) {
                                System.out.println(rs.getString("Event_type"));
                                // The Pos column is the byte offset where an event starts, so
                                // after the scan "pos" holds the start of the last event read, or
                                // of the Query or Gtid event that ended it.
                                map.put("pos", rs.getString("Pos"));
                                // MariaDB opens a transaction with a Gtid event where MySQL writes a Query.
                                if (rs.getString("Event_type").equals("Query") || rs.getString("Event_type").equals("Gtid")) {
                                    startPoString = "mysql:" + map.get("file") + "," + map.get("pos");
                                    flag = true;
                                    break;
                                }

                            }
                            if (flag) {
                                break;
                            }
                            if (passStart.equals(String.valueOf(map.get("pos")))) {
                                startPoString = "mysql:" + map.get("file") + "," + map.get("pos");
                                break;
                            }
                        } catch (SQLException e) {
                            // A SQLException without a message moves the position forward by one
                            // byte and tries again from there.
                            if (e.getMessage() == null) {
                                map.put("pos", Integer.parseInt(map.get("pos").toString()) + 1);
                                continue;
                            } else if (e.getMessage().contains("Could not find target log")) {
                                i++;
                                // 切换到下一个 binlog 文件（序号加一）
                                String[] s1 = (map.get("file").toString()).split("\\.");
                                // The file name is split on dots, and s1[1] is the numeric part
                                // whose digits are incremented below, so a name such as
                                // "bin.000019" with exactly one dot is expected.
                                char[] ch = s1[1].toCharArray();
                                // Rolls the binlog file number forward by one with decimal carry,
                                // e.g. "bin.000019" becomes "bin.000020". The new name keeps the
                                // file's base name, and reading restarts at offset 4, the first
                                // event after the binlog magic header. After 1000 file switches
                                // the search gives up.
                                ch[ch.length - 1] = (char) (ch[ch.length - 1] - '0' + 1 + '0');
                                for (int j = ch.length - 1; j >= 0; j--) {
                                    if (ch[j] - '0' >= 10) {
                                        ch[j] = (char) ((ch[j] - '0') % 10 + '0');
                                        ch[j - 1] = (char) (ch[j - 1] - '0' + 1 + '0');
                                    }
                                }
                                map.put("file", s1[0] + "." + new String(ch));
                                map.put("pos", 4);
                                if (i >= 1_000) {
                                    throw new RuntimeException("binlog 日志不存在。。。。。。");
                                }
                                continue;
                            } else {
                                // Any other SQL error skips 1000 bytes ahead, so "1234" becomes
                                // 2234, and the loop then runs another pass.
                                map.put("pos", Integer.parseInt(map.get("pos").toString()) + 1000);
                            }

                        }
                        // Reached only after a pass that found no start event and did not continue
                        // early; a pass that breaks out skips this line and leaves closing to
                        // try-with-resources.
                        jdbcContext.shutdown();// 关闭中转 jdbc 连接，防止一直不关闭
                    }
                    // Keeps the stripped saved position "file,pos#currentPos[,1]" for marking rows
                    // in poll().
                    startMysqlPos = pos;

                }

            }
            // startPoString stays null when no position was given.
            final OffsetStorageReader offsetReader = new EpointOffsetStorageReaderImpl(offsetStore,
                    engineName, keyConverter, valueConverter, startPoString);

            // The connector gets the full mysqlconfig map; taskConfigs(1) asks for at most one
            // task, and that first config starts the single task.
            connector.start(mysqlconfig.asMap());
            final List<Map<String, String>> taskConfigs = connector.taskConfigs(1);

            final Class<? extends Task> taskClass = connector.taskClass();
            task = (SourceTask) taskClass.newInstance();

            // Kafka Connect tasks read their resume offset through offsetStorageReader(), so this
            // is how startPoString reaches the MySQL task; configs() returns null here.
            SourceTaskContext taskContext = new SourceTaskContext() {

                @Override
                public OffsetStorageReader offsetStorageReader() {
                    return offsetReader;
                }

                public Map<String, String> configs() {
                    return null;
                }
            };
            task.initialize(taskContext);

            task.start(taskConfigs.get(0));

        } else if (dbType == DBType.msSQL) {
            // Mirrors the MySQL setup step by step, loading classes through TestSqlServer's class
            // loader; the connector and offset store go into the shared fields so stop can close
            // them.
            ClassLoader sqlserverclassLoader = TestSqlServer.class.getClassLoader();
            final String sqlserverengineName = sqlserverconfig.getString("name");
            final String sqlserverconnectorClassName = sqlserverconfig.getString("connector.class");

            final Map<String, String> sqlserverembeddedConfig = sqlserverconfig.asMap(Field.setOf(Field.create("name"), Field.create("connector.class"))
                    .with(Field.create("offset.storage").withDefault(FileOffsetBackingStore.class.getName()),
                            Field.create("offset.storage.file.filename").withDefault(""),
                            Field.create("offset.flush.interval.ms")
                                    .withDefault(60000L).withValidation(Field::isNonNegativeInteger),
                            Field.create("offset.flush.timeout.ms").withDefault(5000L).withValidation(Field::isPositiveInteger),
                            Field.create("internal.key.converter").withDefault(JsonConverter.class.getName()),
                            Field.create("internal.value.converter").withDefault(JsonConverter.class.getName())));
            sqlserverembeddedConfig.put("key.converter", JsonConverter.class.getName());
            sqlserverembeddedConfig.put("value.converter", JsonConverter.class.getName());
            final WorkerConfig sqlserverworkerConfig = new EmbeddedConfig(sqlserverembeddedConfig);
            OffsetCommitPolicy sqlserveroffsetCommitPolicy = sqlserverconfig.getInstance(
                    Field.create("offset.commit.policy").withDefault(OffsetCommitPolicy.PeriodicCommitOffsetPolicy.class.getName())
                            .withValidation(Field::isClassName),
                    OffsetCommitPolicy.class, sqlserverconfig);
            final Converter sqlserverkeyConverter = sqlserverconfig.getInstance(
                    Field.create("internal.key.converter").withDefault(JsonConverter.class.getName()),
                    Converter.class,
                    () -> sqlserverclassLoader);
            final Converter sqlservervalueConverter = sqlserverconfig.getInstance(
                    Field.create("internal.value.converter").withDefault(JsonConverter.class.getName()),
                    Converter.class,
                    () -> sqlserverclassLoader);

            final Class<? extends SourceConnector> sqlserverconnectorClass = (Class<SourceConnector>) sqlserverclassLoader
                    .loadClass(sqlserverconnectorClassName);
            SourceConnector sqlserverconnector = sqlserverconnectorClass.newInstance();
            connector = sqlserverconnector;

            final String sqlserveroffsetStoreClassName = sqlserverconfig.getString("offset.storage");
            final Class<? extends OffsetBackingStore> sqlserveroffsetStoreClass = (Class<OffsetBackingStore>) sqlserverclassLoader
                    .loadClass(sqlserveroffsetStoreClassName);
            OffsetBackingStore sqlserveroffsetStore = sqlserveroffsetStoreClass.newInstance();
            offsetStore = sqlserveroffsetStore;
            sqlserveroffsetStore.configure(sqlserverworkerConfig);
            sqlserveroffsetStore.start();
            if (sqlserveroffsetCommitPolicy == null) {
                sqlserveroffsetCommitPolicy = sqlserverconfig.getInstance(
                        Field.create("offset.commit.policy").withDefault(OffsetCommitPolicy.PeriodicCommitOffsetPolicy.class.getName())
                                .withValidation(Field::isClassName),
                        OffsetCommitPolicy.class, sqlserverconfig);
            }
            ConnectorContext sqlservercontext = new ConnectorContext() {
                @Override
                public void requestTaskReconfiguration() {
                }

                @Override
                public void raiseError(Exception e) {
                }
            };
            sqlserverconnector.initialize(sqlservercontext);

            // For "mssql,C1,C2,1", pos becomes "mssql:C1,C2" for the offset reader, startMssqlPos
            // becomes "C1,C2", and mssqlFlag is true only when a fourth part equals "1". A pos
            // without the "mssql," prefix reaches the reader unchanged.
            if (pos != null && !"".equals(pos)) {
                if (pos.startsWith("mssql,")) {
                    String[] str = pos.split(",");
                    pos = "mssql:" + str[1] + "," + str[2];
                    startMssqlPos = str[1] + "," + str[2];
                    if (str.length == 4 && str[3].equals("1")) {
                        mssqlFlag = true;
                    } else {
                        mssqlFlag = false;
                    }
                }
            }
            // Receives pos as rewritten above, or null when none was given, as the SQL Server
            // resume point.
            final OffsetStorageReader sqlserveroffsetReader = new EpointOffsetStorageReaderImpl(
                    sqlserveroffsetStore, sqlserverengineName, sqlserverkeyConverter, sqlservervalueConverter,
                    pos);

            sqlserverconnector.start(sqlserverconfig.asMap());
            final List<Map<String, String>> sqlservertaskConfigs = sqlserverconnector.taskConfigs(1);

            final Class<? extends Task> sqlservertaskClass = sqlserverconnector.taskClass();
            task = (SourceTask) sqlservertaskClass.newInstance();

            SourceTaskContext sqlservertaskContext = new SourceTaskContext() {

                @Override
                public OffsetStorageReader offsetStorageReader() {
                    return sqlserveroffsetReader;
                }

                public Map<String, String> configs() {
                    return null;
                }
            };
            task.initialize(sqlservertaskContext);

            task.start(sqlservertaskConfigs.get(0));
            lastMs = "";
        }
    }

    /*
     * 获取元数据字段定义
     */
    public LinkedHashMap<String, String> getMeta() {
        // A LinkedHashMap keeps insertion order, and the order here is the slot order poll uses
        // for slots 0 to 7; slot 8 of MySQL rows has no entry.
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("pos", "String");
        fields.put("databasename", "String");
        fields.put("tablename", "String");
        fields.put("opcode", "String");
        fields.put("allfields", "String");
        fields.put("keyfields", "String");
        fields.put("type", "String");
        fields.put("timestamp", "String");
        return fields;
    }

    /**
     * Fetches one batch and returns an empty list when there is nothing. Oracle events are wrapped
     * as SourceRecords under the configured topic; the other sources use task.poll(). Rows have
     * three shapes: a one-element MySQL position row, an eight-element DDL row for DROP or
     * TRUNCATE, and a nine-element change row.
     */
    public List<Object[]> poll() throws Exception {
        List<Object[]> ret = new ArrayList<>();
        List<SourceRecord> changeRecords = null;
        if (dbType == DBType.oracle) {
            List<LogMinerEvent> events = session.poll();
            if (events != null) {
                changeRecords = events.stream().map(e -> {
                    return new SourceRecord(e.getPartition(), e.getOffset(), oracleconfig.getString("topic"),
                            e.getSchema(), e.getStruct());
                }).collect(Collectors.toList());
            }
        } else
            changeRecords = task.poll();

        int count = 0;
        if (changeRecords != null && changeRecords.size() != 0) {
            System.out.println("条数为====>" + changeRecords.size());
            // Grows by the size of each batch received, before any record in it is skipped.
            mycount = mycount + changeRecords.size();

            for (SourceRecord sr : changeRecords) {
                count++;

                Struct srvalue = (Struct) sr.value();
                Struct srbefore = null;
                Struct srafter = null;

                // A MySQL record with no value, topic, timestamp or key carries only an offset; it
                // becomes a row holding just "file,pos#currentPos". Any other record without a
                // value, such as a delete's tombstone, produces no row.
                if ((dbType == DBType.mysql && sr.value() == null) && sr.topic() == null && sr.timestamp() == null
                        && sr.key() == null) {
                    String pos = sr.sourceOffset().get("file") + "," + sr.sourceOffset().get("pos") + "#"
                            + sr.sourceOffset().get("currentPos");
                    Object[] newRow = new Object[] { pos };
                    ret.add(newRow);
                    continue;
                } else if (sr.value() == null) {
                    continue;
                }
                Object[] newRow = null;
                // Schema-change records carry a "ddl" field. Only statements whose text contains
                // DROP or TRUNCATE, with DROP checked first, produce a row; every other DDL is
                // skipped. These rows are labelled "mysql" whatever dbType is.
                if (srvalue.schema().field("ddl") != null) {
                    String pos = sr.sourceOffset().get("file") + "," + sr.sourceOffset().get("pos");
                    String databasename = ((Struct) sr.key()).getString("databaseName");
                    String tablename = "";
                    String sql = srvalue.getString("ddl");
                    String opcode = "";
                    if (sql.toUpperCase().contains("DROP")) {
                        opcode = "DROP";
                    } else if (sql.toUpperCase().contains("TRUNCATE")) {
                        opcode = "TRUNCATE";
                    }
                    String all_fields = sql;
                    String keyfields = "";
                    String type = "mysql";
                    // ts_sec is in seconds, and appending "000" turns it into milliseconds, so
                    // 1600000000 becomes 1600000000000; the ".0" in the pattern is literal text,
                    // and the JVM's default time zone applies.
                    String second = String.valueOf((srvalue.getStruct("source")).get("ts_sec"));
                    second = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0")
                            .format(new Date(Long.valueOf(second + "000")));
                    newRow = new Object[] { pos, databasename, tablename, opcode, all_fields, keyfields, type, second };

                    if (sql.toUpperCase().contains("DROP") || sql.toUpperCase().contains("TRUNCATE")) {
                        // The table name is the text after the first "table " in the statement,
                        // with backticks removed and cut at the next space, so "DROP TABLE
                        // `orders` CASCADE" gives "orders".
                        String tableStr = sql.substring(sql.toLowerCase().indexOf("table ") + 6).trim()
                                .replaceAll("`", "");
                        newRow[2] = tableStr.substring(0,
                                tableStr.indexOf(" ") != -1 ? tableStr.indexOf(" ") : tableStr.length());
                        ret.add(newRow);
                    }
                    continue;
                }

                // The row follows the order of getMeta: 0 pos, 1 database, 2 table, 3 opcode, 4
                // allfields JSON, 5 key field names, 6 source type, 7 timestamp. Slot 8 is filled
                // only for MySQL, with the columns whose new value is null.
                newRow = new Object[9];
                // For Oracle the position is "startSCN,commitSCN,rowId", the same three parts
                // start reads back after its "oracle," prefix, e.g. "100,205,AAAx".
                String commitscnString = "";
                if (dbType == DBType.oracle) {
                    Long st = session.getSessionStartSCN();
                    commitscnString = sr.sourceOffset().get("COMMIT_SCN").toString();
                    String rowid = sr.sourceOffset().get("ROW_ID").toString();
                    newRow[0] = st.toString() + "," + commitscnString + "," + rowid;
                    newRow[1] = srvalue.getString("SEG_OWNER");
                    newRow[2] = srvalue.getString("TABLE_NAME");
                    String opcode = srvalue.getString("OPERATION");// 操作类型
                    // INSERT, UPDATE and DELETE map to I, U and D; any other operation leaves the
                    // opcode empty.
                    newRow[3] = opcode.equals("INSERT") ? "I"
                            : (opcode.equals("UPDATE") ? "U"
                                    : (opcode.equals("DELETE") ? "D" : ""));

                    newRow[6] = "oracle";
                    newRow[7] = srvalue.get("TIMESTAMP");
                    srbefore = srvalue.getStruct("BEFORE");
                    srafter = srvalue.getStruct("AFTER");

                } else if (dbType == DBType.mysql) {
                    String pos = sr.sourceOffset().get("pos").toString();
                    // The event's own binlog position; the offset's "pos" is where its transaction began.
                    String currentPos = srvalue.getStruct("source").get("pos").toString();
                    newRow[0] = sr.sourceOffset().get("file") + "," + pos + "#" + currentPos;
                    // 与起始位点比较，已处理过的位点追加 ",2" 标记
                    if (startMysqlPos.equals(newRow[0]) && !mysqlFlag) {
                        newRow[0] = newRow[0] + ",2";
                    }
                    // With mysqlFlag, rows of the same transaction (offset pos equal to the saved
                    // one) whose event position is below the saved currentPos are marked: against
                    // "1234#1300", the row "1234#1250" is marked, while "1234#1300" is not.
                    if (startMysqlPos != null && !startMysqlPos.contentEquals("")) {
                        String[] start = startMysqlPos.split(",");
                        String[] startPosS = start[1].split("#");
                        if (mysqlFlag) {
                            if (startPosS[0].equals(pos)) {
                                if (Long.parseLong(startPosS[1]) > Long.parseLong(currentPos)) {
                                    newRow[0] = newRow[0] + ",2";
                                }
                            }
                        }

                    }

                    newRow[1] = srvalue.getStruct("source").get("db");
                    newRow[2] = srvalue.getStruct("source").get("table");
                    String opcode = srvalue.getString("op");// 操作类型
                    // Debezium ops c, u and d map to I, U and D; any other op, such as "r" for a
                    // snapshot read, leaves the opcode empty.
                    newRow[3] = opcode.equals("c") ? "I"
                            : (opcode.equals("u") ? "U"
                                    : (opcode.equals("d") ? "D" : ""));
                    newRow[6] = "mysql";
                    String second = String.valueOf((srvalue.getStruct("source")).get("ts_sec"));
                    newRow[7] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0")
                            .format(new Date(Long.valueOf(second + "000")));
                    srbefore = srvalue.getStruct("before");
                    srafter = srvalue.getStruct("after");
                    newRow[8] = nullFields(srafter);
                } else if (dbType == DBType.msSQL) {
                    // Records without change_lsn produce no row; the position is
                    // "commit_lsn,change_lsn".
                    if (sr.sourceOffset().get("change_lsn") == null)
                        continue;
                    newRow[0] = sr.sourceOffset().get("commit_lsn") + "," + sr.sourceOffset().get("change_lsn");
                    // compareTo orders the two positions as plain strings: without mssqlFlag a row
                    // equal to or before the saved position is marked, and with it only rows
                    // strictly before.
                    if (startMssqlPos != null && !startMssqlPos.equals("") && startMssqlPos.compareTo(newRow[0].toString()) >= 0 && !mssqlFlag) {
                        newRow[0] = newRow[0] + ",2";
                        LOGGER.info("过滤的位点：{}", newRow[0]);
                    } else if (startMssqlPos != null && !startMssqlPos.equals("") && startMssqlPos.compareTo(newRow[0].toString()) > 0 && mssqlFlag) {
                        newRow[0] = newRow[0] + ",2";
                        LOGGER.info("过滤的位点：{}", newRow[0]);
                    }
                    // The topic is "server.schema.table", so slot 1 gets the schema (for example
                    // "dbo") and slot 2 the table.
                    newRow[1] = sr.topic().split("\\.")[1];
                    newRow[2] = sr.topic().split("\\.")[2];
                    String opcode = srvalue.getString("op");// 操作类型
                    newRow[3] = opcode.equals("c") ? "I"
                            : (opcode.equals("u") ? "U"
                                    : (opcode.equals("d") ? "D" : ""));
                    newRow[6] = "mssql";
                    Long ms = srvalue.getStruct("source").getInt64("ts_ms");
                    newRow[7] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0")
                            .format(new Date(ms));
                    srbefore = srvalue.getStruct("before");
                    srafter = srvalue.getStruct("after");
                }

                // A delete has only a before image and an insert only an after image, so the
                // column list comes from whichever exists, after first.
                Schema schema = srafter != null ? srafter.schema()
                        : srbefore.schema();
                JSONObject afterData = new JSONObject();
                JSONObject beforeData = new JSONObject();
                JSONObject allfields = new JSONObject();
                for (org.apache.kafka.connect.data.Field field : schema.fields()) {
                    String fieldname = field.name();
                    String fieldtype = field.schema().name() + ":" + field.schema().type().name();
                    if (srafter != null) {// 如果after值不为空
                        JSONObject afterNode = new JSONObject();
                        // A null new value falls back to the old one when there is a before image,
                        // so slot 8 is what still records which columns became null.
                        Object value = srafter.get(field) != null ? srafter.get(field)
                                : (srbefore == null ? null : srbefore.get(field));
                        // A field with no logical name and type BYTES holds raw bytes, which may
                        // arrive as a ByteBuffer or a byte[]; a null value is serialized as JSON
                        // null.
                        if (fieldtype.equals("null:BYTES")) {
                            byte[] bytes = null;

                            if (value instanceof ByteBuffer) {
                                // getAllBytesInBuffer restores the buffer's position, so the same
                                // ByteBuffer can be read again for the before node when the after
                                // value fell back to it.
                                bytes = getAllBytesInBuffer((ByteBuffer) value);
                            } else if (value != null && !value.equals("null")) {
                                bytes = (byte[]) value;
                            }
                            afterNode.put("value", JSONArray.toJSONString(bytes));
                        } else {
                            // Every other type is converted by EpointCdcSaveDataUtil.transValue,
                            // using the "logicalName:TYPE" string and the source label in slot 6.
                            afterNode.put("value", EpointCdcSaveDataUtil.transValue(fieldtype, value, newRow[6].toString()));
                        }
                        afterNode.put("type", fieldtype);
                        afterData.put(fieldname, afterNode);
                        // The same JSONObject is put on each pass, so after_data appears only when
                        // an after image exists, and before_data likewise.
                        allfields.put("after_data", afterData);

                    }
                    if (srbefore != null) {// 如果before值不为空
                        JSONObject beforeNode = new JSONObject();
                        Object value = srbefore.get(field);
                        if (fieldtype.equals("null:BYTES")) {
                            byte[] bytes = null;
                            if (value instanceof ByteBuffer) {
                                bytes = getAllBytesInBuffer((ByteBuffer) value);
                            } else if (value != null && !value.equals("null")) {
                                bytes = (byte[]) value;
                            }
                            beforeNode.put("value", JSONArray.toJSONString(bytes));
                        } else {
                            beforeNode.put("value", EpointCdcSaveDataUtil.transValue(fieldtype, value, newRow[6].toString()));
                        }
                        beforeNode.put("type", fieldtype);
                        beforeData.put(fieldname, beforeNode);
                        allfields.put("before_data", beforeData);

                    }

                }
                // For a delete, after_data is set to the before image, so it holds the deleted
                // row's values.
                if (newRow[3].equals("D")) {
                    JSONObject jb = allfields.getJSONObject("before_data");
                    allfields.put("after_data", jb);
                }
                // WriteMapNullValue keeps keys whose value is null, so a column with a null value
                // still appears in the JSON.
                newRow[4] = JSON.toJSONString(allfields, SerializerFeature.IgnoreNonFieldGetter,
                        SerializerFeature.WriteMapNullValue);
                StringBuffer keyfieldsvalue = new StringBuffer();
                // Slot 5 lists the key column names, e.g. "id,tenant"; the Oracle records built
                // above have no key schema, so theirs stays empty.
                if (sr.keySchema() != null && sr.keySchema().fields() != null) {
                    for (org.apache.kafka.connect.data.Field field : sr.keySchema().fields()) {
                        keyfieldsvalue.append(field.name() + ",");
                    }

                }
                newRow[5] = StringUtil.trimEnd(keyfieldsvalue.toString(), ",");
                ret.add(newRow);
            }
        }
        return ret;
    }

    /**
     * Doubles backslashes and single quotes so the value fits inside a quoted SQL literal: "it's"
     * becomes "it''s".
     */
    private static String escapeSqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 读取缓冲区中剩余的全部字节，读取后恢复缓冲区原来的position
     *
     * @param byteBuffer 缓冲区
     * @return 剩余字节
     */
    public final byte[] getAllBytesInBuffer(final ByteBuffer byteBuffer) {

        // Reads from the current position to the limit; a buffer with nothing remaining gives an
        // empty array.
        final int pos = byteBuffer.position();
        try {
            final byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);
            return bytes;
        } finally {
            byteBuffer.position(pos);
        }
    }

    /**
     * The columns whose new value is null, with their field index, so that SaveDataIDU writes them
     * as NULL; empty when there is no after image.
     */
    private static HashMap<String, Integer> nullFields(Struct after) {
        // For an after image {id=1, note=null, tag=null} the result is {note=1, tag=2}, mapping
        // each null column to its index in the schema.
        HashMap<String, Integer> nullFields = new HashMap<>();
        if (after != null) {
            for (org.apache.kafka.connect.data.Field field : after.schema().fields()) {
                if (after.get(field) == null) {
                    nullFields.put(field.name(), field.index());
                }
            }
        }
        return nullFields;
    }

    /**
     * 根据白名单过滤表
     * 
     * @param visibleTables
     * @return
     */
    public List<Table> filterTables(List<Table> visibleTables) {
        // Reads the Oracle whitelist, so it works only after init has built oracleconfig for
        // Oracle. The result keeps the order of visibleTables, and Table.matches decides which
        // tables pass.
        List<String> whiteList = oracleconfig.getList("table.whitelist");
        Set<String> whiteListSet = whiteList.isEmpty() ? null : new HashSet<>(whiteList);
        List<Table> filteredTables = new ArrayList<>(visibleTables.size());

        if (whiteList != null) {
            for (Table table : visibleTables) {
                if (table.matches(whiteListSet)) {
                    filteredTables.add(table);
                }
            }
        }

        return filteredTables;
    }

    /**
     * A WorkerConfig whose definition adds the file and Kafka offset-storage keys to the base
     * worker settings, so the embedded connectors can be given a worker configuration without a
     * Connect worker.
     */
    protected static class EmbeddedConfig extends WorkerConfig {
        private static final ConfigDef CONFIG;

        static {
            ConfigDef config = baseConfigDef();
            Field.group(config, "file", Field.create("offset.storage.file.filename").withDefault(""));
            Field.group(config, "kafka",
                    Field.create("offset.storage.topic").withDefault(""));
            Field.group(config, "kafka",
                    Field.create("offset.storage.partitions").withType(ConfigDef.Type.INT));
            Field.group(config, "kafka",
                    Field.create("offset.storage.replication.factor").withType(ConfigDef.Type.SHORT));
            CONFIG = config;
        }

        /**
         * WorkerConfig checks props against CONFIG while it is built, so a missing required key
         * such as key.converter makes construction throw.
         */
        protected EmbeddedConfig(Map<String, String> props) {
            super(CONFIG, props);
        }
    }

}
