// Stand-in of the uni-app host's app-start hook: the host calls onCreate with the Application.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
