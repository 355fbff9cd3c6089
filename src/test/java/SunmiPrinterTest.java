/*
 * Checks the Sunmi printer plugin module through PluginHost, reading what reached the printer from
 * System.out, which is captured for each test and restored afterwards. Starting the host already
 * binds the printer service through SunmiPrintHelper, so calls find it bound unless a test clears
 * sunmiPrinterService first. Two tests call module helpers directly, without the host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.athree_SunmiPrinter.SunmiPrintHelper;
import com.example.athree_SunmiPrinter.SunmiPrinterModule;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterTest {
    private final PluginHost host = new PluginHost();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream out = System.out;

    @Before
    public void startHost() {
        // Autoflush puts each println into the buffer at once, so the contains checks see output
        // printed during the call.
        System.setOut(new PrintStream(printed, true));
        host.start();
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    @Test
    public void appStartBindsThePrinterAndPrinterSendsTheHexDataAsBytes() throws Exception {
        // The helper already reports FoundSunmiPrinter right after host.start, before any plugin
        // call.
        assertEquals(SunmiPrintHelper.FoundSunmiPrinter, SunmiPrintHelper.getInstance().sunmiPrinter);
        // The data field is a hex string; the printer receives it as two bytes, printed as 1b 40.
        host.call("SunmiPrinterModule", "printer", JSON.parseArray("[{\"data\":\"1b40\"}]"));
        assertTrue(printed.toString().contains("sunmi printer <<< 1b 40"));
        assertEquals(Collections.singletonList("SunmiPrinterModule.printer -> {\"code\":0,\"isSuccess\":true}"), host.answers);
    }

    @Test
    public void printerBeforeBindingAnswersNoInitOnceAndSendsNothing() throws Exception {
        // Clearing the bound service imitates a call made before binding; the answer must be code
        // -2 with noInit, exactly once, and nothing may be printed.
        SunmiPrintHelper.getInstance().sunmiPrinterService = null;
        host.call("SunmiPrinterModule", "printer", JSON.parseArray("[{\"data\":\"1b40\"}]"));
        assertFalse(printed.toString().contains("sunmi printer <<<"));
        assertEquals(Collections.singletonList("SunmiPrinterModule.printer -> {\"code\":-2,\"msg\":\"noInit\"}"), host.answers);
    }

    @Test
    public void initUnderThisAppsOwnIdFailsTheAppIdCheckAndTouchesNoPrinter() throws Exception {
        // An empty argument object runs the module's appid check under this test app's own id; it
        // fails with code -99 before any printer init is printed.
        host.call("SunmiPrinterModule", "init", JSON.parseArray("[{}]"));
        assertFalse(printed.toString().contains("sunmi printer: init"));
        assertEquals(Collections.singletonList("SunmiPrinterModule.init -> {\"code\":-99,\"msg\":\"appid 验证失败！\"}"), host.answers);
    }

    @Test
    public void bitmapToBase64GivesAJpegOfTheSameSizeOrNull() {
        SunmiPrinterModule module = new SunmiPrinterModule();
        // The Base64 text must hold no line break, which Base64.DEFAULT encoding would insert, and
        // must decode to a 40x30 image; a null bitmap gives null.
        String base64 = module.bitmapToBase64(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertFalse(base64.contains("\n"));
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(Arrays.asList(40, 30), Arrays.asList(decoded.getWidth(), decoded.getHeight()));
        assertNull(module.bitmapToBase64(null));
    }

    @Test
    public void detailDataSendsNothingWithoutACallbackAndOtherwiseInvokesAsAsked() {
        List<String> calls = new ArrayList<>();
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                calls.add("invoke " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                calls.add("keepAlive " + data);
            }
        };
        JSONObject data = JSON.parseObject("{\"code\":0}");
        // A null callback is skipped; keepAlive false calls invoke once and true calls
        // invokeAndKeepAlive, and the recorded list checks both in that order.
        SunmiPrinterModule.detailData(null, true, data);
        SunmiPrinterModule.detailData(callback, false, data);
        SunmiPrinterModule.detailData(callback, true, data);
        assertEquals(Arrays.asList("invoke {\"code\":0}", "keepAlive {\"code\":0}"), calls);
    }
}
