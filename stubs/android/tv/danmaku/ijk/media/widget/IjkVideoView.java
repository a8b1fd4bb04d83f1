package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Stand-in for ijkplayer's IjkVideoView (tv.danmaku.ijk.media.widget), which no registry here serves.
 * It decodes nothing: start() opens the URI over HTTP with the given headers, reads a little, and
 * reports prepared and rendering-start on the main thread, or an error when the stream cannot be read.
 * It draws a solid colour (lighter while "playing") so that it shows.
 */
public class IjkVideoView extends View implements IMediaPlayer {
    private static final int MEDIA_ERROR_UNKNOWN = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Uri uri;
    private Map<String, String> headers = new HashMap<>();
    private volatile boolean playing;
    private volatile int session;
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
    }

    public void start() {
        if (uri == null || playing)
            return;
        final int mySession = ++session;
        final Uri target = uri;
        final Map<String, String> requestHeaders = headers;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = probe(target, requestHeaders);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mySession != session)
                            return;
                        if (ok)
                            onOpened();
                        else if (errorListener != null)
                            errorListener.onError(IjkVideoView.this, MEDIA_ERROR_UNKNOWN, 0);
                    }
                });
            }
        }).start();
    }

    private void onOpened() {
        playing = true;
        invalidate();
        if (preparedListener != null)
            preparedListener.onPrepared(this);
        // Only rendering start is reported; the real view also passes on buffering and audio-start
        // codes.
        if (infoListener != null)
            infoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }

    /** True when the stream answers with data. */
    private static boolean probe(Uri target, Map<String, String> requestHeaders) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target.toString()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            for (Map.Entry<String, String> h : requestHeaders.entrySet())
                conn.setRequestProperty(h.getKey(), h.getValue());
            if (conn.getResponseCode() / 100 != 2)
                return false;
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[1024];
            int n = in.read(buf);
            in.close();
            return n > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public void stopPlayback() {
        session++;
        playing = false;
        invalidate();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Nothing is decoded, so there is no picture to rescale. */
    public void toggleAspectRatio() {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    @Override
    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        // Kept but never called here; the real view calls it when playback ends.
        completionListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(playing ? Color.rgb(24, 32, 48) : Color.BLACK);
    }
}
