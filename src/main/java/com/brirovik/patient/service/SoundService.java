/*
 * Plays one audio file per start request, as a started service that cannot be bound. Every start
 * first releases the player left by the previous start, so a new request cuts off whatever is
 * playing. The service stops itself when playback completes, when setup fails, or when the request
 * asks not to play.
 */
package com.brirovik.patient.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * 播放语音：播放extra "vedioFilePath"指定的文件，播放完毕或出错后停止服务。
 */
public class SoundService extends Service {
    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing comes first, so a start with no path, or with "playing" false, still silences
        // the current playback before the service stops.
        release();
        String path = intent == null ? null : intent.getStringExtra("vedioFilePath");
        if (path == null || !intent.getBooleanExtra("playing", true)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // prepare() is synchronous, so start() below runs only once the file is ready; a
            // failure here goes to the catch and stops the service.
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopSelf();
                }
            });
            player.start();
        } catch (Exception e) {
            Log.e("SoundService", "播放失败: " + e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
