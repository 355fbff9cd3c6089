/*
 * A single screen built in code: a black text label 300 pixels tall inside a FrameLayout. Tapping
 * the label closes the activity and returns an Intent carrying the extra "respond" to whichever
 * activity started it for a result.
 */
package com.zalvalio.uhplugin.netprint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativePageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout nativeRootView = new FrameLayout(NativePageActivity.this);
        TextView textView = new TextView(NativePageActivity.this);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(30);
        textView.setText("点击我将返回 并携带参数返回");
        nativeRootView.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 300));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resultData = new Intent();
                resultData.putExtra("respond", "我是原生页面");
                // setResult takes the result code first, so the caller receives
                // NetPrint.REQUEST_CODE (1000 unless reassigned) as its resultCode, not RESULT_OK.
                setResult(NetPrint.REQUEST_CODE,resultData);
                finish();
            }
        });
        setContentView(nativeRootView);
    }
}
