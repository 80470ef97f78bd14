/*
 * Hosts a WebView page whose scripts control native video playback through a JSAppInterface bridge
 * registered as "AppInterface". The bridge calls the public methods here. They choose an engine by
 * playerType: Android MediaPlayer, ExoPlayer with or without extension renderers, or libVLC.
 * Results go back to the page through send2JS, which evaluates one of the page's callbacks with
 * states, error codes or file-operation progress. Queries run on the UI thread through onUi, and
 * the calling thread waits for their answer. The activity also handles video placement and aspect
 * ratio, a second ExoPlayer for picture-in-picture, track choice, display refresh rate, volume,
 * preference export and import, and installing an update package.
 */
package com.fenvivan.ott_play;

import static com.fenvivan.ott_play.JSAppInterface.*;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.text.TextUtils;
import android.view.*;
import android.webkit.*;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.*;
import com.google.android.exoplayer2.trackselection.*;
import com.google.android.exoplayer2.util.Util;

import org.json.*;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer.Event;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

/**
 * Player.Listener events come only from the main ExoPlayer (exo), which is registered in open. The
 * picture-in-picture player has no listener.
 */
public class MainActivity extends Activity implements Player.Listener {
    /**
     * EXO and EXO_MOD both build an ExoPlayer. Only EXO_MOD passes extRenderMode to the renderers
     * factory; EXO always uses mode 0.
     */
    public enum PlayerType { STANDART, EXO, EXO_MOD, VLC }

    // track types as MediaPlayer.TrackInfo numbers them; KEEP: no change
    private static final int VIDEO = 1, AUDIO = 2, TEXT = 3, KEEP = -2;

