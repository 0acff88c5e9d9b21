/*
 * Shared constants used across the program: status labels, database type identifiers, task type
 * names and short lowercase keys, plus a lookup map from transfer-mode codes to display texts.
 * Every member is static, so callers read them through the class without making an instance.
 * Several constants hold identical values under different names, so a comparison by value cannot
 * tell them apart. The map is filled once, in a static block, when the class is first initialized.
 */
package com.quaralia.cdc.util;

import java.util.HashMap;
import java.util.Map;

public class DxpConstantUtil {

    public final static String UNDEFINED = "undefined";

    public final static String STOP = "stop";

    public final static String STOPPED = "stopped";

    /**
     * The status strings from here through WAITING_NEW pair a state label with a Java Thread.State
     * name, joined by a colon, as in "Running:RUNNABLE"; matching is by exact text, including case
     * and spaces.
     */
    public final static String STOPPED_TERMINATED = "Stopped:TERMINATED";

    public final static String HALTING_TIMED_WAITING = "Halting:TIMED_WAITING";

    /**
     * TRUE and FALSE equal the texts Boolean.toString produces, so String.valueOf of a boolean is
     * equal to one of them.
     */
    public final static String TRUE = "true";

    public final static String FALSE = "false";

    public final static String FINISHED_TERMINATED = "Finished:TERMINATED";

    public final static String FINISHED_RUNNABLE = "Finished:RUNNABLE";

    public final static String RUNNING_TIMED_WAITING = "Running:TIMED_WAITING";

    public final static String RUNNING_RUNNABLE = "Running:RUNNABLE";

    /**
     * The label part contains a space and parentheses, so splitting this value at its single colon
     * gives "Finished (with errors)" and "TERMINATED".
     */
    public final static String FINISHED_WITH_ERRORS_TERMINATED = "Finished (with errors):TERMINATED";

    public final static String FINISHED_WITH_ERRORS_RUNNABLE = "Finished (with errors):RUNNABLE";

    public final static String FINISHED_BLOCKED = "Finished:BLOCKED";

    public final static String WAITING_NEW = "Waiting:NEW";

    /**
     * Unlike the combined status strings above, NOT_STARTED has no colon and no thread-state part.
     */
    public final static String NOT_STARTED = "NotStarted";

    public final static String JOB_STR = "job";

    public final static String FINISHED = "finished";

    public final static String WAITING = "waiting";

    public final static String RUNNING = "running";

    public final static String SUCCESS_STR = "success";

    public final static String Y_STR = "Y";

    public final static String N_STR = "N";

    /**
     * These two values are Chinese text, so any stream or file they pass through needs an
     * encoding, such as UTF-8, that can hold those characters.
     */
    public final static String CHENG_GONG_STR = "成功";

    public final static String WEI_ZHI_XING_STR = "未执行";

    public final static String SPECIAL_STR = "SPECIAL";

    /**
     * The value ends with a space, and a comparison against it must include that space.
     */
    public final static String ENCRYPTED = "Encrypted ";

    public final static String STEP_ERROR_HANDLING_TARGET_STEP = "step_error_handling_target_step";

    public final static String UNKNOWN = "unknown";

    public final static String UPDATE = "update";

    /**
     * MYSQL and ORACLE hold the same text as MYSQL_TYPE_DESCRIPTION and ORACLE_TYPE_DESCRIPTION,
     * but MS_SQL_SERVER lacks the " (Native)" suffix of SQLSERVER_TYPE_DESCRIPTION, so the two SQL
     * Server values never compare equal.
     */
    public final static String MYSQL = "MySQL";

    public final static String ORACLE = "Oracle";

    public final static String MS_SQL_SERVER = "MS SQL Server";

    public final static String MYSQL_TYPE_DESCRIPTION = "MySQL";

    public final static String ORACLE_TYPE_DESCRIPTION = "Oracle";

    public final static String DM_TYPE_DESCRIPTION = "DM";

    public final static String SQLSERVER_TYPE_DESCRIPTION = "MS SQL Server (Native)";

    public final static String GENERIC_TYPE_DESCRIPTION = "Generic database";

    public final static String HIVE2_TYPE_DESCRIPTION = "Hadoop Hive 2";

    public final static String MPP_TYPE_DESCRIPTION = "PostgreSQL";

    public final static String GAUSSDB100_TYPE_DESCRIPTION="Gaussdb 100";

    public final static String ACCESS = "Native";

    /**
     * Most DBTYPE values are lowercase, but DBTYPE_GAUSSDB200 is mixed case, so a case-sensitive
     * equals against lowercased input will not match it.
     */
    public final static String DBTYPE_MYSQL = "mysql";

    public final static String DBTYPE_ORACLE = "oracle";

    public final static String DBTYPE_SQLSERVER = "sqlserver";

    public final static String DBTYPE_HIVE = "hive2";

    public final static String DBTYPE_GAUSSDB200 = "GaussDB200";

