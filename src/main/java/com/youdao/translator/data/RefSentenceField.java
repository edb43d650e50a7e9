/*
 * Holds a list of example sentence pairs, each with a matching source string, built from a JSON
 * array or restored from a Parcel, and renders them as a vertical RecyclerView of numbered rows
 * with an optional advertisement row at the end. The sentences and sources lists are parallel: the
 * constructors, writeToParcel and the adapter all pair them by the same index. newDisplayView must
 * run before any row is bound, because it fills the label prefixes that setValue prints. The
 * isPlaying flag is shared by all rows of one instance, so after playback starts in one row, every
 * row bound later has its sound view stopped.
 */
package com.youdao.translator.data;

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
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.utils.HtmlStyleUtils;
import com.youdao.translator.utils.IntentManager;
import com.youdao.translator.view.TrumpetSoundView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefSentenceField extends ExtTransResult {
    public static final String REFSENTENCE_TAG = "RefSentenceView";
    /**
     * Not filled by the JSON constructor; only setOrg and the Parcel constructor set it, and it is
     * the first value written to the parcel.
     */
    private String org;
    /**
     * Index-aligned with sources: entry i of one list belongs with entry i of the other, which
     * writeToParcel and the adapter rely on.
     */
    private List<Sentence> sentences;
    private List<String> sources;
    /**
     * Set by any row's play button and cleared by stopPlaying; while true, each row bound
     * afterwards has its sound view stopped.
     */
    private boolean isPlaying = false;
    /**
     * Label prefixes read from resources in newDisplayView; they stay null until that method has
     * run.
     */
    private String srcFromStr;
    private String srcNetStr;
    /**
     * Optional trailing row: its org is shown as HTML and its trans is the address opened when the
     * row is tapped. It is not written to the parcel, so a restored instance has no ad.
     */
    private Sentence adSentence;
    /**
     * Reads fields in exactly the order writeToParcel writes them: org, the count, then for each
     * sentence its org, trans and source.
     */
    public RefSentenceField(Parcel src) {
        org = src.readString();
        int size = src.readInt();
        sentences = new ArrayList<Sentence>();
        sources = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            sentences.add(new Sentence(src.readString(), src.readString()));
            sources.add(src.readString());
        }
    }

    /**
     * Each array element must be a JSONObject, or the cast throws ClassCastException; keys missing
     * from an element come back from optString as empty strings.
     */
    public RefSentenceField(JSONArray json, Sentence ad) throws JSONException {
        sentences = new ArrayList<Sentence>();
        sources = new ArrayList<String>();
        JSONObject obj;
        String url;
        for (int i = 0; i < json.length(); i++) {
            obj = (JSONObject) json.get(i);
            url = obj.optString("sentUrl");
            Sentence sentence = new Sentence(obj.optString("orgSent"), obj.optString("tranSent"));
            // A sentence and its url are added in the same step, so the two lists keep the same
            // length; a skipped sentence drops its url too.
            if (!sentence.isNull()) {
                sentences.add(sentence);
                sources.add(url == null ? "" : url);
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
     * Copies the given elements into this object's own list, reusing the existing list when there
     * is one, so an adapter already sharing that list sees the new contents. The argument must not
     * be null.
     */
    public void setSentences(List<Sentence> sentences) {
        if (this.sentences == null) {
            this.sentences = new ArrayList<Sentence>();
        } else {
            this.sentences.clear();
        }
        int size = sentences.size();
        for (int i = 0; i < size; i++) {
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
        // A null list is written as a count of zero; otherwise sources must hold at least as many
        // entries as sentences, since both are read by index.
        int size = sentences == null ? 0 : sentences.size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeString(sentences.get(i).getOrg());
            dest.writeString(sentences.get(i).getTrans());
            dest.writeString(sources.get(i));
        }
    }

    @Override
    public View newDisplayView(Context context, boolean requireBrief) {
        // These must be set before the adapter binds rows, since setValue concatenates them into
        // the source label.
        srcFromStr = context.getString(R.string.source_from);
        srcNetStr = context.getString(R.string.net_translation);
        RecyclerView view = new RecyclerView(context);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        view.setLayoutManager(getLinearLayoutManager(context));
        view.setTag(REFSENTENCE_TAG);
        view.setAdapter(new RefSentenceAdapter(requireBrief));
        view.setNestedScrollingEnabled(false);
        return view;
    }

    private LinearLayoutManager getLinearLayoutManager(Context context){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return linearLayoutManager;
    }

    /**
     * Row holder for one sentence: number, highlighted original, grey highlighted translation,
     * source label and a play button.
     */
    class RefSentenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView num;
        private TextView org;
        private TextView trans;
        private TextView from;
        private TrumpetSoundView img;

        public RefSentenceViewHolder(View itemView) {
            super(itemView);
            num = (TextView) itemView.findViewById(R.id.item_num);
            org = (TextView) itemView.findViewById(R.id.item_org);
            trans = (TextView) itemView.findViewById(R.id.item_trans);
            from = (TextView) itemView.findViewById(R.id.item_from);
            img = (TrumpetSoundView) itemView.findViewById(R.id.item_play);
        }

        /**
         * number is the 1-based position passed by onBindViewHolder, so position 0 shows "1.".
         */
        public void setValue(Sentence sentence, String source, int number){
            org.setText(HtmlStyleUtils.highlightTagB(sentence.getOrg()));
            trans.setText(HtmlStyleUtils.highlightTagB(sentence.getTrans(), "#757575", false));
            num.setText(number + ".");

            // A new listener replaces the old one on every bind, so it always speaks the
            // translation text currently shown in this row.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isPlaying = true;
                    Stats.doEventStatistics(Stats.StatsType.click, "result_voice");
                    img.setVoiceInfo(trans.getText().toString(), false, null);
                    img.performDefaultClickListener();
                }
            });

            if (TextUtils.isEmpty(source)) {
                from.setVisibility(View.GONE);
            } else {
                from.setVisibility(View.VISIBLE);
                if (source.startsWith("http://")) {
                    from.setText(srcFromStr + srcNetStr);
                } else {
                    from.setText(srcFromStr + source);
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_play:
                    break;
            }
        }
        /**
         * Clears the shared isPlaying flag for the whole instance, not only for this row.
         */
        public void stopPlaying(){
            isPlaying = false;
            if (img != null) {
                img.stopPlaying();
            }
        }

    }

    /**
     * Holder for the advertisement row; it makes the layout's place holder visible when created.
     */
    class AdViewHolder extends RecyclerView.ViewHolder{
        private TextView ad;
        private RecyclerView.Adapter adapter;
        public AdViewHolder(View itemView, RecyclerView.Adapter adapter) {
            super(itemView);
            ad = (TextView) itemView.findViewById(R.id.item_ad);
            View placeHolder = itemView.findViewById(R.id.item_place_holder);
            placeHolder.setVisibility(View.VISIBLE);
            this.adapter = adapter;
        }

        /**
         * The ad text is parsed as HTML from org; a tap opens trans through startWebviewActivity
         * and records a click statistic.
         */
        public void setAd(final Sentence sentence){
            ad.setText(Html.fromHtml(sentence.getOrg()));
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentManager.startWebviewActivity(ad.getContext(), sentence.getTrans());
                    Stats.doEventStatistics(Stats.StatsType.action,"trans_result_advertisement_click");
                }
            });
        }
    }

    /**
     * Chooses rows from the sentence lists and appends the ad row when adSentence is set.
     */
    class RefSentenceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private List<Sentence> dataSentence;
        private List<String> dataSource;

        /**
         * In brief mode up to the first three pairs are copied into new lists, e.g. five sentences
         * give three rows and one sentence gives one; otherwise the adapter shares the field's
         * lists directly, so later changes to them show after a refresh.
         */
        public RefSentenceAdapter(boolean requireBrief){
            if(requireBrief){
                dataSentence = new ArrayList<Sentence>();
                dataSource = new ArrayList<String>();
                for(int i=0;i<3;i++){
                    if(sentences.size() > i) {
                        dataSentence.add(sentences.get(i));
                        dataSource.add(sources.get(i));
                    }
                }
            }else{
                dataSentence = sentences;
                dataSource = sources;
            }
        }

        public RefSentenceAdapter(){
            this(false);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types are layout resource ids, as returned by getItemViewType, so the type
            // alone picks the layout to inflate.
            if (viewType == R.layout.view_item_ref_sentence) {
                return new RefSentenceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_ref_sentence, null, false));
            } else{
                return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_ad, null, false), this);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The ad takes the last position only when adSentence is set; every other position
            // indexes the sentence lists directly.
            if(position == getItemCount()-1 && adSentence!=null){
                ((AdViewHolder) holder).setAd(adSentence);
            }else {
                ((RefSentenceViewHolder) holder).setValue(dataSentence.get(position), dataSource.get(position), position + 1);
                if (isPlaying) {
                    ((RefSentenceViewHolder) holder).stopPlaying();
                }
            }
        }

        @Override
        public int getItemCount() {
            // Example: two sentences plus an ad give three items, with the ad at position 2.
            int count = dataSentence == null ? 0 : dataSentence.size();
            return adSentence == null ? count : count+1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == getItemCount()-1 && adSentence!=null ? R.layout.view_item_ad : R.layout.view_item_ref_sentence;
        }
    }

    /**
     * Required by Parcelable; rebuilds instances through the Parcel constructor.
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