    JSAppInterface js;
    WebView webView;
    SurfaceView videoView, pipView;
    AudioManager audio;
    PlayerType playerType = PlayerType.STANDART;
    MediaPlayer mp;
    ExoPlayer exo, pip;
    LibVLC libVLC;
    org.videolan.libvlc.MediaPlayer vlc;
    /**
     * src is empty until the first setVideoSource, and switchPlayerType reopens only when it is
     * not empty. aspect is reapplied whenever the window changes.
     */
    String src = "", aspect = "";
    /**
     * Holds left, top, width and height in pixels. It starts as the full screen, so an aspect set
     * before any setVideoWin is fitted to the whole display.
     */
    int[] win;
    /**
     * mediaBuffer is in milliseconds, and 0 or less keeps each engine's default buffering.
     * defaultRate is the rate restored by videoStop, and 0 turns the restore off.
     */
    int extRenderMode, mediaBuffer, defaultRate;
    /**
     * newSource is set by open and cleared at the first ExoPlayer ready state. This applies the
     * preferred language and refresh rate once per source, not after every rebuffer.
     */
    boolean amlogicFix, autoRefreshRate, rlKeyForVolume, webPlayerStarted, newSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        videoView = findViewById(R.id.video);
        pipView = findViewById(R.id.pip);
        // Lets the picture-in-picture surface draw above the main video surface.
        pipView.setZOrderMediaOverlay(true);
        win = new int[]{0, 0, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels};
        webView = findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A transparent page background lets whatever lies beneath the WebView show through
        // wherever the page draws nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        js = new JSAppInterface(this);
        webView.addJavascriptInterface(js, "AppInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) { // the request form calls this
                String part = js.getInterceptRequestStr();
                // Requests are intercepted only while the page has set a non-empty substring and
                // the URL contains it. Returning null lets the WebView load the request itself.
                if (part.isEmpty() || !url.contains(part)) return null;
                try {
                    URLConnection c = new URL(url).openConnection();
                    // Fetches the URL again natively and adds a wildcard
                    // Access-Control-Allow-Origin header, so page scripts can read responses from
                    // other origins. The status is always given as 200 "OK".
                    return new WebResourceResponse(c.getContentType(), c.getContentEncoding(), 200, "OK", Collections.singletonMap("Access-Control-Allow-Origin", "*"), c.getInputStream());
                } catch (IOException e) {
                    return null;
                }
            }
        });
        webView.loadUrl(getString(R.string.start_url));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // step stays 0 for every key except D-pad right (raise) and D-pad left (lower).
        int k = event.getKeyCode(), step = k == KeyEvent.KEYCODE_DPAD_RIGHT ? AudioManager.ADJUST_RAISE : k == KeyEvent.KEYCODE_DPAD_LEFT ? AudioManager.ADJUST_LOWER : 0;
        if (!rlKeyForVolume || step == 0) return super.dispatchKeyEvent(event);
        // Both down and up events are consumed, so the page never sees these keys. The volume
        // moves only on ACTION_DOWN, so one press is one step, and a held key repeats the step
        // with each repeated down event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, step, 0);
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back closes the app only before the web player has started and
        // does nothing after that.
        if (!webPlayerStarted) _close();
    }

    public void send2JS(String callback, String args) {
        // args is pasted in unchanged, so the caller must pass valid JavaScript argument text. For
        // example, callback "s" with status 3 evaluates "s(3)". The call is posted to the UI
        // thread because some callers, such as checkUpdate, run on their own threads.
        if (!TextUtils.isEmpty(callback)) runOnUiThread(() -> webView.evaluateJavascript(callback + "(" + args + ")", null));
    }

    private void status(Object val) {
        send2JS(js.getJsStatusCallback(), String.valueOf(val));
    }

    private void progress(int percent) {
        // Reports "FILE_OPER_PROGRESS,percent", where 100 means done and -1 means failed.
        status(FILE_OPER_PROGRESS + "," + percent);
    }

    // the page calls from its own thread; the players live on the UI thread
    private <T> T onUi(Callable<T> c) {
        // runOnUiThread runs the task at once when the caller is already on the UI thread, so the
        // wait below cannot block itself there. From another thread, get() blocks until the UI
        // thread has run it. Any exception, including an interrupt, is rethrown wrapped in a
        // RuntimeException.
        FutureTask<T> task = new FutureTask<>(c);
        runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void _close() {
        // Players are released before finish so that no decoder or surface outlives the activity.
        release();
        pipHide();
        finish();
    }

    public void setIsWebPlayerLoadAndStart(boolean started) { webPlayerStarted = started; }

    /**
     * commit writes synchronously, so a read straight after already sees the value.
     */
    public void savePrefKey(String key, String data) { getPreferences(MODE_PRIVATE).edit().putString(key, data).commit(); }

    public String getVlcVer() { return LibVLC.version(); }

    public void setExtRenderMode(int mode) { extRenderMode = mode; }

    public void setUseAmlogicFix(boolean fix) { amlogicFix = fix; }

    public void setMediaBuffer(int ms) { mediaBuffer = ms; }

    public void setAutoRefreshRateEnable(boolean enable) { autoRefreshRate = enable; }

    public void setDefaultRefreshRate(int rate) { defaultRate = rate; }

    public void setUseRLKeyForVolume(boolean use) { rlKeyForVolume = use; }

    public void switchPlayerType(PlayerType type) {
        // open builds an engine only when that engine's field is null, so the old engine is
        // released first. The last source is then reopened on the new one.
        release();
        playerType = type;
        if (!src.isEmpty()) open();
    }

    public void setVideoSource(String url) {
        src = url;
        // With amlogicFix, every new source gets a freshly built engine. Without it, the current
        // engine is reused through reset or setMediaItem.
        if (amlogicFix) release();
        open();
    }

    private void release() {
        if (mp != null) mp.release();
        if (exo != null) exo.release();
        if (vlc != null) {
            vlc.release();
            // open builds a new LibVLC together with every VLC player, so the two are released
            // together.
            libVLC.release();
        }
        mp = null;
        exo = null;
        // Nulling the fields makes the next open build a new engine. The picture-in-picture player
        // is left alone here.
        vlc = null;
    }

    private void open() {
        // Makes onPlaybackStateChanged apply the preferred audio language and refresh rate at the
        // next ready state.
        newSource = true;
        if (playerType == PlayerType.STANDART) {
            if (mp == null) {
                mp = new MediaPlayer();
                mp.setDisplay(videoView.getHolder());
                mp.setOnPreparedListener(p -> {
                    p.start();
                    // MediaPlayer states are reported with ExoPlayer's Player.STATE numbers, so
                    // the page handles one numbering for every engine.
                    status(Player.STATE_READY);
                    reloadPrefAudioLang();
                });
                mp.setOnCompletionListener(p -> status(Player.STATE_ENDED));
                mp.setOnErrorListener((p, what, extra) -> {
                    status(EXO_ERROR_SOURCE);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                });
            } else mp.reset();
            try {
                mp.setDataSource(src);
                mp.prepareAsync();
            } catch (IOException e) {
                status(EXO_ERROR_SOURCE);
            }
        } else if (playerType == PlayerType.VLC) {
            if (vlc == null) {
                // The network-caching option is passed only when a positive buffer length was set.
                libVLC = new LibVLC(this, mediaBuffer > 0 ? Collections.singletonList("--network-caching=" + mediaBuffer) : Collections.emptyList());
                vlc = new org.videolan.libvlc.MediaPlayer(libVLC);
                vlc.getVLCVout().setVideoView(videoView);
                vlc.getVLCVout().attachViews();
                vlc.setEventListener(e -> {
                    // indexOf gives -1 for unlisted events, so state becomes 0 and nothing is
                    // sent. Stopped maps to 1, Buffering to 2, Playing to 3 and EndReached to 4,
                    // and Paused is not reported.
                    int state = 1 + Arrays.asList(Event.Stopped, Event.Buffering, Event.Playing, Event.EndReached).indexOf(e.type); // Player.STATE_*
                    if (state > 0) status(state);
                    if (e.type == Event.EncounteredError) status(EXO_ERROR_SOURCE);
                });
            }
            vlc.setMedia(new Media(libVLC, Uri.parse(src)));
            vlc.play();
        } else {
            if (exo == null) {
                DefaultLoadControl.Builder load = new DefaultLoadControl.Builder();
                // The arguments are min, max, for-playback and after-rebuffer lengths in ms. For
                // 10000 they are 10000, 10000, 2500, 5000; for 1000 they are all 1000. The
                // Math.min calls keep the playback thresholds no larger than the minimum buffer,
                // which DefaultLoadControl requires.
                if (mediaBuffer > 0) load.setBufferDurationsMs(mediaBuffer, mediaBuffer, Math.min(mediaBuffer, 2500), Math.min(mediaBuffer, 5000));
                exo = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this).setExtensionRendererMode(playerType == PlayerType.EXO_MOD ? extRenderMode : 0))
                        .setLoadControl(load.build()).build();
                exo.setVideoSurfaceView(videoView);
                exo.addListener(this);
            }
            // Replaces any item on a reused player, and prepare is needed after each replacement
            // before it can play.
            exo.setMediaItem(MediaItem.fromUri(src));
            exo.prepare();
            exo.play();
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (exo.getPlayerError() == null) status(state); // an error stays the last report
        // Only the first ready state after a new source goes on. Later buffering-to-ready cycles
        // keep whatever tracks the user chose.
        if (state != Player.STATE_READY || !newSource) return;
        newSource = false;
        reloadPrefAudioLang();
        if (autoRefreshRate && videoFormat() != null) setDisplayRate(videoFormat().frameRate);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        int[] codes = {EXO_ERROR_SOURCE, EXO_ERROR_RENDERER, EXO_ERROR_UNEXPECTED, EXO_ERROR_REMOTE}; // by ExoPlaybackException.type
        // The array is indexed by ExoPlaybackException.type, where source, renderer, unexpected
        // and remote are 0 to 3. Any other PlaybackException counts as unexpected.
        int code = error instanceof ExoPlaybackException ? codes[((ExoPlaybackException) error).type] : EXO_ERROR_UNEXPECTED;
        // Walks the whole cause chain, and an OutOfMemoryError at any depth overrides the code
        // chosen above.
        for (Throwable t = error; t != null; t = t.getCause()) if (t instanceof OutOfMemoryError) code = EXO_ERROR_OUT_OF_MEMORY;
        status(code);
    }

    public int getMediaBufferLen() {
        // Only ExoPlayer reports a buffered duration, so the answer is 0 under MediaPlayer or VLC.
        return onUi(() -> exo != null ? (int) exo.getTotalBufferedDuration() : 0);
    }

    public void videoPlay() {
        // Each command goes to every engine that exists. After switchPlayerType that is only the
        // current one.
        if (mp != null) mp.start();
        if (exo != null) exo.play();
        if (vlc != null) vlc.play();
    }

    public void videoPause() {
        if (mp != null) mp.pause();
        if (exo != null) exo.pause();
        if (vlc != null) vlc.pause();
    }

    public void videoStop() {
        if (mp != null) mp.stop();
        if (exo != null) exo.stop();
        if (vlc != null) vlc.stop();
        // Returns the display to the default refresh rate chosen by the page once playback stops.
        if (autoRefreshRate && defaultRate != 0) setDisplayRate(defaultRate);
    }

    public boolean isPlaying() {
        // Asks exo first, then mp, then vlc, all on the UI thread.
        return onUi(() -> exo != null ? exo.isPlaying() : mp != null ? mp.isPlaying() : vlc != null && vlc.isPlaying());
    }

    public int getVideoDuration() {
        // Math.max turns ExoPlayer's negative C.TIME_UNSET, and any other negative length, into 0.
        return onUi(() -> (int) Math.max(0, exo != null ? exo.getDuration() : mp != null ? mp.getDuration() : vlc != null ? vlc.getLength() : 0));
    }

    public int getVideoCurrentPos() {
        return onUi(() -> (int) (exo != null ? exo.getCurrentPosition() : mp != null ? mp.getCurrentPosition() : vlc != null ? vlc.getTime() : 0));
    }

    public void setVideoCurrentPos(int pos) {
        if (mp != null) mp.seekTo(pos);
        if (exo != null) exo.seekTo(pos);
        if (vlc != null) vlc.setTime(pos);
    }

    private Format videoFormat() {
        // null without ExoPlayer or before a video format is known, so the getters below fall back
        // to MediaPlayer or to 0.
        return exo == null ? null : exo.getVideoFormat();
    }

    public int getVideoW() {
        return onUi(() -> videoFormat() != null ? videoFormat().width : mp != null ? mp.getVideoWidth() : 0);
    }

    public int getVideoH() {
        return onUi(() -> videoFormat() != null ? videoFormat().height : mp != null ? mp.getVideoHeight() : 0);
    }

    public String getVideoBitrate() {
        // Format.NO_VALUE (-1) fails the > 0 test, so an unknown bitrate gives an empty string.
        return onUi(() -> videoFormat() != null && videoFormat().bitrate > 0 ? String.valueOf(videoFormat().bitrate) : "");
    }

    public float getVideoFramerate() {
        // An unknown frame rate (Format.NO_VALUE) is clamped to 0.
        return onUi(() -> videoFormat() != null ? Math.max(0, videoFormat().frameRate) : 0f);
    }

    public String getCodecsInfo() {
        JSONArray list = new JSONArray();
        // Lists decoders only, one JSON string per codec in the form "name: type1, type2".
        for (MediaCodecInfo c : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos())
            if (!c.isEncoder()) list.put(c.getName() + ": " + TextUtils.join(", ", c.getSupportedTypes()));
        return list.toString();
    }

    // picks the display mode of this size whose refresh rate best fits rate
    private void setDisplayRate(float rate) {
        Display d = getWindowManager().getDefaultDisplay();
        Display.Mode cur = d.getMode();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float best = Float.MAX_VALUE;
        for (Display.Mode m : d.getSupportedModes()) {
            // k is the mode rate divided by the content rate. miss is how far k lies from the
            // nearest whole multiple (at least 1), plus k/1000, which favours lower rates when two
            // are equally close. For 25 fps, a 50 Hz mode gives 0.002 and a 60 Hz mode gives about
            // 0.4024, so 50 Hz wins.
            float k = m.getRefreshRate() / rate, miss = Math.abs(k - Math.max(1, Math.round(k))) + k / 1000;
            // Only modes with the current physical resolution are considered, so a rate change
            // never changes the resolution.
            if (m.getPhysicalWidth() == cur.getPhysicalWidth() && m.getPhysicalHeight() == cur.getPhysicalHeight() && miss < best) {
                best = miss;
                lp.preferredDisplayModeId = m.getModeId();
            }
        }
        getWindow().setAttributes(lp);
    }

    private void place(View v, int left, int top, int width, int height) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        // The margins inside the FrameLayout put the view's top-left corner at left, top.
        lp.setMargins(left, top, 0, 0);
        v.setLayoutParams(lp);
    }

    public void setVideoWin(int left, int top, int width, int height) {
        win = new int[]{left, top, width, height};
        // The saved aspect is applied again so the video is refitted to the new window.
        setAspect(aspect);
    }

    public void setAspect(String a) {
        aspect = a;
        int w = win[2], h = win[3];
        String[] r = a.split(":");
        if (r.length == 2) try {
            float k = Float.parseFloat(r[0]) / Float.parseFloat(r[1]);
            // The largest rectangle of ratio k that fits the window. For a 400x300 window and
            // "16:9", k is about 1.778 and 400 is not more than 533, so h becomes round(400/1.778)
            // = 225 and w stays 400.
            if (w > h * k) w = Math.round(h * k);
            else h = Math.round(w / k);
        } catch (NumberFormatException e) {
            // not a ratio: fill the window
        }
        // Centres the fitted rectangle in the window. In the example the top is 50 + 75/2 = 87,
        // because the division is integer.
        place(videoView, win[0] + (win[2] - w) / 2, win[1] + (win[3] - h) / 2, w, h);
    }

    public void setPipWin(int left, int top, int width, int height) {
        place(pipView, left, top, width, height);
    }

    public void pipPlay(String url) {
        // Any earlier picture-in-picture player is released first, so only one exists at a time.
        pipHide();
        // Built with default settings and no listener, so its states and errors never reach the
        // page.
        pip = new ExoPlayer.Builder(this).build();
        pip.setVideoSurfaceView(pipView);
        pip.setMediaItem(MediaItem.fromUri(url));
        pip.prepare();
        pip.play();
        pipView.setVisibility(View.VISIBLE);
    }

    public void pipHide() {
        if (pip != null) pip.release();
        pip = null;
        // GONE also removes the surface from layout, not just from view.
        pipView.setVisibility(View.GONE);
    }

    // adds the labels of a type's tracks to labels, selects track sel (-1: none) unless KEEP; returns the selected index
    private int tracks(int type, List<String> labels, int sel) {
        return onUi(() -> {
            // n counts this type's tracks across all groups in order, which is how the page
            // numbers them. cur is the selected track's number, or -1 if none is selected.
            int cur = -1, n = 0;
            if (exo != null) {
                int t = type == VIDEO ? C.TRACK_TYPE_VIDEO : type == AUDIO ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
                // sel == -1 disables the whole track type, and any other value enables it again.
                TrackSelectionParameters.Builder b = exo.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(t, sel == -1);
                for (Tracks.Group g : exo.getCurrentTracks().getGroups())
                    for (int i = 0; g.getType() == t && i < g.length; i++, n++) {
                        Format f = g.getTrackFormat(i);
                        // Uses the language when present, otherwise the label, which may be null
                        // and then shows as JSON null.
                        labels.add(f.language != null ? f.language : f.label);
                        if (g.isTrackSelected(i)) cur = n;
                        if (n == sel) b.setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), i));
                    }
                // Parameters are applied only for -1 or an existing index. KEEP (-2) and indices
                // past the end change nothing and only read.
                if (sel >= -1 && sel < n) exo.setTrackSelectionParameters(b.build());
            } else if (mp != null) {
                MediaPlayer.TrackInfo[] info = mp.getTrackInfo();
                for (int i = 0; i < info.length; i++) {
                    int t = info[i].getTrackType();
                    // MediaPlayer numbers type values above TEXT upward from it, and Math.min
                    // folds them into TEXT.
                    if (Math.min(t, TEXT) != type) continue; // subtitles count as timed text
                    labels.add(info[i].getLanguage());
                    if (mp.getSelectedTrack(t) == i) cur = n;
                    // n numbers only tracks of the matching type, but selectTrack needs the
                    // position i in the full track list.
                    if (n++ == sel) mp.selectTrack(i);
                    else if (sel == -1 && mp.getSelectedTrack(t) == i) mp.deselectTrack(i);
                }
            }
            return cur;
        });
    }

    private JSONArray labels(int type) {
        List<String> list = new ArrayList<>();
        // KEEP only collects labels and changes no selection.
        tracks(type, list, KEEP);
        return new JSONArray(list);
    }

    public String getTrackInfo() {
        // Makes three separate UI-thread queries, one for each track type.
        return "{\"video\":" + labels(VIDEO) + ",\"audio\":" + labels(AUDIO) + ",\"subtitle\":" + labels(TEXT) + "}";
    }

    public String getAudioTracks() { return labels(AUDIO).toString(); }

    public String getSubtitleTracks() { return labels(TEXT).toString(); }

    public void selectAudioTrack(int idx) { tracks(AUDIO, new ArrayList<>(), idx); }

    public int getSelectedAudio() { return tracks(AUDIO, new ArrayList<>(), KEEP); }

    public void selectSubtitleTrack(int idx) { tracks(TEXT, new ArrayList<>(), idx); }

    public int getSelectedSubtitle() { return tracks(TEXT, new ArrayList<>(), KEEP); }

    public void deselectTrack(int idx) {
        // Subtitles are turned off only when idx is the selected subtitle. Any other index is
        // ignored.
        if (idx == getSelectedSubtitle()) selectSubtitleTrack(-1);
    }

    public String toggleTrack() {
        List<String> list = new ArrayList<>();
        int i = tracks(AUDIO, list, KEEP);
        if (list.isEmpty()) return "";
        // Moves to the next audio track and wraps around. With two tracks, 0 goes to 1 and 1 goes
        // back to 0; with none selected (-1), it goes to 0.
        selectAudioTrack(i = (i + 1) % list.size());
        return list.get(i);
    }

    public void reloadPrefAudioLang() {
        List<String> list = new ArrayList<>();
        tracks(AUDIO, list, KEEP);
        // Normalising both sides lets a three-letter code match a two-letter one, so "rus" finds a
        // track labelled "ru". The first matching track wins.
        String lang = Util.normalizeLanguageCode(js.getPrefAudioLang());
        for (int i = 0; i < list.size(); i++)
            if (lang.equals(Util.normalizeLanguageCode(list.get(i)))) {
                selectAudioTrack(i);
                return;
            }
    }

    public int getVolume() {
        // Converts to a percentage of the stream's maximum. With a maximum of 15 and a level of 7,
        // this gives round(46.67) = 47.
        return Math.round(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    public void setVolume(int vol) {
        // Converts a percentage back to a level. For 50 with a maximum of 15, this gives
        // round(7.5) = 8.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(vol * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100f), 0);
    }

    private File prefFile() {
        File[] dirs = getExternalFilesDirs(null); // the last: USB, when mounted
        // The file name is the same on every volume, so saving and loading always pick the same
        // last directory.
        return new File(dirs[dirs.length - 1], "ott_play_config.json");
    }

    public void savePrefToFile() {
        try (FileWriter w = new FileWriter(prefFile())) {
            // Writes every stored preference as one flat JSON object.
            w.write(new JSONObject(getPreferences(MODE_PRIVATE).getAll()).toString());
        } catch (IOException e) {
            progress(-1);
            return;
        }
        progress(100);
    }

    public void loadPrefFromFile() {
        try {
            // Unreadable or malformed content raises JSONException here and is reported as -1.
            JSONObject o = new JSONObject(js.readFile(prefFile().getPath()));
            SharedPreferences.Editor e = getPreferences(MODE_PRIVATE).edit();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns non-string values into text. Keys missing from the file keep
                // their current values.
                e.putString(key, o.getString(key));
            }
            e.commit();
            progress(100);
            // Reloads the page so it starts again with the restored preferences.
            webView.reload();
        } catch (JSONException e) {
            progress(-1);
        }
    }

    public void openFile(String path, String filter) {
        // An empty path starts at the external storage root, and a file path starts at the file's
        // folder.
        File f = path.isEmpty() ? Environment.getExternalStorageDirectory() : new File(path), dir = f.isDirectory() ? f : f.getParentFile();
        File[] files = dir.listFiles();
        List<File> items = new ArrayList<>();
        // Folders are always listed. Files are listed only when the filter is empty or contains
        // their extension, compared in lower case. A name without a dot is compared whole.
        for (File i : files == null ? new File[0] : files)
            if (i.isDirectory() || filter.isEmpty() || Arrays.asList(filter.toLowerCase().split(",")).contains(i.getName().substring(i.getName().lastIndexOf('.') + 1).toLowerCase()))
                items.add(i);
        // The sort is stable, so folders come first and each group keeps the listing order.
        items.sort(Comparator.comparing(i -> !i.isDirectory()));
        // ".." always sits at index 0 and opens the parent folder, so the first matching entry is
        // item 1.
        items.add(0, new File(dir, ".."));
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = items.get(i).getName();
        new AlertDialog.Builder(this).setTitle(dir.getPath()).setItems(names, (d, which) -> {
            if (items.get(which).isDirectory()) openFile(items.get(which).getPath(), filter);
            else send2JS(js.getJsDialogCallback(), "1,'" + items.get(which).getPath().replace("\\", "\\\\").replace("'", "\\'") + "'");
        }).setNegativeButton(android.R.string.cancel, (d, which) -> send2JS(js.getJsDialogCallback(), "0,''")).show();
    }

    public void checkUpdate(String url) {
        // Runs on its own thread because it downloads over the network.
        new Thread(() -> {
            PackageInstaller pi = getPackageManager().getPackageInstaller();
            try {
                URLConnection c = new URL(url).openConnection();
                long len = c.getContentLengthLong(), done = 0;
                PackageInstaller.Session s = pi.openSession(pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)));
                try (InputStream in = c.getInputStream(); OutputStream out = s.openWrite("app.apk", 0, len)) {
                    byte[] b = new byte[65536];
                    // Progress is reported after each chunk is written. When the length is unknown
                    // (-1), it stays at 0.
                    for (int n; (n = in.read(b)) > 0; progress(len > 0 ? (int) (100 * done / len) : 0)) {
                        out.write(b, 0, n);
                        done += n;
                    }
                }
                // The PendingIntent for this activity's own intent receives the installer's
                // answer.
                s.commit(PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            } catch (IOException e) {
                progress(-1);
            }
        }).start();
    }
}
