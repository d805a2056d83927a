/*
 * Central compile-time configuration for the app. It picks which backend and H5 page bases are
 * live, then builds most endpoint and page URLs by joining relative paths onto those bases. It
 * also holds logging switches, log folder limits and time formats, the media hosts, the WeChat app
 * id and the update manifest location. Each derived URL is a constant expression, so the whole set
 * is fixed when compiled. Only LOG_INTO_FILE_SWITCH_ON is non-final and can be changed while the
 * app runs.
 */
package valnedex.com.linklive.constant;

/**
 * All members are static and the class holds no instance state. The final String, boolean and long
 * members are compile-time constants, so any other class that reads one gets the value copied in
 * at its own compilation; after changing a value here, every class that uses it has to be rebuilt.
 * LOG_DIR_SIZE_LIMIT is computed in int arithmetic as 50 * 1048576 = 52,428,800, which fits in an
 * int before widening to long. The two time patterns give file names of two-digit day, month and
 * year, and message stamps of month-day plus 24-hour time.
 */
public class DomainConst {

    /**
     * 本地地址
     */
    public static final String DOMAIN_LOCAL = "http://192.168.0.159:8080/";

    /**
     * 服务器测试地址
     */
    public static final String DOMAIN_ONLINE_TEST = "https://test.api.service.example/";

    /**
     * 生产环境
     */
    public static final String DOMAIN_ONLINE = "https://api.service.example/";

    /**
     * This is the switch point for the backend environment. Every .do endpoint below is DOMAIN
     * plus a relative path, so pointing this at DOMAIN_LOCAL or DOMAIN_ONLINE_TEST moves all of
     * them at once. The base ends in a slash and no path starts with one, so COMMUNITY_LIST_URL,
     * for example, becomes the base followed directly by property/community/queryList.do. H5 pages
     * follow H5_DOMAIN instead, and UPDATE_URL, PICTURE_DOMAIN and MEDIA_DOMAIN are fixed strings,
     * so none of these move with this switch.
     */
    public static final String DOMAIN = DOMAIN_ONLINE;

    /**
     * H5域名
     */
    public static final String H5_DOMAIN_ONLINE_TEST = "https://admin.service.example/TEST/";
    /**
     * Production base for H5 pages, paired with H5_DOMAIN_ONLINE_TEST above. There is no local H5
     * base, so even with DOMAIN set to DOMAIN_LOCAL, pages still load from one of these two.
     */
    public static final String H5_DOMAIN_ONLINE = "https://admin.service.example/";
    /**
     * H5 page selector, set independently of DOMAIN, so backend and page environments can point to
     * different places. AGREEMENT_URL, ANNOUNCEMENT_H5, VISITOR_ACCESS_H5, COMMODITY_DETAIL_URL,
     * ACTIVITY_SHARE_URL, COMMODITY_SHARE_DETAIL_URL and ORDER_LIST_URL all build on it. Because
     * each takes its value at compile time, switching it here repoints all of them.
     */
    public static final String H5_DOMAIN = H5_DOMAIN_ONLINE;

    /**
     * 设置是否开启日志
     */
    public static final boolean USE_LOGGER = true;

    /**
     * 是否向 log文件写入日志
     */
    public static boolean LOG_INTO_FILE_SWITCH_ON = true;

    /**
     * log 文件夹目录大小限制 50MB
     */
    public static final long LOG_DIR_SIZE_LIMIT = 50 * (1024 * 1024);

    /**
     * log 父目录路径名
     */
    public static final String LOG_PARENT_PATH = "AndroidFlex/";

    /**
     * log 是按天记录，命名格式的规定
     */
    public static final String TIME_FORMAT_FILE_NAME = "dd-MM-yy";

    /**
     * log 记录日志详情，某条日志的记录时间格式
     */
    public static final String TIME_FORMAT_LOG_MSG_START_APPEND = "MM-dd HH:mm:ss";

    /**
     * 图片服务器的域名
     */
    public static final String PICTURE_DOMAIN = "https://img.media.example/";

    /**
     * 视频， 音频等音视频的域名
     */
    public static final String MEDIA_DOMAIN = "https://video.media.example/";

    /**
     * 微信 APP_ID
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * 检查更新提交地址
     */
    public static final String UPDATE_URL = "https://admin.service.example/apk/update.json";

    /**
     * 协议
     */
    public static final String AGREEMENT_URL = H5_DOMAIN + "linklive/mobile/agreement.html";

    /**
     * 获取大区列表
     */
    public static final String COMMUNITY_LIST_URL = DOMAIN + "property/community/queryList.do";

