/*
 * Checks that the manifest declares WXEntryActivity in package obberen.app as exported, so it can
 * be started from outside the app, and that after Robolectric's full setup lifecycle the activity
 * is already finishing.
 */
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import obberen.app.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void theExportedWeChatPageOpensAndClosesItself() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName("obberen.app", WXEntryActivity.class.getName()), 0).exported);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
