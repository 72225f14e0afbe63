/*
 * Base activity for playback screens. On creation it starts and binds the MusicPlayer service,
 * unless the shared PlayerController already holds a player. PlayerServiceConnection stores the
 * bound service in that controller and calls onPlayerConnected or onPlayerDisconnected, which
 * subclasses can override. It also asks for the overlay permission through the system settings
 * screen and reports the outcome through onOverlayPermissionResult. Volume keys are mapped to the
 * music stream, and the toolbar home button acts as back.
 */
package com.callarel.myplayer.player.act;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.callarel.myplayer.player.service.MusicPlayer;
import app.player.controller.PlayerController;

/**
 * 播放基类
 */
public class BaseMusicActivity extends AppCompatActivity {
    /**
     * Set only when this activity did the binding, so onDestroy unbinds only in that case;
     * activities created while a player is already held leave the binding alone.
     */
    public ServiceConnection serviceConnection;
    public Intent serviceIntent;
    /**
     * 是否有悬浮窗权限
     */
    public boolean hasOverlayPermission() {
        // Below API 23 there is no runtime overlay permission, so it is reported as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        } else {
            return true;
        }
    }
    /**
     * 请求悬浮窗权限
     */
    public void requestOverlayPermission() {
        // Below API 23 nothing is launched, so onOverlayPermissionResult is never reached from
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1001);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 must match the request code used in requestOverlayPermission; other codes go to the
        // superclass. The settings screen answers no result of its own, so the permission is read.
        if (requestCode == 1001) {
            if (hasOverlayPermission()) {
                onOverlayPermissionResult(true);
            } else {
                onOverlayPermissionResult(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Hook that receives the overlay permission state after the settings screen returns; it does
     * nothing unless a subclass overrides it.
     */
    public void onOverlayPermissionResult(boolean success) {
    }
    /** 服务连接 */
    public class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MusicPlayer.LocalBinder, so this connection only works with
            // that service's own binder.
            MusicPlayer playerService = ((MusicPlayer.LocalBinder) service).getService();
            // The service goes into the process-wide controller, which is how other activities and
            // RemoteControlReceiver reach the same player.
            PlayerController.InstanceHolder.instance.player = playerService;
            onPlayerConnected();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            PlayerController.InstanceHolder.instance.player = null;
            onPlayerDisconnected();
        }
    }
    public void onPlayerConnected() {
    }
    public void onPlayerDisconnected() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Start the playback service and bind to it
        if (PlayerController.InstanceHolder.instance.player == null) {
            // Starting the service as well as binding keeps it running after this activity unbinds
            // in onDestroy.
            serviceIntent = new Intent(this, MusicPlayer.class);
            startService(serviceIntent);
            serviceConnection = new PlayerServiceConnection();
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Ensure that the music volume controls affect the media stream type
        super.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        // Null when the controller already held a player at creation time, so nothing was bound
        // here.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle toolbar nav icon click event
        if (item.getItemId() == android.R.id.home) {
            // Returning true marks the home click as consumed after the back navigation.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
