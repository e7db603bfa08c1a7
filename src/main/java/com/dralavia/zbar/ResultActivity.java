/*
 * Shows the text passed in the "str" extra on the result screen; a null or empty extra leaves
 * result_text as the layout defines it. backBtn drops the activity from the application's list
 * before finishing it.
 */
package com.dralavia.zbar;

import android.content.Intent;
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
        setContentView(R.layout.user_zbar_result);

        Intent intent = getIntent();
        String str = intent.getStringExtra("str");

        TextView mResultText = (TextView) findViewById(R.id.result_text);

        if (!StringUtils.isEmpty(str)) {
            mResultText.setText(str);
        }

    }

    /**
     * 返回按钮
     */
    public void backBtn(View v){
        MainApplication.getInstance().removeActivity(this);
        finish();
    }

}
