/*
 * Integer request codes, one per permission group, numbered 100 to 105 and all distinct, so a
 * single code identifies which request a result belongs to.
 */
package valnedex.com.linklive.constant;

public class PermissionConst {

    /**
     * 主界面申请权限
     */
    public static final int MAIN_ACTIVITY = 100;

    /**
     * 读写外部储存权限
     */
    public static final int READ_WRITE_EXTERNAL_STORAGE = 101;

    /**
     * 拨打电话权限
     */
    public static final int CALL_PHONE = 102;

    /**
     * 发送短信权限
     */
    public static final int SEND_SMS = 103;

    /**
     * 定位权限
     */
    public static final int FINE_LOCATION = 104;

    /**
     * 相机和振动权限
     */
    public static final int CAMERA_VIBRATE = 105;
}
