/*
 * Converts between staff ids with and without a province-code prefix joined by an underscore.
 */
package com.evberia.base.util;

import org.apache.commons.lang3.StringUtils;

public class StaffUtils {
    public static final String CONNECTION_SYMBO = "_";

    /**
     * 获取老员工编码
     * 
     * @param provinceCode
     * @param staffId
     * @return
     */
    public static String getOldStaffId(String provinceCode, String staffId) {
        if (StringUtils.isBlank(provinceCode) || StringUtils.isBlank(staffId)) {
            return null;
        }
        // For example, "11" and "A001" give "11_A001".
        return provinceCode + CONNECTION_SYMBO + staffId;
    }

    /**
     * 拆分带省份编码前缀的操作员编码
     * 
     * @param staffId
     * @return
     */
    public static String splitStaffId(String staffId) {
        if (StringUtils.isBlank(staffId)) {
            return null;
        }
        String[] strs = staffId.split(CONNECTION_SYMBO);
        // Only an id with exactly one underscore and a two-character prefix is stripped: "11_A001"
        // gives "A001", while "110_A001" or "11_A_1" come back unchanged.
        if (strs.length == 2 && strs[0].length() == 2) {
            return strs[1];
        }
        return staffId;
    }

}
