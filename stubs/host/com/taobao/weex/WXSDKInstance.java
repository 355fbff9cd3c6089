// Stand-in of the Weex host's page instance (the uni-app runtime is not served): only what the plug-ins call.
package com.taobao.weex;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Maps a uni-app path such as "_doc" to that folder of this app, named by this app's own id. */
    public Uri rewriteUri(Uri uri, String type) {
        String path = uri.getPath();
        if (path == null || !path.startsWith("_")) {
            return uri;
        }
        File appDir = new File(context.getFilesDir(), context.getPackageName());
        return Uri.fromFile(new File(appDir, path.substring(1)));
    }
}
