/*
 * Shows recognised source text beside its translation and translates on open when no translation
 * arrived with the intent. readIntent fills the shared input, output, LanFrom and LanTo fields,
 * and initControls shows them. translate sends an online TranslateA request when the network is
 * up, or else uses the local TransEngine for supported language pairs; each result lands in output
 * and is shown by setOutput. The action buttons are turned off while work runs. Tapping either
 * text opens an editor whose result either re-triggers translation or just replaces the shown
 * translation.
 */
package com.youdao.translator.activity.ocr;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.R;
import com.youdao.translator.activity.FullScreenActivity;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.common.pronouncer.Pronouncer;
import com.youdao.translator.common.utils.AudioPlayer;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Stats.StatsType;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.data.FanyiField;
import com.youdao.translator.data.HttpResponseData;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.TranslateAResult;
import com.youdao.translator.common.utils.Toaster;

public class OCRResultActivity extends BaseActivity implements OnClickListener, OnTouchListener {
	@ViewId(R.id.read)
	private ImageView ivRead;
	@ViewId(R.id.share)
	private ImageView ivShare;
	@ViewId(R.id.copy)
	private ImageView ivCopy;
	@ViewId(R.id.full_screen)
	private ImageView ivFullScreen;
	
	@ViewId(R.id.tv_input)
	private TextView tvInput;
	@ViewId(R.id.tv_output)
	private TextView tvOutput;
	@ViewId(R.id.trans_output_layout)
	private LinearLayout transOutputLaout;
	
	@ViewId(R.id.scrollview)
	private ScrollView scrollView;

