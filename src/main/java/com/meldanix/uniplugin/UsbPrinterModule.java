/*
 * Exposes two methods to uni-app JavaScript, and both work through UsbReceiver's shared static USB
 * connection. sendCmd turns the options' "command" array into bytes and writes them in one bulk
 * transfer. getPrinter reports whether a connection is held, and tries to connect first when none
 * is. Both answer through the optional callback with a JSON object whose code is "success" or
 * "error", plus a Chinese message.
 */
package com.meldanix.uniplugin;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class UsbPrinterModule extends UniModule {

    public static int REQUEST_CODE = 1000;
    String TAG = "UsbPrinterModule";

    @UniJSMethod(uiThread = true)
    public void sendCmd(JSONObject options, UniJSCallback callback){
        Log.i(TAG, String.valueOf(options));
        // Each element is converted with getByte, so a command array of [27, 64] becomes the bytes
        // {0x1B, 0x40}.
        JSONArray cmd_array = options.getJSONArray("command");
        byte[] cmd = new byte[cmd_array.size()];
        for (int i=0;i<cmd_array.size();i++){
            cmd[i] = cmd_array.getByte(i);
        }
        JSONObject jsonObject = new JSONObject();
        // Success means the transfer went through; a failed or timed-out bulkTransfer is an error.
        if (UsbReceiver.write2device(cmd)){
            Log.i(TAG, "指令推送成功");
            jsonObject.put("code", "success");
            jsonObject.put("message", "指令推送成功");
        }else {
            Log.w(TAG, "指令推送失败");
            jsonObject.put("code", "error");
            jsonObject.put("message", "指令推送失败");
        }
        if (callback != null) {
            callback.invoke(jsonObject);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getPrinter(UniJSCallback callback) {
        JSONObject json = new JSONObject();
        if (UsbReceiver.hasUsbPrinter()){
            Log.i(TAG, "打印机已连接成功");
            json.put("code", "success");
            json.put("message", "打印机已连接成功");
        }else {
            // Uses the module instance's context. When the printer still lacks permission, the
            // request returns at once, so this call reports error and a later call may succeed.
            if (UsbReceiver.tryGetUsbPermission(mUniSDKInstance.getContext())){
                Log.i(TAG, "打印机已连接成功");
                json.put("code", "success");
                json.put("message", "打印机已连接成功");
            }else {
                Log.w(TAG, "尚未连接到打印机");
                json.put("code", "error");
                json.put("message", "尚未连接到打印机");
            }
        }
        if (callback != null) {
            callback.invoke(json);
        }
    }

}
