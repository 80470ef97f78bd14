/*
 * Robolectric tests drive MainActivity only through the JSAppInterface the page would use, then
 * wait for the callbacks it sends back. The setup registers decoders so the players can decode the
 * sample clip, builds the activity, and names the callbacks "s" and "d". Each report then appears
 * as the WebView's last evaluated JavaScript, for example "s(3)". The until helpers wait by
 * alternating short sleeps with idling the main looper, because player and callback work is posted
 * there.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.MediaFormat;
import android.view.*;
import android.webkit.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String MEDIA = AppTest.class.getResource("/sample.mp4").toString();
    MainActivity a;
    JSAppInterface page;

    @Before
    public void start() {
        for (MediaFormat f : new MediaFormat[]{MediaFormat.createVideoFormat("video/avc", 64, 48), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)}) {
            String mime = f.getString("mime"); // decoders for the sample
            // Registers one decoder description per sample type, named after its MIME type. Only
            // the video one gets a colour format.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(f).setColorFormats(mime.startsWith("v") ? new int[]{21} : null).build()).build());
            // The decoder copies every input buffer to its output unchanged.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        }
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (JSAppInterface) shadowOf(a.webView).getJavascriptInterface("AppInterface");
        page.setStatusCallback("s");
        page.setDialogCallback("d");
    }

    void until(String report) throws Exception {
        // Matches only the last evaluated call, so the expected report must be the most recent
        // one.
        until(() -> report.equals(shadowOf(a.webView).getLastEvaluatedJavascript()));
    }

    void until(BooleanSupplier done) throws Exception {
        // Allows at most 400 rounds of a 5 ms sleep plus 20 ms of main-looper time before the
        // assertion fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    void play(int engine) throws Exception {
        page.changePlayerType(engine);
        page.videoSetSrc(MEDIA);
        // "s(3)" is Player.STATE_READY reported through the status callback.
        until("s(3)");
    }

    @Test
    public void app() throws Exception {
        assertEquals("http://localhost:8080/", shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(page.getMac().matches("(..:){5}..") && page.getAppInfo().startsWith("1.45(vlc) [") && page.readFile("/none").isEmpty());
        assertEquals("35 19", page.getSDKVersion() + " " + page.getAppVersion());
        // Called from a separate thread, as the page's bridge calls arrive, so the test can press
        // the dialog button meanwhile.
        new Thread(() -> page.showDialog("T", "", "it's")).start();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        // The apostrophe arrives escaped inside a single-quoted string.
        until("d(1,'it\\'s')");
        page.setAutostart("1");
        // 1 is PackageManager.COMPONENT_ENABLED_STATE_ENABLED.
        assertEquals(1, a.getPackageManager().getComponentEnabledSetting(new ComponentName(a, BootReceiver.class)));
        new BootReceiver().onReceive(a, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        page.closeApp();
        assertTrue(a.isFinishing());
    }

    @Test
    public void playback() throws Exception {
        play(2);
        // The sample clip lasts 2000 ms, and only ExoPlayer reports buffered time.
        assertTrue(page.videoGetDuration() == 2000 && page.getMediaBufferLen() > 0);
        page.videoContinue();
        page.videoSetPos(1500);
        assertTrue(!page.videoIsPlaying() && page.videoGetPos() == 1500);
        page.videoSetSrc("file:///none");
        // A source that cannot be opened must end with an error status.
        until("s(-10100)");
        // The shadow MediaPlayer prepares only data sources registered here, so this lets the
        // MediaPlayer engine open the sample.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(2000, 0));
        page.videoSetSrc(MEDIA);
        play(1);
        play(4);
        // After the switch, the MediaPlayer was released and the new engine reports playing.
        assertTrue(a.mp == null && page.videoIsPlaying());
    }

    @Test
    public void pictureAndTracks() throws Exception {
        Display.Mode m = a.getWindowManager().getDefaultDisplay().getMode();
        // Adds a 50 Hz mode, id 8, with the current resolution.
        ShadowDisplayManager.setSupportedModes(0, m, new Display.Mode(8, m.getPhysicalWidth(), m.getPhysicalHeight(), 50));
        page.setAutoRefreshRate(1, 60);
        page.setVideoSize(100, 50, 400, 300);
        page.setAspectRatio("16:9");
        page.playPip(MEDIA);
        until(() -> a.pip.getCurrentPosition() > 0 && a.pipView.isShown());
        page.hidePip();
        page.setPrefAudioLang("rus");
        play(2);
        until(() -> page.getSelectedAudio() == 1);
        // The 25 fps sample picks mode 8, because 50 Hz is an exact multiple. "16:9" in a 400x300
        // window placed 50 px down gives a 225 px high picture with its top at 87.
        assertEquals("64x48 25.0 8 87.0 {\"video\":[null],\"audio\":[\"en\",\"ru\"],\"subtitle\":[\"en\"]}", page.videoWidth() + "x" + page.videoHeight() + " "
                + page.getVideoFrameRate() + " " + a.getWindow().getAttributes().preferredDisplayModeId + " " + a.videoView.getY() + " " + page.getTrackInfo());
        assertTrue(!a.pipView.isShown() && page.getCodecsInfo().contains("\"video\\/avc: video\\/avc\""));
        page.selectTrack(0);
        until(() -> a.exo.getAudioFormat() != null && "en".equals(a.exo.getAudioFormat().language));
        assertEquals("ru", page.toggleTrack());
        page.selectSubtitle(0);
        until(() -> page.getSelectedSubtitle() == 0);
        page.deselectTrack(0);
        until(() -> page.getSelectedSubtitle() == -1);
        page.videoStop();
        until("s(1)");
        assertEquals(0, a.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void files() throws Exception {
        File dir = a.getFilesDir();
        java.nio.file.Files.write(new File(dir, "a.m3u").toPath(), "a".getBytes());
        new File(dir, "0.txt").createNewFile();
        page.showFileDialog(dir + "/", "m3u");
        // Item 0 is "..", and "0.txt" is filtered out, so item 1 is a.m3u.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until("d(1,'" + dir + "/a.m3u')");
        assertEquals("a\n", page.readFile(dir + "/a.m3u"));
        page.savePrefKey("a", "1");
        page.saveConfigToUSB();
        page.clearPrefKey();
        page.loadConfigFromUSB();
        // The key survives a save, a clear and a load.
        assertEquals("1", page.getPrefKey("a"));
        page.setVolume(50);
        page.setRLKeyForVolume(1);
        // Action 0 is ACTION_DOWN, so one right press raises the volume one step.
        a.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(page.getVolume() > 50);
    }

    @Test
    public void updateAndInterception() throws Exception {
        // Downloads the sample as the update package. Full progress is then followed by the
        // session commit answering with its PendingIntent.
        page.runUpdate(MEDIA);
        until("s(5000,100)");
        until(() -> shadowOf(a).peekNextStartedActivity() != null); // the commit's answer
        page.runUpdate("file:///none");
        until("s(5000,-1)");
        page.setInterceptRequest("sample");
        WebViewClient c = shadowOf(a.webView).getWebViewClient();
        // The URL contains "sample", so it is fetched natively.
        WebResourceResponse r = c.shouldInterceptRequest(a.webView, MEDIA);
        assertEquals(18763, r.getData().readAllBytes().length); // the sample's size
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // A URL without the substring is not intercepted.
        assertNull(c.shouldInterceptRequest(a.webView, "file:/"));
    }
}
