/*
 * Shows one text in an editor with the cursor at its end, and returns the edited text to the
 * caller as the activity result. The toolbar title comes from the "type" extra when BaseActivity
 * found a toolbar.
 */
package com.youdao.translator.activity.ocr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;

/**
 * Edits one text of the OCR result: the extra "type" names it in the title, "content" is the text,
 * and done hands the edited text back under "content".
 */
public class TextEditActivity extends BaseActivity implements View.OnClickListener {
    @ViewId(R.id.et_content)
    private EditText etContent;

    @ViewId(R.id.btn_done)
    private Button btnDone;

    private String type;
    private String content;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_text_edit;
    }

    @Override
    protected void readIntent() {
        type = getIntent().getStringExtra("type");
        content = getIntent().getStringExtra("content");
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        if (toolbar != null) {
            toolbar.setTitle(type);
        }
        etContent.setText(content);
        // A null content leaves the editor empty, and setSelection is skipped because there is no
        // length to move to.
        if (content != null) {
            etContent.setSelection(content.length());
        }
    }

    @Override
    protected void setListeners() {
        btnDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only done returns RESULT_OK with data; leaving by back sends no data and the default
        // RESULT_CANCELED.
        Intent data = new Intent();
        data.putExtra("content", etContent.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
