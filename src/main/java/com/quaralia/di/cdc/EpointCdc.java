/*
 * Streams change rows from a MySQL, SQL Server or Oracle source into the transformation through a
 * CDCEngine, and records capture positions in Redis under a key built from the batch number. init
 * reads the connection type, configures the engine for it and fixes the batch number. The first
 * processRow call takes an optional start position from an input row's "pos" field and starts the
 * engine; each later call polls one batch. Positions of emitted rows are pushed onto a pending
 * list with their type, and the latest positions go to per-type "_B" keys, which the site step
 * reads back to resume and to trim finished entries.
 */
package com.quaralia.di.cdc;

import com.quaralia.cdc.CDCEngine;
import com.quaralia.cdc.CDCEngine.DBType;
import com.quaralia.cdc.util.DecryptUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;

import io.debezium.config.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseInterface;
import org.pentaho.di.core.database.MSSQLServerNativeDatabaseMeta;
import org.pentaho.di.core.database.MySQLDatabaseMeta;
import org.pentaho.di.core.database.OracleDatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * CDC实时数据采集通道
 */
public class EpointCdc extends BaseStep implements StepInterface
{
	/**
	 * Class used to look up this step's localized log messages through BaseMessages.
	 */
	private static Class<?> PKG = EpointCdc.class;

	private EpointCdcMeta meta;

	private CDCEngine engine;

	private RowMetaInterface rowMeta;

	/**
	 * Reset to 0 by any non-empty poll, so it counts consecutive empty polls; the MySQL and SQL
	 * Server branches stop the step once it reaches the configured limit.
	 */
	private int retryTimes = 0;// 增量日志数据重试次数

	private boolean flag = true;
	private String DatabaseName;
	private String TableName;

