// Stand-in of the uni-app module base class: the host sets both instances to the page's instance.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

public class UniModule extends WXModule {
    public WXSDKInstance mUniSDKInstance;
}