    public final static String DBTYPE_GAUSSDB100 = "zenith";

    public final static String DBTYPE_DM = "dm";

    public final static String ZERO_STR = "0";

    public final static String ONE_STR = "1";

    public final static int SIX = 6;

    /**
     * Of the task type values from here to JYDSH_JOB, only MD5 is wholly in Latin letters; the
     * rest contain Chinese characters, some after a Latin prefix.
     */
    public static final String TRIGGER = "触发器";
    public static final String TIMESTAMP = "时间戳";
    public static final String MD5 = "MD5";
    public static final String TABLE_TO_TABLE = "表对表";
    public static final String WHOLE_MIGRATION = "整库迁移";
    public static final String FILE_SILCE_UPLOAD = "文件分片上传";

    public static final String TRIGGER_RECORD_RELATE = "同步历史数据";
    //联合主键触发器增量同步
    public static final String TRIGGER_PKS = "联合主键触发器增量";
    //标准触发器增量同步
    public static final String STANDARD_TRIGGER = "标准触发器增量";
    //数据核查
    public static final String FULL_TRANS = "全量比对";
    //数据双贯（数据治理)
    public static final String SJZL_STANDARD_TRIGGER="数据治理增量";
    public static final String SJZL_STANDARD_TRIGGER_UPDATE="数据治理更新";

    public static final String SJZL_STANDARD_FULL_UPDATE="数据治理全量更新";

    //数据双贯（变更监控)
    public static final String SJZL_ELECTRONIC_CERTIFICATION="变更监控";
    public static final String DESENSITIZATION="脱敏触发器增量";
    public static final String MPP_TIMESTAMP = "MPP增量推送";
    public static final String CDC_MYSQL_TRANS = "cdc同步";
    public static final String FTP_EXCHANGE = "FTP文件交换";
    public static final String JYDSH_JOB = "串通投标综合研判模型";

    /**
     * From here on, several keys repeat one value under another name; for example, DIRECTORY and
     * JOBENTRY_DIRECTORY are both "directory".
     */
    public final static String JOBENTRIES = "entries";
    public final static String DIRECTORY = "directory";
    public final static String PATH = "path";
    public final static String VALUEFIELD = "valueField";
    public final static String NAME = "name";
    public final static String NAME2 = "name2";
    public final static String TRANS_NAME = "transname";
    public final static String JOB_NAME = "jobname";
    public final static String PARAMETERS = "parameters";
    public final static String PARAMETER = "parameter";
    public final static String DEFAULT_VALUE = "default_value";
    public final static String CREATED_DATE = "created_date";
    public final static String MODIFIED_DATE = "modified_date";
    public final static String SERVER = "server";
    public final static String TYPE = "type";
    public final static String PORT = "port";
    public final static String USERNAME = "username";
    public final static String PASSWORD = "password";
    public final static String SERVERNAME = "servername";
    public final static String ATTRIBUTES = "attributes";
    public final static String ATTRIBUTE = "attribute";
    public final static String CODE = "code";

    public final static String CONNECTION = "connection";
    public final static String SQL = "sql";
    public final static String TABLE = "table";
    public final static String TABLE_NAME = "tablename";
    public final static String FIELDS = "fields";
    public final static String FIELD = "field";
    public final static String NULLIF = "nullif";
    public final static String STREAM_NAME = "stream_name";
    public final static String JSSCRIPT = "jsScript";
    public final static String JSSCRIPTS = "jsScripts";
    public final static String JSSCRIPT_SCRIPT = "jsScript_script";
    public final static String LOOKUP = "lookup";
    public final static String KEY = "key";
    public final static String VALUE = "value";
    public final static String RENAME = "rename";
    public final static String ISPK = "ispk";
    public final static String DATABASE = "database";
    public final static String COLUMN_NAME = "column_name";
    public final static String DEFINITIONS = "definitions";
    public final static String DEFINITION = "definition";
    public final static String CLASS_SOURCE = "class_source";
    public final static String TRANSSTATUS = "transStatus";
    public final static String CLIENT_PATH = "clientPath";
    public final static String BACK_PATH = "backPath";
    public final static String URL = "url";
    public final static String FOLDER_NAME = "foldername";
    public final static String CONDITION = "condition";

    public final static String Field_NAME = "field_name";
    public final static String Field_TYPE = "field_type";
    public final static String Field_LENGTH = "field_length";
    public final static String Field_PRECISION = "field_precision";

    /**
     * JOBENTRY_TYPE holds the same "type" as TYPE, and JOBENTRY_SPECIAL_TYPE the same "SPECIAL" as
     * SPECIAL_STR, so either name reads the same key.
     */
    public final static String JOBENTRY_TYPE = "type";

    /**
     * These entry type values are uppercase, so JOBENTRY_JOB_TYPE "JOB" equals JOB_STR "job" only
     * under equalsIgnoreCase.
     */
    public final static String JOBENTRY_SPECIAL_TYPE = "SPECIAL";
    public final static String JOBENTRY_TRANS_TYPE = "TRANS";
    public final static String JOBENTRY_JOB_TYPE = "JOB";
    public final static String JOBENTRY_SUCCESS_TYPE = "SUCCESS";