	public EpointCdc(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
			Trans trans)
	{
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	/**
	 * Maps each configured table name to its database (SQL Server) or upper-cased connection user
	 * (Oracle); a single "all" entry stands for every table.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	Configuration mysqlconfig;

	private boolean firstrow;

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi)
	{
		meta = (EpointCdcMeta) smi;
		String whitelist = meta.getWhiteList();

		String oracleUsername = meta.getOracleUsername();
		String oraclePassword = meta.getOraclePassword();
		String oracleServiceName = meta.getOracleServiceName();
		
		// Created before super.init and the try block, so the engine exists even when the
		// configuration below throws.
		if (engine == null)
		{
			engine = new CDCEngine();
		}

		if (super.init(smi, sdi))
		{
			try
			{
				// The placeholder is always replaced, by the parent job's batch number or else by
				// the dxp_batchnum variable; a null result makes System.setProperty throw, and the
				// catch turns that into a failed init.
				String batchid = "123";
				if (getTrans().getParentJob() != null)
				{
					batchid = getTrans().getParentJob().getBatchNum();
				}
				else
				{
					batchid = getTrans().getVariable("dxp_batchnum");
				}
				// Set as a JVM-wide system property, so any code in the same JVM sees the last
				// value set.
				System.setProperty("dxp_batchnum", batchid);

				DatabaseInterface dbInterface = meta.getDatabaseMeta().getDatabaseInterface();

				// The three branches pass the same arguments and differ only in DBType, with the
				// password decrypted first and a non-numeric port making parseInt throw; a
				// connection of any other type leaves the engine unconfigured while init still
				// returns true.
				if (dbInterface instanceof MySQLDatabaseMeta)
				{
					engine.init(DBType.mysql, dbInterface.getHostname(),
							Integer.parseInt(dbInterface.getDatabasePortNumberString()), dbInterface.getDatabaseName(),
							dbInterface.getUsername(), DecryptUtil.decryptPassword(dbInterface.getPassword()),
							meta.getTableNames(), whitelist, batchid, oracleServiceName, oracleUsername,
							oraclePassword);
				}
				else if (dbInterface instanceof MSSQLServerNativeDatabaseMeta)
				{
					engine.init(DBType.msSQL, dbInterface.getHostname(),
							Integer.parseInt(dbInterface.getDatabasePortNumberString()), dbInterface.getDatabaseName(),
							dbInterface.getUsername(), DecryptUtil.decryptPassword(dbInterface.getPassword()),
							meta.getTableNames(), whitelist, batchid, oracleServiceName, oracleUsername,
							oraclePassword);

					DatabaseName = dbInterface.getDatabaseName();
					TableName = meta.getTableNames();
					// The null test comes first so contains and equals never run on null. Example:
					// "A;B" on database D gives {A=D, B=D}; "*" or an empty value gives {all=D}.
					if (TableName == null || TableName.contains("*") || TableName.equals(""))
					{
						map.put("all", DatabaseName);
					}
					else
					{
						String[] ss = TableName.split(";");
						for (String str : ss)
						{
							map.put(str, DatabaseName);
						}
					}
				}

				else if (dbInterface instanceof OracleDatabaseMeta)
				{
					engine.init(DBType.oracle, dbInterface.getHostname(),
							Integer.parseInt(dbInterface.getDatabasePortNumberString()), dbInterface.getDatabaseName(),
							dbInterface.getUsername(), DecryptUtil.decryptPassword(dbInterface.getPassword()),
							meta.getTableNames(), whitelist, batchid, oracleServiceName, oracleUsername,
							oraclePassword);
					// The key uses the second "_"-separated part of dxp_batchnum: "job_42" gives
					// "cdcsite-42_B". A value without "_" throws here and init fails.
					engine.setOracleRedisKey("cdcsite-" + getTrans().getVariable("dxp_batchnum").split("_")[1] + "_B");
					// Oracle tables are keyed by the connection user in upper case, not by the
					// database name.
					DatabaseName = dbInterface.getUsername().toUpperCase();
					TableName = meta.getTableNames();

					if (TableName == null || TableName.contains("*") || TableName.equals(""))
					{
						map.put("all", DatabaseName);
					}
					else
					{
						String[] ss = TableName.split(";");
						for (String str : ss)
						{
							map.put(str, DatabaseName);
						}
					}
				}
				// Static, so the value is shared by every instance of this step class in the JVM.
				batchNum = getTrans().getVariable("dxp_batchnum");
				return true;
			}

			catch (Exception e)
			{
				logError("An error occurred intialising this step: " + e.getMessage());
				stopAll();
				setErrors(1);
				return false;
			}
		}

		return false;
	}

	/**
	 * Counts SQL Server rows emitted across all polls; it is never reset.
	 */
	int counts = 0;

	/**
	 * Start position handed to engine.start; stays null when no input row arrives, and the SQL
	 * Server branch checks it later.
	 */
	String pos = null;

	public static String batchNum;

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException
	{
		meta = (EpointCdcMeta) smi;
		// A missing or non-numeric setting falls back to 100; zero or a negative value turns off
		// the empty-poll stop below.
		int tryTimes = 100;
		try
		{
			tryTimes = Integer.parseInt(meta.getTryTimes());
		}
		catch (Exception e)
		{
			tryTimes = 100;
		}

		if (first)
		{

			try
			{
				// Only the first input row is read; its "pos" field holds the resume position,
				// such as the one the site step emits. Without that field indexOfValue gives -1,
				// the access throws, and the catch ends the step.
				Object[] r = getRow();
				if (null != r)
				{
					RowMetaInterface rowMeta = getInputRowMeta();
					pos = String.valueOf(r[rowMeta.indexOfValue("pos")]);
				}

				engine.start(pos);
			}
			catch (Exception e)
			{
				logError(BaseMessages.getString(PKG, "EpointCdc.Log.ErrorInStep"), e);
				setErrors(1);
				stopAll();
				setOutputDone();
				return false;
			}

			first = false;
			firstrow = true;
		}

		// Built once from the engine's field map, mapping each type name through ValueMetaFactory;
		// LinkedHashMap keeps insertion order, so the value metas line up index by index with the
		// Object[] rows that poll returns.
		if (this.rowMeta == null)
		{

			this.rowMeta = new RowMeta();

			LinkedHashMap<String, String> fields = engine.getMeta();

			for (Map.Entry<String, String> item : fields.entrySet())
			{
				int valtype = ValueMetaFactory.getIdForValueMeta(item.getValue());
				ValueMetaInterface vv = ValueMetaFactory.createValueMeta(item.getKey(), valtype);
				this.rowMeta.addValueMeta(vv);
			}
		}

		try
		{
			// Polled items hold the position text at index 0 and the source type at index 6.
			List<Object[]> list = engine.poll();
			// 存Oracle的scn的redis
			if (engine.dbType == DBType.oracle)
			{
				if (null != list && !list.isEmpty())
				{
					retryTimes = 0;

					for (Object[] item : list)
					{
						// Each row's "type,position" entry is pushed before the row goes
						// downstream, so the pending list gains one entry per emitted Oracle row.
						String key = "cdcsite-" + getTrans().getVariable("dxp_batchnum").split("_")[1];
						String rowvalue = item[0].toString();
						String type = item[6].toString();
						ArrayList<String> strings = new ArrayList<String>();
						strings.add(type + "," + rowvalue);
						RedisCacheUtil redis = new RedisCacheUtil();
						redis.lpush(key, strings);

						putRow(this.rowMeta, item);
					}
				}
				else
				{
					// This branch counts empty polls but checks no limit, so it keeps polling.
					retryTimes++;
				}

				// 存oracle脏数据的startscn，commitscn，-1
				RedisCacheUtil myredis = new RedisCacheUtil();
				// Written after every poll, empty or not, as "oracle,startSCN,commitSCN,-1"; the
				// site step takes field 1 of this key as the start SCN when the pending list is
				// empty.
				String myrowvalue = "oracle," + engine.getSession().getLastSessionStartSCN().toString() + ","
						+ engine.getSession().getLastsessionCommitSCN().toString() + "," + "-1";
				myredis.putByString(
						"cdcsite-" + getTrans().getVariable("dxp_batchnum").split("_")[1] + "_Oracle_B", myrowvalue);
			}
			else if (engine.dbType == DBType.mysql)
			{
				if (null != list && !list.isEmpty())
				{
					// flag starts true; the else branch emits rows without recording any position.
					if (flag)
					{
						retryTimes = 0;

						for (Object[] item : list)
						{
							String rowvalue = (String) item[0];
							String[] ss = rowvalue.split(",");
							// A position with exactly three comma-separated parts is neither
							// recorded nor emitted.
							if (ss.length == 3)
							{
								continue;
							}
							String key = "cdcsite-" + getTrans().getVariable("dxp_batchnum").split("_")[1];
							// A one-element item carries only a position: it overwrites the
							// "_Mysql_B" key, e.g. "mysql,binlog.000003,1540", and no row is
							// emitted.
							if (item.length == 1)
							{
								RedisCacheUtil redis = new RedisCacheUtil();
								redis.putByString(key + "_Mysql_B", "mysql," + rowvalue);
								continue;
							}
							String type = item[6].toString();

							HashMap<String, Object> map = new HashMap<>();

							// Only the first two parts of "file,pos" are kept:
							// "binlog.000003,1540" with type "mysql" pushes
							// "mysql,binlog.000003,1540".
							String[] str = rowvalue.split(",");
							map.put("file", str[0]);
							map.put("pos", str[1]);

							ArrayList<String> strings = new ArrayList<String>();
							strings.add(type + "," + map.get("file") + "," + map.get("pos"));
							RedisCacheUtil redis = new RedisCacheUtil();
							redis.lpush(key, strings);
							putRow(this.rowMeta, item);
						}
					}
					else
					{
						retryTimes = 0;
						for (Object[] item : list)
						{
							putRow(this.rowMeta, item);
						}
					}
				}
				else
				{
					retryTimes++;
					// Example: with tryTimes 100, the step stops after 100 polls in a row return
					// nothing; one non-empty poll starts the count again.
					if (tryTimes > 0 && retryTimes >= tryTimes)
					{
						logBasic("========" + retryTimes + "次未采集到日志数据,退出采集任务");
						engine.stop();
						stopAll();
						setOutputDone();
					}
				}
			}

			else if (engine.dbType == DBType.msSQL)
			{
				if (null != list && !list.isEmpty())
				{
					retryTimes = 0;
					for (Object[] item : list)
					{
						String s = (String) item[0];

						String[] ss = s.split(",");
						// Same rule as the MySQL branch: three-part positions are skipped without
						// a push or a row.
						if (ss.length == 3)
						{
							continue;
						}
						String key = "cdcsite-" + getTrans().getVariable("dxp_batchnum").split("_")[1];
						String rowvalue = item[0].toString();
						String type = item[6].toString();
						ArrayList<String> strings = new ArrayList<String>();
						strings.add(type + "," + rowvalue);
						RedisCacheUtil redis = new RedisCacheUtil();
						redis.lpush(key, strings);
						counts++;
						putRow(this.rowMeta, item);

					}
					String key = "cdcsite-" + getTrans().getVariable("dxp_batchnum").split("_")[1];
					// After the batch, the last polled item, whether or not it was skipped above,
					// sets "_Mssql_B" to "type,position"; the site step emits this value when the
					// pending list is empty.
					Object[] r = list.get(list.size() - 1);

					String rowvalue = r[0].toString();

					String type = r[6].toString();
					RedisCacheUtil redis = new RedisCacheUtil();
					if (type.equals("mysql") && pos != null && !"".equals(pos))
					{
						redis.putByString(key + "_Mssql_B", type + "," + rowvalue);
					}
					else
					{
						redis.putByString(key + "_Mssql_B", type + "," + rowvalue);
					}
				}
				else
				{
					retryTimes++;
					if (tryTimes > 0 && retryTimes >= tryTimes)
					{
						logBasic("========" + retryTimes + "次未采集到日志数据,退出采集任务");
						engine.stop();
						stopAll();
						setOutputDone();
					}
				}
			}
		}
		catch (Exception e)
		{
			logError(BaseMessages.getString(PKG, "EpointCdc.Log.ErrorInStep"), e);
			setErrors(1);
			stopAll();
			setOutputDone();
		}
		// True after a poll. Stopping relies on stopAll and setOutputDone.
		return true;
	}

	/**
	 * The host calls this when the step ends, however it ends: the capture engine stops here.
	 */
	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi)
	{
		try
		{
			engine.stop();
		}
		catch (Exception e)
		{
			logError(BaseMessages.getString(PKG, "EpointCdc.Log.ErrorInStep"), e);
		}
		super.dispose(smi, sdi);
	}

}
