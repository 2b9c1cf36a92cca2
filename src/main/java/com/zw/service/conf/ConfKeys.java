/*
 * Holds shared name constants for storage: HBase table names, one column family, column qualifiers
 * as byte arrays, Redis key prefixes and suffixes, and Redis hash field names. There is no logic
 * here; other code reads these static fields when it builds reads and writes, so changing a value
 * changes which stored column or key is addressed. The byte arrays come from String.getBytes(),
 * which uses the platform default charset.
 */
package com.zw.service.conf;

public class ConfKeys {
    /**
     * Column family name, the string "0" as bytes; in HBase a qualifier only matches stored data
     * when it is read under the same family it was written under.
     */
    public static byte[] COLUMN_FAMILY = "0".getBytes();
    public static byte[] POSITIONAL_TOTAL_OILWEAR_ONE = "TOTAL_OILWEAR_ONE".getBytes();
    public static byte[] POSITIONAL_MILEAGE_TOTAL = "MILEAGE_TOTAL".getBytes();
    public static byte[] POSITIONAL_GPS_MILE = "GPS_MILE".getBytes();
    public static byte[] POSITIONAL_ALARM = "ALARM".getBytes();
    /**
     * POSITIONAL_STATUS, STATUS and ALARM_STATUS all hold the bytes of "STATUS" but are separate
     * array objects, so compare qualifiers by content (for example Arrays.equals) rather than with
     * ==, which is false between them.
     */
    public static byte[] POSITIONAL_STATUS = "STATUS".getBytes();
    public static byte[] POSITIONAL_ADDRESS = "ADDRESS".getBytes();
    public static byte[] POSITIONAL_RESERVE = "RESERVE".getBytes();
    public static byte[] POSITIONAL_PROVINCE = "PROVINCE".getBytes();
    /**
     * The qualifier is exactly this byte string, so altering its spelling here would read and
     * write a different column than existing data uses.
     */
    public static byte[] POSITIONAL_LONGTITUDE = "LONGTITUDE".getBytes();
    public static byte[] POSITIONAL_LATITUDE = "LATITUDE".getBytes();
    public static byte[] POSITIONAL_SPEED = "SPEED".getBytes();
    public static byte[] POSITIONAL_PLATE_NUMBER = "PLATE_NUMBER".getBytes();
    public static byte[] MILEAGE_SPEED = "MILEAGE_SPEED".getBytes();
    public static byte[] STATUS = "STATUS".getBytes();
    public static byte[] VTIME = "VTIME".getBytes();
    /**
     * OIL_TANK_ONE and POSITIONAL_OIL_TANK_ONE carry identical bytes, as do the two TWO constants,
     * so either name addresses the same column.
     */
    public static byte[] OIL_TANK_ONE = "OIL_TANK_ONE".getBytes();

    /**
     * Each ONE constant has a TWO twin that differs only in suffix, such as FUEL_AMOUNT_ONE and
     * FUEL_AMOUNT_TWO; code for the second set must pick the TWO variant explicitly.
     */
    public static byte[] POSITIONAL_FUEL_AMOUNT_ONE = "FUEL_AMOUNT_ONE".getBytes();
    public static byte[] POSITIONAL_FUEL_SPILL_ONE = "FUEL_SPILL_ONE".getBytes();

    public static byte[] OIL_TANK_TWO = "OIL_TANK_TWO".getBytes();

    public static byte[] POSITIONAL_FUEL_AMOUNT_TWO = "FUEL_AMOUNT_TWO".getBytes();
    public static byte[] POSITIONAL_FUEL_SPILL_TWO = "FUEL_SPILL_TWO".getBytes();

    public static byte[] POSITIONAL_OIL_TANK_ONE = "OIL_TANK_ONE".getBytes();
    public static byte[] POSITIONAL_OIL_TANK_TWO = "OIL_TANK_TWO".getBytes();

    public static byte[] POSITIONAL_WORK_STATUS = "WORK_STATUS".getBytes();


    // HBase源表
    public static String ORIGINAL_HBASE_TABLE_POSITIONAL = "POSITIONAL";
    /**
     * POSITION_INFO is named here but is not listed in HBASE_ORIGINAL_TABLES below, so code that
     * iterates that array does not visit it.
     */
    public static String ORIGINAL_HBASE_TABLE_POSITION_INFO = "POSITION_INFO";
    public static String ORIGINAL_HBASE_TABLE_ALARM_HANDLE = "ALARM_HANDLE";

