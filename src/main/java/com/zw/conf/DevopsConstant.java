/*
 * Holds shared message-type codes, task identifiers and one int setting. The fields are public
 * static but not final, so they are not compile-time constants and readers get the current field
 * value rather than an inlined copy.
 */
package com.zw.conf;

public class DevopsConstant {
    /*运行时异常*/
    public static String RUNNING_ERROR = "运行时异常";
    /**
     * The three message-type codes share the MT_ prefix and differ only in their five-digit
     * suffix, 00001 to 00003.
     */
    public static String MESSAGE_TYPE_HEART = "MT_00001";
    public static String MESSAGE_TYPE_ALARM = "MT_00002";
    public static String MESSAGE_TYPE_TASK = "MT_00003";

    public static int WAIT_DATA_ALARM = 2;

    /**
     * Task ids are A plus a two-digit group plus a three-digit index: group 01 runs 001 to 012, 02
     * and 04 run to 002, 03 to 006, and 05 has only 001.
     */
    public static String TASK_ID_A01001 = "A01001";
    public static String TASK_ID_A01002 = "A01002";
    public static String TASK_ID_A01003 = "A01003";
    public static String TASK_ID_A01004 = "A01004";
    public static String TASK_ID_A01005 = "A01005";
    public static String TASK_ID_A01006 = "A01006";
    public static String TASK_ID_A01007 = "A01007";
    public static String TASK_ID_A01008 = "A01008";
    public static String TASK_ID_A01009 = "A01009";
    public static String TASK_ID_A01010 = "A01010";
    public static String TASK_ID_A01011 = "A01011";
    public static String TASK_ID_A01012 = "A01012";

    public static String TASK_ID_A02001 = "A02001";
    public static String TASK_ID_A02002 = "A02002";

    public static String TASK_ID_A03001 = "A03001";
    public static String TASK_ID_A03002 = "A03002";
    public static String TASK_ID_A03003 = "A03003";
    public static String TASK_ID_A03004 = "A03004";
    public static String TASK_ID_A03005 = "A03005";
    public static String TASK_ID_A03006 = "A03006";

    public static String TASK_ID_A04001 = "A04001";
    public static String TASK_ID_A04002 = "A04002";

    public static String TASK_ID_A05001 = "A05001";

}
