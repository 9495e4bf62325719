/*
 * Registers the low-importance "floating" channel that MediaUtils.buildNotification posts to, with
 * a localized name and description, a yellow light and private lock-screen visibility.
 */
package app.media;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import kr.co.erin.videoplayer.R;

public class NotificationHelper {

  /**
   * Needs API 26 or higher, so callers must check the version first. Creating a channel again with
   * the same id does not add a duplicate.
   */
  @TargetApi(Build.VERSION_CODES.O)
  public static void createNotificationChannel(Context context) {
    NotificationChannel channel = new NotificationChannel("floating",
        context.getString(R.string.notification_channel_floating_title),
        NotificationManager.IMPORTANCE_LOW);
    channel.setDescription(context.getString(R.string.notification_channel_floating_description));
    channel.enableLights(true);
    channel.setLightColor(Color.YELLOW);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    getNotificationManager(context).createNotificationChannel(channel);
  }

  private static NotificationManager getNotificationManager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
