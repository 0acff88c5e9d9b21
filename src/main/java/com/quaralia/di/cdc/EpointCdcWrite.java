/*
 * Runs a Kettle transformation step that writes each incoming change row to the target database
 * chosen in the step's connection. init reads host, port, database name, user and password from
 * that connection. It rebuilds a DatabaseMeta from them through a JSON record, sets a server
 * timezone attribute on it, and builds a JDBC URL and DataSourceConfig. processRow opens a
 * CommonDao from that config on its first call, then passes each row with the dao and the rebuilt
 * DatabaseMeta to EpointCdcSaveDataUtil.SaveDataIDU before forwarding it. init must run before
 * processRow, because dsConfig and dataBaseMeta are only set there.
 */
package com.quaralia.di.cdc;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.cdc.util.DecryptUtil;
import com.quaralia.cdc.util.EpointCdcSaveDataUtil;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.util.Objects;
import java.util.Properties;

import org.pentaho.di.core.database.DatabaseInterface;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.database.MSSQLServerNativeDatabaseMeta;
import org.pentaho.di.core.database.MySQLDatabaseMeta;
import org.pentaho.di.core.database.OracleDatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.libformula.editor.util.JsonUtil;

public class EpointCdcWrite extends BaseStep implements StepInterface {

    /**
     * Cast from the step metadata in both init and processRow; only its connection is read here.
     */
    private EpointCdcWriteMeta meta;

    /**
     * Stays null until the first processRow call, which builds it from dsConfig.
     */
    private CommonDao dao = null;

    /**
     * Built in init from the JDBC URL, the user and the decrypted password; processRow uses it to
     * obtain the dao.
     */
    private DataSourceConfig dsConfig = null;

    /**
     * A DatabaseMeta rebuilt in init rather than the configured one; it is handed to the save
     * utility with every row.
     */
    private DatabaseMeta dataBaseMeta = null;

    public EpointCdcWrite(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
        meta = (EpointCdcWriteMeta) smi;
        DatabaseInterface dbInterface = meta.getDatabaseMeta().getDatabaseInterface();
        String hostname = dbInterface.getHostname();
        // A port string that is not a plain integer makes parseInt throw, so init fails with
        // NumberFormatException instead of returning false.
        int port = Integer.parseInt(dbInterface.getDatabasePortNumberString());
        String database = dbInterface.getDatabaseName();
        // 获取连接帐号
        String connectionUser = dbInterface.getUsername();
        // 获取连接密码
        String connectionPassword = dbInterface.getPassword();
        // 获取jdbcurl
        String connectionUrl = "";
        String dstype = "";
        // The type string is chosen by the connection's class. Any other class leaves it empty,
        // which matches no case in getDataBaseMetaByDs.
        if (dbInterface instanceof MySQLDatabaseMeta) {
            dstype = "mysql";
        }
        else if (dbInterface instanceof OracleDatabaseMeta) {
            dstype = "oracle";
        }
        else if (dbInterface instanceof MSSQLServerNativeDatabaseMeta) {
            dstype = "sqlserver";
        }
        // Port goes in as an int and is read back with getString in getDataBaseMetaByDs, so the
        // DatabaseMeta constructor receives it as text.
        JSONObject dbjson = new JSONObject();
        dbjson.put("dstype", dstype);
        dbjson.put("dsname", dbInterface.getDisplayName());
        dbjson.put("host", hostname);
        dbjson.put("port", port);
        dbjson.put("password", DecryptUtil.decryptPassword(connectionPassword));
        dbjson.put("dbname", database);
        dbjson.put("username", connectionUser);
        dataBaseMeta = getDataBaseMetaByDs(dbjson.toJSONString());
        // A missing MySQL timezone option becomes the empty string, so the blank check below
        // covers it.
        String serverTimezone = Objects.toString(dbInterface.getAttributes().get("EXTRA_OPTION_MYSQL.serverTimezone"), "");
        String jdbcTimezone = serverTimezone;
        // Blank values and any value containing GMT become GMT+8. The URL copy writes + as %2B
        // because a raw + in a query string is read as a space. So "GMT+9" turns into GMT+8 and
        // GMT%2B8, while "Asia/Shanghai" is kept unchanged in both.
        if (StringUtil.isBlank(serverTimezone)
                || serverTimezone.contains("GMT")) {
            serverTimezone = "GMT+8";
            jdbcTimezone = "GMT%2B8";
        }
        // The timezone attribute is set on the rebuilt meta for every connection type, not only
        // MySQL.
        Properties pro = dataBaseMeta.getAttributes();
        pro.put("EXTRA_OPTION_MYSQL.serverTimezone", serverTimezone);
        dataBaseMeta.setAttributes(pro);
        // MySQL adds useSSL=false and the timezone, Oracle uses the host:port:SID form, and SQL
        // Server passes the database as DatabaseName. Any other type keeps the empty URL.
        if (dbInterface instanceof MySQLDatabaseMeta) {
            connectionUrl = "jdbc:mysql://" + hostname + ":" + port + "/" + database
                    + "?useSSL=false&serverTimezone=" + jdbcTimezone;
        }
        else if (dbInterface instanceof OracleDatabaseMeta) {
            connectionUrl = "jdbc:oracle:thin:@" + hostname + ":" + port + ":" + database;
        }
        else if (dbInterface instanceof MSSQLServerNativeDatabaseMeta) {
            connectionUrl = "jdbc:sqlserver://" + hostname + ":" + port + ";" + "DatabaseName=" + database;
        }
        dsConfig = new DataSourceConfig(connectionUrl, connectionUser, DecryptUtil.decryptPassword(connectionPassword));
        dsConfig.setDsType("jdbc");
        // Returns the base class's answer; the connection objects above are prepared whether or
        // not it succeeds.
        if (super.init(smi, sdi)) {
            return true;
        }
        return false;
    }

