/*
 * Hosts the voice conversation fragment and its language-pair bar, and sends their callbacks to
 * other screens. A single listener object serves both the fragment and the bar. Editing a phrase
 * opens the main screen with the text and the language pair, tapping a language opens the voice
 * language list, and stats events go to Stats. onResume refreshes the bar and the fragment's
 * language label, so a pair changed in the list screen shows on return.
 */
package com.youdao.translator.activity.language;

import android.os.Bundle;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.Stats;
import com.youdao.ydvoicetranslator.fragment.VoiceFragment;
import com.youdao.ydvoicetranslator.view.VoiceTopBarView;

import java.util.Map;

/**
 * The voice conversation screen: the language pair bar above the conversation fragment, which
 * records, translates and speaks each side in turn.
 */
public class RealVoiceActivity extends BaseActivity {

    @ViewId(R.id.voice_top_bar)
    private VoiceTopBarView topBarView;

    private VoiceFragment voiceFragment;

    private final VoiceFragment.VoiceListener voiceListener = new VoiceFragment.VoiceListener() {
        @Override
        public void onEditClick(String text, String from, String to) {
            IntentManager.startMainActivity(RealVoiceActivity.this, text, from, to, null);
        }

        /**
         * The top bar passes whether the tapped side is the target language.
         */
        @Override
        public void onLanguageSelect(boolean isLangTo) {
            IntentManager.startVoiceLanguageListActivity(RealVoiceActivity.this, isLangTo);
        }

        @Override
        public void doStats(Map<String, String> strs) {
            Stats.doEventStatistics(strs);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_real_voice;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        // The fragment is declared in the layout, so it already exists here; setListeners runs
        // afterwards and relies on it.
        voiceFragment = (VoiceFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_voice);
    }

    @Override
    protected void setListeners() {
        voiceFragment.setVoiceListener(voiceListener);
        topBarView.setListener(voiceListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including the return from the language list after
        // the pair changed.
        topBarView.showCustomLangViews();
        voiceFragment.setASRLangText(false);
    }
}
