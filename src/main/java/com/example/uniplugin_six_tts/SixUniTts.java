/*
 * Wraps the SixTts singleton as uni-app JS methods for initialisation, pitch, speech rate,
 * speaking, stopping and shutdown. Each method replies with code 0 and a message through a
 * double-brace JSONObject, an anonymous subclass filled in its initializer. initSixUniTts must run
 * first, because the other methods dereference sixTts, which stays null until then.
 */
package com.example.uniplugin_six_tts;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

import utils.SixTts;

public class SixUniTts extends UniModule {

    /**
     * Null until initSixUniTts runs. Any other JS method called before that throws
     * NullPointerException.
     */
    public SixTts sixTts;
    //UniModule 用作初始化
    @UniJSMethod(uiThread = true)
    public void initSixUniTts(UniJSCallback jsCallback) {

        sixTts = SixTts.getInstance(mUniSDKInstance.getContext());

        jsCallback.invoke(new JSONObject(){
            {
                put("code",0);
                put("msg","初始化成功了哦");
            }
        });
    }
//  设置音调
    @UniJSMethod(uiThread = true)
    public void setPitch(JSONObject jsonObject ,UniJSCallback jsCallback) {
        // getFloat returns null when "pitch" is absent. In that case nothing is set and the
        // callback is never invoked.
        Float pitch =jsonObject.getFloat("pitch");

        if (pitch!=null){
            sixTts.setPitch(pitch);
            jsCallback.invoke(new JSONObject(){
                {
                    put("code",0);
                    put("msg","设置成功");
                }
            });
        }

    }
//   设置语速
    @UniJSMethod(uiThread = true)
    public void setSpeechRate(JSONObject jsonObject ,UniJSCallback jsCallback) {
        // Same rule as setPitch: a missing "rate" means no change and no reply.
        Float rate = jsonObject.getFloat("rate");
        if (rate!=null){
            sixTts.setSpeechRate(rate);

            jsCallback.invoke(new JSONObject(){
                {
                    put("code",0);
                    put("msg","设置成功");
                }
            });
        }

    }
//    播放声音
    @UniJSMethod(uiThread = true)
    public void startSpeech(JSONObject jsonObject ,UniJSCallback jsCallback) {
        // A missing "speechText" skips both speaking and the reply. The reply follows the
        // startSpeech call and is sent whether speech has finished or not.
        String speechText = jsonObject.getString("speechText");

        if (speechText!=null){
            sixTts.startSpeech(speechText);
            jsCallback.invoke(new JSONObject(){
                {
                    put("code",0);
                    put("msg","播放成功");
                }
            });
        }

    }
//   暂停播放
    @UniJSMethod(uiThread = true)
    public void stop(UniJSCallback jsCallback) {
        sixTts.stop();
        jsCallback.invoke(new JSONObject(){
            {
                put("code",0);
                put("msg","暂停成功");
            }
        });
    }

    /**
     * Has no JS annotation. It builds a status map locally and writes a log entry.
     */
    public void onDone() {
        Map<String ,Object> map1 = new HashMap<>();
        map1.put("code",0);
        map1.put("msg","播放结速");
        Log.e("SixTts", "initSixTts---- 播放完成");
    }
//    释放内存
    @UniJSMethod(uiThread = true)
    public void shutdown(UniJSCallback jsCallback) {
        // After shutdown, sixTts keeps its reference, and later calls go to the released engine.
        sixTts.shutdown();
        jsCallback.invoke(new JSONObject(){
            {
                put("code",0);
                put("msg","已释放资源");
            }
        });
    }
}
