/*
 * Signals the user with the default notification sound, a short vibration, a raw sound resource or
 * a sound file, and with status-bar notifications. An instance holds at most one MediaPlayer: each
 * play method stops and releases the previous one before creating the next. File playback falls
 * back to a named resource, and an unknown resource name falls back to R.raw.notify.
 */
package ru.welrozo.rkmobwaiter4.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.File;

import ru.welrozo.rkmobwaiter4.App;
import ru.welrozo.rkmobwaiter4.R;

/**
 * Класс для обеспечения оповещения пользователя
 */
public final class Notificator {

    /**
     * The player started last, kept so the next call can stop and release it.
     */
    private MediaPlayer mp = null;

    public Notificator() {
    }

    public void playNotification() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(App.getAppContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void vibrate() {
        Vibrator v = (Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        v.vibrate(500);
    }

    public void playSound(String soundResName) {
        stopPlaying();
        Resources resources = App.getAppContext().getResources();
        // Looks the name up among the raw resources of the app package; an unknown name yields 0,
        // which switches to the built-in notify sound.
        int resourceId = resources.getIdentifier(String.format("raw/%s", soundResName), "raw",
                App.getAppContext().getPackageName());
        if ( resourceId == 0 )
            resourceId = R.raw.notify;
        mp = MediaPlayer.create(App.getAppContext(), resourceId);
        mp.setLooping(false);
        mp.start();
    }

    public void playSoundFile(String fileName, String defaultSoundResName) {
        stopPlaying();
        File file = new File(App.getAppDirectory(), fileName);
        if ( file.exists()) {
            String ss = file.getPath();
            // MediaPlayer.create returns null when the file cannot be opened as media, and then
            // the named resource is played instead.
            mp = MediaPlayer.create(App.getAppContext(), Uri.parse(ss));
            if(mp == null)
                playSound(defaultSoundResName);
            else {
                mp.setLooping(false);
                mp.start();
            }
        } else
            playSound(defaultSoundResName);
    }

    private void stopPlaying() {
        if ( mp != null ) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    public static class MsgNotificator {
        /**
         * Posts a high-priority notification that closes when tapped. Posting again with the same
         * id replaces the earlier one, and defaultSignals adds the system default light, sound and
         * vibration.
         */
        public static void PushMessage(int id, String ticker, String title, String text, boolean defaultSignals) {
            NotificationManager mNotificationManager = (NotificationManager) App.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(App.getAppContext())
                            .setSmallIcon(R.drawable.mw_icon_white) // notification icon
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .setTicker(ticker)
                            .setContentTitle(title)// title for notification
                            .setContentText(text);// message for notification
            if (defaultSignals)
                mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            mNotificationManager.notify(id, mBuilder.build());
        }
        public static void ClearMessages() {
            NotificationManager mNotificationManager = (NotificationManager) App.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app has posted, whatever its id.
            mNotificationManager.cancelAll();
        }
    }
}