    public final static String JOBENTRY_DIRECTORY = "directory";
    /**
     * The ${...} placeholder is kept as literal text; nothing in this class puts a value into it.
     */
    public final static String INTERNAL_ENTRY_CURRENT_DIRECTORY = "${Internal.Entry.Current.Directory}";
    public final static String JOBENTRY_FILENAME = "filename";
    public final static String SPECIFICATION_METHOD = "specification_method";
    public final static String SPECIFICATION_METHOD_REPNAME = "rep_name";
    public final static String SPECIFICATION_METHOD_FILENAME = "filename";
    public final static String LOCAL_DI_DIRECTORY = "local_di_repository";
    public final static String DEFAULT_DI_DIRECTORY = "/";
    public final static String TRANS_INFO = "info";

    /**
     * Condition and CONDITION are separate fields, since Java names are case-sensitive, but both
     * hold "condition".
     */
    public final static String Compare = "compare";
    public final static String Condition = "condition";
    public final static String Conditions = "conditions";
    public final static String Leftvalue = "leftvalue";
    public final static String Function = "function";
    public final static String Text = "text";
    public final static String Negated = "negated";

    /**
     * The case of these values varies: FTPdirectory is all lowercase, while RemoteDirectory keeps
     * "remoteDirectory", so a key in another case will not match.
     */
    public final static String FTPdirectory = "ftpdirectory";
    public final static String Targetdirectory = "targetdirectory";
    public final static String Control_encoding = "control_encoding";
    public final static String Movetodirectory = "movetodirectory";
    public final static String RemoteDirectory = "remoteDirectory";
    public final static String SERVERPORT = "serverport";
    public final static String LocalDirectory = "localDirectory";

    public final static String SCHEMA = "schema";

    /**
     * Each of these values is the same text as its constant's name.
     */
    public final static String JOB_LOG_TABLE_FIELD_ENABLED17 = "JOB_LOG_TABLE_FIELD_ENABLED17";
    public final static String JOB_LOG_TABLE_FIELD_ENABLED18 = "JOB_LOG_TABLE_FIELD_ENABLED18";
    public final static String JOB_LOG_TABLE_FIELD_ENABLED19 = "JOB_LOG_TABLE_FIELD_ENABLED19";
    public final static String JOB_LOG_TABLE_FIELD_ENABLED20 = "JOB_LOG_TABLE_FIELD_ENABLED20";
    public final static String JOB_ENTRY_LOG_TABLE_FIELD_ENABLED15 = "JOB_ENTRY_LOG_TABLE_FIELD_ENABLED15";
    public final static String JOB_ENTRY_LOG_TABLE_FIELD_ENABLED16 = "JOB_ENTRY_LOG_TABLE_FIELD_ENABLED16";

    public final static String WEEK = "week";

    public final static String MONTHLY = "monthly";

    /**
     * The FULL_ and TRIGGER_ mode values below are the same codes used as keys in transModelMap.
     */
    public final static String FULL_TEMPLATE_TYPE = "full";
    public final static String TRIGGER_TEMPLATE_TYPE ="trigger";

    public final static String TIMESTAMP_TEMPLATE_TYPE = "timestamp";
    public final static String CDC_TEMPLATE_TYPE = "cdc";
    public final static String FILE_TEMPLATE_TYPE="file";
    public final static String FULL_NOTRUNCATE = "full_notruncate";
    public final static String FULL_TRUNCATE = "full_truncate";
    public final static String FULL_INSERT_UPDATE = "full_insert_update";
    public final static String TRIGGER_INSERT = "trigger_insert";
    public final static String TRIGGER_UPDATE = "trigger_update";
    public final static String TRIGGER_DELETE = "trigger_delete";

    /**
     * The map is keyed by mode code and maps to display text; get returns null for any code not
     * put below, such as "cdc_dm".
     */
    public static Map<String, String> transModelMap = new HashMap<String, String>();
    static {
        // This block must follow the field initializer: static initializers run in textual order,
        // so the map already exists when these puts run.
        transModelMap.put("full_notruncate", "全量推送(不裁剪表)");
        transModelMap.put("full_truncate", "同步记录(裁剪表)");
        transModelMap.put("full_insert_update", "插入更新");
        transModelMap.put("trigger_insert", "插入");
        transModelMap.put("trigger_update", "更新");
        transModelMap.put("trigger_delete", "删除");
        // Unlike the six keys above, which equal FULL_NOTRUNCATE through TRIGGER_DELETE, these
        // three cdc_ keys have no matching constant in this class.
        transModelMap.put("cdc_mysql", "mysql");
        transModelMap.put("cdc_oracle", "oracle");
        transModelMap.put("cdc_sqlserver", "sqlserver");
    }
}
