/*
 * Turns an exception's full stack trace into text.
 */
package com.evberia.base.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具
 */
public class ThrowableInfoUtils {

    /**
     * @return 异常的堆栈文本，各行以\r\n分隔
     */
    public static String getThrowableStrRep(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        // Both \n and \r\n become \r\n; a lone \r is left as it is.
        return sw.toString().replaceAll("\r?\n", "\r\n");
    }
}
