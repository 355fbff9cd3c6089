/*
 * Gives a uni-app/Weex page three demo methods (an echo with a suffix, a toast and an integer sum)
 * and several ways to send a job through Pos to a network printer on port 9100 using ISO-8859-1.
 * cmd, cmd2 and cmd3 start one background thread per job and report success at once, before the
 * job has run. prt, print111 and printer block the JS thread, share the pos field and send their
 * failures to answerFailure. print takes the IP from its options and retries once on an I/O
 * failure. It answers 0 for success, 2 for an unresolved host, 3 for an I/O failure and 4 for
 * anything else.
 */
package com.zalvalio.uhplugin.netprint;

import android.app.Activity;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.net.UnknownHostException;

public class NetPrint extends UniModule {
    /**
     * Used by prt, print111 and printer, which run one at a time on the JS thread; the background
     * threads of cmd, cmd2 and cmd3 each keep their own.
     */
    private Pos pos;
    /**
     * NativePageActivity returns this value as its result code. It is static and not final, so any
     * code can reassign it.
     */
    public static int REQUEST_CODE = 1000;
    /**
     * Read once, when the class loads, from the system property "netprint.ip". The built-in
     * default applies when the property is unset. Only print ignores this and connects to an IP
     * passed from JS.
     */
    static final String PRINTER_IP = System.getProperty("netprint.ip", "192.168.0.76");
    JSCallback jsCallback;
    /**
     * Holds the last string that processData produced.
     */
    String path = "";


