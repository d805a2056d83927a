/*
 * Posts and updates one status-bar notification per instance. Each instance takes its own id from
 * a static counter. initNotification creates the channel and a builder, the setters change that
 * builder, and showNotify posts it under the same id, so repeated calls replace the earlier
 * notification instead of adding new ones. initNotification must run before any setter or
 * showNotify, since they all use the builder it creates.
 */
package valnedex.com.linklive.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

import valnedex.com.linklive.R;

/**
 * 通知栏消息，每个实例对应一条通知，可以反复更新（例如下载进度）
 */
public class NotificationUtil {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Context mContext;
    /**
     * Ids start at 1 and grow with each instance created in the process; AtomicInteger keeps them
     * distinct when instances are created on different threads.
     */
    private final int mNotifyId = NEXT_ID.getAndIncrement();
    private NotificationCompat.Builder mBuilder;

    public static NotificationUtil newInstance(Context context) {
        return new NotificationUtil(context);
    }

    private NotificationUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * @param ongoing 为true时是不可清除的进度通知
     */
    public void initNotification(String channelId, String title, boolean ongoing) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. An ongoing channel gets low importance, so its
        // progress updates make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
                    ongoing ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT));
        }
        mBuilder = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(ongoing)
                .setAutoCancel(!ongoing);
    }

    public void setContentTitle(String title) {
        mBuilder.setContentTitle(title);
    }

    public void setContentText(String text) {
        mBuilder.setContentText(text);
    }

    public void setContentIntent(PendingIntent intent) {
        mBuilder.setContentIntent(intent);
    }

    public void setProgress(int percent) {
        mBuilder.setProgress(100, percent, false);
    }

    public void showNotify() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(mNotifyId, mBuilder.build());
    }
}
