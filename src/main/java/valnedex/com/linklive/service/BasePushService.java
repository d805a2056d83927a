/*
 * Handles events from the push service. A registered client id is broadcast as "platform#clientId"
 * under the cid extra. Pass-through messages are parsed as JSON: a push_type of calling stores the
 * capture_image field in the global_preference store and opens CallComingActivity, while any other
 * type is turned into a MessageData and broadcast with PUSH_MESSAGE_RECEIVED_ACTION. Notification
 * clicks are ignored, and the nested annotation types only group integer codes.
 */
package valnedex.com.linklive.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.thinmoo.toppush.core.TopPushIntentService;
import com.thinmoo.toppush.core.TopPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import valnedex.com.linklive.activity.CallComingActivity;
import valnedex.com.linklive.bean.MessageData;
import valnedex.com.linklive.core.logger.Logger;

public class BasePushService extends TopPushIntentService {


    //消息
    public static final String PUSH_MESSAGE_RECEIVED_ACTION = "valnedex.com.linklive.pushmessage";
    //视频通话
    public static final String PUSH_MESSAGE_VIDEO_CALL_ACTION = "valnedex.com.linklive.videocall";

    @Override
    public void onReceiveCID(String platform, String clientId) {
        Logger.d("TopPushIntentService", "参数s:" + platform + ",参数s1:" + clientId);
        Intent intent = new Intent();
        intent.setAction(PUSH_MESSAGE_RECEIVED_ACTION);
        // Both parts travel in one string joined by '#', so receivers must split on it to recover
        // the platform.
        intent.putExtra("cid", platform + "#" + clientId);
        sendBroadcast(intent);
    }


    @Override
    public void onNotificationMessageClicked(final TopPushMessage message) {
    }

    @Override
    public void onReceivePassThroughMessage(final TopPushMessage message) {
        Logger.d("TopPushIntentService", "onReceivePassThroughMessage" + message.getAlias() + "-"
                + message.getContent() + "-" + message.getDescription() + "-" + message.getTitle() + "-"
                + message.getPlatform());

        //解析通知数据
        try {
            JSONObject jsonObj = new JSONObject(message.getContent());
            // getString throws when push_type is absent, so such a message is dropped by the catch
            // below without any broadcast.
            String pushType = jsonObj.getString("push_type");
            //设备来电通知，存储捕获图像
            if (!TextUtils.isEmpty(pushType) && pushType.equals("calling")) {
                JSONObject dataObj = jsonObj.getJSONObject("data");
                if (dataObj != null) {
                    SharedPreferences sp = getSharedPreferences("global_preference",
                            Context.MODE_PRIVATE);
                    // commit writes synchronously, so the image is stored before the call screen
                    // is started.
                    sp.edit()
                            .putString(
                                    "capture_image",
                                    dataObj.getString("capture_image"))
                            .commit();
                    // 门口机来电，打开来电界面
                    Intent call = new Intent(this, CallComingActivity.class);
                    // A service is not an activity context, so starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(call);
                }
            } else {
                MessageData messageData = new MessageData();

                // title, description, launch_type, launch_value and launch_data are all required:
                // if any is missing, getString or getInt throws and nothing is broadcast.
                String title = jsonObj.getString("title");
                messageData.setTitle(title);

                String content = jsonObj.getString("description");
                messageData.setContent(content);

                String launchType = jsonObj.getString("launch_type");
                messageData.setNotifyType(launchType);

                int launchValue = jsonObj.getInt("launch_value");
                messageData.setNotifyValue(launchValue);

                String launchData = jsonObj.getString("launch_data");
                messageData.setNotifyData(launchData);

                // communityId is optional, and the cid is left unset when it is absent.
                if (jsonObj.has("communityId"))
                    messageData.setCid(jsonObj.getString("communityId"));
                Intent intent = new Intent();
                intent.setAction(PUSH_MESSAGE_RECEIVED_ACTION);
                // MessageData goes into the intent as an extra, so it must be Parcelable or
                // Serializable.
                intent.putExtra("data", messageData);
                sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //推送平台类型
    public static final String PUSH_PLATFORM_MI = "xiaomi";
    public static final String PUSH_PLATFORM_HW = "huawei";
    public static final String PUSH_PLATFORM_GETUI = "getui";

    /**
     * Fields declared in an annotation type are implicitly public static final, so this type only
     * serves as a holder for the constants.
     */
    public @interface PushValue {
        //收费提醒
        public static final int PUSH_VALUE_BILL = 0;
        //开门密钥
        public static final int PUSH_VALUE_KEY = 1;
        //通知公告
        public static final int PUSH_VALUE_ANNOUNCEMENT = 2;
        //维修记录
        public static final int PUSH_VALUE_REPAIR = 3;
        //拼团购买
        public static final int PUSH_VALUE_GROUP_BUY = 4;
        //订单状态
        public static final int PUSH_VALUE_ORDER = 5;

    }

    public @interface PushType {
        //app内部
        public static final int PUSH_TYPE_APP = 0;
        //网页
        public static final int PUSH_TYPE_WEB = 1;
        //媒体文件
        public static final int PUSH_TYPE_MEDIA = 2;

    }

}
