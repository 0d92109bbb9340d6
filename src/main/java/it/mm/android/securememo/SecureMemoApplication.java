/*
 * Creates, when the process starts, the notification channel with id "default" that AlarmsReceiver
 * posts its backup notifications to.
 */
package it.mm.android.securememo;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class SecureMemoApplication extends Application {
  private void createChannel() {
    // Channels exist only from API 26 on; older versions post without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence channelName = getString(R.string.label_channel_name);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      // The id "default" must match the channel id that NotificationCompat.Builder uses in
      // AlarmsReceiver.
      NotificationChannel channel = new NotificationChannel("default", channelName, importance);
      NotificationManager notificationManager = getSystemService(NotificationManager.class);

      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    createChannel();
  }
}