    /**
     * 公告列表
     */
    public static final String ANNOUNCEMENT_LIST_URL = DOMAIN + "property/announcement/queryList.do";
    /**
     * An H5 page rather than an API call, so it builds on H5_DOMAIN. VISITOR_ACCESS_H5,
     * ACTIVITY_SHARE_URL and COMMODITY_SHARE_DETAIL_URL end in ?id=, so a caller appends the id
     * directly (id 42 gives a URL ending in ?id=42), and GET_QINIU_TOKEN likewise ends in ?type=.
     * This URL has no query part, so any parameter added to it needs its own ? first.
     */
    public static final String ANNOUNCEMENT_H5 = H5_DOMAIN + "linklive/mobile/gginfo.html";
    /**
     * 功能列表
     */
    public static final String FUNC_LIST_URL = DOMAIN + "property/appFunction/queryList.do";

    /**
     * 快递列表
     */
    public static final String EXPRESS_LIST_URL = DOMAIN + "property/express/queryList.do";

    /**
     * 物业信息
     */
    public static final String MANAGER_LIST_URL = DOMAIN + "property/manager/queryList.do";

    /**
     * 访客预览h5
     */
    public static final String VISITOR_ACCESS_H5 = H5_DOMAIN + "linklive/mobile/fk.html?id=";

    /**
     * 账单缴费列表
     */
    public static final String BILL_COLLECTION_LIST_URL = DOMAIN + "property/billCollection/queryList.do";

    /**
     * 账单缴费确认信息
     */
    public static final String BILL_COLLECTION_CONFIRM_ORDER = DOMAIN + "property/billCollection/confirmOrder.do";

    /**
     * 微信支付
     */
    public static final String BILL_COLLECTION_WECHAT_PAY_URL = DOMAIN + "pay/wxpay/payBillOrder.do";

    /**
     * 支付宝支付
     */
    public static final String BILL_COLLECTION_ALIPAY_URL = DOMAIN + "pay/alipay/payBillOrder.do";

    /**
     * 广告栏
     */
    public static final String BANNER_LIST_URL = DOMAIN + "property/banner/queryList.do";

    /**
     * 费用配置
     */
    public static final String FEE_CONFIG_LIST_URL = DOMAIN + "property/feeConfig/queryList.do";

    /**
     * 账单列表
     */
    public static final String FEE_LIST_URL = DOMAIN + "property/fee/feeList.do";

    /**
     * 我的钥匙列表
     */
    public static final String KEY_LIST_URL = DOMAIN + "property/key/keyList.do";

    /**
     * 钥匙申请
     */
    public static final String KEY_APPLY_URL = DOMAIN + "property/key/acquireKey.do";

    /**
     * 钥匙接受
     */
    public static final String KEY_ACCEPT_URL = DOMAIN + "property/key/acceptKey.do";

    /**
     * 可控门禁列表
     */
    public static final String EKEY_LIST_URL = DOMAIN + "property/key/eKeyList.do";

    /**
     * 大门遥控器
     */
    public static final String EKEY_REMOTE_CONTROL_URL = DOMAIN + "facility/doorMaster/remoteControl.do";

    /**
     * 共享钥匙申请
     */
    public static final String SHARE_KEY_URL = DOMAIN + "property/key/shareKey.do";

    /**
     * 收回钥匙
     */
    public static final String RETRIEVE_KEY_URL = DOMAIN + "property/key/retrieveKey.do";

    /**
     * 共享列表
     */
    public static final String SHARE_KEY_LIST_URL = DOMAIN + "property/key/shareKeyList.do";

    /**
     * 房屋列表
     */
    public static final String ROOM_LIST_URL = DOMAIN + "property/rooms/queryList.do";

    /**
     * 创建访客通行证
     */
    public static final String CREATE_TEMP_PASS_URL = DOMAIN + "facility/visitor/createVisitorPassport.do";

    /**
     * 访客通行证列表
     */
    public static final String TEMP_PASS_LIST_URL = DOMAIN + "facility/visitor/queryList.do";

    /**
     * 获取七牛上传凭证
     */
    public static final String GET_QINIU_TOKEN = DOMAIN + "property/qiniu/getToken.do?type=";

    /**
     * 修改信息
     */
    public static final String ACCOUNT_UPDATE_URL = DOMAIN + "account/mobile/updateInfo.do";

    /**
     * 车辆列表
     */
    public static final String VEHICLE_LIST_URL = DOMAIN + "property/car/queryList.do";

    /**
     * 车辆新增或更新
     */
    public static final String VEHICLE_SAVE_URL = DOMAIN + "property/car/save.do";

    /**
     * 车辆删除
     */
    public static final String VEHICLE_DELETE_URL = DOMAIN + "property/car/delete.do";

    /**
     * 人脸列表
     */
    public static final String FACE_ID_URL = DOMAIN + "property/face/queryList.do";

