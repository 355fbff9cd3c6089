/*
 * Drives the SixUniTts plugin through PluginHost, which calls a module method by name with a JSON
 * argument array and records each answer as "Module.method -> json" in host.answers. The results
 * are then checked on Robolectric's shadow of the TextToSpeech engine the plugin created. engine()
 * always takes the last TextToSpeech created, so after a second init every check moves to the new
 * engine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import utils.SixTts;

@RunWith(RobolectricTestRunner.class)
public class SixUniTtsTest {
    private final PluginHost host = new PluginHost();

    @Before
    public void startHost() {
        // Clearing the static singleton makes getInstance build a new SixTts, so init creates a
        // fresh engine instead of reusing one from an earlier test, such as the one the first test
        // shuts down.
        ReflectionHelpers.setStaticField(SixTts.class, "singleton", null);
        host.start();
    }

    private void call(String method, String args) throws Exception {
        host.call("SixUniTts", method, JSON.parseArray(args));
    }

    private ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void initThenSpeechPitchRateStopAndShutdownReachTheEngineAndInitStartsANewOne() throws Exception {
        call("initSixUniTts", "[]");
        call("startSpeech", "[{\"speechText\":\"一\"}]");
        call("startSpeech", "[{\"speechText\":\"二\"}]");
        // Both texts stay in order because the plugin queues with QUEUE_ADD rather than flushing
        // what is playing.
        assertEquals(Arrays.asList("一", "二"), engine().getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, engine().getQueueMode());
        call("setPitch", "[{\"pitch\":1.5}]");
        call("setSpeechRate", "[{\"rate\":2}]");
        // TextToSpeech stores pitch and rate as percentages in its private mParams bundle, so
        // pitch 1.5 becomes 150 and rate 2 becomes 200.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(Arrays.asList(150, 200), Arrays.asList(params.getInt("pitch"), params.getInt("rate")));
        call("stop", "[]");
        assertTrue(engine().isStopped());
        call("shutdown", "[]");
        assertTrue(engine().isShutdown());
        assertEquals(Arrays.asList("SixUniTts.initSixUniTts -> {\"code\":0,\"msg\":\"初始化成功了哦\"}",
                "SixUniTts.startSpeech -> {\"code\":0,\"msg\":\"播放成功\"}",
                "SixUniTts.startSpeech -> {\"code\":0,\"msg\":\"播放成功\"}",
                "SixUniTts.setPitch -> {\"code\":0,\"msg\":\"设置成功\"}",
                "SixUniTts.setSpeechRate -> {\"code\":0,\"msg\":\"设置成功\"}",
                "SixUniTts.stop -> {\"code\":0,\"msg\":\"暂停成功\"}",
                "SixUniTts.shutdown -> {\"code\":0,\"msg\":\"已释放资源\"}"), host.answers);
        // After shutdown a second init creates another engine; engine() now returns it, so its
        // spoken list holds only the new text.
        call("initSixUniTts", "[]");
        call("startSpeech", "[{\"speechText\":\"三\"}]");
        assertEquals(Collections.singletonList("三"), engine().getSpokenTextList());
    }

    @Test
    public void missingValuesGetNoAnswerAndChangeNothing() throws Exception {
        call("initSixUniTts", "[]");
        call("startSpeech", "[{}]");
        call("setPitch", "[{}]");
        call("setSpeechRate", "[{}]");
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        // 100 and 80 are the values the engine holds right after init; finding them unchanged
        // shows that setPitch and setSpeechRate without a value did nothing.
        assertEquals(Arrays.asList(100, 80), Arrays.asList(params.getInt("pitch"), params.getInt("rate")));
        assertTrue(engine().getSpokenTextList().isEmpty());
        assertEquals(1, host.answers.size());
    }

    @Test
    public void withoutChineseNothingIsSpoken() throws Exception {
        call("initSixUniTts", "[]");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // reset() drops the shadow's static state before onInit is replayed on the same engine, so
        // init is handled without Chinese reported as available, and the later startSpeech on the
        // singleton must queue nothing.
        ShadowTextToSpeech.reset();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        SixTts.getInstance(host.page).startSpeech("三");
        assertTrue(shadowOf(engine).getSpokenTextList().isEmpty());
    }

    @Test
    public void aFinishedUtteranceReachesOnDone() throws Exception {
        call("initSixUniTts", "[]");
        // The listener set during init is fired by hand; of the SixTts-tagged log lines, only
        // those ending in the completion text are kept, and exactly one is expected.
        engine().getUtteranceProgressListener().onDone("myUtteranceId");
        assertEquals(Collections.singletonList("initSixTts---- 播放完成"), ShadowLog.getLogsForTag("SixTts").stream()
                .map(log -> log.msg).filter(msg -> msg.endsWith("播放完成")).collect(java.util.stream.Collectors.toList()));
    }
}
