import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetPrintTest {
    private final PluginHost host = new PluginHost();

    @Before
    public void startHost() {
        host.start();
    }

    @Test
    public void plusAddsTheOperandsAndAMissingOneAsZero() throws Exception {
        host.call("NetPrint", "plus", JSON.parseArray("[{\"a\":2,\"b\":3}]"));
        host.call("NetPrint", "plus", JSON.parseArray("[{\"a\":4}]"));
        assertEquals(Arrays.asList("NetPrint.plus -> {\"code\":1,\"result\":5}", "NetPrint.plus -> {\"code\":1,\"result\":4}"), host.answers);
    }
}