    /**
     * 人脸新增或更新
     */
    public static final String FACE_ID_SAVE_URL = DOMAIN + "property/face/saveOrUpdate.do";

    /**
     * 人脸删除接口
     */
    public static final String FACE_ID_DELETE_URL = DOMAIN + "property/face/delete.do";

    /**
     * 维修列表
     */
    public static final String REPAIR_REPORT_LIST_URL = DOMAIN + "property/maintenance/queryList.do";

    /**
     * 新增维修信息
     */
    public static final String REPAIR_REPORT_ADD_URL = DOMAIN + "property/maintenance/saveOrUpdate.do";

    /**
     * 维修评论
     */
    public static final String REPAIR_REPORT_COMMENT_URL = DOMAIN + "property/maintenance/commentOrder.do";

    /**
     * 维修取消
     */
    public static final String REPAIR_REPORT_CANCEL_URL = DOMAIN + "property/maintenance/cancelOrder.do";

    /**
     * 意见反馈
     */
    public static final String FEEDBACK_ADD_URL = DOMAIN + "property/feedback/add.do";

    /**
     * 发送短信
     */
    public static final String SEND_SMS_URL = DOMAIN + "account/mobile/sendCode.do";

    /**
     * 登录
     */
    public static final String SEND_SMS_LOGIN_URL = DOMAIN + "account/mobile/smsLogin.do";

    /**
     * 群众晒专柜列表
     */
    public static final String MOMENT_LIST_URL = DOMAIN + "shop/moment/queryList.do";

    /**
     * 新增群众晒
     */
    public static final String MOMENT_ADD_URL = DOMAIN + "shop/moment/saveOrUpdate.do";

    /**
     * 群众晒评论列表
     */
    public static final String MOMENT_COMMENT_LIST_URL = DOMAIN + "shop/moment/commentList.do";

    /**
     * 群众晒评论
     */
    public static final String MOMENT_COMMENT_URL = DOMAIN + "shop/moment/addComment.do";

    /**
     * 群众晒点赞
     */
    public static final String MOMENT_LIKE_URL = DOMAIN + "shop/moment/like.do";

    /**
     * 群众晒取消点赞
     */
    public static final String MOMENT_UNLIKE_URL = DOMAIN + "shop/moment/unLike.do";

    /**
     * 群众晒删除
     */
    public static final String MOMENT_DELETE_URL = DOMAIN + "shop/moment/delete.do";

    /**
     * 商品详情
     */
    public static final String COMMODITY_DETAIL_URL = H5_DOMAIN + "linklive/mobile/shop/shopInfo.html";

    /**
     * 活动列表
     */
    public static final String ACTIVITY_LIST_URL = DOMAIN + "shop/activity/queryList.do";

    /**
     * 活动申请取消
     */
    public static final String ACTIVITY_CANCEL_URL = DOMAIN + "shop/activity/cancel.do";

    /**
     * 活动申请参加
     */
    public static final String ACTIVITY_JOIN_URL = DOMAIN + "shop/activity/join.do";

    /**
     * 活动分享
     */
    public static final String ACTIVITY_SHARE_URL = H5_DOMAIN + "linklive/mobile/activity/activityInfo.html?id=";

    /**
     * 活动记录列表
     */
    public static final String ACTIVITY_RECORD_LIST_URL = DOMAIN + "shop/activityRecord/queryList.do";

    /**
     * 群购列表
     */
    public static final String GROUP_BUY_LIST_URL = DOMAIN + "shop/group/queryList.do";

    /**
     * 群购分享（多商品）
     */
    public static final String COMMODITY_SHARE_DETAIL_URL = H5_DOMAIN + "linklive/mobile/shop/shopShare.html?id=";
    /**
     * 微信下单
     */
    public static final String ORDER_WXPAY_URL = DOMAIN + "pay/wxpay/payCommodityOrder.do";

    /**
     * 支付宝下单
     */
    public static final String ORDER_ALIPAY_URL = DOMAIN + "pay/alipay/payCommodityOrder.do";

    /**
     * H5支付地址
     * */
    public static final String H5_CEB_URL = DOMAIN+"pay/ceb/v2/getPayUrl.do";

    /**
     * 投诉新增
     */
    public static final String COMPLAINT_ADD_URL = DOMAIN + "shop/complaint/save.do";

    /**
     * 订单列表
     */
    public static final String ORDER_LIST_URL = H5_DOMAIN+"linklive/mobile/shop/order.html";

    /**
     * 消息列表
     */
    public static final String MESSAGE_LIST_URL = DOMAIN + "message/queryList.do";

    /**
     * 消息删除
     */
    public static final String MESSAGE_DELETE_URL = DOMAIN + "message/delete.do";


}
