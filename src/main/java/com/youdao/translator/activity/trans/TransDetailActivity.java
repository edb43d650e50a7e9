/*
 * Shows one detail section of a translation result passed in the launching intent under the key
 * "result". The title is chosen from the result's runtime type, and any other type closes the
 * activity. Example sentences are fetched over HTTP using the result's original text, parsed, and
 * added to the result layout when the response arrives. Every other type builds its display view
 * straight from the parcelled object.
 */
package com.youdao.translator.activity.trans;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.http.retrofit.HttpManager;
import com.youdao.translator.common.utils.ParseUtils;
import com.youdao.translator.data.HttpResponseData;
import com.youdao.translator.data.result.Cen21DictField;
import com.youdao.translator.data.result.CollinsDictField;
import com.youdao.translator.data.result.ExtTransResult;
import com.youdao.translator.data.result.NetTransField;
import com.youdao.translator.data.result.RefSentenceField;
import com.youdao.translator.listeners.SubscriberOnNextListener;

/**
 * Activity for querying Detailed TransResult (eg. Example Sentences, Net Translation, Collins' Dict, Cen21 Dict)
 */
public class TransDetailActivity extends BaseActivity {

    /**
     * Set by readIntent and read by initControls; if it is null, every instanceof check fails and
     * the activity finishes.
     */
    private ExtTransResult result;

    @ViewId(R.id.trans_result)
    FrameLayout layoutTransResult;

    @ViewId(R.id.sv_container)
    FrameLayout container;

    @Override
    protected int getLayoutId() {
      return R.layout.activity_trans_detail;
    }

    @Override
    protected void readIntent() {
        result = getIntent().getParcelableExtra("result");
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        if(result instanceof RefSentenceField){
            setTitle(R.string.example_sentence);
        }else if (result instanceof CollinsDictField) {
            setTitle(R.string.collins_dict);
        } else if (result instanceof Cen21DictField) {
            setTitle(R.string.cen21_dict);
        } else if (result instanceof NetTransField) {
            setTitle(R.string.net_translation);
        } else {
            // The return keeps the code below from building a view for an unknown or null result.
            finish();
            return;
        }

        if(result instanceof RefSentenceField) {
            // The dialog is dismissed only in onNext, after the view is added or finish is called.
            showLoadingDialog();
            HttpManager.getInstance().requestSentenceApi(new SubscriberOnNextListener<String>() {
                @Override
                public void onNext(String res) {
                    // The same original text is used both as the request argument and in parsing
                    // the response.
                    HttpResponseData data = ParseUtils.parseEntity(res, ( (RefSentenceField)result).getOrg());
                    // A failed parse or a response without a sentence field closes the activity
                    // instead of showing an empty screen.
                    RefSentenceField field = data == null ? null : data.getRefSentence();
                    if (field != null) {
                        layoutTransResult.addView(field.newDisplayView(TransDetailActivity.this));
                    } else {
                        finish();
                    }
                    dismissLoadingDialog();
                }
            }, ( (RefSentenceField)result).getOrg());
        }else{
            // The remaining three types already hold their data, so no request is needed.
            layoutTransResult.addView(result.newDisplayView(this));
        }

    }

    @Override
    protected void setListeners() {
    }
}
