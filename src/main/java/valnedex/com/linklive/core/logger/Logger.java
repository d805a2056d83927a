/*
 * Thin wrappers over android.util.Log at debug and info level. Both check DomainConst.USE_LOGGER
 * on every call, so switching the flag needs no change at call sites.
 */
package valnedex.com.linklive.core.logger;

import android.util.Log;

import valnedex.com.linklive.constant.DomainConst;

/**
 * 日志输出，DomainConst.USE_LOGGER关闭时不输出
 **/
public class Logger {

    public static void d(String tag, String msg) {
        if (DomainConst.USE_LOGGER) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DomainConst.USE_LOGGER) {
            Log.i(tag, msg);
        }
    }
}
