/*
 * Shows one extended translation result, passed in the intent under "result", and titles the
 * screen by the result's type. Collins, Cen21 and net translation results build their display view
 * right away. An example-sentence result instead fetches sentences for its original text on a
 * worker thread. When the handler receives the fetched result, it adds that result's view.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.data.Cen21DictField;
import com.youdao.translator.data.CollinsDictField;
import com.youdao.translator.data.ExtTransResult;
import com.youdao.translator.data.NetTransField;
import com.youdao.translator.data.RefSentenceField;

public class TransDetailActivity extends BaseActivity {

	@ViewId(R.id.sv_container)
	FrameLayout container;

	@ViewId(R.id.trans_result)
	FrameLayout layoutTransResult;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_trans_detail;
	}

	@Override
	protected void readIntent() {
		Intent intent = getIntent();
		final ExtTransResult result = intent.getParcelableExtra("result");

		if (result instanceof RefSentenceField) {
			setTitle(R.string.example_sentence);
			showLoadingDialog();
			// Bound to the looper of the thread running readIntent, so handleMessage adds views on
			// that thread. A null fetch result closes the screen, and the loading dialog is
			// dismissed in both cases.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					ExtTransResult result = (ExtTransResult) msg.obj;
					if (result != null) {
						layoutTransResult.addView(result.newDisplayView(TransDetailActivity.this));
					}else{
						TransDetailActivity.this.finish();
					}
					dismissLoadingDialog();
				};
			};
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The network call runs on the worker thread, and whatever it returns, null
					// included, is handed back in msg.obj.
					Message message = handler.obtainMessage();
					message.obj = HttpRequester.requestSentenceApi(((RefSentenceField) result).getOrg());
					message.sendToTarget();
				}
			}).start();
		} else {
			if (result instanceof CollinsDictField) {
				setTitle(R.string.collins_dict);
			} else if (result instanceof Cen21DictField) {
				setTitle(R.string.cen21_dict);
			} else if (result instanceof NetTransField) {
				setTitle(R.string.net_translation);
			}else{
				// An unknown or missing result closes the screen without adding a view.
				finish();
				return;
			}
			layoutTransResult.addView(result.newDisplayView(this));
		}
	}

	@Override
	protected void initControls(Bundle savedInstanceState) {

	}

	@Override
	protected void setListeners() {

	}

}
