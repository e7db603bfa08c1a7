/*
 * Shows a result screen whose heading and body come from the "title" and "str" intent extras. When
 * an extra is missing or empty, the layout's own text stays in place. backBtn removes the screen
 * from the application's activity list and finishes it.
 */
package com.tallalix.zxing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.BaseActivity;
import com.dralavia.utils.StringUtils;

public class ResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan_result);
        this.pageName = "ResultActivity";
        String title = getIntent().getStringExtra("title");
        if (!StringUtils.isEmpty(title)) {
            TextView msg_type = ((TextView) findViewById(R.id.result_msg_type));
            msg_type.setText(title);
        }
        // The body view is always looked up, but it is written only when "str" holds text.
        TextView mResultText = ((TextView) findViewById(R.id.result_text));
        String str = getIntent().getStringExtra("str");
        if (!StringUtils.isEmpty(str)) {
            mResultText.setText(str);
        }
    }

    public void backBtn(View v) {
        MainApplication.getInstance().removeActivity(this);
        this.finish();
    }
}
