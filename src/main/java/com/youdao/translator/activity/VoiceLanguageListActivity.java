/*
 * Hosts the voice language picker, a VoiceLanguageFragment declared in the layout, and passes it
 * the isLangTo flag from the launching intent. The close button logs a cancel event and leaves
 * with the same slide-down animation the text language screen uses.
 */
package com.youdao.translator.activity;

import android.os.Bundle;
import android.view.View;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.utils.Stats;
import com.youdao.ydvoicetranslator.fragment.VoiceLanguageFragment;

public class VoiceLanguageListActivity extends BaseActivity {

    private VoiceLanguageFragment languageFragment;

    private boolean isLangTo = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voice_language;
    }

    @Override
    protected void readIntent() {
        // Defaults to true when the caller sends no extra.
        isLangTo = getIntent().getBooleanExtra("isLangTo", true);
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        // The fragment comes from the inflated layout, so it must exist before the flag is
        // forwarded.
        languageFragment = (VoiceLanguageFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_language);
        languageFragment.setLangTo(isLangTo);
    }

    @Override
    protected void setListeners() {
    }

    public void onCloseClick(View view) {
        Stats.doEventStatistics(Stats.StatsType.click, "lan_cancel");
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_alpha, R.anim.push_down_out);
    }

}
