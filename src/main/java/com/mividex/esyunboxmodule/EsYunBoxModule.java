/*
 * Exposes a Bluetooth "YunBox" workflow to uni-app JavaScript: runtime permission requests, box
 * scanning, box connection, and per-box device scanning, configuration, network setup and device
 * connection. Scan and connection events reach JS through callbacks registered in a static map
 * keyed by the JS callback's hash code. Per-box methods take a MAC address and pass it, with a
 * lambda that works on the resolved YunBox, to EsYunBoxInvoker.invoke. JS usually calls
 * requestPermission, then addYunBoxCallback and a scan, so that found boxes pass through
 * EsYunBoxInvoker.updateYunBox before any MAC-based call.
 */
package com.mividex.esyunboxmodule;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.mividex.yunbox.BTDevice;
import com.mividex.yunbox.BytesUtil;
import com.mividex.yunbox.NetworkOptionalParam;
import com.mividex.yunbox.YunBox;
import com.mividex.yunbox.YunBoxManager;
import com.mividex.yunbox.YunBoxResultListener;
import com.mividex.yunbox.YunBoxService;
import com.mividex.yunbox.YunBoxTransmitListener;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EsYunBoxModule extends UniModule {
    private static final String TAG = "EsYunBoxModule";
    private static final int PERMISSION_REQUEST_CODE = 712;

    // 以JS回调的hashCode为键，缓存已注册的云盒回调
    private static final Map<Integer, YunBoxManager.YunBoxCallback> yunBoxCallbackMap = new HashMap<>();

    /**
     * JS callback of the latest requestPermission call, answered later in
     * onRequestPermissionsResult; a second request made before the first result arrives replaces
     * it.
     */
    private UniJSCallback permissionCallback;

    /**
     * Fetched fresh on every call from the instance context rather than cached in a field.
     */
    private YunBoxManager requireYunBoxManager() {
        return YunBoxManager.getInstance(mUniSDKInstance.getContext());
    }

    /**
     * Collects the permissions not yet granted: fine location always, plus BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT on Android 12 (S) and above. The JS callback gets an object with
     * "grantResult" and "notGranted". Below Android 6 (M) nothing runs, because runtime
     * permissions do not exist there.
     */
    @UniJSMethod(uiThread = false)
    public void requestPermission(UniJSCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.permissionCallback = callback;
            List<String> permissionList = new ArrayList<>();
            Context context = mUniSDKInstance.getContext();
            String locationPermission = "android.permission.ACCESS_FINE_LOCATION";
            addPermissionIfDeny(context, locationPermission, permissionList);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String scanPermission = "android.permission.BLUETOOTH_SCAN";
                addPermissionIfDeny(context, scanPermission, permissionList);
                String connectPermission = "android.permission.BLUETOOTH_CONNECT";
                addPermissionIfDeny(context, connectPermission, permissionList);
            }
            // Nothing is missing, so the answer is given right away as GRANTED with an empty list
            // and no system dialog appears.
            if (permissionList.isEmpty()) {
                if (this.permissionCallback != null) {
                    JSONObject object = new JSONObject();
                    object.put("grantResult", PackageManager.PERMISSION_GRANTED);
                    object.put("notGranted", new ArrayList<>());
                    this.permissionCallback.invoke(object);
                }
                return;
            }
            // requestPermissions needs an Activity. The answer comes back asynchronously through
            // onRequestPermissionsResult, tagged with PERMISSION_REQUEST_CODE.
            if (context instanceof Activity) {
                String[] permissionArray = new String[permissionList.size()];
                for (int i = 0; i < permissionList.size(); i++) {
                    permissionArray[i] = permissionList.get(i);
                }
                PermissionControler.requestPermissions((Activity) context, permissionArray, PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Appends permission to permissionList only when checkSelfPermission reports
     * PERMISSION_DENIED, and logs the raw check result either way.
     */
    private void addPermissionIfDeny(Context context, String permission, List<String> permissionList) {
        int rstPermission = context.checkSelfPermission(permission);
        Log.i(TAG, "检查" + permission + "权限结果：" + rstPermission);

        if (rstPermission == PackageManager.PERMISSION_DENIED) {
            permissionList.add(permission);
        }
    }

    /**
     * Results for other request codes are ignored here. For this module's code it reports one
     * summary value plus the list of denied permission names.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);

        if (requestCode == PERMISSION_REQUEST_CODE && permissionCallback != null) {
            List<String> deniedPermissionList = new ArrayList<>();
            int rstPermission = PackageManager.PERMISSION_GRANTED;
            // rstPermission keeps the last non-granted code, so it equals GRANTED only when every
            // entry is granted. Example: results [0, -1] for location and scan give grantResult -1
            // and notGranted holding just the scan permission.
            for (int i = 0; i < permissions.length; i++) {
                Log.i(TAG, "申请" + permissions[i] + "权限结果：" + grantResult[i]);
                if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                    rstPermission = grantResult[i];
                }

                if (grantResult[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissionList.add(permissions[i]);
                }
            }

            JSONObject object = new JSONObject();
            object.put("grantResult", rstPermission);
            object.put("notGranted", deniedPermissionList);
            permissionCallback.invoke(object);
        }
    }

    /**
     * The MAC list is passed through unchanged. Results arrive through callbacks registered with
     * addYunBoxCallback, not through a return value.
     */
    @UniJSMethod(uiThread = false)
    public void scanYunBox(List<String> macAddressList) {
        requireYunBoxManager().scan(macAddressList);
    }

    /**
     * Same as scanYunBox, but with maxSecond passed through as the scan time limit.
     */
    @UniJSMethod(uiThread = false)
    public void scanYunBoxLimitTime(int maxSecond, List<String> macAddressList) {
        requireYunBoxManager().scan(maxSecond, macAddressList);
    }

    @UniJSMethod(uiThread = false)
    public void stopScanYunBox() {
        requireYunBoxManager().stopScan();
    }

    /**
     * Returns the JS callback's hashCode as an id, which JS later passes to removeYunBoxCallback.
     * Registering the same JS callback again reuses the cached native wrapper instead of creating
     * a second one.
     */
    @UniJSMethod(uiThread = false)
    public int addYunBoxCallback(UniJSCallback callback) {
        int callbackId = callback.hashCode();
        Log.i(TAG, "enter addYunBoxCallback, callbackId:" + callbackId);

        // Already cached: the existing wrapper is handed to the manager again and the same id is
        // returned.
        if (yunBoxCallbackMap.get(callbackId) != null) {
            requireYunBoxManager().addYunBoxCallback(yunBoxCallbackMap.get(callbackId));
            return callbackId;
        }

        YunBoxManager.YunBoxCallback yunBoxCallback = new YunBoxManager.YunBoxCallback() {
            @Override
            public void onScanFound(YunBox yunBox) {
                // The box goes to EsYunBoxInvoker.updateYunBox before JS is notified, so any JS
                // handler for this event runs after that update.
                EsYunBoxInvoker.updateYunBox(yunBox);

                JSONObject object = new JSONObject();
                object.put("event", "onScanFound");
                object.put("yunBox", yunBox);
                // invokeAndKeepAlive lets the same JS callback fire for every later event instead
                // of only once.
                callback.invokeAndKeepAlive(object);
            }

            @Override
            public void onConnectionStateChange(YunBox yunBox, boolean connected) {
                JSONObject object = new JSONObject();
                object.put("event", "onConnectionStateChange");
                object.put("state", connected);
                object.put("yunBox", yunBox);
                callback.invokeAndKeepAlive(object);
            }
        };
        requireYunBoxManager().addYunBoxCallback(yunBoxCallback);
        yunBoxCallbackMap.put(callbackId, yunBoxCallback);

        Log.i(TAG, "addYunBoxCallback success");
        return callbackId;
    }

    /**
     * An unknown id, or one already removed, only logs and returns. The map entry is removed
     * before the manager is told.
     */
    @UniJSMethod(uiThread = false)
    public void removeYunBoxCallback(int callbackId) {
        Log.i(TAG, "enter removeYunBoxCallback, callbackId:" + callbackId);

        YunBoxManager.YunBoxCallback yunBoxCallback = yunBoxCallbackMap.remove(callbackId);
        if (yunBoxCallback == null) {
            Log.i(TAG, "未找到对应的yunBoxCallback, callbackId:" + callbackId);
            return;
        }

        requireYunBoxManager().removeYunBoxCallback(yunBoxCallback);
        Log.i(TAG, "removeYunBoxCallback success:" + callbackId);
    }

    /**
     * Returns whatever EsYunBoxInvoker.invoke yields for this MAC with the manager's connect call
     * as the action.
     */
    @UniJSMethod(uiThread = false)
    public boolean connect(String macAddress) {
        return EsYunBoxInvoker.invoke(macAddress, (YunBox yunBox) -> requireYunBoxManager().connect(yunBox));
    }

    /**
     * Any result of invoke is discarded, so JS gets no success flag here.
     */
    @UniJSMethod(uiThread = false)
    public void disconnect(String macAddress) {
        EsYunBoxInvoker.invoke(macAddress, (YunBox yunBox) -> requireYunBoxManager().disconnect(yunBox));
    }

    /**
     * Forwards each outgoing and incoming packet of the box to JS as a hex string under "data",
     * tagged "onSend" or "onReceive".
     */
    @UniJSMethod(uiThread = false)
    public void setYunBoxTransmitListener(String macAddress, UniJSCallback callback) {
        EsYunBoxInvoker.invoke(macAddress, (YunBox yunBox) -> yunBox.setYunBoxTransmitListener(new YunBoxTransmitListener() {
            @Override
            public void onSend(byte[] data) {
                JSONObject object = new JSONObject();
                object.put("event", "onSend");
                object.put("data", BytesUtil.bytesToHexString(data));
                callback.invokeAndKeepAlive(object);
            }

            @Override
            public void onReceive(byte[] data) {
                JSONObject object = new JSONObject();
                object.put("event", "onReceive");
                object.put("data", BytesUtil.bytesToHexString(data));
                callback.invokeAndKeepAlive(object);
            }
        }));
    }

    /**
     * Relays the box's scan, status and configuration results to JS, with BTDevice objects
     * converted to UniBTDevice so they serialize as plain fields.
     */
    @UniJSMethod(uiThread = false)
    public void setYunBoxResultListener(String macAddress, UniJSCallback callback) {
        EsYunBoxInvoker.invoke(macAddress, (YunBox yunBox) -> yunBox.setYunBoxResultListener(new YunBoxResultListener() {
            @Override
            public void onDeviceFound(BTDevice btDevice) {
                JSONObject object = new JSONObject();
                object.put("event", "onDeviceFound");
                object.put("device", UniBTDevice.convert(btDevice));
                callback.invokeAndKeepAlive(object);
            }

            @Override
            public void onDeviceStatus(int serialNum, List<BTDevice> btDeviceList) {
                List<UniBTDevice> deviceList = UniBTDevice.convertList(btDeviceList);
                JSONObject object = new JSONObject();
                object.put("event", "onDeviceStatus");
                // For status events the serial number is sent under "code". In onConfigureResult,
                // by contrast, "code" holds the error code.
                object.put("code", serialNum);
                object.put("devices", deviceList);
                callback.invokeAndKeepAlive(object);
            }

            @Override
            public void onConfigureResult(int serialNum, int errorCode) {
                JSONObject object = new JSONObject();
                object.put("event", "onConfigureResult");
                object.put("configId", serialNum);
                object.put("code", errorCode);
                callback.invokeAndKeepAlive(object);
            }
        }));
    }

    /**
     * Turns configJson into a map keyed by YunBoxService.ConfigName and passes it to
     * yunBox.configure. Any unrecognized key makes the whole call return false before anything is
     * sent.
     */
    @UniJSMethod(uiThread = false)
    public boolean configure(String macAddress, JSONObject configJson) {
        return EsYunBoxInvoker.invoke(macAddress, yunBox -> {
            // Round-trips through a string to get a plain Map from the fastjson object.
            Map<String, Object> parsedMap = JSONObject.parseObject(configJson.toString(), Map.class);
            if (parsedMap == null) {
                return false;
            }

            Map<YunBoxService.ConfigName, Object> configMap = new HashMap<>();
            for (String key : parsedMap.keySet()) {
                YunBoxService.ConfigName configName = null;
                // Keys must equal an enum constant's name() exactly, including case, because
                // matching is a linear scan over values().
                for (YunBoxService.ConfigName name : YunBoxService.ConfigName.values()) {
                    if (name.name().equals(key)) {
                        configName = name;
                        break;
                    }
                }

                if (configName == null) {
                    Log.i(TAG, "未找到配置项，key:" + key);
                    return false;
                }

                Object configValue = parsedMap.get(key);
                // A key whose value is null is logged and skipped, not rejected, so the other
                // entries are still sent.
                if (configValue != null) {
                    configMap.put(configName, configValue);
                } else {
                    Log.i(TAG, "未找到配置项的值，key:" + key);
                }
            }

            return yunBox.configure(configMap);
        });
    }

    @UniJSMethod(uiThread = false)
    public boolean scanDevice(String macAddress, int maxSecond) {
        return EsYunBoxInvoker.invoke(macAddress, (YunBox yunBox) -> yunBox.scanDevice(maxSecond));
    }

    @UniJSMethod(uiThread = false)
    public boolean stopScanDevice(String macAddress) {
        return EsYunBoxInvoker.invoke(macAddress, YunBox::stopScanDevice);
    }

    /**
     * networkParamJson is optional. When it is null, a null NetworkOptionalParam is passed and
     * only routerName and password matter.
     */
    @UniJSMethod(uiThread = false)
    public boolean configureNetwork(String macAddress, String routerName, String password, JSONObject networkParamJson) {
        return EsYunBoxInvoker.invoke(macAddress, yunBox -> {
            NetworkOptionalParam networkParam = null;
            if (networkParamJson != null) {
                String localIp = networkParamJson.getString("ip");
                String netmask = networkParamJson.getString("netMask");
                String gateway = networkParamJson.getString("gw");
                // A static setup needs ip, netMask and gw. dns and dns2 may be absent and are then
                // passed on as null.
                if (localIp == null || netmask == null || gateway == null) {
                    Log.i(TAG, "无效的配网参数");
                    return false;
                }
                String dns1 = networkParamJson.getString("dns");
                String dns2 = networkParamJson.getString("dns2");

                networkParam = new NetworkOptionalParam(localIp, netmask, gateway, dns1, dns2);
            }

            return yunBox.configureNetwork(routerName, password, networkParam);
        });
    }

    @UniJSMethod(uiThread = false)
    public boolean readDeviceStatus(String macAddress) {
        return EsYunBoxInvoker.invoke(macAddress, YunBox::readDeviceStatus);
    }

    @UniJSMethod(uiThread = false)
    public boolean clearPairedDevice(String macAddress) {
        return EsYunBoxInvoker.invoke(macAddress, YunBox::clearPairedDevice);
    }

    /**
     * Builds a BTDevice from JSON that needs type, address and name. Type 1 also needs a hex
     * "cod", and type 2 needs a hex "appearanceInfo" and an "addrType". Missing or invalid fields
     * make it return false before any call to the box.
     */
    @UniJSMethod(uiThread = false)
    public boolean connectDevice(String macAddress, JSONObject btDeviceJson) {
        Log.i(TAG, "enter connectDevice, btDeviceJson:" + btDeviceJson);

        return EsYunBoxInvoker.invoke(macAddress, yunBox -> {
            Integer typeNum = btDeviceJson.getInteger("type");
            String address = btDeviceJson.getString("address");
            String name = btDeviceJson.getString("name");
            // 类型1为经典蓝牙，类型2为低功耗蓝牙
            if (typeNum == null || address == null || name == null || (typeNum != 1 && typeNum != 2)) {
                Log.i(TAG, "无效的BTDevice参数：" + btDeviceJson);
                return false;
            }

            BTDevice btDevice;
            // Classic devices carry the class-of-device bytes decoded from hex. BLE devices
            // instead use the address type and appearance bytes.
            if (typeNum == 1) {
                String codHex = btDeviceJson.getString("cod");
                if (codHex == null) {
                    Log.i(TAG, "无效的BTDevice参数：" + btDeviceJson);
                    return false;
                }

                byte[] cod = BytesUtil.hexStringToBytes(codHex);
                btDevice = new BTDevice(name, address, typeNum, false, cod, 0);
            } else {
                String appearanceInfoHex = btDeviceJson.getString("appearanceInfo");
                Integer addrTypeNum = btDeviceJson.getInteger("addrType");
                if (appearanceInfoHex == null || addrTypeNum == null) {
                    Log.i(TAG, "无效的BTDevice参数：" + btDeviceJson);
                    return false;
                }

                byte[] appearanceInfo = BytesUtil.hexStringToBytes(appearanceInfoHex);
                // addrType is narrowed with byteValue, so an out-of-range input wraps; for
                // example, 257 becomes 1.
                btDevice = new BTDevice(name, address, typeNum, false, 0, addrTypeNum.byteValue(), appearanceInfo);
            }

            return yunBox.connectDevice(btDevice);
        });
    }

    /**
     * Only type and address are checked. The BTDevice sent has a null name and cod and its
     * connected flag set to true.
     */
    @UniJSMethod(uiThread = false)
    public boolean disconnectDevice(String macAddress, JSONObject btDeviceJson) {
        return EsYunBoxInvoker.invoke(macAddress, yunBox -> {
            Integer typeNum = btDeviceJson.getInteger("type");
            String address = btDeviceJson.getString("address");
            if (typeNum == null || address == null || (typeNum != 1 && typeNum != 2)) {
                Log.i(TAG, "无效的BTDevice参数：" + btDeviceJson);
                return false;
            }

            BTDevice btDevice = new BTDevice(null, address, typeNum, true, null, 0);
            return yunBox.disconnectDevice(btDevice);
        });
    }

    /**
     * Returns the boolean from EsYunBoxInvoker.invoke with YunBox.testPrinter as the action.
     */
    @UniJSMethod(uiThread = false)
    public boolean testPrinter(String macAddress) {
        return EsYunBoxInvoker.invoke(macAddress, YunBox::testPrinter);
    }
}
