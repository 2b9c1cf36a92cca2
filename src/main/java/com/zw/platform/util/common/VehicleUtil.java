/*
 * Maps a plate color code string to its Chinese color name, with one fallback name for anything
 * unrecognised.
 */
package com.zw.platform.util.common;

/**
 * 车牌颜色
 */
public class VehicleUtil {

    /**
     * 车牌颜色代码转名称，未知代码为"其他"
     */
    public static String getPlateColorStr(String code) {
        // Null gives the same fallback as an unknown code instead of throwing.
        if (code == null) {
            return "其他";
        }
        // Trims surrounding spaces first, so " 2 " gives 黄色, but the match is otherwise exact, so
        // "02" gives 其他.
        switch (code.trim()) {
            case "1":
                return "蓝色";
            case "2":
                return "黄色";
            case "3":
                return "黑色";
            case "4":
                return "白色";
            case "5":
                return "绿色";
            case "93":
                return "黄绿色";
            case "94":
                return "渐变绿色";
            default:
                return "其他";
        }
    }
}