	/**
	 * Language names taken from the intent. They are sent to the server only after conversion to
	 * abbreviations, and they pick the local engine's package.
	 */
	private String LanFrom;
	private String LanTo;
	private String input;
	/**
	 * Shared by both translation paths, the editor and every action button. It stays null or empty
	 * until a translation arrives.
	 */
	private String output;
	/**
	 * Set by onTouch just before each gesture, and read by the tap handler to decide which text to
	 * edit. It is 0 until the first touch.
	 */
	private int editCode = 0;
	/**
	 * These double as request codes for the editor, so onActivityResult can tell which text came
	 * back.
	 */
	private static final int EDIT_INPUT_CODE = 1;
	private static final int EDIT_OUTPUT_CODE = 2;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ocr_result;
	}

	@Override
	protected void readIntent() {
		// Any of these extras may be missing; a missing or empty output makes initControls start a
		// translation.
		input =  getIntent().getStringExtra("input");
		output =  getIntent().getStringExtra("output");
		LanFrom =  getIntent().getStringExtra("lanFrom");
		LanTo =  getIntent().getStringExtra("lanTo");
	}

	@Override
	protected void initControls(Bundle savedInstanceState) {
		toolbar.setTitle("");
		tvInput.setText(input);
		// The passed-in translation is shown and the buttons enabled first, and translate then
		// turns the buttons off again while it runs.
		setOutput();
		setActionButtonEnable(true);
		if (TextUtils.isEmpty(output)) {
			translate();
			return;
		}
	}

	@Override
	protected void setListeners() {
		ivRead.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		ivCopy.setOnClickListener(this);
		ivFullScreen.setOnClickListener(this);
		tvInput.setOnTouchListener(this);
		tvOutput.setOnTouchListener(this);
	}

	@Override
	protected boolean isOptimizeStatusBar() {
		return false;
	}
	/**
	 * Returns true for an empty string, because the loop never runs. Any lowercase letter, digit,
	 * space or punctuation mark makes it false.
	 */
	private boolean allUpperCase(String line) {
    	for(int i = 0; i < line.length(); i++) {
    		if(!Character.isUpperCase(line.charAt(i))){
    			return false;
    		}
    	}
    	return true;
    }

    // Joins OCR line breaks: headings and sentence ends keep their break, hyphenated words are rejoined.
    private void parseInput() {
    	// Each line lands in exactly one branch. For example, "TITLE" becomes "\nTITLE\n", while
    	// "trans-" followed by "lated." gives "translated.\n".
    	String[] lines = input.split("\n");
    	StringBuilder builder = new StringBuilder(input.length());
    	for(int i = 0; i < lines.length; ++i) {
    		// Empty lines also take this branch, since allUpperCase("") is true, so the charAt
    		// calls below only ever see lines with at least one character.
    		if (allUpperCase(lines[i])) {
    			builder.append('\n');
    			builder.append(lines[i]);
    			builder.append('\n');
    		} else if (lines[i].charAt(lines[i].length() - 1) == '.'
    				|| lines[i].charAt(lines[i].length() - 1) == '。') {
    			builder.append(lines[i]);
    			builder.append('\n');
    		} else if (lines[i].charAt(lines[i].length() - 1) == '-') {
    			builder.append(lines[i].substring(0, lines[i].length() - 1));
    		} else if (lines[i].charAt(lines[i].length() - 1) != ' ') {
    			builder.append(lines[i]);
    			builder.append(' ');
    		} else {
    			builder.append(lines[i]);
    		}
    	}
    	input = builder.toString();
    }

	/**
	 * The loading dialog and the disabled buttons are undone on each path that ends here. When
	 * neither the network nor a local package is available, the buttons stay disabled.
	 */
	private void translate() {
		showLoadingDialog();
		setActionButtonEnable(false);
		if (NetworkUtils.isNetworkAvailable(this)) {
			onlineTrans();
		} else if (LanguageUtils.isYDServiceSupport(LanFrom, LanTo)) {
			String language = LanguageUtils.getCurSelectByLangs(LanFrom, LanTo);
			int code = TransEngine.instance().init(PathUtils.transDataPath(), language);
			// A non-zero init code means the local data could not be loaded. The dialog is closed,
			// but the buttons stay off because nothing was translated.
			if (code == 0) {
				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... arg0) {
						// This runs on a worker thread and writes the shared output field, which
						// onPostExecute then shows on the UI thread.
						output = TransEngine.instance().trans(input);
						return output;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						dismissLoadingDialog();
						setOutput();
						setActionButtonEnable(true);
					}
				}.execute();
				Stats.doQueryStatistics(StatsType.action, "basic_local", input,
						TransEngine.getLocalPkgDir(language));
			} else {
				dismissLoadingDialog();
				setActionButtonEnable(false);
			}
		} else {
			dismissLoadingDialog();
			Toaster.toastCenter(this, R.string.network_connect_unavailable);
		}
	}
	
	private void setOutput() {
		tvOutput.setText(output);
		
		// Posting defers the scroll until after layout, so getTop reflects the new text. The view
		// then scrolls to 225dp above the translation block, keeping part of the source visible.
		scrollView.post(new Runnable() {
			public void run() {
				int h = transOutputLaout.getTop();
				scrollView.smoothScrollTo(0, h - Utils.dip2px(OCRResultActivity.this, 225));
			}
		});
	}
	
	private void onlineTrans() {
		// The network is checked again here, because onlineTrans can be reached while connectivity
		// changes.
		if (NetworkUtils.checkNetwork(OCRResultActivity.this)){
			// Text longer than 2000 characters is refused before any request. Buttons stay
			// disabled and output keeps its old value, while the view was already cleared.
			if(input.length() > 2000) {
				dismissLoadingDialog();
				Toaster.toastCenter(OCRResultActivity.this,R.string.trans_too_long);
			}else{
				tvOutput.setText("");
				setActionButtonEnable(false);
				// Empty input would give a blank request, so it is stopped here with a toast.
				if (TextUtils.isEmpty(input.toString())) {
					dismissLoadingDialog();
					Toaster.toastCenter(OCRResultActivity.this, R.string.trans_not_null);
				} else {
					queryTranslateA(input);
				}
			}
		}else{
			dismissLoadingDialog();
			Toaster.toastCenter(OCRResultActivity.this, R.string.network_connect_unavailable);
		}
	}
	
	/**
	 * Translates input through the dictionary API, with the type code derived from the language
	 * pair. If the response is null or carries no fanyi field, the previous output is returned and
	 * shown unchanged.
	 */
	private void queryYDTrans(final String fromLang, final String toLang) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String curSelectLang = LanguageUtils.getCurSelectByLangs(fromLang, toLang);
				String curSelect = LanguageSelectData.getInstance().getTransTypeForNet(curSelectLang);
				// The statistics call and the request both run on the worker thread, and both read
				// the shared input field.
				Stats.doQueryStatistics(StatsType.action, "translate_a_online", input, curSelect);
				HttpResponseData responseData = HttpRequester.requestDictApi(input, "json", true, curSelect);
				if (responseData == null) {
					return output;
				}
				FanyiField fanyiField = responseData.getFanyi();
				if (fanyiField != null) {
					output = fanyiField.getTrans();
				}
				return output;
			}

			@Override
			protected void onPostExecute(String result) {
				dismissLoadingDialog();
				setOutput();
				setActionButtonEnable(true);
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	private void queryTranslateA(final String text) {
		// The dialog may already be showing from translate, so this call opens it a second time.
		showLoadingDialog();
		Stats.doQueryStatistics(StatsType.action, "translate_a_online", text, LanFrom + "_to_" + LanTo);
		new AsyncTask<Void, Void, TranslateAResult>() {

			@Override
			protected TranslateAResult doInBackground(Void... params) {
				// the server takes language abbreviations, the screen holds language names
				return HttpRequester.requestTranslateA(text, LanguageSelectData.getInstance().getLangAbbr(LanFrom),
						LanguageSelectData.getInstance().getLangAbbr(LanTo));
			}

			@Override
			protected void onPostExecute(TranslateAResult result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				// A null result, a zero code with no data, and a non-zero code each produce a
				// toast and leave output unchanged. In those cases the buttons stay disabled.
				if(result == null) {
					Toaster.toastCenter(OCRResultActivity.this, R.string.network_no_result);
				} else if(result.getCode() == 0) {
					if(result.getData() == null) {
						Toaster.toastCenter(OCRResultActivity.this, R.string.network_no_result);
					} else {
					    output = result.getData();
						setOutput();
						setActionButtonEnable(true);
					}
				} else {
					Toaster.toastCenter(OCRResultActivity.this, result.getErrorMsg());
				}
			}
		}.execute();
	}
	
	private void setActionButtonEnable(boolean enabled) {
		ivRead.setEnabled(enabled);
		ivShare.setEnabled(enabled);
		ivCopy.setEnabled(enabled);
		ivFullScreen.setEnabled(enabled);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled edits change nothing. An edited source is retranslated at once, while an
        // edited translation only replaces the shown text.
        if(resultCode == RESULT_OK) {
        	if(requestCode == EDIT_OUTPUT_CODE) {
        		output = data.getStringExtra("content");
        		tvOutput.setText(output);
        	}else if(requestCode == EDIT_INPUT_CODE) {
        		input = data.getStringExtra("content");
        		tvInput.setText(input);
        		translate();
        	}
        }
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		intent = new Intent(this, TextEditActivity.class);
		switch (view.getId()) {
		case R.id.read:
			Stats.doEventStatistics(StatsType.click, "newocr_voice");
			callTTS(OCRResultActivity.this, output);
			break;
		case R.id.share:
			Stats.doEventStatistics(StatsType.click, "newocr_share");
			// Sharing joins the source and translation with string-resource labels. If no
			// installed app can take the chooser's intent, a toast is shown instead.
			if (TextUtils.isEmpty(output)) {
				Toaster.toast(OCRResultActivity.this, R.string.share_content_null);
				return;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.original_text_tip) + input
					+ getString(R.string.translation_text_tip) + output
					+ getString(R.string.from_translator));
	        try {
				startActivity(Intent.createChooser(intent, getString(R.string.choose_invite_method)));
			}catch(ActivityNotFoundException ex){
                Toast.makeText(this, R.string.function_not_support, Toast.LENGTH_SHORT).show();
             }
			break;
		case R.id.copy:
			Stats.doEventStatistics(StatsType.click, "newocr_copy");
			if (TextUtils.isEmpty(output)) {
				Toaster.toast(OCRResultActivity.this, R.string.content_null);
				return;
			}
			// Clipboard failures are printed and swallowed, so no "copied" toast appears in that
			// case.
			try {
    			ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    			ClipData clip = ClipData.newPlainText("", output);
                 cmb.setPrimaryClip(clip);
                 Toaster.toast(OCRResultActivity.this, R.string.copied);
             }catch (Exception e){
            	 e.printStackTrace();
             }
			break;
		case R.id.full_screen:
			Stats.doEventStatistics(StatsType.click, "newocr_fullscreen");
			if (TextUtils.isEmpty(output)) {
				Toaster.toast(OCRResultActivity.this, R.string.content_null);
				return;
			}
			// The translation is passed as the "data" extra, and the screen opens with a rotate
			// animation.
			intent = new Intent();
			intent.putExtra("data", output);
			intent.setClass(OCRResultActivity.this, FullScreenActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fullscreen_rotate, android.R.anim.fade_out);
			break;
		}
	}

	private void callTTS(Context context, String input) {
		Pronouncer.callTTS(context, false, input, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops any text-to-speech audio started by the read button once the screen is no longer
		// visible.
		AudioPlayer.getInstance().cancel();
	}

	/**
	 * Only a single tap acts. The other callbacks return true or do nothing, so scrolls and long
	 * presses do not open the editor.
	 */
	private GestureDetector textDetector = new GestureDetector(new OnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Stats.doEventStatistics(StatsType.click, editCode == EDIT_INPUT_CODE
					? "newocr_original_edit" : "newocr_translation_edit");
			Intent intent = new Intent(OCRResultActivity.this, TextEditActivity.class);
			intent.putExtra("type", editCode == EDIT_INPUT_CODE
					? getString(R.string.original_text) : getString(R.string.translation_text));
			intent.putExtra("content", editCode == EDIT_INPUT_CODE ? input : OCRResultActivity.this.output);

			// editCode is used as the request code, which ties the returned text to the field that
			// was tapped.
			startActivityForResult(intent, editCode);
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}
		@Override
		public void onLongPress(MotionEvent e) {}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return true;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	});
	@Override
	public void onBackPressed() {
		Stats.doEventStatistics(StatsType.click, "newocr_return");
		Intent intent = new Intent();
		// RESULT_CANCELED here, against RESULT_OK from the redo menu, lets the calling screen tell
		// leaving apart from a request to take another photo.
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.tv_input) {
			editCode = EDIT_INPUT_CODE;
		} else if (v.getId() == R.id.tv_output) {
			editCode = EDIT_OUTPUT_CODE;
		}
		// Returning true consumes every touch on both text views, so the gesture detector alone
		// decides what a touch does.
		textDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the local engine that translate may have initialised.
		TransEngine.instance().close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ocr_result_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_redo:
			Stats.doEventStatistics(StatsType.click, "newocr_rephoto");
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
		return false;
	}
}
