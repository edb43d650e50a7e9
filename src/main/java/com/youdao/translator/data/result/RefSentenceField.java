/*
 * Holds reference sentence pairs (original and translation) with a source string for each, built
 * from a JSON array or a Parcel, plus an optional ad entry, and renders them as a vertical
 * RecyclerView. newDisplayView loads the source label strings into fields, then attaches an
 * adapter that shows every pair, or at most three in brief mode, and appends the ad as the last
 * row when one is set. Each row shows a numbered pair, one play button chosen from the current
 * translation languages, and a source line. A shared isPlaying flag is set by play clicks, and
 * later rebinds read it to stop playback. The Parcel constructor must read fields in the same
 * order writeToParcel writes them.
 */
package com.youdao.translator.data.result;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.utils.HtmlStyleUtils;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.view.TrumpetSoundView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefSentenceField extends ExtTransResult {

    public static final String REFSENTENCE_TAG = "RefSentenceView";
    private String org;
    /**
     * Index-aligned with sources: entry i of one belongs to entry i of the other, so every add or
     * copy touches both lists together.
     */
    private List<Sentence> sentences;
    private List<String> sources;
    /**
     * When non-null, it is rendered as an extra final row; its org holds the HTML text shown and
     * its trans the page to open on click.
     */
    private Sentence adSentence;
    /**
     * Shared by every row holder of this field, not kept per row: any play click sets it, and the
     * next rebind clears it through stopPlaying.
     */
    private boolean isPlaying = false;

    /**
     * Filled by newDisplayView and read by row holders when they build the source line, so rows
     * must be bound only after that call.
     */
    private String srcFromStr;
    private String srcNetStr;

    public RefSentenceField(Parcel in) {
        org = in.readString();
        int listNum = in.readInt();
        sentences = new ArrayList<>();
        sources = new ArrayList<>();
        // Each pair is read as org, trans, then source, matching the per-item order in
        // writeToParcel; listNum comes from the count written there.
        for (int i = 0; i < listNum; i++) {
            String org = in.readString();
            String trans = in.readString();
            sentences.add(new Sentence(org, trans));
            String src = in.readString();
            sources.add(src);
        }
    }

    public RefSentenceField(JSONArray refs, Sentence ad) throws JSONException {
        sentences = new ArrayList<>();
        sources = new ArrayList<>();
        // Entries for which isNull is true are dropped from both lists together, so indexes stay
        // aligned, e.g. with 4 refs and entry 2 skipped, sources.get(2) belongs to entry 3.
        for (int i = 0; i < refs.length(); i++) {
            // Throws ClassCastException if an array element is not a JSON object.
            JSONObject json = (JSONObject) refs.get(i);
            String src = json.optString("sentUrl");
            Sentence sentence = new Sentence(json.optString("orgSent"), json.optString("tranSent"));
            if (!sentence.isNull()) {
                sentences.add(sentence);
                sources.add(src == null ? "" : src);
            }
        }
        adSentence = ad;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public List<Sentence> getSentences() {
        return sentences;
    }

    /**
     * Copies into the existing list instead of replacing it, so an adapter built with brief false,
     * which holds this same list object, sees the new contents; sources is left unchanged.
     */
    public void setSentences(List<Sentence> sentences) {
        if (this.sentences == null) {
            this.sentences = new ArrayList<>();
        } else {
            this.sentences.clear();
        }
        for (int i = 0, size = sentences.size(); i < size; i++) {
            this.sentences.add(sentences.get(i));
        }
    }

    public void setAdSentence(Sentence adSentence) {
        this.adSentence = adSentence;
    }

    public Sentence getAdSentence() {
        return adSentence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(org);
        // A null list is written as count 0 with no items, so it reads back as an empty list.
        // adSentence and the label strings are not written, so a field rebuilt from the parcel has
        // no ad row until setAdSentence is called.
        int size = sentences == null ? 0 : sentences.size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeString(sentences.get(i).getOrg());
            dest.writeString(sentences.get(i).getTrans());
            dest.writeString(sources.get(i));
        }
    }

    @Override
    public View newDisplayView(Context context, boolean brief) {
        // These labels must be loaded before any row binds, because setValue joins them into the
        // source line.
        srcFromStr = context.getString(R.string.source_from);
        srcNetStr = context.getString(R.string.net_translation);

        RecyclerView view = new RecyclerView(context);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        view.setLayoutManager(mLayoutManager);
        view.setTag(REFSENTENCE_TAG);
        RefSentenceAdapter adapter = new RefSentenceAdapter(brief);
        view.setAdapter(adapter);
        // Disables the list's own nested scrolling so that it does not scroll separately inside a
        // scrolling parent.
        view.setNestedScrollingEnabled(false);
        return view;
    }

    class RefSentenceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Sentence> dataSentence;
        private List<String> dataSource;

        /**
         * In brief mode it copies the first min(3, size) pairs into new lists, e.g. 5 sentences
         * give 3 rows; otherwise it shares the field's own lists, so later changes to them show up
         * here.
         */
        public RefSentenceAdapter(boolean brief) {
            if (brief == true) {
                dataSentence = new ArrayList<>();
                dataSource = new ArrayList<>();
                // 查询结果 简洁展示的句子 默认为三个,有多余三个句子，显示前三个。
                for (int i = 0; i < 3; i++) {
                    if (sentences.size() > i) {
                        dataSentence.add(sentences.get(i));
                        dataSource.add(sources.get(i));
                    }
                }
            } else {
                dataSentence = sentences;
                dataSource = sources;
            }
        }

        public RefSentenceAdapter() {
            this(false);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // The view type is the layout resource id itself, so any type other than the sentence
            // layout inflates the ad layout.
            if (viewType == R.layout.view_item_ref_sentence) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                holder = new RefSentenceViewHolder(inflater.inflate(R.layout.view_item_ref_sentence, null, false));
            } else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                holder = new AdViewHolder(inflater.inflate(R.layout.view_item_ad, null, false), this);
            }
            return holder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // This uses the same rule as getItemViewType, so the ad holder is only ever bound at
            // the last position and the casts match the holder types created.
            if (position == getItemCount() - 1 && adSentence != null) {
                ((AdViewHolder) holder).setAd(adSentence);
            } else {
                ((RefSentenceViewHolder) holder).setValue(dataSentence.get(position), dataSource.get(position), position + 1);
                // A recycled row whose trumpet was started is stopped on rebind, so audio does not
                // keep playing for text that has scrolled away.
                if (isPlaying == true) {
                    ((RefSentenceViewHolder) holder).stopPlaying();
                }
            }
        }

        @Override
        public int getItemCount() {
            // Adds one slot for the ad, e.g. 3 sentences plus an ad give 4 items, with the ad at
            // position 3.
            int count = dataSentence == null ? 0 : dataSentence.size();
            if (adSentence != null) {
                count += 1;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            int type = R.layout.view_item_ref_sentence;
            if (position == getItemCount() - 1 && adSentence != null) {
                type = R.layout.view_item_ad;
            }
            return type;
        }
    }

    class RefSentenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView num;
        private TextView org;
        private TextView trans;
        private TextView from;
        private TrumpetSoundView img_org;
        private TrumpetSoundView img_trans;

        public RefSentenceViewHolder(View itemView) {
            super(itemView);
            num = (TextView) itemView.findViewById(R.id.item_num);
            org = (TextView) itemView.findViewById(R.id.item_org);
            trans = (TextView) itemView.findViewById(R.id.item_trans);
            from = (TextView) itemView.findViewById(R.id.item_from);
            img_org = (TrumpetSoundView) itemView.findViewById(R.id.item_play_org);
            img_trans = (TrumpetSoundView) itemView.findViewById(R.id.item_play_trans);
        }

        /**
         * num is the 1-based display index; the holder may be recycled, so texts, buttons,
         * listeners and the source line are all set again on each bind.
         */
        public void setValue(Sentence sentence, String source, int num) {

            this.org.setText(HtmlStyleUtils.highlightTagB(sentence.getOrg()));
            this.trans.setText(HtmlStyleUtils.highlightTagB(sentence.getTrans(), "#757575", false));
            this.num.setText(num + ".");

            // Only one play button is shown: the source-language check is made first, then the
            // target-language check, then the SELECT_ARRAY[0] case, which decides by whether the
            // shown original text passes LanguageUtils.isCnSent. If none matches, both buttons
            // keep the visibility and voice text from their last bind.
            if (LanguageSelectData.getTransLangFrom().equals(LanguageSelectData.SUPPORT_ARRAY[0])) {
                showTransTrumpet();
            } else if (LanguageSelectData.getTransLangTo().equals(LanguageSelectData.SUPPORT_ARRAY[0])) {
                showOrgTrumpet();
            } else if (LanguageSelectData.getTransLangFrom().equals(LanguageSelectData.SELECT_ARRAY[0])) {
                if (LanguageUtils.isCnSent(this.org.getText().toString())) {
                    showTransTrumpet();
                } else {
                    showOrgTrumpet();
                }
            }

            // The listeners are replaced on each bind so that a recycled holder plays its current
            // row; setting isPlaying here lets later rebinds stop the sound.
            this.img_org.setOnClickListener(new View.OnClickListener() { // 统计
                @Override
                public void onClick(View v) {
                    isPlaying = true;
                    Stats.doEventStatistics(Stats.StatsType.click, "result_voice");
                    img_org.performDefaultClickListener();
                }
            });
            this.img_trans.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isPlaying = true;
                    Stats.doEventStatistics(Stats.StatsType.click, "result_voice");
                    img_trans.performDefaultClickListener();
                }
            });

            if (TextUtils.isEmpty(source)) {
                this.from.setVisibility(View.GONE);
            } else {
                this.from.setVisibility(View.VISIBLE);
                if (source.startsWith("http://")) {
                    this.from.setText(RefSentenceField.this.srcFromStr + RefSentenceField.this.srcNetStr);
                } else {
                    this.from.setText(RefSentenceField.this.srcFromStr + source);
                }
            }
        }

        /**
         * The voice text is read back from the TextView, so it is the text as set after
         * highlightTagB, not the raw sentence; the other button becomes INVISIBLE and keeps its
         * layout space.
         */
        private void showOrgTrumpet() {
            this.img_org.setVisibility(View.VISIBLE);
            this.img_org.setVoiceInfo(org.getText().toString(), true);
            this.img_trans.setVisibility(View.INVISIBLE);
        }

        private void showTransTrumpet() {
            this.img_trans.setVisibility(View.VISIBLE);
            this.img_trans.setVoiceInfo(trans.getText().toString(), false);
            this.img_org.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 点击事件
            }
        }

        /**
         * Clears the shared flag for all rows, then stops playback on the original-text button.
         */
        public void stopPlaying() {
            isPlaying = false;
            if (img_org != null) {
                img_org.stopPlaying();
            }
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {

        private TextView ad;
        private RecyclerView.Adapter adapter;

        public AdViewHolder(View itemView, RecyclerView.Adapter adapter) {
            super(itemView);
            ad = (TextView) itemView.findViewById(R.id.item_ad);
            View placeHolder = itemView.findViewById(R.id.item_place_holder);
            // The placeholder in the ad layout is always made visible for ad rows.
            placeHolder.setVisibility(View.VISIBLE);
            this.adapter = adapter;
        }

        public void setAd(final Sentence sentence) {
            // The ad Sentence is used as a carrier: org is rendered as HTML, and a click opens
            // trans in the web view activity before the click event is recorded.
            ad.setText(Html.fromHtml(sentence.getOrg()));
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentManager.startWebviewActivity(ad.getContext(), sentence.getTrans());
                    Stats.doEventStatistics(Stats.StatsType.action, "trans_result_advertisement_click");
                }
            });
        }
    }

    /**
     * Rebuilds through the Parcel constructor, so restored instances have an empty ad slot and no
     * label strings until newDisplayView runs.
     */
    public static final Parcelable.Creator<RefSentenceField> CREATOR = new Parcelable.Creator<RefSentenceField>() {
        @Override
        public RefSentenceField createFromParcel(Parcel source) {
            return new RefSentenceField(source);
        }

        @Override
        public RefSentenceField[] newArray(int size) {
            return new RefSentenceField[size];
        }
    };
}
