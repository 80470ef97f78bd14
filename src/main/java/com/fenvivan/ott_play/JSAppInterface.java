/*
 * Exposes a JavaScript bridge so a page in a WebView can drive the host MainActivity's video
 * player, picture-in-picture window, input dialogs, preferences, update check and file reads. Each
 * @JavascriptInterface method is called from the page on a WebView background thread, not the UI
 * thread. Commands that touch views or the player are posted to the UI thread with runOnUiThread,
 * while most queries call MainActivity directly and hand their value straight back to the script.
 * Callback names and settings strings sent by the page are kept in fields, which plain
 * un-annotated getters expose to the Java side. Dialog results go back to the page through
 * MainActivity.send2JS, using the stored dialog callback name.
 */
package com.fenvivan.ott_play;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class JSAppInterface {
    /**
     * Must be the MainActivity instance: nearly every method casts it to Activity or MainActivity,
     * so any other Context fails with ClassCastException on the first bridge call.
     */
    private Context ctx;
    private String videoSrc;
    private String jsStatusCallback;
    /**
     * Unlike the other strings, the constructor does not set this one, so it stays null until the
     * page calls setDialogCallback; the dialog buttons read it when clicked, not when the dialog
     * opens.
     */
    private String jsDialogCallback;
    private String jsErrorCallback;
    /**
     * Holds whatever string the page last passed to setInterceptRequest; it is only stored here
     * and read back through getInterceptRequestStr.
     */
    private String interceptRequestStr;
    private String prefAudioLang;
    /**
     * Replaced on every showDialog call, so it refers only to the most recently created dialog.
     */
    private AlertDialog dialog;
    public static final String TAG = "OTT-PLAY-JS";

    public static final int EXO_ERROR_SOURCE = -10100;
    public static final int EXO_ERROR_RENDERER = -10200;
    public static final int EXO_ERROR_UNEXPECTED = -10300;
    public static final int EXO_ERROR_REMOTE = -10400;
    public static final int EXO_ERROR_OUT_OF_MEMORY = -10500;
    public static final int FILE_OPER_PROGRESS = 5000;

    /**
     * Starts the page-supplied strings as empty strings rather than null, so getters and the
     * case-insensitive comparison in setPrefAudioLang work before the page sets anything.
     */
    public JSAppInterface(Context ctx) {
        this.ctx = ctx;
        videoSrc = "";
        jsStatusCallback = "";
        jsErrorCallback = "";
        interceptRequestStr = "";
        prefAudioLang = "";
    }

    @JavascriptInterface
    public void videoSetSrc(String data) {
        // The posted task reads the field when it runs, not the argument, so if the page calls
        // this twice before the UI thread runs, both tasks apply the latest source.
        videoSrc = data;
        Log.d(TAG, "videoSetSrc: "+videoSrc);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).setVideoSource(videoSrc);
            }
        });
    }

    @JavascriptInterface
    public void videoPlay() {
        Log.d(TAG, "Play");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).videoPlay();
            }
        });
    }

    @JavascriptInterface
    public void videoPause() {
        Log.d(TAG, "Pause");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).videoPause();
            }
        });
    }

    @JavascriptInterface
    public void videoStop() {
        Log.d(TAG, "Stop");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).videoStop();
            }
        });
    }

    @JavascriptInterface
    public void videoContinue() {
        Log.d(TAG, "Play/Pause");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The playing state is checked on the UI thread inside the task, so the toggle
                // acts on the player state at the moment it runs, not at the moment the script
                // called.
                if (((MainActivity)ctx).isPlaying()) {
                    ((MainActivity)ctx).videoPause();
                } else {
                    ((MainActivity)ctx).videoPlay();
                }
            }
        });
    }

    @JavascriptInterface
    public boolean videoIsPlaying() {
        // Query methods like this call MainActivity directly on the bridge thread and return the
        // result synchronously to the script, with no UI-thread hop.
        boolean  isPlaying = ((MainActivity)ctx).isPlaying();
        Log.d(TAG, "videoIsPlaying: "+isPlaying);
        return isPlaying;
    }

    @JavascriptInterface
    public int videoGetDuration() {
        int  d = ((MainActivity)ctx).getVideoDuration();
        Log.d(TAG, "videoGetDuration: "+d);
        return d;
    }

    @JavascriptInterface
    public int videoGetPos() {
        int  d = ((MainActivity)ctx).getVideoCurrentPos();
        Log.d(TAG, "videoGetPos: "+d);
        return d;
    }

    @JavascriptInterface
    public void videoSetPos(final int pos) {
        Log.d(TAG, "videoSetPos: "+pos);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).setVideoCurrentPos(pos);
            }
        });
    }

    @JavascriptInterface
    public void setPipSize(final int left, final int top, final int width, final int height) {
        Log.d(TAG, "Pip set size l:"+left+",t:"+top+",w:"+width+",h:"+height);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).setPipWin(left, top, width, height);
            }
        });
    }

    @JavascriptInterface
    public void playPip(final String url) {
        Log.d(TAG, "run pip: "+url);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).pipPlay(url);
            }
        });
    }

    @JavascriptInterface
    public void hidePip() {
        Log.d(TAG, "hide pip");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).pipHide();
            }
        });
    }

    @JavascriptInterface
    public void setVideoSize(final int left, final int top, final int width, final int height) {
        Log.d(TAG, "setVideoSize: l:"+left+",t:"+top+",w:"+width+",h:"+height);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).setVideoWin(left, top, width, height);
            }
        });
    }

    @JavascriptInterface
    public void setAspectRatio(final String aspect) {
        Log.d(TAG, "setAspectRatio: "+aspect);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).setAspect(aspect);
            }
        });
    }

    @JavascriptInterface
    public void setStatusCallback(String data) {
        Log.d(TAG, "setStatusCallback -> " + data);
        // Only the callback's name is stored; nothing in this class invokes it, and the Java side
        // reads it back through getJsStatusCallback.
        jsStatusCallback = data;
    }

    @JavascriptInterface
    public void setDialogCallback(String data) {
        Log.d(TAG, "setDialogCallback -> " + data);
        // The name given here is the first argument passed to send2JS when either button of the
        // dialog from showDialog is pressed.
        jsDialogCallback = data;
    }

    @JavascriptInterface
    public String getTrackInfo() {
        String  val = ((MainActivity)ctx).getTrackInfo();
        Log.d(TAG, "getTrackInfo -> "+val);
        return val;
    }

    @JavascriptInterface
    public String getAudioTracks() {
        String  val = ((MainActivity)ctx).getAudioTracks();
        Log.d(TAG, "getTrackInfo -> "+val);
        return val;
    }

    @JavascriptInterface
    public void selectTrack(int idx) {
        // Unlike selectSubtitle, this is not posted to the UI thread;
        // MainActivity.selectAudioTrack runs on the bridge thread that the script called from.
        Log.d(TAG, "selTrack -> "+idx);
        ((MainActivity)ctx).selectAudioTrack(idx);
    }

    @JavascriptInterface
    public void deselectTrack(int idx) {
        Log.d(TAG, "deselTrack -> "+idx);
        ((MainActivity)ctx).deselectTrack(idx);
    }

    @JavascriptInterface
    public int getSelectedAudio() {
        int  val = ((MainActivity)ctx).getSelectedAudio();
        Log.d(TAG, "getSelectedAudio -> "+val);
        return val;
    }

    @JavascriptInterface
    public String toggleTrack() {
        String  val = ((MainActivity)ctx).toggleTrack();
        Log.d(TAG, "toogleTrack -> "+val);
        return val;
    }

    @JavascriptInterface
    public int videoWidth() {
        int w = ((MainActivity)ctx).getVideoW();
        Log.d(TAG, "videoWidth : "+w);
        return w;
    }

    @JavascriptInterface
    public int videoHeight() {
        int h = ((MainActivity)ctx).getVideoH();
        Log.d(TAG, "videoHeight : "+h);
        return h;
    }

    @JavascriptInterface
    public void showDialog(String title, String data, String start) {
        Log.d(TAG, "showDialog : " + data+"start: "+start);

        ((Activity) ctx).runOnUiThread(() -> {
            // The whole dialog is built inside a UI-thread task because AlertDialog and EditText
            // must be created and shown on the main thread.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title);
            builder.setMessage(data);

            // Set up the input
            final EditText input = new EditText(ctx);

            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // Prefills the single-line text field with the caller's start value, which may be
            // empty.
            input.setText(start);

            builder.setView(input);
            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Escape the text so it stays inside the single-quoted JS string
                            String text = input.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
                            ((MainActivity)ctx).send2JS(jsDialogCallback, "1,'"+text+"'");
                        }
                    });
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)ctx).send2JS(jsDialogCallback, "0,''");
                        }
                    });
                }
            });
            // The dialog is assigned to the field before showing so it stays reachable after this
            // task ends.
            dialog = builder.create();
            dialog.show();
            input.requestFocus();
            // Focus and cursor are set after show(), putting the cursor after the prefilled text
            // so typing appends to it.
            input.setSelection(input.getText().length());
        });
    }
    
    @JavascriptInterface
    public void showFileDialog(final String selFilePath, final String fileExtFilter) {
        Log.d(TAG, "showFileDialog filter: "+ fileExtFilter+" selFile: "+selFilePath);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).openFile(selFilePath, fileExtFilter);
            }
        });
    }

    @JavascriptInterface
    public String getMac() {
        // Delegates to the OTTApplication instance; the cast fails if the Activity's application
        // is any other class.
        String  val = ((OTTApplication)((MainActivity)ctx).getApplication()).getMAC();
        Log.d(TAG, "getMac : "+val);
        return val;
    }

    @JavascriptInterface
    public String getSDKVersion() {
        String  val = String.valueOf(Build.VERSION.SDK_INT);
        Log.d(TAG, "getSDKVersion : "+val);
        return val;
    }

    @JavascriptInterface
    public String getAppVersion() {
        String  val = "";
        ((MainActivity)ctx).setIsWebPlayerLoadAndStart(true);
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Returns the integer versionCode as a string, for example 19 becomes "19"; if the
            // package lookup throws NameNotFoundException, the empty string is returned instead.
            val = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion exception", e);
        }

        Log.d(TAG, "getAppVersion : "+val);
        return val;
    }

    @JavascriptInterface
    public String getAppInfo() {
        String  val = "";

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Builds a string of the form versionName [ExoPlayer device debug info, VLC version
            // from MainActivity]; on lookup failure the result is the empty string.
            val = pInfo.versionName + " [" + Util.DEVICE_DEBUG_INFO + ", "+((MainActivity)ctx).getVlcVer()+"]";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppInfo exception", e);
        }

        Log.d(TAG, "getAppInfo : "+val);
        return val;
    }

    @JavascriptInterface
    public void closeApp() {
        Log.d(TAG, "closeApp!!");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx)._close();
            }
        });
    }

    @JavascriptInterface
    public void savePrefKey(String key, String data) {
        Log.d(TAG, "savePrefKey: "+key+":"+data);
        ((MainActivity)ctx).savePrefKey(key, data);
    }

    @JavascriptInterface
    public String getPrefKey(String key) {
        // getPreferences reads the Activity's own private preferences file, and a missing key
        // yields the empty string rather than null.
        String val = ((MainActivity)ctx).getPreferences(Context.MODE_PRIVATE).getString(key, "");
        Log.d(TAG, "getPrefKey: "+key+":"+val);
        return val;
    }

    @JavascriptInterface
    public void clearPrefKey() {
        // Clears every key in the Activity's private preferences, and commit() writes
        // synchronously before the method returns.
        Log.d(TAG, "clearPrefKey.");
        ((MainActivity)ctx).getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
    }

    @JavascriptInterface
    public void runUpdate(String url) {
        Log.d("checkUpdate", "Check Update with URL " + url);
        ((MainActivity)ctx).checkUpdate(url);
    }

    public String getJsStatusCallback() {
        return jsStatusCallback;
    }

    public String getJsErrorCallback() {
        return jsErrorCallback;
    }

    @JavascriptInterface
    public void changePlayerType(int type) {
        Log.d(TAG, "changePlayerType: " + type);
        // Codes 1 to 4 map to STANDART, EXO, EXO_MOD and VLC; any other code leaves the default
        // STANDART, so 0 or 7 also select the standard player.
        MainActivity.PlayerType t = MainActivity.PlayerType.STANDART;
        switch (type) {
            case 1:
                t = MainActivity.PlayerType.STANDART;
                break;
            case 2:
                t = MainActivity.PlayerType.EXO;
                break;
            case 3:
                t = MainActivity.PlayerType.EXO_MOD;
                break;
            case 4:
                t = MainActivity.PlayerType.VLC;
                break;
        }
        // A final copy is needed so the anonymous Runnable can capture the chosen type.
        final MainActivity.PlayerType selectedType = t;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).switchPlayerType(selectedType);
            }
        });
    }

    @JavascriptInterface
    public void setAutostart(String val) {
        // Only the exact string "1" enables autostart; "0", "true" or any other text disables it.
        Log.d(TAG, "setAutostart: " + val);
        ((OTTApplication)((MainActivity)ctx).getApplication()).controlAutostart(val.equals("1"));
    }

    @JavascriptInterface
    public void saveConfigToUSB() {
        Log.d(TAG, "saveConfigToUSB");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).savePrefToFile();
            }
        });

    }

    @JavascriptInterface
    public void loadConfigFromUSB() {
        Log.d(TAG, "loadConfigFromUSB");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).loadPrefFromFile();
            }
        });
    }

    @JavascriptInterface
    public String getVideoBitrate() {
        String val = ((MainActivity)ctx).getVideoBitrate();
        Log.d(TAG, "getVideoBitrate: " + val);
        return val;
    }

    @JavascriptInterface
    public int getVolume() {
        int val = ((MainActivity)ctx).getVolume();
        Log.d(TAG, "getVolume: " + val);
        return val;
    }

    @JavascriptInterface
    public void setVolume(final int vol) {
        Log.d(TAG, "setVolume: "+vol);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).setVolume(vol);
            }
        });
    }

    @JavascriptInterface
    public void setMediaBuffer(final int bufferInMs) {
        Log.d(TAG, "setMediaBuffer: "+bufferInMs);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).setMediaBuffer(bufferInMs);
            }
        });
    }

    @JavascriptInterface
    public int getMediaBufferLen() {
        int val = ((MainActivity)ctx).getMediaBufferLen();
        Log.d(TAG, "getMediaBufferLen: " + val);
        return val;
    }

    @JavascriptInterface
    public void setInterceptRequest(String val) {
        Log.d(TAG, "setInterceptRequest: "+val);
        interceptRequestStr = val;
    }

    public String getInterceptRequestStr() {
        return interceptRequestStr;
    }

    @JavascriptInterface
    public void setAudioRender(int mode) {
        Log.d(TAG, "setAudioRender: "+mode);
        // Mode 0 sets extension renderers ON and mode 1 sets PREFER; any other mode makes no call,
        // so the renderer mode stays as it was.
        switch (mode) {
            case 0 :
                ((MainActivity)ctx).setExtRenderMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
                break;
            case 1 :
                ((MainActivity)ctx).setExtRenderMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
                break;
        }
    }

    //val : 0 - disabled, otherwise enabled
    @JavascriptInterface
    public void setRLKeyForVolume(int val) {
        Log.d(TAG, "setRLKeyForVolume: "+val);
        ((MainActivity)ctx).setUseRLKeyForVolume(val != 0);
    }

    @JavascriptInterface
    public void setPrefAudioLang(String val) {
        Log.d(TAG, "setPrefAudioLang: "+val);
        // The reload runs only when the language really changes, ignoring case: switching from
        // "eng" to "ENG" neither reloads nor updates the stored value, so the old spelling is
        // kept.
        if (!prefAudioLang.equalsIgnoreCase(val)) {
            prefAudioLang = val;
            ((MainActivity)ctx).reloadPrefAudioLang();
        }
    }

    public String getPrefAudioLang() {
        return prefAudioLang;
    }

    @JavascriptInterface
    public void selectSubtitle(final int idx) {
        Log.d(TAG, "selectSubtitle -> "+idx);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)ctx).selectSubtitleTrack(idx);
            }
        });
    }

    @JavascriptInterface
    public int getSelectedSubtitle() {
        int val = ((MainActivity)ctx).getSelectedSubtitle();
        Log.d(TAG, "getSelectedSubtitle -> " + val);
        return val;
    }

    @JavascriptInterface
    public String getSubtitles() {
        String val = ((MainActivity)ctx).getSubtitleTracks();
        Log.d(TAG, "getSubtitles -> " + val);
        return val;
    }

    @JavascriptInterface
    public String getCodecsInfo() {
        String val = ((MainActivity)ctx).getCodecsInfo();
        Log.d(TAG, "getCodecsInfo -> " + val);
        return val;
    }

    public String getJsDialogCallback() {
        return jsDialogCallback;
    }

    @JavascriptInterface
    public String readFile(String path) {
        // Returns the file's text, or the empty string if the file cannot be opened or read; since
        // the result is assigned only after the whole loop finishes, a read error midway yields ""
        // rather than partial text.
        String text = "";
        Log.d(TAG, "readFile "+path);
        // try-with-resources closes the stream even on failure; the reader wraps it with the
        // platform default charset.
        try (FileInputStream fis = new FileInputStream(path)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder strBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so every line, including the last, gets a
                // single "\n": "a\r\nb" reads back as "a\nb\n".
                strBuilder.append(line).append("\n");
            }
            reader.close();
            text = strBuilder.toString();
        } catch (IOException e) {
            Log.e(TAG, "readFile exception", e);
        }

        Log.d(TAG, "readFile return len: " + text.length());
        return text;
    }

    @JavascriptInterface
    public void setAmlogicFix(int val) {
        Log.d(TAG, "setAmlogicFix: " + val);
        ((MainActivity)ctx).setUseAmlogicFix(val==1);
    }

    @JavascriptInterface
    public void setAutoRefreshRate(int val, int defaultRate) {
        Log.d(TAG, "setAutoRefreshRate enable: "+val+" default: "+defaultRate);
        ((MainActivity)ctx).setAutoRefreshRateEnable(val != 0);
        ((MainActivity)ctx).setDefaultRefreshRate(defaultRate);
    }

    @JavascriptInterface
    public String getVideoFrameRate() {
        String val = "";
        float fr = ((MainActivity)ctx).getVideoFramerate();
        // A frame rate of zero or below, meaning none is known, is reported as the empty string;
        // 25.0 is reported as "25.0".
        if (fr > 0) val = String.valueOf(fr);
        Log.d(TAG, "getVideoFrameRate: " + val);
        return val;
    }
}
