/*
 * Keeps practice audio running as a foreground media service. onCreate takes the shared
 * PracticePlayback from the application, posts a silent notification tied to a MediaSession, holds
 * a partial wake lock and listens for audio becoming noisy. A noisy-audio broadcast, a session
 * pause or stop, or the notification's Pause button each end in playback.stop(). onStartCommand
 * then pauses, stops the service when nothing is active, or calls begin(). onDestroy undoes each
 * resource that onCreate set up.
 */
package com.valvonia.riyaz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class PlaybackService extends Service {
    public static final String PAUSE = "com.valvonia.riyaz.PAUSE";
    private static final String CHANNEL = "riyaz-practice";

    /**
     * Fires on ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged, so practice
     * audio stops when the output changes.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { playback.stop(); }
    };
    private PracticePlayback playback;
    private MediaSession media;
    private PowerManager.WakeLock wake;
    /**
     * Set only after registerReceiver returns, so onDestroy never unregisters a receiver that was
     * not registered.
     */
    private boolean registered;

    @Override public void onCreate() {
        super.onCreate();
        playback = ((RiyazApplication) getApplication()).playback();

        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Valvonia practice", NotificationManager.IMPORTANCE_LOW);
        // A null sound keeps the channel silent, and IMPORTANCE_LOW shows the notification without
        // alerting.
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);

        String title = playback.source == null ? "Saralai Varisai Studio" : playback.source.title;
        media = new MediaSession(this, "Saralai Varisai Studio");
        media.setCallback(new MediaSession.Callback() {
            @Override public void onPause() { playback.stop(); }
            @Override public void onStop() { playback.stop(); }
        });
        media.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        media.setActive(true);
        // The state is fixed as playing at position 0 and speed 1, and controllers are offered
        // only pause and stop.
        media.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(PlaybackState.STATE_PLAYING, 0L, 1f)
                .build());
        media.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Sacred Bansi · Riyaz")
                .build());

        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openIntent = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This intent targets the service itself, so tapping Pause arrives in onStartCommand
        // carrying the PAUSE action.
        Intent pause = new Intent(this, PlaybackService.class).setAction(PAUSE);
        PendingIntent pauseIntent = PendingIntent.getService(this, 2, pause,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Index 0 in setShowActionsInCompactView is the only action added, Pause, so it stays
        // visible in the collapsed notification.
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText("Riyaz is playing · mixes with tabla & tanpura")
                .setContentIntent(openIntent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setStyle(new Notification.MediaStyle().setMediaSession(media.getSessionToken())
                        .setShowActionsInCompactView(0))
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "Pause", pauseIntent).build())
                .build();
        // From API 29 the media-playback foreground type is passed explicitly. 42 is the
        // notification id.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(42, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else startForeground(42, notification);

        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValvoniaRiyaz:Practice");
        // The lock is not reference counted, so the single release in onDestroy frees it. It is
        // acquired with no timeout and held until then.
        wake.setReferenceCounted(false);
        wake.acquire();

        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From API 33 an export flag is passed. RECEIVER_NOT_EXPORTED still lets the system's
        // noisy broadcast through.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(noisy, noisyFilter, Context.RECEIVER_NOT_EXPORTED);
        } else registerReceiver(noisy, noisyFilter);
        registered = true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the PAUSE check. Any other start stops the service if playback is
        // idle, or else calls begin().
        if (intent != null && PAUSE.equals(intent.getAction())) playback.stop();
        else if (!playback.active()) stopSelf();
        else playback.begin();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Any exception from unregistering is swallowed so the rest of the cleanup still runs.
        if (registered) try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        if (wake != null && wake.isHeld()) wake.release();
        if (media != null) { media.setActive(false); media.release(); }
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Playback is stopped last and only if still active, so an earlier pause does not cause a
        // second stop.
        if (playback != null && playback.active()) playback.stop();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
