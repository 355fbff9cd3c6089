/*
 * Empty activity whose callback handling comes entirely from AbsWXCallbackActivity.
 */
package obberen.app.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