    //基础位置信息
    public static final byte[] POSITIONAL_WORK_INSPECTION_METHOD_ONE = "WORK_INSPECTION_METHOD_ONE".getBytes();
    /**
     * Unlike most constants in this class these are final, so the reference cannot be reassigned,
     * though the array contents can still be changed.
     */
    public static final byte[] POSITIONAL_WORKING_POSITION_ONE = "WORKING_POSITION_ONE".getBytes();
    public static final byte[] POSITIONAL_CONTINUE_TIME_ONE = "CONTINUE_TIME_ONE".getBytes();
    public static final byte[] POSITIONAL_WORK_INSPECTION_METHOD_TWO = "WORK_INSPECTION_METHOD_TWO".getBytes();
    public static final byte[] POSITIONAL_WORKING_POSITION_TWO = "WORKING_POSITION_TWO".getBytes();
    public static final byte[] POSITIONAL_CONTINUE_TIME_TWO = "CONTINUE_TIME_TWO".getBytes();
    public static final byte[] POSITIONAL_FLUCTUATE_VALUE_ONE = "FLUCTUATE_VALUE_ONE".getBytes();
    public static final byte[] POSITIONAL_FLUCTUATE_VALUE_TWO = "FLUCTUATE_VALUE_TWO".getBytes();
    public static final byte[] POSITIONAL_CHECK_DATA_ONE = "CHECK_DATA_ONE".getBytes();
    public static final byte[] POSITIONAL_CHECK_DATA_TWO = "CHECK_DATA_TWO".getBytes();

    //  报警处理列所对应byte[]
    public static byte[] ALARM_HANDLE_PLATE_NUMBER = "PLATE_NUMBER".getBytes();
    /**
     * These repeat the bytes of POSITIONAL_PLATE_NUMBER and POSITIONAL_SPEED; the prefix only
     * groups them by table in this class and does not make a different column name.
     */
    public static byte[] ALARM_HANDLE_SPEED = "SPEED".getBytes();
    public static byte[] ALARM_START_TIME = "ALARM_START_TIME".getBytes();
    public static byte[] ALARM_END_TIME = "ALARM_END_TIME".getBytes();
    public static byte[] ALARM_START_LOCATION = "ALARM_START_LOCATION".getBytes();
    public static byte[] ALARM_END_LOCATION = "ALARM_END_LOCATION".getBytes();
    public static byte[] ALARM_SOURCE = "ALARM_SOURCE".getBytes();
    /**
     * The value is "PUSH_TYPE", not the constant's name, so search stored data by the value.
     */
    public static byte[] ALARM_PUSH_TYPE = "PUSH_TYPE".getBytes();
    public static byte[] ALARM_STATUS = "STATUS".getBytes();
    public static byte[] MAX_SPEED = "MAX_SPEED".getBytes();
    public static byte[] SPEED_LIMIT = "SPEED_LIMIT".getBytes();
    public static byte[] SEVERITY = "SEVERITY".getBytes();
    public static byte[] SPEED_TIME = "SPEED_TIME".getBytes();
    public static byte[] HANDLE_TYPE = "HANDLE_TYPE".getBytes();
    public static byte[] MILEAGE = "MILEAGE".getBytes();
    public static byte[] DESCRIPTION = "DESCRIPTION".getBytes();
    //根据经纬度解析出的位置信息列
    public static byte[] POSITION_INFO_CITY = "CITY".getBytes();
    public static byte[] POSITION_INFO_PROVINCE = "PROVINCE".getBytes();
    public static byte[] POSITION_INFO_ADCODE = "ADCODE".getBytes();
    public static byte[] POSITION_INFO_TOWNSHIP = "TOWNSHIP".getBytes();
    public static byte[] POSITION_INFO_CITY_CODE = "CITY_CODE".getBytes();
    public static byte[] POSITION_INFO_DISTRICT = "DISTRICT".getBytes();
    public static byte[] POSITION_INFO_STREET = "STREET".getBytes();
    public static byte[] POSITION_INFO_STREET_NUMBER = "STREET_NUMBER".getBytes();
    public static byte[] POSITION_INFO_FORMATTED_ADDRESS = "FORMATTED_ADDRESS".getBytes();

