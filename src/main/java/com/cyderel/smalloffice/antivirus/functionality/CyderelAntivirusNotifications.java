/*
 * Posts the antivirus notifications under one fixed id, so each new one replaces whatever that id
 * currently shows. notifyMalDetected opens MainActivity with a tab index and a target-activity
 * extra when tapped. simpleNotification shows the app name as its title and the given title as its
 * body. On Android O and later, each method first registers its own notification channel, which
 * the system requires before posting to it. Older versions use the builder without a channel.
 */
package com.cyderel.smalloffice.antivirus.functionality;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cyderel.smalloffice.R;
import com.cyderel.smalloffice.gui.MainActivity;

public class CyderelAntivirusNotifications {

        public CharSequence tickerText = null;
        public CharSequence contentText = null;
        /**
         * This field is public and mutable, so changing it before a notify call changes which
         * existing notification gets replaced.
         */
        public static int AvNotificationID = 1001;

        public static void notifyMalDetected (Context context, String title,
                                              CharSequence text, CharSequence ticker, int selectedTabIndex) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

            String channelId = "my_channel_av_02";
            String description = "Antivirus scan results";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Single-argument Builder; on O and later the channel is attached afterwards through
            // setChannelId.
            NotificationCompat.Builder nbBuilder = new NotificationCompat.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(channelId, "Antivirus notification", importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                // Re-creating an existing channel id does not reset its importance or the user's
                // settings; only the name and description can change, so this can run on every
                // call.
                notificationManager.createNotificationChannel(mChannel);

                nbBuilder.setSmallIcon(R.drawable.ic_launcher_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setTicker(ticker);

            }
            else {
                nbBuilder.setSmallIcon(R.drawable.ic_launcher_notification)
                  .setContentTitle(title)
                  .setContentText(text)
                  .setAutoCancel(true)
                  .setTicker(ticker);

            }
            Intent intent = new Intent(context,MainActivity.class);
            intent.putExtra("TAB_INDEX",selectedTabIndex);
            intent.putExtra("activityTo", "AntivirusActivity");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent for
            // MainActivity and overwrites its extras with these, so an older notification that is
            // tapped carries the newest tab index.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            nbBuilder.setContentIntent(contentPendingIntent);

            notificationManager.notify(AvNotificationID, nbBuilder.build());

    }

        public static void simpleNotification (Context context, CharSequence title, CharSequence ticker) {

            // This channel id differs from notifyMalDetected's, so system settings list the two
            // kinds as separate channels, even though both show the same channel name.
            String channelId = "my_channel_av_01";
            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed when an activity is started from a context that is not an
            // activity; CLEAR_TOP brings an existing MainActivity forward and closes the
            // activities above it.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder nbBuilder = new NotificationCompat.Builder(context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String description = "Antivirus scan results";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, "Antivirus notification", importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                notificationManager.createNotificationChannel(mChannel);

                nbBuilder.setSmallIcon(R.drawable.ic_launcher_notification)
                  .setContentTitle(context.getString(R.string.app_name))
                  .setContentText(title)
                  .setAutoCancel(true)
                  .setTicker(ticker)
                  .setChannelId(channelId)
                  .setContentIntent(contentPendingIntent);
            }
            else {
                nbBuilder.setSmallIcon(R.drawable.ic_launcher_notification)
                  .setContentTitle(context.getString(R.string.app_name))
                  .setContentText(title)
                  .setAutoCancel(true)
                  .setTicker(ticker)
                  .setContentIntent(contentPendingIntent);
            }
            notificationManager.notify(AvNotificationID, nbBuilder.build());
    }


}