    @JSMethod(uiThread = true)
    public void processData(String data, JSCallback callback){
        jsCallback = callback;
        if(mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity){
            path =  data + "+(处理完成)";
            callback.invoke(path);
        }
    }
    @JSMethod(uiThread = true)
    public void showToast(String msg,JSCallback callback){
        if(mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity){
            Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT).show();
            callback.invoke("接收到了");
        }
    }

    @UniJSMethod(uiThread = true)
    public void plus(final JSONObject options, UniJSCallback callback) {
        // getIntValue yields 0 for a missing key. With {"a":2} the reply is {code:1, result:2},
        // and with a=2, b=3 it is result 5. Sums beyond int range wrap around.
        final int a = options.getIntValue("a");
        final int b = options.getIntValue("b");
        JSONObject data = new JSONObject() {{
            put("code", 1);
            put("result", a + b);
        }};
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = true)
    public void cmd(String data, UniJSCallback callback) {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Pos pos = new Pos(PRINTER_IP, 9100, "ISO-8859-1");
                        pos.pushTestLine();
                        pos.feedAndCut();
                        pos.closeIOAndSocket();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            JSONObject response = new JSONObject() {{
                put("code", 0);
                put("msg", "成功");
            }};
            callback.invoke(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @UniJSMethod(uiThread = true)
    public void cmd2(final String data, UniJSCallback callback) {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Pos pos = new Pos(PRINTER_IP, 9100, "ISO-8859-1");
                        pos.hexPush(data);
                        pos.feedAndCut();
                        pos.closeIOAndSocket();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            JSONObject response = new JSONObject() {{
                put("code", 0);
                put("msg", "成功");
            }};
            callback.invoke(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void cmd3(JSONObject options, UniJSCallback callback) {
        try {
            // The key is read on the UI thread. A null options object throws here, the outer catch
            // swallows it, and the callback is never invoked.
            final String data = options.getString("data");
            new Thread() {
                @Override
                public void run() {
                    try {
                        Pos pos = new Pos(PRINTER_IP, 9100, "ISO-8859-1");
                        pos.hexPush(data);
                        pos.feedAndCut();
                        pos.closeIOAndSocket();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            JSONObject response = new JSONObject() {{
                put("code", 0);
                put("msg", "成功");
            }};
            callback.invoke(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    public void prt(String data, UniJSCallback callback) {
        try {
            // Runs on the JS thread, since network work on the UI thread throws; the connect and
            // writes block it for the whole job.
            pos = new Pos(PRINTER_IP, 9100, "ISO-8859-1");
            JSONObject response = new JSONObject() {{
                put("code", "ok");
                put("result", "pos初始化成功");
            }};
            callback.invoke(response);


            pos.pushTestLine();

            JSONObject response2 = new JSONObject() {{
                put("code", "ok");
                put("result", "push成功");
            }};
            callback.invoke(response2);
            pos.feedAndCut();
            pos.closeIOAndSocket();
            // Clearing the field stops a later answerFailure from closing a connection that has
            // already finished.
            pos = null;

            JSONObject response3 = new JSONObject() {{
                put("code", 0);
                put("msg", "结束");
            }};
            callback.invoke(response3);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            answerFailure(e, callback);
        } catch (IOException e) {
            e.printStackTrace();
            answerFailure(e, callback);
        }
    }

    @UniJSMethod(uiThread = false)
    public void print111(final String data, UniJSCallback callback) {
        try {
            // Same blocking socket work on the JS thread as prt; the callback fires only after the
            // printer connection is closed.
            pos = new Pos(PRINTER_IP, 9100, "ISO-8859-1");
            pos.hexPush(data);
            pos.feedAndCut();
            pos.closeIOAndSocket();
            pos = null;
            JSONObject response = new JSONObject() {{
                put("code", 0);
                put("msg", "OK");
            }};
            callback.invoke(response);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            answerFailure(e, callback);
        } catch (IOException e) {
            e.printStackTrace();
            answerFailure(e, callback);
        }
    }
    @UniJSMethod(uiThread = false)
    public void printer(JSONObject options, UniJSCallback callback) {
        try {
            // A missing "data" key yields null, which goes on to hexPush as is.
            final String data = options.getString("data");
            // options.getString runs before this line, so a null options object throws outside
            // both catch clauses and reaches the bridge instead of the callback.
            pos = new Pos(PRINTER_IP, 9100, "ISO-8859-1");
            pos.hexPush(data);
            pos.feedAndCut();
            pos.closeIOAndSocket();
            pos = null;
            JSONObject response = new JSONObject() {{
                put("code", 0);
                put("msg", "PRINT-OK");
            }};
            callback.invoke(response);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            answerFailure(e, callback);
        } catch (IOException e) {
            e.printStackTrace();
            answerFailure(e, callback);
        }
    }


    /**
     * Answers a failed prt, print111 or printer with print's codes (2 host could not be resolved, 3
     * I/O failure) and closes the printer connection that the failure left open.
     */
    private void answerFailure(IOException e, UniJSCallback callback) {
        // pos still points to an earlier job when the Pos constructor throws, because the field is
        // only reassigned after construction succeeds. An exception from this close is swallowed
        // so JS still gets its answer.
        try {
            if (pos != null) {
                pos.closeIOAndSocket();
            }
        } catch (IOException ignored) {
        }
        // A failed name lookup produces {code:2}. Any other I/O failure, such as a refused
        // connection, produces {code:3}.
        final boolean unknownHost = e instanceof UnknownHostException;
        callback.invoke(new JSONObject() {{
            put("code", unknownHost ? 2 : 3);
            put("msg", unknownHost ? "网络异常" : "I/O异常");
        }});
    }

    @UniJSMethod(uiThread = true)
    public void print(JSONObject options, UniJSCallback callback) {
        final String data = options.getString("data");
        final String ip = options.getString("ip");
        new Thread() {
            public void run() {
                try {
                    Pos myPos = new Pos(ip, 9100, "ISO-8859-1");
                    myPos.hexPush(data);
                    myPos.closeIOAndSocket();
                    JSONObject response = new JSONObject() {{
                        put("code", 0);
                        put("msg", "打印成功");
                    }};
                    callback.invoke(response);
                } catch (UnknownHostException e) {
                    JSONObject response2 = new JSONObject() {{
                        put("code", 2);
                        put("msg", "网络异常");
                    }};
                    callback.invoke(response2);
                } catch (IOException e) {
                    try {
                        // retry once after a random wait of 100, 200 or 300 ms
                        int m = (int) (Math.random() * 3 + 1) * 100;
                        Thread.sleep(m);
                        // A new connection is opened for the retry, because the first Pos failed
                        // partway and is left as it was.
                        Pos myPos = new Pos(ip, 9100, "ISO-8859-1");
                        myPos.hexPush(data);
                        myPos.closeIOAndSocket(); //关闭命令输出流，网络IO流，释放资源
                        JSONObject response = new JSONObject() {{
                            put("code", 0);
                            put("msg", "打印成功");
                        }};
                        callback.invoke(response);
                    } catch (UnknownHostException ex) {
                        JSONObject response2 = new JSONObject() {{
                            put("code", 2);
                            put("msg", "网络异常");
                        }};
                        callback.invoke(response2);
                    } catch (IOException ex) {
                        JSONObject response3 = new JSONObject() {{
                            put("code", 3);
                            put("msg", "I/O异常");
                        }};
                        callback.invoke(response3);
                    } catch (Exception ex) {
                        JSONObject response4 = new JSONObject() {{
                            put("code", 4);
                            put("msg", "打印异常");
                        }};
                        callback.invoke(response4);
                    }
                } catch (Exception e) {
                    JSONObject response2 = new JSONObject() {{
                        put("code", 4);
                        put("msg", "打印异常");
                    }};
                    callback.invoke(response2);
                }

            }
        }.start();

    }
}
