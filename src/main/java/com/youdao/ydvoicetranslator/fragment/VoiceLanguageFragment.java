/*
 * Shows a sectioned list of voice languages from the LanguageData singleton and lets the user pick
 * either the target or the source language, as chosen by setLangTo. The nested SimpleAdapter
 * flattens LanguageData's sections into one list of header and language Items when it is built.
 * Clicks on language Items go through setTransLang, which refuses the language already chosen for
 * the other side; otherwise it stores the choice, persists both languages and leaves the screen.
 * onResume redraws the rows so the two current languages stay highlighted.
 */
package com.youdao.ydvoicetranslator.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.constant.LanguageData;
import com.youdao.ydvoicetranslator.fragment.base.VoiceBaseFragment;
import com.youdao.ydvoicetranslator.utils.Toaster;
import com.youdao.ydvoicetranslator.utils.Utils;
import com.youdao.ydvoicetranslator.view.VoiceSectionListView;

public class VoiceLanguageFragment extends VoiceBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * True picks the target language and false the source; it defaults to target, so
     * setLangTo(false) must be called before a click to pick the source.
     */
    private boolean isLangTo = true;
    private VoiceSectionListView langListView;

    @Override
    protected void readIntent() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_language;
    }

    @Override
    protected void initViews(Bundle savedInstanceState, View contentView) {
        langListView = (VoiceSectionListView) contentView.findViewById(R.id.list_language);

        initializeAdapter();
    }

    @Override
    protected void setListeners() {

    }

    /**
     * 判断是选择“翻译成”语言还是“待翻译”语言
     */
    public void setLangTo(boolean isLangTo) {
        this.isLangTo = isLangTo;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are Items too, so the type check below makes clicks on section headers do
        // nothing.
        Item item = (Item) langListView.getAdapter().getItem(position);
        if (null == item) {
            return;
        }

        if (VoiceLanguageFragment.Item.ITEM == item.type) {
            setTransLang(item.text);
        }
    }

    /**
     * Redraws the visible rows on return so the green highlight follows the current source and
     * target held in LanguageData.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SimpleAdapter) langListView.getAdapter()).notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    private void initializeAdapter() {
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), R.layout.adapter_language_item, R.id.tv_language);
        langListView.setAdapter(adapter);
        langListView.setShadowVisible(false);
        // The fragment handles clicks itself and routes them to onItemClick.
        langListView.setOnItemClickListener(this);
    }

    private void setTransLang(String transLang) {
        if (isLangTo) {
            // Example: with the source set to language L, picking L as target shows the
            // lang_choice toast with L and keeps the screen open.
            if (transLang.equals(LanguageData.getInstance().getTransLangFrom())) {
                Toaster.show(getActivity(),
                        String.format(getString(R.string.lang_choice), transLang));
                return;
            }

            LanguageData.getInstance().setTransLangTo(transLang);
        } else {
            if (transLang.equals(LanguageData.getInstance().getTransLangTo())) {
                Toaster.show(getActivity(),
                        String.format(getString(R.string.lang_choice), transLang));
                return;
            }

            LanguageData.getInstance().setTransLangFrom(transLang);
        }
        // Saving and going back happen only after a valid change; both early returns skip them.
        LanguageData.getInstance().saveVoiceLangs(getActivity());
        getActivity().onBackPressed();
    }

    /**
     * One list row, either a SECTION header or an ITEM language; type doubles as the adapter's
     * view type, so its values must stay 0 and 1.
     */
    static class Item {

        public static final int ITEM = 0;
        public static final int SECTION = 1;

        public final int type;
        public final String text;
        /**
         * Index of the row's section and its position in the flattened list, both filled in by
         * generateDataSet.
         */
        public int sectionPosition;
        public int listPosition;

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this text in tv_language, so each row displays its text.
            return text;
        }

    }

    private class SimpleAdapter extends ArrayAdapter<Item> implements
            VoiceSectionListView.PinnedSectionListAdapter {

        public SimpleAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            // The list is filled once here; generateDataSet(true) would clear it and rebuild it.
            generateDataSet(false);
        }

        public void generateDataSet(boolean clear) {
            int langSectionsLen = LanguageData.getInstance().getLangSectionsLength();
            if (clear) {
                this.clear();
            }

            prepareSections(langSectionsLen);

            int numberOfItemsInSection;
            int totalItems = 0;
            char section = 0;
            // section is a char that counts in step with i and serves as the index into
            // LanguageData. Example: section arrays {A, B, ""} and {C} give header0 at 0, A at 1,
            // B at 2, header1 at 3 and C at 4, with sectionPosition 0, 0, 0, 1, 1.
            for (int i = 0; i < langSectionsLen; i++, section++) {
                Item newSection = new Item(Item.SECTION, LanguageData.getInstance()
                        .getSectionByIndex(section));
                newSection.sectionPosition = i;
                newSection.listPosition = totalItems++;
                onSectionAdded(newSection, i);
                this.add(newSection);

                numberOfItemsInSection = LanguageData.getInstance().getVoiceSupportLangs()[section].length;

                for (int j = 0; j < numberOfItemsInSection; j++) {
                    String langName = LanguageData.getInstance().getVoiceSupportLangs()
                            [section][j];
                    // An empty or null name ends the section early, and no name after it in that
                    // section is listed.
                    if (TextUtils.isEmpty(langName)) {
                        break;
                    }
                    Item newItem = new Item(Item.ITEM, langName);
                    newItem.sectionPosition = i;
                    newItem.listPosition = totalItems++;
                    this.add(newItem);
                }
            }
        }

        /**
         * 在这里可以获取分组的个数
         */
        @SuppressWarnings("UnusedParameters")
        protected void prepareSections(int sectionsNumber) {

        }

        /**
         * 在这里可以处理分组名
         */
        @SuppressWarnings("UnusedParameters")
        protected void onSectionAdded(Item section, int sectionPosition) {

        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout's root must be a RelativeLayout or this cast fails; super.getView has
            // already set the text from Item.toString.
            RelativeLayout view = (RelativeLayout) super.getView(position, convertView, parent);
            view.setTag("" + position);
            Item item = this.getItem(position);
            TextView textView = (TextView) view.findViewById(R.id.tv_language);
            // Each branch sets color, size and background on every call, because a recycled view
            // of the same type may still carry another row's color.
            if (item.type == Item.ITEM) {
                String transLangFrom = LanguageData.getInstance().getTransLangFrom();
                String transLangTo = LanguageData.getInstance().getTransLangTo();
                // A language equal to either the current source or the current target is shown
                // green; every other language is gray.
                if (item.text.equals(transLangFrom) || item.text.equals(transLangTo)) {
                    textView.setTextColor(getResources().getColor(R.color.voice_lang_title_green));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.voice_lang_title_gray));
                }
                textView.setTextSize(16);
                view.setBackgroundResource(R.drawable.item_bg_selector);
            } else {
                // Headers get a fixed height of 46, taken through Utils.dip2px, along with smaller
                // green text on a light gray background.
                textView.setHeight(Utils.dip2px(getContext(), 46));
                textView.requestLayout();
                textView.setTextColor(getResources().getColor(R.color.voice_lang_title_green));
                textView.setTextSize(14);
                view.setBackgroundColor(getResources().getColor(R.color.voice_text_light_gray));
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types match Item.ITEM and Item.SECTION, which getItemViewType returns
            // directly, so both values must lie in 0..1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Marks header rows as the pinned type for VoiceSectionListView.
            return viewType == Item.SECTION;
        }

    }
}
