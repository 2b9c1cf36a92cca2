/*
 * Gathers the constants used for data collection. These are dotted names such as "redis.host" or
 * "sink.batch.size" that identify configuration entries, JDBC driver class names, Redis key
 * delimiters, and default values for the gather source and a connection pool. The defaults are
 * declared as Object, so each holds a boxed Integer, Long or Boolean, and any reader must cast to
 * the wrapper type it expects. There is no instance state and there are no methods; everything is
 * read statically.
 */
package com.zw.conf;

/**
 * Description:采集常量类
 */
public class GatherKeys {

    /**
     * Driver class names are held as strings, so loading a driver by name through Class.forName
     * needs no compile-time import of it.
     */
    public static final String PHOENIX_DRIVER = "org.apache.phoenix.jdbc.PhoenixDriver";
    public static final String DATA_FLOW_JSON_FILE = "data.flow.json.file";
    public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";

    public static final String DATA_LOAD_TYPE = "data.load.type";

    /*默认前一天报表*/
    public static final Object GATHER_SOURCE_ADVANCE_DAY = 1;

    /*默认数据库*/
    public static final Object GATHER_SOURCE_REDIS_DEFAULT_DB = 1;

    /**
     * This holds a boxed Integer 12, so casting it to Long or String throws ClassCastException.
     */
    public static final Object GATHER_SOURCE_RDD_PARTITION_NUM = 12;

    /*盐桶 默认2*/
    public static final Object GATHER_SOURCE_SALT_BUCLETS = 2;

    /*是否全采 默认开全采*/
    public static final Object GATHER_SOURCE_IS_FULL_GATHER = true;

    /*默认表简写*/
    public static final Object GATHER_SOURCE_TABLE_ABBREVIATION = "p";

    /*保存到redis的默认的key分隔符*/
    public static final String GATHER_SOURCE_REDIS_KEY_DELIMITER = "\\|";

    /*表简写 + _ + 日期*/
    public static final String GATHER_SOURCE_REDIS_KEY_DELIMITER_UNDERLINE = "_";

    /*补采*/
    public static final String GATHER_SOURCE_REDIS_KEY_SUPPLEMENT = "supplement";

    /*定时采集*/
    public static final String GATHER_SCHEDULED_KEY = "scheduled";

    //初始化连接 10
    public static final Object INITIAL_SIZE = 10;
    //最小连接池数量 10
    public static final Object MIN_IDLE = 10;
    //最大活跃连接 50
    public static final Object MAX_ACTIVE = 50;
    //最大等待时间60s
    public static final Object MAX_WAIT = (long) 60 * 1000;
    //配置间隔多久才进行一次检测 60s 检测需要关闭的连接
    public static final Object TIME_BETWEEN_EVICTION_RUNS_MILLIS = (long) 60 * 1000;
    //配置一个连接在池中最小生存的时间  5分钟
    public static final Object MIN_EVICTABLE_IDLE_TIME_MILLIS = (long) 300 * 1000;
    //用来检测连接是否有效的sql，要求是一个查询语句
    public static final String VALIDATION_QUERY = "SELECT 'x'";
    //申请连接的时候检测
    public static final Object TEST_WHILE_IDLE = true;
    //申请连接时执行validationQuery检测连接是否有效，做了这个配置会降低性能
    public static final Object TEST_ON_BORROW = false;
    //归还连接时执行validationQuery检测连接是否有效，做了这个配置会降低性能
    public static final Object TEST_ON_RETURN = false;
    // 是否打开 PSCache
    public static final Object POOL_PREPARED_STATEMENTS = false;
    // 指定每个连接上 PSCache 的大小,你希望每个连接有多少prepared statements即可预编辑sql的个数.
    public static final Object MAX_POOL_PREPARED_STATEMENT_PER_CONNECTION_SIZE = 20;

    //批次
    public static final String GATHER_SINK_BATCH_SIZE = "sink.batch.size"; //批次

    /**
     * This plain "|" differs from the source-side delimiter, the escaped "\\|". String.split
     * treats a bare | as an alternation of two empty patterns and splits between every character,
     * so only the escaped form splits "a|b" into "a" and "b".
     */
    public static final String GATHER_SINK_REDIS_KEY_DELIMITER = "|"; //字段分隔符

    public static final String GATHER_SINK_REPORT_NAMES = "report.forms"; //保存的表名字(多个报表)

    /**
     * Holds only the leading part of a table name, and a caller must append the rest.
     */
    public static final String GATHER_STATUS_TABLE_PREFIX = "GATHER_STATUS_";//表名前缀

    /**
     * These are HBase and ZooKeeper entry names. The "default" and "/hbase-unsecure" strings
     * beside them are the values paired with the namespace and znode-parent names.
     */
    public static final String HBASE_NAME_SPACE = "hbase.name.space";
    public static final String HBASE_NAME_SPACE_DEFAULT = "default";
    public static final String HBASE_ZOOKEEPER_QUORUM = "hbase.zookeeper.quorum";
    public static final String ZOOKEEPER_ZNODE_PARENT = "zookeeper.znode.parent";
    public static final String ZOOKEEPER_ZNODE_PARENT_VALUE = "/hbase-unsecure";

    /**
     * The namespace switch values are Strings, not Booleans, so comparing one with Boolean.TRUE
     * through equals yields false.
     */
    public static final String HBASE_NAME_SPACE_OPEN = "true";
    public static final String HBASE_NAME_SPACE_CLOSE = "false";
    public static final String HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD = "hbase.client.scanner.timeout.period";

    public static final String HBASE_RPC_TIMEOUT = "hbase.rpc.timeout";

    //调用高德接口
    public static final String GAO_DE_KEY = "key";

    //redis配置信息
    public static final String REDIS_HOSTS = "redis.hosts";
    /**
     * redis.hosts and redis.host are separate, distinct names and are not aliases of each other.
     */
    public static final String REDIS_PORT = "redis.port";
    public static final String REDIS_PWD = "redis.password";
    public static final String REDIS_HOST = "redis.host";

    //指定采集日期
    public static final String SOURCE_GATHER_DAY = "source.gather.day";

    //提前采集日期（day - 1）
    public static final String SOURCE_ADVANCE_DAY = "source.advance.day";

    //从hbase读取车辆id
    public static final String READ_VCID_FROM_HBASE = "readVcIdFromHBase";

    //默认处理结果
    public static final String HANDLING_EXCEPTION_RESULT = "handling.exception.result";

    //FTP常量
    //用户名
    public static final String FTP_USER_NAME = "ftp.user.name";
    //密码
    public static final String FTP_PASSWORD = "ftp.password";
    //地址
    public static final String FTP_HOST = "ftp.host";
    //端口
    public static final String FTP_PORT = "ftp.port";
    //ftp路径
    public static final String FTP_PATH = "ftp.path";
    //csv路径
    public static final String FTP_CSV_PATH = "ftp.csv.path";

    /*sendMail.user.name设置发送用户邮箱 以及密码*/
    public static final String SENDMAIL_USER_NAME = "sendMail.user.name";//发送邮箱
    public static final String SENDMAIL_USER_PASSWORD = "sendMail.user.password";//发送邮箱密码
    /*发送邮件的smtp服务器地址、端口（XZFileStatsUtil.sendMail从gather.properties读取）*/
    public static final String SENDMAIL_HOST = "sendMail.host";
    /**
     * This is the name of an entry, not a port number, so the value read under it is text that
     * still has to be parsed into an int.
     */
    public static final String SENDMAIL_PORT = "sendMail.port";
}
