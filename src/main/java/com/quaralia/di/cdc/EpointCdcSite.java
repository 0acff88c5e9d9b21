/*
 * Reads and maintains the CDC positions that the capture step stores in Redis, under the same
 * batch-number key, in one of two modes chosen in the step's settings. In get-position mode it
 * emits a single "pos" row telling the capture step where to resume, taken from the tail of the
 * pending list or, when the list is empty, from the recorded position keys, then ends without
 * reading input. In mark-done mode each input row carries a finished "pos" and "type": that
 * position is stored as the latest completed one, tail entries ranked at or before it are removed,
 * and the row is passed on. In any other mode input rows are read and dropped.
 */
package com.quaralia.di.cdc;

import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.di.cdc.EpointCdcSiteMeta.SiteType;

import java.util.ArrayList;
import java.util.HashMap;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * CDC节点
 */
public class EpointCdcSite extends BaseStep implements StepInterface
{

	private EpointCdcSiteMeta meta;
	private EpointCdcSiteData data;

	/**
	 * Output layout for get-position mode: one String field named "pos".
	 */
	private RowMetaInterface rowMeta;

	public static HashMap<String, Object> MAP = null;

	public EpointCdcSite(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
			Trans trans)
	{
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException
	{
		meta = (EpointCdcSiteMeta) smi;
		data = (EpointCdcSiteData) sdi;

		int siteType = meta.getSiteTypeByDesc().getStatus();
		RedisCacheUtil redis = null;
		String value;
		// Same key as the capture step builds: "job_42" gives "cdcsite-42". Suffixed keys hold
		// single values; the bare key holds the list of pending entries.
		String key = "cdcsite-" + getTrans().getVariable("dxp_batchnum").split("_")[1];

		if (first)
		{
			first = false;
		}

		if (rowMeta == null)
		{
			rowMeta = new RowMeta();
			int valtype = ValueMetaFactory.getIdForValueMeta("String");
			ValueMetaInterface vv = ValueMetaFactory.createValueMeta("pos", valtype);
			rowMeta.addValueMeta(vv);
		}

		// rpop followed by rpush of the same value peeks at the tail entry and leaves the list as
		// it was.
		redis = new RedisCacheUtil();
		value = redis.rpop(key);

		if (null != value)
		{
			redis = new RedisCacheUtil();
			redis.rpush(key, value);
		}

		// All four position keys are read on every call, in either mode.
		redis = new RedisCacheUtil();
		String oracle_Key_B = redis.getByString(key + "_Oracle_B");
		redis = new RedisCacheUtil();
		String oracle_Key_C = redis.getByString(key + "_Oracle_C");

		redis = new RedisCacheUtil();
		String mysql_Key_B = redis.getByString(key + "_Mysql_B");

		redis = new RedisCacheUtil();
		String mssql_Key_B = redis.getByString(key + "_Mssql_B");

		if (siteType == SiteType.GET_POSITION.getStatus())
		{
			// 如果redis数据不为null
			if (null != value)
			{
				// Deleting the list and pushing back only the tail entry discards every other
				// pending entry, so afterwards the list holds just the resume point.
				ArrayList<String> strings = new ArrayList<String>();
				strings.add(value);
				redis = new RedisCacheUtil();
				redis.del(key);
				redis = new RedisCacheUtil();
				redis.lpush(key, strings);

				String[] values = value.split(",");

				// Oracle and MySQL entries get ",1" appended: "mysql,binlog.000003,1540" becomes
				// "mysql,binlog.000003,1540,1". SQL Server entries repeat field 2 in place of
				// field 1: "mssql,a,b" becomes "mssql,b,b,1".
				if (values[0].equals("oracle"))
				{
					value = value + "," + "1";
				}
				else if (values[0].equals("mysql"))
				{

					value = value + "," + "1";
				}
				else if (values[0].equals("mssql"))
				{
					String[] vs = value.split(",");
					value = vs[0] + "," + vs[2] + "," + vs[2] + "," + "1";
				}
				putRow(rowMeta, new Object[] { value });
			}

			// 如果redis数据为null，那就说明一条都没有
			else
			{
				// With no Oracle keys the MySQL position takes precedence over the SQL Server one;
				// with neither, no row is emitted.
				if (oracle_Key_B == null && oracle_Key_C == null)
				{
					if (mysql_Key_B != null)
					{
						putRow(rowMeta, new Object[] { mysql_Key_B });
					}
					else if (mssql_Key_B != null)
					{
						putRow(rowMeta, new Object[] { mssql_Key_B });
					}
				}
				else
				{
					// Each part is -1 when its key is absent. The start SCN is field 1 of
					// "_Oracle_B" ("oracle,start,commit,-1"); commit SCN and row id are fields 2
					// and 3 of "_Oracle_C" ("oracle," plus the completed pos).
					String startscnString = "-1";
					String commitscnString = "-1";
					String rowid = "-1";
					redis = new RedisCacheUtil();
					String value_B = redis.getByString(key + "_Oracle_B");
					if (null != value_B)
					{
						startscnString = (value_B.split(",")[1]);
					}

					redis = new RedisCacheUtil();
					String value_C = redis.getByString(key + "_Oracle_C");
					if (null != value_C)
					{
						commitscnString = (value_C.split(",")[2]);
						rowid = value_C.split(",")[3];
					}
					value = "oracle" + "," + startscnString + "," + commitscnString + "," + rowid;

					putRow(rowMeta, new Object[] { value });
				}
			}

			// Returning false ends the step after this one row, so input rows are never read in
			// this mode.
			setOutputDone();
			return false;
		}
		Object[] r = getRow();
		if (null == r)
		{
			setOutputDone();
			return false;
		}
		// Output rows keep the input layout unchanged.
		RowMetaInterface outputRowmeta = getInputRowMeta().clone();

		if (siteType == SiteType.MARK_DONE.getStatus() && r.length > 0)
		{

			// Both fields are looked up by name; input without them gives index -1 and the access
			// throws.
			int posIndex = getInputRowMeta().indexOfValue("pos");

			String rowvalue = r[posIndex].toString();

			int typeIndex = getInputRowMeta().indexOfValue("type");

			String type = r[typeIndex].toString();

			if (type.equals("oracle"))
			{
				// 先把非脏数据存到完成的redis上
				redis = new RedisCacheUtil();
				// Recorded before trimming, so the completed position is saved even when the list
				// is empty.
				redis.putByString(key + "_Oracle_C", type + "," + rowvalue);

				// 开始判断redis上存的是否都已经同步完成了
				redis = new RedisCacheUtil();
				value = redis.rpop(key);

				// An empty list means nothing is pending: the row goes on and the call ends.
				if (null == value)
				{
					putRow(outputRowmeta, r);
					return true;
				}

				redis = new RedisCacheUtil();
				redis.rpush(key, value);

				String[] values = value.split(",");

				String[] rowValues = rowvalue.split(",");

				// Pending entries carry a leading type field, so row field n lines up with entry
				// field n+1. Commit SCNs compare as numbers, row ids as strings. Tail entries ranked
				// before the completed row are trimmed.
				while (comparePos(rowValues[1], values[2]) > 0)
				{
					// Each pass drops the peeked tail entry, then peeks the next one and pushes it
					// back; once the list runs out, the row is forwarded and the call ends.
					redis = new RedisCacheUtil();
					value = redis.rpop(key);

					redis = new RedisCacheUtil();
					value = redis.rpop(key);

					if (null == value)
					{
						putRow(outputRowmeta, r);
						return true;
					}

					redis = new RedisCacheUtil();
					redis.rpush(key, value);

					values = value.split(",");
				}

				// On an equal commit SCN, row ids decide: entries with a smaller row id go first,
				// then entries equal on both fields, so the completed row's own entry is removed
				// too.
				if (rowValues[1].compareTo(values[2]) == 0)
				{
					while (rowValues[2].compareTo(values[3]) > 0)
					{
						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						if (null == value)
						{
							putRow(outputRowmeta, r);
							return true;
						}

						redis = new RedisCacheUtil();
						redis.rpush(key, value);

						values = value.split(",");
					}

					while (rowValues[1].compareTo(values[2]) == 0 && rowValues[2].compareTo(values[3]) == 0)
					{
						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						if (null == value)
						{
							putRow(outputRowmeta, r);
							return true;
						}

						redis = new RedisCacheUtil();
						redis.rpush(key, value);

						values = value.split(",");
					}
				}
			}
			else if (type.equals("mysql"))
			{
				// 先把非脏数据存到完成的redis上
				redis = new RedisCacheUtil();
				redis.putByString(key + "_Mysql_B", type + "," + rowvalue);

				// 开始判断redis上存的是否都已经同步完成了
				redis = new RedisCacheUtil();
				value = redis.rpop(key);

				if (null == value)
				{
					putRow(outputRowmeta, r);
					return true;
				}

				redis = new RedisCacheUtil();
				redis.rpush(key, value);

				String[] values = value.split(",");

				// Row pos is "file,pos" and entries are "mysql,file,pos", so row field n matches
				// entry field n+1. Example: a completed "binlog.000004,10" removes an entry
				// "mysql,binlog.000003,900" because its file name ranks later.
				String[] rowValues = rowvalue.split(",");

				// Compares the binlog file name first, then the position within the file as numbers.
				while (rowValues[0].compareTo(values[1]) > 0)
				{
					redis = new RedisCacheUtil();
					value = redis.rpop(key);

					redis = new RedisCacheUtil();
					value = redis.rpop(key);

					if (null == value)
					{
						putRow(outputRowmeta, r);
						return true;
					}

					redis = new RedisCacheUtil();
					redis.rpush(key, value);

					values = value.split(",");
				}
				if (rowValues[0].compareTo(values[1]) == 0)
				{
					// Within the same file, positions compare as numbers: a completed 1540 removes
					// a pending 900 and stops at 2000.
					while (comparePos(rowValues[1], values[2]) > 0)
					{
						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						if (null == value)
						{
							putRow(outputRowmeta, r);
							return true;
						}

						redis = new RedisCacheUtil();
						redis.rpush(key, value);

						values = value.split(",");
					}

					// Then every entry equal to the completed position is removed as well.
					while (rowValues[0].compareTo(values[1]) == 0 && rowValues[1].compareTo(values[2]) == 0)
					{
						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						if (null == value)
						{
							putRow(outputRowmeta, r);
							return true;
						}

						redis = new RedisCacheUtil();
						redis.rpush(key, value);
						values = value.split(",");
					}
				}
			}
			else if (type.equals("mssql"))
			{
				// 先把非脏数据存到完成的redis上
				redis = new RedisCacheUtil();
				redis.putByString(key + "_Mssql_B", type + "," + rowvalue);

				// 开始判断redis上存的是否都已经同步完成了
				redis = new RedisCacheUtil();
				value = redis.rpop(key);

				if (null == value)
				{
					putRow(outputRowmeta, r);
					return true;
				}

				redis = new RedisCacheUtil();
				redis.rpush(key, value);

				String[] values = value.split(",");

				String[] rowValues = rowvalue.split(",");

				// Both fields compare as strings here, entry field 1 first and then field 2, in
				// the same trim order as the other types.
				while (rowValues[0].compareTo(values[1]) > 0)
				{
					redis = new RedisCacheUtil();
					value = redis.rpop(key);

					redis = new RedisCacheUtil();
					value = redis.rpop(key);

					if (null == value)
					{
						putRow(outputRowmeta, r);
						return true;
					}

					redis = new RedisCacheUtil();
					redis.rpush(key, value);

					values = value.split(",");
				}
				if (rowValues[0].compareTo(values[1]) == 0)
				{
					while (rowValues[1].compareTo(values[2]) > 0)
					{
						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						if (null == value)
						{
							putRow(outputRowmeta, r);
							return true;
						}

						redis = new RedisCacheUtil();
						redis.rpush(key, value);

						values = value.split(",");
					}

					while (rowValues[0].compareTo(values[1]) == 0 && rowValues[1].compareTo(values[2]) == 0)
					{
						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						redis = new RedisCacheUtil();
						value = redis.rpop(key);

						if (null == value)
						{
							putRow(outputRowmeta, r);
							return true;
						}

						redis = new RedisCacheUtil();
						redis.rpush(key, value);
						values = value.split(",");
					}
				}
			}

			// Reached when trimming stops at an entry ranked after the completed row, or for an
			// unrecognised type; each mark-done row is forwarded exactly once.
			putRow(outputRowmeta, r);
		}

		return true;
	}

	/**
	 * Compares an Oracle SCN, or a MySQL position "pos#currentPos", as numbers, part by part; a
	 * position without "#currentPos" ranks before one with it.
	 */
	private static int comparePos(String a, String b)
	{
		String[] as = a.split("#");
		String[] bs = b.split("#");
		// Only parts present in both strings are compared; a non-numeric part makes parseLong
		// throw.
		for (int i = 0; i < as.length && i < bs.length; i++)
		{
			int c = Long.compare(Long.parseLong(as[i]), Long.parseLong(bs[i]));
			if (c != 0)
			{
				return c;
			}
		}
		// Example: "1540" against "1540#2" has equal first parts, then 1 part against 2 gives -1.
		return Integer.compare(as.length, bs.length);
	}

}