    // 每个车辆最新一条gps数据存储在redis中的后缀
    public static String MONITOR_LAST_LOCATION = "-location";

    /**
     * Field names for the location record; lookups match by exact string, so these must equal the
     * names used when the record is written.
     */
    public static String REDIS_7_MONITOR_ID = "monitorId";
    public static String REDIS_7_LONGITUDE = "longitude";
    public static String REDIS_7_LATITUDE = "latitude";
    public static String REDIS_7_GPS_TIME = "gpsTime";

    //sensorMessage
    public static String MILEAGE_CONFIRM_PREFIX = "sensorMessage";
    //基础位置信息
    public static String MONITOR_CONFIG_INFO = "MONITOR:INFO:";
    /**
     * MONITOR_CONFIG_INFO ends in a colon so an id can be appended directly, for example
     * "MONITOR:INFO:" + "v1" gives "MONITOR:INFO:v1"; the REDIS_10_ strings that follow are plain
     * field names with no prefix.
     */
    public static String REDIS_10_BIND_TYPE = "bindType";
    public static String REDIS_10_MONITOR_ID = "id";
    public static String REDIS_10_MONITOR_NAME = "name";
    public static String REDIS_10_PLATE_COLOR = "plateColor";
    public static String REDIS_10_GROUP_NAME = "groupName";
    public static String REDIS_10_VEHICLE_TYPE_NAME = "vehicleTypeName";
    public static String REDIS_10_MONITOR_TYPE = "monitorType";
    public static String REDIS_10_PROFESSIONAL_NAMES = "professionalNames";
    public static String REDIS_10_ORG_ID = "orgId";
    public static String REDIS_10_ORG_NAME = "orgName";
    public static String REDIS_10_TYPE_NAME = "typeName";
    public static String REDIS_10_IS_START = "isStart";
    public static String REDIS_10_PROVINCE_ID = "provinceId";
    public static String REDIS_10_CITY_ID = "cityId";
    public static String REDIS_10_PROVINCE = "province";
    public static String REDIS_10_CITY = "city";
    public static String REDIS_10_COUNTY = "county";
    public static String REDIS_10_DEVICE_NUMBER = "deviceNumber";
    public static String REDIS_10_TERMINAL_MANUFACTURER = "terminalManufacturer";
    public static String REDIS_10_DEVICE_TYPE = "deviceType";
    public static String REDIS_10_TERMINAL_TYPE = "terminalType";
    public static String REDIS_10_MONITOR_REGION_ID = "monitorRegionId";
    public static String REDIS_10_MONITOR_REGION_NAME = "monitorRegionName";
    public static String REDIS_10_ORG_REGION_ID = "orgRegionId";
    public static String REDIS_10_ORG_REGION_NAME = "orgRegionName";
    public static String REDIS_10_ORG_MAIL = "orgMail";
    public static String REDIS_10_SEND_MAIL = "sendMail";
    public static String REDIS_10_OPERATION = "operation";


    /**
     * The table names are written as literals rather than as references to the constants above, so
     * renaming ORIGINAL_HBASE_TABLE_POSITIONAL or ORIGINAL_HBASE_TABLE_ALARM_HANDLE does not
     * update this array.
     */
    public static String[] HBASE_ORIGINAL_TABLES = {
            "POSITIONAL",
            "ALARM_HANDLE"
    };

    // redis[12]: 平台连接信息key前缀
    public static String LAST_PLAT_CONNECT = "LAST_PLAT_CONNECT:";
    /**
     * LAST_PLAT_CONNECT likewise ends in a colon so an id can be appended, for example
     * "LAST_PLAT_CONNECT:" + "p7"; the REDIS_12_ strings are field names.
     */
    public static String REDIS_12_LINK_TIME = "linkTime";
    public static String REDIS_12_PLATFORM_ID = "platformId";
    public static String REDIS_12_PLATFORM_NAME = "platformName";
    public static String REDIS_12_LINK_TYPE = "linkType";
    public static String REDIS_12_LINK_STATUS = "linkStatus";
    public static String REDIS_12_SOURCE_TYPE = "sourceType";


    public static String SCAN_DEFAULT = "default";

}
