/*
 * Applies one change-data-capture row to a target table. transValue turns a captured field value
 * into a storable form, mainly by rendering encoded dates and times as yyyy-MM-dd HH:mm:ss text.
 * SaveDataIDU reads the table name, the operation, the before/after JSON, the key columns and a
 * set of nulled columns from fixed slots of the row array, and builds before and after maps from
 * them. It then either inserts through a Kettle Database connection of its own, or builds a
 * parameterised UPDATE or DELETE that it runs through the CommonDao, which it commits and closes
 * at the end.
 */
package com.quaralia.cdc.util;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaAndData;

/**
 * Cdc数据保存
 *
 */
public class EpointCdcSaveDataUtil {
    /**
     * type holds a logical name and a schema type joined by a colon, as in
     * org.apache.kafka.connect.data.Timestamp:INT64; the text "null" before the colon means no
     * logical type. source names the originating database. A value with no matching conversion
     * comes back unchanged.
     */
    public static Object transValue(String type, Object value, String source) {
        // 对一些特殊类型值进行处理
        String[] typearray = type.split(":");
        // A null value or the text "null" lands here and is returned as it is. With no logical
        // type, only an oracle FLOAT64 value is changed. The schema part after the colon is read
        // only in this branch.
        if (typearray[0].equals("null") || value == null || value.equals("null")) {
            if (typearray[1].equals("null") || value == null || value.equals("null")) {
                return value;
            } else {
                if(source.equals("oracle")){
                    if(typearray[1].equals("FLOAT64")){
                        // 说明是oracle的number类型
                        // Keeps every digit; a whole number loses its ".0", for example 12.0
                        // becomes 12 and 12.7 stays 12.7.
                        value = new BigDecimal(String.valueOf(value)).stripTrailingZeros();
                    }
                }
            }
        } else {
            if (typearray[0].equals("io.debezium.time.Date")) {
                //日期不带时间处理
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                // The value counts days since the epoch, so 0 gives the epoch day itself and 1 the
                // day after, always with 00:00:00 appended.
                value = LocalDate.ofEpochDay(Long.valueOf(String.valueOf(value))).format(fmt) + " 00:00:00";
            } else if (typearray[0].equals("io.debezium.time.Timestamp")) {
                //日期带时间处理
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                // The value is epoch milliseconds, and dividing by 1000 drops the milliseconds, so
                // 1500 and 1999 both give the first second after the epoch, formatted in UTC.
                value = LocalDateTime.ofEpochSecond(Long.valueOf(String.valueOf(value)) / 1000, 0, ZoneOffset.UTC).format(fmt);
            } else if (typearray[0].equals("org.apache.kafka.connect.data.Timestamp")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // SimpleDateFormat.format accepts a Date or a Number of epoch milliseconds and
                // writes it in the JVM default time zone, not the UTC used in the branch above.
                value = sdf.format(value);
            } else if (typearray[0].equals("io.debezium.time.ZonedTimestamp")) {
                // Only the date and time up to the seconds are read, in the JVM default zone, so
                // the wall time is kept as written: fractional seconds and the offset ("Z",
                // "+08:00") are dropped.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // 要转换的时间
                Date date = new Date();
                // If the text does not parse, the stack trace is printed and date keeps the
                // current time set above, so the current moment is returned.
                try {
                    date = sdf.parse(value.toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // 日期转字符串
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                value = sdf2.format(date);
            }
        }
        return value;
    }

    /**
     * Reads obj[2] as the table, obj[3] as the operation code, obj[4] as the JSON holding
     * before_data and after_data, obj[5] as comma-separated key columns (empty when there are
     * none) and obj[8] as an optional map of column names. Only I, U and D write rows, yet every
     * call that returns normally still commits and closes dao.
     */
    public static void SaveDataIDU(Object[] obj, CommonDao dao, DatabaseMeta dataBaseMeta) throws Exception {
        String tableName = (String) obj[2];
        String op = (String) obj[3];
        String allfields = (String) obj[4];
        String keyfields = (String) obj[5];
        HashMap<String, Object> before = new HashMap<>();
        HashMap<String, Object> after = new HashMap<>();
        Object beforeresult;
        Object afterresult;
        // Only I, U and D rows carry the before/after JSON; a DROP or TRUNCATE row carries its SQL.
        JSONObject jsonObject = "I".equals(op) || "U".equals(op) || "D".equals(op) ? JSONObject.parseObject(allfields)
                : new JSONObject();
        Iterator it = jsonObject.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next().toString();
            // Each top-level value is cast to JSONObject, and keys other than before_data and
            // after_data are ignored. Each field inside is itself an object carrying a type and a
            // value.
            JSONObject valuejson = (JSONObject) jsonObject.get(key);
            if (key.equals("before_data")) {
                Iterator beforeit = valuejson.keySet().iterator();
                while (beforeit.hasNext()) {
                    String beforefield = beforeit.next().toString();
                    JSONObject beforevalue = (JSONObject) valuejson.get(beforefield);
                    String beforetype = beforevalue.getString("type");
                    // Before keeps nulls, and the text "NULL" in any case is also turned into
                    // null, so a lookup by key yields null. After keeps the text "NULL" and
                    // drops only real nulls, so those columns are missing from after.
                    beforeresult = (beforevalue.get("value") == null || "NULL".equalsIgnoreCase(String.valueOf(beforevalue.get("value")))) ? null : beforevalue.get("value");

                    // The null test on beforeresult comes first, so a null before value skips both
                    // conversions. A BYTES field holds MIME Base64 text and becomes a byte array.
                    if (beforetype.equals("null:BYTES") && beforeresult != null) {
                        //blob
                        String s = String.valueOf(beforeresult);
                        beforeresult = Base64.getMimeDecoder().decode(s);
                    } else if (beforetype.equals("org.apache.kafka.connect.data.Timestamp:INT64") && beforeresult != null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // A Timestamp field here is expected as yyyy-MM-dd HH:mm:ss text and
                        // becomes a Date. Other text makes parse throw ParseException, which ends
                        // the whole call before anything is written.
                        beforeresult = simpleDateFormat.parse(String.valueOf(beforeresult));
                    }
                    before.put(beforefield, beforeresult);
                }
            } else if (key.equals("after_data")) {
                Iterator afterit = valuejson.keySet().iterator();
                while (afterit.hasNext()) {
                    String afterfield = afterit.next().toString();
                    JSONObject aftervalue = (JSONObject) valuejson.get(afterfield);
                    String aftertype = aftervalue.getString("type");
                    afterresult = aftervalue.get("value");
                    if (afterresult == null) {
                        // Skipping here keeps real nulls out of after, so they are neither
                        // inserted nor seen by the update comparison unless obj[8] adds them back
                        // below.
                        continue;
                    }
                    if (aftertype.equals("null:BYTES")) {
                        //blob
                        String s = String.valueOf(afterresult);
                        afterresult = Base64.getMimeDecoder().decode(s);
                    } else if (aftertype.equals("org.apache.kafka.connect.data.Timestamp:INT64")) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        afterresult = simpleDateFormat.parse(String.valueOf(afterresult));
                    }
                    after.put(afterfield, afterresult);
                }
                // 补充dml中被过滤的字段
                if (obj[8] != null) {
                    // Only the map's keys are used. Each becomes an after entry set to null so
                    // that an update can clear that column, while insert still skips it.
                    HashMap<String, Integer> nullFields = (HashMap<String, Integer>) obj[8];
                    if (nullFields != null) {
                        for (Map.Entry<String, Integer> entry : nullFields.entrySet()) {
                            after.put(entry.getKey(), null);
                        }
                    }
                }
            }
        }
        if ("I".equals(op)) {
            // 是否使用连接池
            dataBaseMeta.getDatabaseInterface().isUsingConnectionPool();
            //获取数据库连接
            Database database = new Database(null, dataBaseMeta);
            // Insert uses its own connection built from dataBaseMeta, not dao. Auto-commit is off
            // so the commit below decides, and the finally block closes the connection even when
            // the insert fails.
            database.connect();
            database.setAutoCommit(false);

            //拼接数组
            ArrayList rowData = new ArrayList<>();
            RowMetaInterface insertParameterRowMeta = new RowMeta();
            for (String key : after.keySet()) {
                // Only non-null after fields are inserted. rowData and the row meta are filled in
                // the same pass, so values line up with columns.
                if (after.get(key) == null) {
                    continue;
                }
                ValueMetaAndData metaData = null;
                // Integer values are passed as Long in both rowData and the value meta, so each
                // value and its declared type match.
                if (after.get(key) instanceof java.lang.Integer) {
                    Integer tInteger = (Integer) after.get(key);
                    rowData.add(Long.valueOf(tInteger));
                    metaData = new ValueMetaAndData(key, Long.valueOf(tInteger));
                } else {
                    rowData.add(after.get(key));
                    metaData = new ValueMetaAndData(key, after.get(key));
                }
                insertParameterRowMeta.addValueMeta(metaData.getValueMeta());
            }
            try {
                // prepareInsert builds the statement from the column names in
                // insertParameterRowMeta, then setValues binds rowData in that same order.
                database.prepareInsert(insertParameterRowMeta, tableName);
                database.setValues(insertParameterRowMeta, rowData.toArray(), database.getPrepStatementInsert());
                database.insertRow(database.getPrepStatementInsert());
                database.commit();
            } finally {
                database.getConnection().close();
            }
        } else if ("U".equals(op)) {
            Record beforerecord = mapToRecord(before);
            Record afterrecord = mapToRecord(after);
            // 拼接sql语句
            List<Object> paramsList = new ArrayList<>();

            List<Integer> paramsTypeList = new ArrayList<>();
            Map<String, Integer> tableFieldTypeMap = dao.getTableFields(tableName);
            // 获取更新的字段
            Record forUpdateRecord = new Record();
            // A column is updated when after has a value but before lacks one, or when before has
            // a value that differs from after, including a null added from obj[8]. Equal values
            // and columns null on both sides are left out. For example, before {A=1,B=2} and after
            // {A=1,B=3} give SET B = ?.
            for (String s : afterrecord.keySet()) {
                if (beforerecord.get(s) == null && afterrecord.get(s) != null) {
                    forUpdateRecord.set(s, afterrecord.get(s));
                    continue;
                }
                if (beforerecord.get(s) != null && !beforerecord.get(s).equals(afterrecord.get(s))) {
                    forUpdateRecord.set(s, afterrecord.get(s));
                }
            }
            StringBuilder col = new StringBuilder();
            StringBuilder condition = new StringBuilder();
            String sql = "";
            ArrayList result = new ArrayList();
            // before-->where<条件> after-->需要更新的字段，在前面提前处理，放入forUpdateRecord
            if (!keyfields.equals("")) {
                int len = forUpdateRecord.size();
                for (String index : forUpdateRecord.keySet()) {
                    col.append(index + " = ? ");
                    paramsList.add(forUpdateRecord.get(index));
                    paramsTypeList.add(tableFieldTypeMap.get(StringUtil.toUpperCase(index)));
                    result.add(after.get(index));
                    if (--len > 0) {
                        col.append(",");
                    }
                }

                // With keyfields "ID,CODE" the condition reads ID = ? AND CODE = ?, bound to the
                // before values of ID and CODE.
                String[] key = keyfields.split(",");
                int k = key.length;
                for (String index : key) {
                    condition.append(index + " = ? ");
                    paramsList.add(before.get(index));
                    paramsTypeList.add(tableFieldTypeMap.get(StringUtil.toUpperCase(index)));
                    result.add(before.get(index));
                    if (--k > 0) {
                        condition.append(" AND ");
                    }
                }
                //拼接sql
                sql = "update  " + tableName + " set " + col + " where " + condition;

            }

            // 无主键时以before中非空字段作为条件
            else {
                int len = forUpdateRecord.size();
                for (String index : forUpdateRecord.keySet()) {
                    col.append(index + " = ? ");
                    paramsList.add(forUpdateRecord.get(index));
                    paramsTypeList.add(tableFieldTypeMap.get(StringUtil.toUpperCase(index)));
                    result.add(after.get(index.toUpperCase()));
                    if (--len > 0) {
                        col.append(",");
                    }
                }


                ArrayList<String> arrayList = new ArrayList<>();
                // Every non-null before column becomes an equality in the WHERE clause, so the row
                // is matched by all of its old values.
                for (String index : before.keySet()) {
                    if (before.get(index) != null) {
                        arrayList.add(index);
                    }

                }
                for (int i = 0; i < arrayList.size(); i++) {
                    condition.append(arrayList.get(i) + " = ? ");
                    paramsList.add(before.get(arrayList.get(i)));
                    paramsTypeList.add(tableFieldTypeMap.get(StringUtil.toUpperCase(arrayList.get(i))));
                    result.add(before.get(arrayList.get(i)));
                    if (i != arrayList.size() - 1) {
                        condition.append(" AND ");
                    }
                }
                //拼接sql
                sql = "update " + tableName + " set " + col + " where " + condition;
            }
            int[] paramTypes = new int[paramsTypeList.size()];
            for (int i = 0; i < paramsTypeList.size(); i++) {
                Integer typeCode = paramsTypeList.get(i);

                // A column missing from the table's type map is bound as NUMERIC.
                if (typeCode == null) {
                    paramTypes[i] = java.sql.Types.NUMERIC;
                } else {
                    paramTypes[i] = typeCode;
                }
            }

            // An update that changes no column leaves the row as it is.
            if (forUpdateRecord.size() > 0) {
                dao.getCrudService().executeSqlNative(sql, paramsList.toArray(new Object[0]), paramTypes, null);
            }
        } else if ("D".equals(op)) {
            List<Object> paramsList = new ArrayList<>();
            List<Integer> paramsTypeList = new ArrayList<>();
            Map<String, Integer> tableFieldTypeMap = dao.getTableFields(tableName);
            StringBuilder condition = new StringBuilder();
            String sql = "";
            ArrayList result = new ArrayList();
            if (!keyfields.equals("")) {
                String[] key = keyfields.split(",");
                int k = key.length;
                for (String index : key) {
                    condition.append(index + " = ? ");
                    result.add(before.get(index));
                    paramsList.add(before.get(index));
                    paramsTypeList.add(tableFieldTypeMap.get(StringUtil.toUpperCase(index)));
                    if (--k > 0) {
                        condition.append(" AND ");
                    }
                }
                sql = "delete from " + tableName + " where " + condition;

            }
            // 无主键时以before中非空字段作为条件
            else {
                // A column is kept only when StringUtil.isNotBlank accepts its before value, and
                // AND is placed before every term but the first.
                for (String key : before.keySet()) {
                    if (StringUtil.isNotBlank(before.get(key))) {
                        if (condition.length() > 0) {
                            condition.append(" AND ");
                        }
                        condition.append(key + " = ?");
                        result.add(before.get(key));
                        paramsList.add(before.get(key));
                        paramsTypeList.add(tableFieldTypeMap.get(StringUtil.toUpperCase(key)));
                    }
                }
                sql = "delete from " + tableName + " where " + condition;
            }
            int[] paramTypes = new int[paramsTypeList.size()];
            for (int i = 0; i < paramsTypeList.size(); i++) {
                Integer typeCode = paramsTypeList.get(i);
                if (typeCode == null) {
                    paramTypes[i] = java.sql.Types.NUMERIC;
                } else {
                    paramTypes[i] = typeCode;
                }
            }
            // Parameters and their types are in the same order as the placeholders in the delete
            // statement.
            dao.getCrudService().executeSqlNative(sql, paramsList.toArray(new Object[0]), paramTypes, null);
        }

        // Reached after every operation, including I, which wrote through its own connection, and
        // any code other than I, U or D. An exception thrown earlier skips this commit and close.
        dao.commitTransaction();
        dao.close();


    }

    /**
     * @param mapobject Map对象
     * @return Record对象
     */
    public static Record mapToRecord(Map<String, Object> mapobject) {
        // Copies each entry of the map into a new Record under the same key; a null map gives an
        // empty Record.
        Record record = new Record();
        if (mapobject != null) {
            for (String key : mapobject.keySet()) {
                record.set(key, mapobject.get(key));
            }
        }
        return record;
    }
}
