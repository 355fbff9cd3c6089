/*
 * Wraps Android TextToSpeech in a lazily created shared instance that speaks Chinese text. The
 * constructor starts the engine asynchronously. Its init callback sets the Chinese locale, pitch
 * and rate, and registers this object as the progress listener. startSpeech queues text under a
 * fixed utterance id, and onDone forwards completion of that id to a SixUniTts object. shutdown
 * releases the engine and clears the shared instance.
 */
package utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.example.uniplugin_six_tts.SixUniTts;

import java.util.HashMap;
import java.util.Locale;

public class SixTts extends UtteranceProgressListener {

    private static final String TAG = "SixTts";
    /**
     * Reset to null by shutdown, so the next getInstance builds a new engine.
     */
    private static SixTts singleton;

    private Context context;

    private TextToSpeech textToSpeech;

    // 是否拥有播放权限
    private boolean isAuth = true;

    public SixUniTts sixUniTts;


    /**
     * The second null check inside the lock keeps two racing threads from both constructing an
     * engine; the context is only used on first creation.
     */
    public static SixTts getInstance(Context context) {
        if (singleton == null) {
            synchronized (SixTts.class) {
                if (singleton == null) {
                    singleton = new SixTts(context);
                }
            }
        }
        return singleton;
    }

    /**
     * 初始化
     */
    public SixTts(final Context context) {
        // onInit runs after construction returns, so isAuth stays true until initialisation
        // reports a failure.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(Locale.CHINA);
                    textToSpeech.setPitch(1.0f);
                    // Rates and pitch are multipliers of normal speed, so 0.8 speaks at 80% of the
                    // default pace.
                    textToSpeech.setSpeechRate(0.8f);
                    // Without this registration onDone would never fire for speech from this
                    // engine.
                    textToSpeech.setOnUtteranceProgressListener(SixTts.this);
                    // Speech is blocked when Chinese data is missing or unsupported, and when the
                    // engine failed to start.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        // 没有中文语言包/不支持中文，则不允许播放
                        isAuth = false;
                        Log.e(TAG, "initSixTts---- isAuth --" + isAuth);
                    }
                } else {
                    isAuth = false;
                }
            }
        });
    }

    /**
     * 设置语调
     */
    public boolean setPitch(Float pitch) {
        // Same 1.0-is-normal scale as the initial pitch.
        if (textToSpeech == null) {
            return false;
        }
        textToSpeech.setPitch(pitch);
        return true;
    }

    /**
     * 设置阅读速度
     */
    public boolean setSpeechRate(Float speechRate) {
        if (textToSpeech == null) {
            return false;
        }
        textToSpeech.setSpeechRate(speechRate);
        return true;
    }

    /**
     * 开始播放
     */
    public boolean startSpeech(String msg) {
        // After an engine or language failure callers get false instead of silent output.
        if (!isAuth) {
            return false;
        }
        if (textToSpeech == null) {
            return false;
        }
        Log.e(TAG, "播放了");
        HashMap<String, String> params = new HashMap<>();
        // This fixed id is what onDone matches to recognise speech queued here.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "myUtteranceId");
        // QUEUE_ADD appends after pending speech rather than interrupting it; stop() discards the
        // queue.
        textToSpeech.speak(msg, TextToSpeech.QUEUE_ADD, params);
        return true;
    }

    /**
     * 停止
     */
    public boolean stop() {
        if (textToSpeech == null) {
            return false;
        }
        textToSpeech.stop();
        return true;
    }

    /**
     * 关闭. The next getInstance starts a new engine.
     */
    public boolean shutdown() {
        if (textToSpeech == null) {
            return false;
        }
        textToSpeech.shutdown();
        singleton = null;
        return true;
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        sixUniTts = new SixUniTts();
        // Only utterances carrying the id set in startSpeech notify SixUniTts.
        if (utteranceId.equals("myUtteranceId")) {
            Log.e(TAG, "initSixTts---- " + "myUtteranceId" );
            sixUniTts.onDone();
        }
    }

    @Override
    public void onError(String utteranceId) {
    }
}
