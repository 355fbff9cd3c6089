/*
 * Keeps a static registry of YunBox objects keyed by address and runs caller-supplied actions
 * against them. updateYunBox stores or replaces the entry for a box's address. The two invoke
 * overloads look up an address and pass the box to the action. A null action or an unknown address
 * ends the call without running anything, and the result-returning form reports this as false.
 */
package com.mividex.esyunboxmodule;

import android.util.Log;

import com.mividex.yunbox.YunBox;

import java.util.HashMap;
import java.util.Map;

public class EsYunBoxInvoker {

    private static final String TAG = "EsYunBoxInvoker";
    /**
     * A plain HashMap with no synchronisation, so one address maps to at most one box.
     */
    private static final Map<String, YunBox> yunBoxMap = new HashMap<>();

    static void updateYunBox(YunBox yunBox) {
        // A later box with the same address replaces the earlier one.
        yunBoxMap.put(yunBox.getAddress(), yunBox);
    }

    /**
     * 调用YunBox,可获取返回数据
     * @return 返回true表示调用成功, 返回false表示调用失败
     */
    public static boolean invoke(String address, ActionWithResult actionWithResult) {
        if(actionWithResult == null) {
            return false;
        }

        YunBox yunBox = yunBoxMap.get(address);
        if(yunBox == null) {
            Log.i(TAG, "未找到YunBox, 请重新扫描云盒，address:" + address);
            return false;
        }

        // Returns the action's own result, so false can mean a failure inside the action as well
        // as a missing box.
        return actionWithResult.onInvoke(yunBox);
    }

    /**
     * 调用YunBox,无须返回数据
     */
    public static void invoke(String address, Action action) {
        if(action == null) {
            return;
        }

        YunBox yunBox = yunBoxMap.get(address);
        if(yunBox == null) {
            Log.i(TAG, "未找到YunBox, 请重新扫描云盒，address:" + address);
            return;
        }

        action.onInvoke(yunBox);
    }

    public interface Action {
        void onInvoke(YunBox yunBox);
    }

    public interface ActionWithResult {
        boolean onInvoke(YunBox yunBox);
    }
}
