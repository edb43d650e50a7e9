/*
 * Lists languages for camera word OCR or for photo translation under pinned section headers, and
 * saves the tapped one as the source or target language. The intent chooses the list (isPhotoOCR)
 * and the side (isLangTo). The adapter builds its rows once from the matching static table.
 * onItemClick compares the pick with the other side of the same pair before saving it through
 * LanguageSelectData and LanguageUtils.storeSelectedLang, then closes with a slide-down animation.
 */
package com.youdao.translator.activity.language;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.view.SectionListView;

/**
 * Picks the camera (word OCR) or photo translation language, source or target ("isLangTo"), from
 * the OCR or photo language sections.
 */
public class OCRLanguageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @ViewId(R.id.list_language)
    private SectionListView langListView;

    /**
     * When the extras are absent, the screen defaults to the target side of the word OCR list.
     */
    private boolean isLangTo = true;
    private boolean isPhotoOCR = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_language;
    }

    @Override
    protected void readIntent() {
        isLangTo = getIntent().getBooleanExtra("isLangTo", true);
        isPhotoOCR = getIntent().getBooleanExtra("isPhotoOCR", false);
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        ArrayAdapter<String[]> adapter = new LangAdapter(this);
        langListView.setAdapter(adapter);
        langListView.setShadowVisible(false);
        langListView.setOnItemClickListener(this);
    }

    @Override
    protected void setListeners() {
    }

    public void onCloseClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so this closing animation replaces the default one.
        overridePendingTransition(R.anim.slide_in_alpha, R.anim.push_down_out);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] item = (String[]) parent.getAdapter().getItem(position);
        // Header rows hold null in slot 1, so tapping them does nothing.
        if (item[1] == null) {
            return;
        }
        String lang = item[1];
        // The language already set on the opposite side of the same pair. For example, choosing
        // the target in the photo list is compared with the photo source.
        String other = isPhotoOCR
                ? (isLangTo ? LanguageSelectData.getPhotoLangFrom() : LanguageSelectData.getPhotoLangTo())
                : (isLangTo ? LanguageSelectData.getOcrLangFrom() : LanguageSelectData.getOcrLangTo());
        // Choosing the same language for both sides is refused with a toast, and nothing is saved.
        if (lang.equals(other)) {
            Toaster.toast(this, String.format(getString(R.string.lang_choice), lang));
            return;
        }
        if (isPhotoOCR) {
            if (isLangTo) {
                LanguageSelectData.setPhotoLangTo(lang);
            } else {
                LanguageSelectData.setPhotoLangFrom(lang);
            }
        } else {
            if (isLangTo) {
                LanguageSelectData.setOcrLangTo(lang);
            } else {
                LanguageSelectData.setOcrLangFrom(lang);
            }
        }
        // The choice is stored before the screen closes, so the calling screen sees it on resume.
        LanguageUtils.storeSelectedLang();
        onBackPressed();
    }

    /** Rows are {section, null} for a header and {null, language} for a language. */
    private class LangAdapter extends ArrayAdapter<String[]> implements SectionListView.PinnedSectionListAdapter {

        LangAdapter(Context context) {
            // getView below replaces the text ArrayAdapter puts into tv_language with the row's
            // real label.
            super(context, R.layout.adapter_language_item, R.id.tv_language);
            String[][] languages = isPhotoOCR ? LanguageSelectData.PHOTO_LANGUAGES : LanguageSelectData.OCR_LANGUAGES;
            // Stops at the shorter of the two tables, so a language group without a section title
            // is left out.
            for (int i = 0; i < languages.length && i < LanguageSelectData.LANGUAGE_SECTIONS.length; i++) {
                add(new String[]{LanguageSelectData.LANGUAGE_SECTIONS[i], null});
                for (String lang : languages[i]) {
                    // An empty entry ends its group, and any entries after it in that group are
                    // skipped.
                    if (TextUtils.isEmpty(lang)) {
                        break;
                    }
                    // the photo source may be auto, its target may not
                    if (isPhotoOCR && isLangTo && lang.equals(LanguageSelectData.SELECT_ARRAY[0])) {
                        continue;
                    }
                    add(new String[]{null, lang});
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            String[] item = getItem(position);
            TextView tv = (TextView) view.findViewById(R.id.tv_language);
            // Header rows show the section name in smaller text, and language rows show the
            // language.
            tv.setText(item[1] == null ? item[0] : item[1]);
            tv.setTextSize(item[1] == null ? 14 : 16);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is a header and type 0 a language; with two view types, recycled views are
            // reused only within the same type.
            return getItem(position)[1] == null ? 1 : 0;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only header rows stay pinned at the top while the list scrolls.
            return viewType == 1;
        }
    }
}
