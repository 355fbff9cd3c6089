/*
 * Tests NetPrint through PluginHost against the printer started by NetPrinterStandIn, whose
 * received queue gives what it got as spaced hex strings. Before each test the host and the
 * printer are started and earlier receipts are cleared. Methods that work on a background thread
 * are followed by nextAtPrinter, which waits up to five seconds for the next receipt, or by
 * waitForAnswers, which advances the host until enough callback answers have arrived.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetPrintTest {
    private final PluginHost host = new PluginHost();

    @Before
    public void startHostAndPrinter() throws Exception {
        host.start();
        NetPrinterStandIn.start();
        NetPrinterStandIn.received.clear();
    }

    /**
     * args is JSON array text, parsed into the call's arguments.
     */
    private void call(String method, String args) throws Exception {
        host.call("NetPrint", method, JSON.parseArray(args));
    }

    private String nextAtPrinter() throws InterruptedException {
        // Returns null if nothing arrives within five seconds, which fails the equality assert.
        return NetPrinterStandIn.received.poll(5, TimeUnit.SECONDS);
    }

    private void waitForAnswers(int count) {
        // At most 500 passes of 10 ms, about five seconds; host.idle also lets the main looper
        // deliver answers posted there.
        for (int i = 0; i < 500 && host.answers.size() < count; i++) {
            host.idle(10);
        }
    }

    @Test
    public void plusAddsTheOperandsAndAMissingOneAsZero() throws Exception {
        call("plus", "[{\"a\":2,\"b\":3}]");
        // A missing b counts as 0, so 4 + 0 gives result 4.
        call("plus", "[{\"a\":4}]");
        assertEquals(Arrays.asList("NetPrint.plus -> {\"code\":1,\"result\":5}", "NetPrint.plus -> {\"code\":1,\"result\":4}"), host.answers);
    }

    @Test
    public void processDataAndShowToastAnswerOnAnActivityPage() throws Exception {
        call("processData", "[\"abc\"]");
        call("showToast", "[\"hi\"]");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("NetPrint.processData -> \"abc+(处理完成)\"", "NetPrint.showToast -> \"接收到了\""), host.answers);
    }

    @Test
    public void printSendsTheDataToTheGivenPrinter() throws Exception {
        // The hex text "1b40" reaches the printer as the bytes 1b 40; the answer comes later from
        // another thread, so the test waits for it.
        call("print", "[{\"data\":\"1b40\",\"ip\":\"127.0.0.1\"}]");
        assertEquals("1b 40", nextAtPrinter());
        waitForAnswers(1);
        assertEquals("NetPrint.print -> {\"code\":0,\"msg\":\"打印成功\"}", host.answers.get(0));
    }

    @Test
    public void printAnswersTwoForAnUnknownHostAndThreeWhenTheRetryFailsToo() throws Exception {
        // "[printer]" cannot be resolved as a host, which gives code 2.
        call("print", "[{\"data\":\"1b40\",\"ip\":\"[printer]\"}]");
        waitForAnswers(1);
        // nothing listens on 127.0.0.2:9100, so the first try and the retry are refused
        call("print", "[{\"data\":\"1b40\",\"ip\":\"127.0.0.2\"}]");
        waitForAnswers(2);
        assertEquals(Arrays.asList("NetPrint.print -> {\"code\":2,\"msg\":\"网络异常\"}",
                "NetPrint.print -> {\"code\":3,\"msg\":\"I/O异常\"}"), host.answers);
    }

    @Test
    public void printerAndPrint111SendTheDataThenCutBeforeAnswering() throws Exception {
        call("printer", "[{\"data\":\"0a\"}]");
        // The data and the cut bytes 1d 56 42 00 written by Pos.feedAndCut arrive as one receipt.
        assertEquals("0a 1d 56 42 00", nextAtPrinter());
        call("print111", "[\"0b\"]");
        assertEquals("0b 1d 56 42 00", nextAtPrinter());
        assertEquals(Arrays.asList("NetPrint.printer -> {\"code\":0,\"msg\":\"PRINT-OK\"}",
                "NetPrint.print111 -> {\"code\":0,\"msg\":\"OK\"}"), host.answers);
    }

    @Test
    public void printerPrint111AndPrtAnswerThreeWhenThePrinterIsUnreachable() throws Exception {
        // With the printer stopped, every connection fails and each method answers code 3.
        NetPrinterStandIn.stop();
        call("printer", "[{\"data\":\"0a\"}]");
        call("print111", "[\"0b\"]");
        call("prt", "[\"\"]");
        assertEquals(Arrays.asList("NetPrint.printer -> {\"code\":3,\"msg\":\"I/O异常\"}",
                "NetPrint.print111 -> {\"code\":3,\"msg\":\"I/O异常\"}",
                "NetPrint.prt -> {\"code\":3,\"msg\":\"I/O异常\"}"), host.answers);
    }

    @Test
    public void cmd2AndCmd3AnswerAtOnceAndPrintInTheBackground() throws Exception {
        // cmd2 answers before printing, so the answer is already there when call returns.
        call("cmd2", "[\"0c\"]");
        assertEquals("NetPrint.cmd2 -> {\"code\":0,\"msg\":\"成功\"}", host.answers.get(0));
        assertEquals("0c 1d 56 42 00", nextAtPrinter());
        call("cmd3", "[{\"data\":\"0d\"}]");
        assertEquals("NetPrint.cmd3 -> {\"code\":0,\"msg\":\"成功\"}", host.answers.get(1));
        assertEquals("0d 1d 56 42 00", nextAtPrinter());
    }

    @Test
    public void cmdAndPrtPrintTheTestLineThenCut() throws Exception {
        // The bytes Pos.pushTestLine writes, 1b 40 then the text "Printer test" and a newline,
        // followed by the cut.
        String testLine = "1b 40 50 72 69 6e 74 65 72 20 74 65 73 74 0a 1d 56 42 00";
        call("cmd", "[\"\"]");
        assertEquals(testLine, nextAtPrinter());
        call("prt", "[\"\"]");
        assertEquals(testLine, nextAtPrinter());
        // prt answers three times: once the Pos is made, after the push, and at the end.
        assertEquals(Arrays.asList("NetPrint.cmd -> {\"code\":0,\"msg\":\"成功\"}",
                "NetPrint.prt -> {\"code\":\"ok\",\"result\":\"pos初始化成功\"}",
                "NetPrint.prt -> {\"code\":\"ok\",\"result\":\"push成功\"}",
                "NetPrint.prt -> {\"code\":0,\"msg\":\"结束\"}"), host.answers);
    }

    @Test
    public void nativePageReturnsItsAnswerOnATap() throws Exception {
        // The tap on the page's clickable view finishes it with result code 1000 and a "respond"
        // extra.
        Activity page = host.open("com.zalvalio.uhplugin.netprint.NativePageActivity");
        assertEquals(1000, shadowOf(page).getResultCode());
        assertEquals("我是原生页面", shadowOf(page).getResultIntent().getStringExtra("respond"));
        assertTrue(page.isFinishing());
    }
}
