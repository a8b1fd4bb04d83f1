package com.brivebex.stalkeremu;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Full-screen player for the "url" extra, with the "name" extra shown over the video.
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "PlayerActivity";

    IjkVideoView videoView;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Full screen and keep-screen-on stay set for the whole time the player is shown.
        HomeActivity.hideActionBar(this);

        url = getIntent().getStringExtra("url");
        TextView nameText = findViewById(R.id.player_name);
        nameText.setText(getIntent().getStringExtra("name"));

        videoView = findViewById(R.id.player_video);
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                Log.d(TAG, "onError what=" + what + " extra=" + extra);
                Toast.makeText(PlayerActivity.this, "Cannot Play at this time. please try later.", Toast.LENGTH_LONG).show();
                // Returning false reports the error as not handled, after the toast.
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stream request identifies itself as a MAG250 box through these two headers.
        Map<String, String> header = new HashMap<>();
        header.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        header.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
        // The URI is set on every onStart because onStop stops playback. Coming back to the screen
        // starts the stream again.
        videoView.setVideoURI(Uri.parse(url), header);
        videoView.start();
    }

    @Override
    protected void onStop() {
        // Playback stops whenever the player leaves the screen; onStart plays it again on return.
        videoView.stopPlayback();
        super.onStop();
    }
}
