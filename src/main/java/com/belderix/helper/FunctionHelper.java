package com.belderix.helper;

public class FunctionHelper {
    /** True only when no value is null or empty. */
    public static boolean checkPara(String... params) {
        for (String param : params) {
            if (param == null || param.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
