/*
 * Exposes a Sunmi printer to Weex JavaScript: init checks the app identity and the helper's
 * printer state, and printer sends raw bytes to the printer service. Every reply is a JSON object
 * with a "code" field, sent through detailData. The print callbacks keep the JS callback alive, so
 * one call can receive several results, while the status replies use it only once. printer answers
 * code -2 "noInit" while the helper has no service. Both JS methods copy the Weex context into the
 * static fields, so the last caller's context is what they hold.
 */
package com.example.athree_SunmiPrinter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.mividex.yunbox.BytesUtil;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SunmiPrinterModule extends WXModule {

    /**
     * Static, so it is shared by every module instance and overwritten on each printer or init
     * call.
     */
    public static Context mContext;
    public static Activity Mainactivity;

    private JSCallback readJS;
    private JSCallback initJS;

    @JSMethod(uiThread = true)
    public void printer(JSONObject object, final JSCallback jsCallback) {

        mContext = mWXSDKInstance.getContext();
        // The cast throws ClassCastException if the Weex context is not an Activity.
        Mainactivity = (Activity) mWXSDKInstance.getContext();

        // The data is read as a hex string, because it is passed through hexStringToBytes before
        // sending.
        String data = object.getString("data");

        if(SunmiPrintHelper.getInstance().sunmiPrinterService == null) {
            JSONObject jb1 = new JSONObject();
            jb1.put("code", -2);
            jb1.put("msg", "noInit");
            // Sent once (callbackMultiTimes false), because no further result follows this reply.
            detailData(jsCallback, false, jb1);
        } else {
            try {
                // All four callbacks below report code 0 and put the outcome in their own keys. A
                // single print can fire several of them, so each keeps the JS callback alive.
                SunmiPrintHelper.getInstance().sunmiPrinterService.sendRAWData(BytesUtil.hexStringToBytes(data), new InnerResultCallback() {
                    @Override
                    public void onRunResult(boolean isSuccess) throws RemoteException {
                        JSONObject jb = new JSONObject();
                        jb.put("code", 0);
                        jb.put("isSuccess", isSuccess);
                        detailData(jsCallback, true, jb);
                    }

                    @Override
                    public void onReturnString(String result) throws RemoteException {
                        JSONObject jb = new JSONObject();
                        jb.put("code", 0);
                        jb.put("returnString", result);
                        detailData(jsCallback, true, jb);
                    }

                    @Override
                    public void onRaiseException(int code, String msg) throws RemoteException {
                        JSONObject jb = new JSONObject();
                        jb.put("code", 0);
                        jb.put("raiseExceptionCode", code);
                        jb.put("raiseExceptionMsg", msg);
                        detailData(jsCallback, true, jb);
                    }

                    @Override
                    public void onPrintResult(int code, String msg) throws RemoteException {
                        JSONObject jb = new JSONObject();
                        jb.put("code", 0);
                        jb.put("printResultCode", code);
                        jb.put("printResultMsg", msg);
                        detailData(jsCallback, true, jb);
                    }
                });
            } catch (RemoteException e) {
                // A failed remote call still uses the keep-alive callback, but it reports code -1
                // with the exception's message.
                JSONObject jb = new JSONObject();
                jb.put("code", -1);
                jb.put("error", e.getLocalizedMessage());
                detailData(jsCallback, true, jb);
            }
        }
    }

    @JSMethod(uiThread = true)
    public void init(JSONObject object, final JSCallback jsCallback) {


        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();


        // The rewritten "_doc" path is searched for one of four fixed identifiers. If none
        // matches, the reply is code -99 and the printer is never touched.
        Uri uri = mWXSDKInstance.rewriteUri(Uri.parse("_doc"), "video");
       // 鉴权
        if (uri.getPath().contains("__UNI__95B1AB5") || uri.getPath().contains("__UNI__8FCB9FF") || uri.getPath().contains("__UNI__F07AFD7") || uri.getPath().contains("__UNI__72EA30C")) {

            // The printer state is read only after initPrinter, so the branches below see the
            // state that call leaves.
            SunmiPrintHelper.getInstance().initPrinter();

            // The state is compared with the helper's three constants. Any other value starts
            // binding with the activity and replies "connected" at once, without waiting for the
            // bind. All of these replies are one-shot.
            if (SunmiPrintHelper.getInstance().sunmiPrinter == SunmiPrintHelper.NoSunmiPrinter) {
                JSONObject jb = new JSONObject();
                jb.put("code", -1);
                jb.put("msg", "noPrinter");
                detailData(jsCallback, false, jb);
            } else if (SunmiPrintHelper.getInstance().sunmiPrinter == SunmiPrintHelper.CheckSunmiPrinter) {
                JSONObject jb = new JSONObject();
                jb.put("code", -1);
                jb.put("msg", "connecting");
                detailData(jsCallback, false, jb);
            } else if (SunmiPrintHelper.getInstance().sunmiPrinter == SunmiPrintHelper.FoundSunmiPrinter) {
                JSONObject jb = new JSONObject();
                jb.put("code", 0);
                jb.put("msg", "connected");
                detailData(jsCallback, false, jb);
            } else {
                SunmiPrintHelper.getInstance().initSunmiPrinterService(Mainactivity);
                JSONObject jb = new JSONObject();
                jb.put("code", 0);
                jb.put("msg", "connected");
                detailData(jsCallback, false, jb);
            }
        } else {
            JSONObject jb = new JSONObject();
            jb.put("code", -99);
            jb.put("msg", "appid 验证失败！");
            detailData(jsCallback, false, jb);
        }
    }

    /**
     * Compresses the bitmap as JPEG at quality 100 and returns Base64 with NO_WRAP, so there are
     * no line breaks. A null bitmap or an IOException yields null.
     */
    public String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    // The stream may already be closed by the try block. Closing a
                    // ByteArrayOutputStream again has no effect.
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns 1 when dateStr, parsed as "yyyy-MM-dd HH:mm:ss", lies before the current time.
     * Returns 0 when it equals or follows it. Unparseable text also gives 1.
     */
    private int TimeCompare(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date now = new Date(System.currentTimeMillis());
            Date dateBefore = formatter.parse(dateStr);
            long day = now.getTime() - dateBefore.getTime();
            if (day > 0) {
                Log.w("ddd", "ddddddd");
                return 1;
            } else {
                Log.w("2ddd", "2ddddddd");
                return 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return 1;
        }

    }


    /**
     * A null callback is skipped silently. invokeAndKeepAlive lets the same JS callback be called
     * again, while invoke is the one-shot form.
     */
    public static void detailData(JSCallback jsCallback, boolean callbackMultiTimes, JSONObject obj) {
        if (jsCallback != null) {
            Log.e("#####", obj.toJSONString() + " ");
            if (callbackMultiTimes) {
                jsCallback.invokeAndKeepAlive(obj);
            } else {
                jsCallback.invoke(obj);
            }
        }
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public void onActivityDestroy() {
        Log.e("####", "onActivityDestroy");
    }
}
