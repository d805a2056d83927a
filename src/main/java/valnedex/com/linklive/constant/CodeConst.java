/*
 * String codes for a successful result and an expired login.
 */
package valnedex.com.linklive.constant;

public class CodeConst {

    /**
     * 成功
     */
    public static final String CODE_OK = "0000";

    /**
     * 登录过期
     */
    public static final String CODE_LOGIN_EXPIRE = "0007";
}
