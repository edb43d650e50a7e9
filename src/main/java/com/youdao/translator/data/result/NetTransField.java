/*
 * Holds web translations for a query: sentence pairs from the first "web-translation" element and
 * key-to-values phrase pairs from the later ones. They pass through a Parcel in the same order
 * writeToParcel writes them. The display is a RecyclerView with sentence rows first, then, only
 * when there are phrases, one separator title row followed by the phrase rows. Numbering restarts
 * at 1 after the title. Brief mode keeps at most three of each list.
 */
package com.youdao.translator.data.result;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.utils.HtmlStyleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetTransField extends ExtTransResult {

    private String org;
    private List<Sentence> sentences;
    private List<Sentence> phrases;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(org);
        int sSize = sentences == null ? 0 : sentences.size();
        dest.writeInt(sSize);
        for (int i = 0; i < sSize; i++) {
            dest.writeString(sentences.get(i).getOrg());
            dest.writeString(sentences.get(i).getTrans());
        }
        int pSize = phrases == null ? 0 : phrases.size();
        dest.writeInt(pSize);
        for (int i = 0; i < pSize; i++) {
            dest.writeString(phrases.get(i).getOrg());
            dest.writeString(phrases.get(i).getTrans());
        }
    }

    public static final Parcelable.Creator<NetTransField> CREATOR = new Parcelable.Creator<NetTransField>() {
        @Override
        public NetTransField createFromParcel(Parcel source) {
            return new NetTransField(source);
        }

        @Override
        public NetTransField[] newArray(int size) {
            return new NetTransField[size];
        }
    };

    /**
     * Reads in writeToParcel's order; both lists are always allocated, possibly empty.
     */
    public NetTransField(Parcel in) {
        org = in.readString();
        int sSize = in.readInt();
        sentences = new ArrayList<>();
        for (int i = 0; i < sSize; i++) {
            sentences.add(new Sentence(in.readString(), in.readString()));
        }
        int pSize = in.readInt();
        phrases = new ArrayList<>();
        for (int i = 0; i < pSize; i++) {
            phrases.add(new Sentence(in.readString(), in.readString()));
        }
    }

    /**
     * "web-translation" must exist and its first element must hold a "trans" array, or this throws
     * JSONException.
     */
    public NetTransField(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("web-translation");
        sentences = new ArrayList<>();

        JSONArray sentArray = array.getJSONObject(0).getJSONArray("trans");
        // ps is the first element read as a phrase. If every "trans" item of element 0 has a
        // string at summary.line[0], element 0 supplies the sentences and phrases start at 1. If
        // any item fails, including a non-string line caught as ClassCastException, ps drops to 0
        // and element 0 is also read as a phrase. Sentences added before the failure are kept. For
        // example, with two items where the second lacks "summary", one sentence is kept and
        // phrases start at 0.
        int ps = 1;
        try {
            for (int i = 0; i < sentArray.length(); i++) {
                JSONObject sent = sentArray.getJSONObject(i);
                sentences.add(new Sentence(sent.optString("value"),
                        (String)sent.getJSONObject("summary").getJSONArray("line").get(0)));
            }
        } catch (Exception e) {
            ps = 0;
        }

        phrases = new ArrayList<>();
        for (int i = ps; i < array.length(); i++) {
            JSONObject phrase = array.getJSONObject(i);
            StringBuilder value = new StringBuilder();
            JSONArray valueArray = phrase.getJSONArray("trans");
            // Each value is prefixed with ", ", and the first two characters are then deleted. For
            // example, "a" and "b" give ", a, b" and then "a, b". An empty "trans" array leaves an
            // empty string, because delete clamps its end to the length.
            for (int j = 0; j < valueArray.length(); j++) {
                value.append(", ");
                JSONObject obj = valueArray.getJSONObject(j);
                value.append(obj.optString("value"));
            }
            value.delete(0, 2);
            phrases.add(new Sentence(phrase.optString("key"), value.toString()));
        }
        org = json.optString("query");
    }


    public NetTransField(String json) {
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

    public void setSentences(List<Sentence> sentences) {
        this.sentences = sentences;
    }

    public List<Sentence> getPhrases() {
        return phrases;
    }

    public void setPhrases(List<Sentence> phrases) {
        this.phrases = phrases;
    }


    @Override
    public View newDisplayView(Context context, boolean showBriefly) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        NetTransAdapter adapter = new NetTransAdapter(showBriefly);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        return recyclerView;
    }

    /**
     * Full mode shares the outer lists directly, replacing the initialized empty lists.
     */
    class NetTransAdapter extends RecyclerView.Adapter<NetTransViewHolder> {

        private List<Sentence> dataSentences = new ArrayList<>();
        private List<Sentence> dataPhrases = new ArrayList<>();

        public NetTransAdapter() {
            this(false);
        }

        public NetTransAdapter(boolean showBriefly) {
            if (showBriefly) {
                dataSentences.clear();
                dataPhrases.clear();
                // Brief mode copies up to the first three sentences and the first three phrases
                // independently.
                for (int i = 0; i < 3; i++) {
                    if (sentences.size() > i) {
                        dataSentences.add(sentences.get(i));
                    }
                    if (phrases.size() > i) {
                        dataPhrases.add(phrases.get(i));
                    }
                }
            } else {
                dataSentences = sentences;
                dataPhrases = phrases;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With S sentences, positions below S are sentences, position S is the title and
            // positions above S are phrases. For example, with S = 2 and three phrases, 0 and 1
            // are sentences, 2 is the title and 3 to 5 are phrases.
            return position < dataSentences.size() ? R.layout.view_item_trans_sentence
                    : position > dataSentences.size() ?
                    R.layout.view_item_trans_phrase :
                    R.layout.view_item_result_net_sep_title;
        }

        @Override
        public NetTransViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, null, false);
            return new NetTransViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(NetTransViewHolder holder, int position) {
            if (position < dataSentences.size()) {
                holder.setValue(dataSentences.get(position), position + 1);
            } else if (position == dataSentences.size()) {
                holder.setTitle(R.string.phrase);
            } else {
                // The phrase index is position - S - 1, and the displayed number is position - S,
                // so phrases count from 1.
                holder.setValue(dataPhrases.get(position - dataSentences.size() - 1), position - dataSentences.size());
            }
        }

        @Override
        public int getItemCount() {
            // The title row is counted only when phrases exist, so with no phrases, position S is
            // never requested.
            return dataSentences.size() + dataPhrases.size() + (dataPhrases.size() == 0 ? 0 : 1);
        }
    }

    class NetTransViewHolder extends RecyclerView.ViewHolder {
        private TextView num;
        private TextView org;
        private TextView trans;

        /**
         * The title layout's root is itself the TextView, so org is the whole row and num and
         * trans stay null. onBindViewHolder calls setValue only for non-title positions.
         */
        public NetTransViewHolder(View itemView, int type) {
            super(itemView);
            if (type == R.layout.view_item_result_net_sep_title) {
                org = (TextView) itemView;
            } else {
                num = (TextView) itemView.findViewById(R.id.item_num);
                org = (TextView) itemView.findViewById(R.id.item_org);
                trans = (TextView) itemView.findViewById(R.id.item_trans);
            }
        }

        public void setValue(Sentence s, int i) {
            num.setText(i + ".");
            org.setText(HtmlStyleUtils.highlightTagB(s.getOrg()));
            trans.setText(HtmlStyleUtils.highlightTagB(s.getTrans()));
        }

        public void setTitle(String t) {
            org.setText(t);
        }

        /**
         * Resolves the string resource through the row's own context.
         */
        public void setTitle(int res) {
            org.setText(org.getContext().getString(res));
        }
    }


}
