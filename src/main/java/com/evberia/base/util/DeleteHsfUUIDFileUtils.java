/*
 * Deletes the .hsf/uuid file under the user's home directory if it exists.
 */
package com.evberia.base.util;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 删除上次启动HSF时留下的UUID文件
 */
public class DeleteHsfUUIDFileUtils {

    private static final Logger log = LoggerFactory.getLogger(DeleteHsfUUIDFileUtils.class);

    /** HSF的UUID文件：用户目录下的 .hsf/uuid */
    public static final String HSF_UUID_FILE = System.getProperty("user.home") + File.separator + ".hsf"
            + File.separator + "uuid";

    public static void deleteHsfUUIDFile() {
        File file = new File(HSF_UUID_FILE);
        // A missing file is not an error. A failed delete is only logged as a warning, not thrown.
        if (file.exists() && !file.delete()) {
            log.warn("删除HSF的UUID文件失败：" + HSF_UUID_FILE);
        }
    }
}
