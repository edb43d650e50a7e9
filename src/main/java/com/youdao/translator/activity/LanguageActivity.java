/*
 * Shows a scrolling list of languages grouped under section headers, and records the tapped
 * language as the source or target language held in LanguageSelectData, then closes. The isLangTo
 * intent extra decides which side a tap sets. SimpleAdapter flattens the section and language
 * arrays into one list of header rows and language rows, which SectionListView pins by view type.
 * Each row is styled from the current LanguageSelectData and LanguageUtils state at bind time, so
 * a refresh picks up changes made by other screens.
 */
package com.youdao.translator.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.view.SectionListView;

public class LanguageActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    @ViewId(R.id.list_language)
    private SectionListView langListView;

    /**
     * True means a tap sets the target language and false means it sets the source language.
     */
    private boolean isLangTo = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_language;
    }

    @Override
    protected void readIntent() {
        // Falls back to true, so the screen picks the target language when the caller passes no
        // extra.
        isLangTo = getIntent().getBooleanExtra("isLangTo", true);
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        initializeAdapter();
    }

    @Override
    protected void setListeners() {

    }

    public void onCloseClick(View view) {
        Stats.doEventStatistics(Stats.StatsType.click, "lan_cancel");
        onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Section headers are adapter items too, so only rows of type ITEM start a selection.
        Item item = (Item)langListView.getAdapter().getItem(position);
        if(item != null && item.type == Item.ITEM){
            setTransLang(item.text);
        }
    }

    @Override
    protected void onResume() {
        // Refreshing the list on every resume restyles rows, so a change made elsewhere while this
        // screen was hidden shows up, such as a language package downloaded from the offline
        // screen.
        super.onResume();
        ((SimpleAdapter)langListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The close button and every completed selection exit through this method, so they all use
        // the same slide-down animation.
        overridePendingTransition(R.anim.slide_in_alpha, R.anim.push_down_out);
    }

    @SuppressLint("NewApi")
    private void initializeAdapter(){
        SimpleAdapter adapter = new SimpleAdapter(this,
                R.layout.adapter_language_item, R.id.tv_language);
        langListView.setAdapter(adapter);
        langListView.setShadowVisible(false);
        langListView.setOnItemClickListener(this);
    }

    /**
     * Picking SELECT_ARRAY[0] sets it as the current selection and as both from and to, then
     * closes without calling LanguageUtils.storeSelectedLang().
     */
    private void setTransLang(String lang){
        if(lang.equals(LanguageSelectData.SELECT_ARRAY[0])){
            LanguageSelectData.getInstance().setCurSelect(lang);
            LanguageSelectData.setTransLangFrom(lang);
            LanguageSelectData.setTransLangTo(lang);
            onBackPressed();
        }else{
            if(isLangTo){
                // If the source is still SELECT_ARRAY[0], it is replaced with a real language that
                // differs from the new target. For example, picking SUPPORT_ARRAY[0] as the target
                // makes SUPPORT_ARRAY[1] the source, and any other pick makes SUPPORT_ARRAY[0] the
                // source.
                if(LanguageSelectData.SELECT_ARRAY[0].equals(LanguageSelectData.getTransLangFrom())){
                    if(LanguageSelectData.SUPPORT_ARRAY[0].equals(lang)){
                        LanguageSelectData.setTransLangFrom(LanguageSelectData.SUPPORT_ARRAY[1]);
                    }else{
                        LanguageSelectData.setTransLangFrom(LanguageSelectData.SUPPORT_ARRAY[0]);
                    }
                }else if(lang.equals(LanguageSelectData.getTransLangFrom())){
                    Toaster.toast(this, String.format(getString(R.string.lang_choice), lang));
                    return;
                }
                LanguageSelectData.setTransLangTo(lang);
            }else{
                // A source equal to the current target is refused in the same way.
                if(lang.equals(LanguageSelectData.getTransLangTo())){
                    Toaster.toast(this, String.format(getString(R.string.lang_choice), lang));
                    return;
                }
                LanguageSelectData.setTransLangFrom(lang);
            }
            // Only valid source or target choices reach this call, so only they are persisted.
            LanguageUtils.storeSelectedLang();
            onBackPressed();
        }
    }

    /**
     * One list row, either a section header or a language. sectionPosition is the index of the
     * section the row belongs to, and listPosition is the row's index in the flattened list.
     */
    static class Item {
        public static final int ITEM = 0;
        public static final int SECTION = 1;


        public final int type;
        public final String text;
        public int sectionPosition;
        public int listPosition;

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private class SimpleAdapter extends ArrayAdapter<Item> implements SectionListView.PinnedSectionListAdapter {


        public SimpleAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            generateDataSet(false);
        }

        /**
         * Appends each section header followed by its languages, using one counter for all rows.
         * For example, two sections with three and two languages give a header at 0, items at 1 to
         * 3, a header at 4, and items at 5 and 6. listPosition matches the adapter index only when
         * the adapter starts empty.
         */
        public void generateDataSet(boolean clear) {
            final int SECTIONS = LanguageSelectData.LANGUAGE_SECTIONS.length;

            // The constructor passes false because the adapter is still empty. A rebuild needs
            // true, or the rows would be added a second time.
            if (clear) clear();

            prepareSections(SECTIONS);

            int sectionCounter = 0;
            int itemCounter = 0;
            
            for (char i = 0; i < SECTIONS; i++) {
                Item section = new Item(Item.SECTION, LanguageSelectData.LANGUAGE_SECTIONS[i]);
                section.sectionPosition = sectionCounter;
                section.listPosition = itemCounter++;
                onSectionAdded(section, sectionCounter);
                add(section);

                // LANGUAGES must have at least one row per section title, or this index goes past
                // its end.
                final int ITEMS = LanguageSelectData.LANGUAGES[i].length;
                for (int j = 0; j < ITEMS; j++){
                    String language = LanguageSelectData.LANGUAGES[i][j];
                    // An empty or null entry ends its section, so no later entry in that row is
                    // shown.
                    if(TextUtils.isEmpty(language)){
                        break;
                    }
                    Item item = new Item(Item.ITEM, language);
                    item.sectionPosition = sectionCounter;
                    item.listPosition = itemCounter++;
                    add(item);
                }

                sectionCounter++;
            }
        }

        protected void prepareSections(int sectionsNumber){}

        protected void onSectionAdded(Item section, int sectionPosition){}

        @Override
        public View getView(int position, View view, final ViewGroup parent) {
            // ArrayAdapter inflates adapter_language_item and fills tv_language with
            // Item.toString(), which is the language or section name. The cast requires the
            // layout's root to be a RelativeLayout.
            RelativeLayout itemView = (RelativeLayout) super.getView(position, view, parent);

            itemView.setTag("" + position);
            Item item = getItem(position);
            TextView tvLanguage = (TextView) itemView.findViewById(R.id.tv_language);
            ImageView imDownload = (ImageView) itemView.findViewById(R.id.im_download);
            TextView tvOCR = (TextView) itemView.findViewById(R.id.tv_ocr_support);

            // The text size and background are set on every bind because a recycled row keeps
            // whatever styling it had before.
            if(item.type == Item.ITEM){
                // In auto-detect mode only the SELECT_ARRAY[0] row is highlighted. Otherwise both
                // the current source and target are highlighted.
                if(isAutoDetectTrans()){
                    if(item.text.equals(LanguageSelectData.SELECT_ARRAY[0])){
                        tvLanguage.setTextColor(getResources().getColor(R.color.light_blue));
                    }else{
                        tvLanguage.setTextColor(getResources().getColor(R.color.gray));
                    }
                }else{
                    String langFrom = LanguageSelectData.getTransLangFrom();
                    String langTo = LanguageSelectData.getTransLangTo();
                    if(item.text.equals(langFrom) || item.text.equals(langTo)){
                        tvLanguage.setTextColor(getResources().getColor(R.color.light_blue));
                    }else{
                        tvLanguage.setTextColor(getResources().getColor(R.color.gray));
                    }
                }
                checkLangDownloadSupport(imDownload, item.text);
                checkLangOCRSupport(tvOCR, item.text);

                tvLanguage.setTextSize(16);
                itemView.setBackgroundResource(R.drawable.pref_item_background_selector);
            }else{
                // Header rows get a fixed height of 46 dp, converted to pixels.
                tvLanguage.setHeight(Utils.dip2px(getContext(), 46));
                tvLanguage.requestLayout();
                tvLanguage.setTextColor(getResources().getColor(R.color.history_title_gray));
                tvLanguage.setTextSize(14);
                itemView.setBackgroundColor(getResources().getColor(R.color.bg_main_list_gray));
            }

            return itemView;
        }

        /**
         * The icon appears only for languages that offer a download package, and its image shows
         * whether local service support is present. Tapping it opens the offline language screen.
         * The listener is set again on every bind, which replaces the one a recycled row carried.
         */
        private void checkLangDownloadSupport(ImageView iv, String lang) {
            if (LanguageUtils.isYDDownloadSupport(lang)) {
                iv.setVisibility(View.VISIBLE);
                if (LanguageUtils.isLocalServiceSupport(lang)) {
                    iv.setImageResource(R.drawable.ic_package_downloaded);
                } else {
                	iv.setImageResource(R.drawable.ic_package_download);
                }
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentManager.startOfflineLangActivity(getContext());
                    }
                });
            } else {
                // GONE rather than INVISIBLE, so a row without the icon does not keep empty space
                // for it.
                iv.setVisibility(View.GONE);
            }
        }

        private void checkLangOCRSupport(TextView tv, String lang) {
            if (LanguageUtils.isOCRLanguageSupport(lang)) {
                tv.setVisibility(View.VISIBLE);
            } else {
            	tv.setVisibility(View.GONE);
            }
        }

        /**
         * Auto-detect is on only when LanguageUtils.isYDServiceSupport() holds and the current
         * selection is SELECT_ARRAY[0].
         */
        private boolean isAutoDetectTrans() {
            String curSelect = LanguageSelectData.getInstance().getCurSelect();
            return LanguageUtils.isYDServiceSupport()
                    && LanguageSelectData.SELECT_ARRAY[0].equals(curSelect);
        }

        @Override
        public int getViewTypeCount() {
            // The two Item type values, 0 and 1, are returned directly as view types, so the count
            // must stay 2 to cover them. This also keeps header rows and language rows from being
            // recycled into each other.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Marks header rows as the pinned type for SectionListView.
            return viewType == Item.SECTION;
        }
    }
}