    /**
     * 根据数据源json构建DatabaseMeta，不支持的类型返回null
     */
    private static DatabaseMeta getDataBaseMetaByDs(String dbJson) {
        // Maps the type string to a Kettle database type name, always with Native access. init can
        // only pass mysql, oracle, sqlserver or an empty string.
        DatabaseMeta dataMeta = null;
        JSONObject dbRecord = (JSONObject) JsonUtil.jsonToObject(dbJson, JSONObject.class);
        String dsType = dbRecord.getString("dstype");
        String dsName = dbRecord.getString("dsname");
        String host = dbRecord.getString("host");
        String port = dbRecord.getString("port");
        String pass = dbRecord.getString("password");
        String db = dbRecord.getString("dbname");
        String user = dbRecord.getString("username");
        switch (dsType) {
            case "mysql":
                dataMeta = new DatabaseMeta(dsName, "MySQL", "Native", host, db, port, user, pass);
                break;
            case "oracle":
                dataMeta = new DatabaseMeta(dsName, "Oracle", "Native", host, db, port, user, pass);
                break;
            case "sqlserver":
                dataMeta = new DatabaseMeta(dsName, "MS SQL Server (Native)", "Native", host, db, port, user, pass);
                break;
            case "hive2":
                dataMeta = new DatabaseMeta(dsName, "Hadoop Hive 2", "Native", host, db, port, user, pass);
                break;
            case "zenith":
                dataMeta = new DatabaseMeta(dsName, "Gaussdb 100", "Native", host, db, port, user, pass);
                break;
            case "GaussDB200":
                dataMeta = new DatabaseMeta(dsName, "PostgreSQL", "Native", host, db, port, user, pass);
                break;
            case "dm":
                dataMeta = new DatabaseMeta(dsName, "DM", "Native", host, db, port, user, pass);
                break;
            default:
                break;
        }
        return dataMeta;
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        meta = (EpointCdcWriteMeta) smi;
        Object[] row = getRow();
        // The dao is created on the first call even when that call already receives no row.
        if (first) {
            dao = CommonDao.getInstance(dsConfig);
            first = false;
        }
        if (row != null) {
            try {
                // A row is forwarded only after its write succeeds. A row whose write throws is
                // left out of the output, counted as an error, and the transformation stops.
                EpointCdcSaveDataUtil.SaveDataIDU(row, dao, dataBaseMeta);
                // The row is forwarded unchanged, with a clone of the input row layout.
                putRow(super.getInputRowMeta().clone(), row);
            }
            catch (Exception e) {
                logError("Writing a change row failed: " + e.getMessage(), e);
                setErrors(1);
                stopAll();
            }
        }
        else {
            // The input is done: so is this step.
            setOutputDone();
            return false;
        }
        // Returning true makes Kettle call processRow again for the next row.
        return true;
    }

}
