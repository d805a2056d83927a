/*
 * Returns a random UUID as 32 hex characters with the hyphens removed.
 */
package valnedex.com.linklive.utils;

import java.util.UUID;

public class UUIDUtil {

    /**
     * 随机的唯一字符串，用作上传文件的key
     */
    public static String createRandomUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
