/*
 * Names for locally persisted values: the global SharedPreferences store and the keys saved in it.
 * The keys cover the communication cloud account and VoIP token, the selected community, the login
 * token, cached profile fields, the payment result and user settings.
 */
package valnedex.com.linklive.constant;

/**
 * Every key string differs from the others, so no two entries overwrite each other in one store.
 * The stored key is the string value, not the field name. Renaming a field is harmless, but
 * editing a value leaves data already saved under the old string unreachable. COMMUNITY_NAME and
 * COMMUNITY_ID, for example, read existing data only while their values stay exactly as written.
 */
public class PreferenceConst {

    /**
     * 全局的SharedPreference
     */
    public static final String SHARED_PREFERENCES_KEY = "global_preference";

    /**
     * 最近一次登录，通信云的账号
     */
    public static final String XIMO_ACCOUNT = "ximo_account";

    /**
     * 通信云抓拍图片
     */
    public static final String XIMI_VOIP_CAPTURE = "capture_image";

    /**
     * 当前选择的大区名称
     */
    public static final String COMMUNITY_NAME = "commnunity_name";

    /**
     * 当前选择的大区ID
     */
    public static final String COMMUNITY_ID = "commnunity_id";


    /**
     * 通信云的VoipToken
     */
    public static final String XIMO_VOIP_TOKEN = "ximo_voip_token";

    /**
     * 最后更新的时间
     */
    public static final String LAST_UPDATE_TIME = "last_update_time";

    /**
     * 电话
     */
    public static final String ACCOUNT_TELEPHONE = "telephone";

    /**
     * 身份标识accessToken
     */
    public static final String ACCESS_TOKEN = "access_token";

    /**
     * 支付结果
     */
    public static final String PAY_RESULT = "pay_result";

    /**
     * 个人信息，json字符串的形式保存
     */
    public static final String ACCOUNT_DATA = "account_data";

    /**
     * 账号id
     */
    public static final String ACCOUNT_ID = "account_id";

    /**
     * 昵称
     */
    public static final String ACCOUNT_NICK_NAME = "nick_name";

    /**
     * 图片地址
     */
    public static final String ACCOUNT_ICON = "icon";

    /**
     * 地址
     */
    public static final String ACCOUNT_ADDRESS = "address";

    /**
     * 性别
     */
    public static final String ACCOUNT_GENDER = "gender";

    /**
     * 是否vip
     */
    public static final String ACCOUNT_VIP = "is_vip";

    /**
     * vip开始时间
     */
    public static final String ACCOUNT_VIP_START_TIME = "vip_start_time";

    /**
     * vip结束时间
     */
    public static final String ACCOUNT_VIP_END_TIME = "vip_end_time";

    /**
     * 最近使用
     */
    public static final String RECENT_USE = "recent_use";

    /**
     * 设置 消息通知 的选项.
     */
    public static final String SETTINGS_MESSAGE = "message_notice";

    /**
     * 设置 靠近开门 的选项.
     */
    public static final String SETTINGS_NEAR_OPEN = "near_open";
    /**
     * APP第一次打开
     */
    public static final String FIRST_OPEN = "first_open";
}
