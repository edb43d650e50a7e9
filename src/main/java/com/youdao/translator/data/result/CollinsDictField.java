/*
 * Turns a dictionary JSON response into a headword, phonetic, star count, level string, word forms
 * and a list of meanings with example sentence pairs, carries them through a Parcel, and shows
 * them as a vertical RecyclerView. The JSON constructor takes the header fields from the first
 * element of "collins_entries" but collects meanings from every element. The Parcel constructor
 * reads the fields back in exactly the order writeToParcel writes them. The inner adapter reads
 * the outer object's fields directly: row 0 is a summary, and each later row shows one meaning.
 * Brief mode keeps only the first meaning and its first example.
 */
package com.youdao.translator.data.result;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.utils.HtmlStyleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollinsDictField extends ExtTransResult {

    private String org;
    private String phonetic;
    /**
     * Both constructors leave this as a non-null array, possibly empty. The adapter reads its
     * length without a null check.
     */
    private Meaning[] meanings;

    /**
     * Non-null after either constructor; empty when the response has no word forms.
     */
    String[] deformations;
    /**
     * Zero hides the star icon in the summary row; any count above 4 shows the five-star image.
     */
    int star;
    /**
     * Space-separated levels; the summary row replaces each space with " / ".
     */
    String cet;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(org);
        dest.writeString(phonetic);
        dest.writeInt(star);
        dest.writeString(cet);
        int fLen = deformations == null ? 0 : deformations.length;
        dest.writeInt(fLen);
        for (int i = 0; i < fLen; i++) {
            dest.writeString(deformations[i]);
        }
        int mLen = meanings == null ? 0 : meanings.length;
        dest.writeInt(mLen);
        // Skipping the loop when the count is zero keeps it off a null meanings array.
        if (mLen != 0) {
            for (Meaning meaning : meanings) {
                dest.writeString(meaning.meaning);
                // A meaning whose examples array is null is written with zero examples.
                int sLen = meaning.examples == null ? 0 : meaning.examples.length;
                dest.writeInt(sLen);
                if (sLen != 0) {
                    for (Sentence s : meaning.examples) {
                        dest.writeString(s.getOrg());
                        dest.writeString(s.getTrans());
                    }
                }
            }
        }
    }

    /**
     * Parcelable needs this static creator; it hands each Parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<CollinsDictField> CREATOR = new Parcelable.Creator<CollinsDictField>() {
        @Override
        public CollinsDictField createFromParcel(Parcel source) {
            return new CollinsDictField(source);
        }

        @Override
        public CollinsDictField[] newArray(int size) {
            return new CollinsDictField[size];
        }
    };

    /**
     * Must read in the same order writeToParcel writes, and any change to one must be mirrored in
     * the other. Every array is allocated here, so deformations, meanings and each examples array
     * are non-null afterwards.
     */
    public CollinsDictField(Parcel in) {
        org = in.readString();
        phonetic = in.readString();
        star = in.readInt();
        cet = in.readString();
        int fLen = in.readInt();
        deformations = new String[fLen];
        for (int i = 0; i < fLen; i++) {
            deformations[i] = in.readString();
        }
        int mLen = in.readInt();
        meanings = new Meaning[mLen];
        for (int i = 0; i < mLen; i++) {
            meanings[i] = new Meaning();
            meanings[i].meaning = in.readString();
            int sLen = in.readInt();
            meanings[i].examples = new Sentence[sLen];
            for (int j = 0; j < sLen; j++) {
                // Java evaluates arguments left to right, so the first string read becomes the
                // original and the second the translation, matching the write order.
                meanings[i].examples[j] = new Sentence(in.readString(), in.readString());
            }
        }
    }


    /**
     * "collins_entries" must exist and have a first object, and that object must hold
     * "basic_entries" with a first "basic_entry". Otherwise the chained opt calls return null and
     * construction fails with a NullPointerException.
     */
    public CollinsDictField(JSONObject json) throws JSONException {
        JSONObject entry = json.optJSONArray("collins_entries").optJSONObject(0);
        org = entry.optString("headword");
        phonetic = entry.optString("phonetic");
        // When the phonetic is empty, it falls back to the first string of "box_com" under the
        // first basic entry. A missing link in that chain throws inside the try, and the exception
        // is swallowed, so the phonetic stays empty.
        if (TextUtils.isEmpty(phonetic)) {
            try {
                JSONArray py = entry.optJSONObject("basic_entries").optJSONArray("basic_entry").optJSONObject(0).optJSONObject("box_comms").optJSONArray("box_com");
                phonetic = py.optString(0);
            } catch (Exception e) {
                // Parse fail; Do nothing;
            }
        }
        star = entry.optInt("star");
        cet = entry.optJSONObject("basic_entries").optJSONArray("basic_entry").optJSONObject(0).optString("cet");
        cet = cet == null ? "" : cet;
        // "wordforms" is optional; without it, deformations becomes an empty array.
        JSONObject wfsy = entry.optJSONObject("basic_entries").optJSONArray("basic_entry").optJSONObject(0).optJSONObject("wordforms");
        JSONArray wfs = wfsy == null ? null : wfsy.optJSONArray("wordform");
        deformations = new String[wfs == null ? 0 : wfs.length()];
        for (int i = 0; i < deformations.length; i++) {
            // getJSONObject throws JSONException when an element is not an object, and that
            // exception propagates out of the constructor.
            deformations[i] = wfs.getJSONObject(i).optString("word");
        }

        // Meanings come from every element of "collins_entries", not just the first; elements with
        // no "entries" object are skipped.
        int ts = json.optJSONArray("collins_entries").length();
        List<Meaning> mnsList = new ArrayList<>();

        for (int k = 0; k < ts; k++) {
            entry = json.optJSONArray("collins_entries").optJSONObject(k);
            if (entry.optJSONObject("entries") == null) {
                continue;
            }
            JSONArray mns = entry.optJSONObject("entries").optJSONArray("entry");
            int s = mns == null ? 0 : mns.length();
            for (int i = 0; i < s; i++) {
                // Each meaning is parsed in its own try, so a malformed item drops only that
                // meaning and the rest are kept.
                try {
                    Meaning meaning = new Meaning();
                    JSONObject item = mns.getJSONObject(i);
                    // Only the first "tran_entry" of each item is used.
                    JSONObject mn = item.optJSONArray("tran_entry").getJSONObject(0);
                    String tran = mn.optString("tran");
                    // Without "pos_entry", the text is "tran" alone, and an empty "tran" rejects
                    // the item. With "pos_entry", the text is pos, a space, then tran; for
                    // example, "verb" and "to run" give "verb to run".
                    if (mn.optJSONObject("pos_entry") == null) {
                        if (TextUtils.isEmpty(tran)) {
                            //Will not be parsed.
                            throw new Exception();
                        } else {
                            meaning.meaning = tran;
                        }
                    } else {
                        meaning.meaning = mn.optJSONObject("pos_entry").optString("pos") + " " + tran;
                    }

                    JSONObject exsents = mn.optJSONObject("exam_sents");
                    JSONArray sents = exsents == null ? null : exsents.optJSONArray("sent");

                    // A missing "exam_sents" or "sent" gives zero examples, so a kept meaning
                    // never has a null examples array.
                    meaning.examples = new Sentence[sents == null ? 0 : sents.length()];

                    for (int j = 0; j < meaning.examples.length; j++) {
                        JSONObject sent = sents.getJSONObject(j);
                        // The English sentence is stored as the original and the Chinese one as
                        // the translation.
                        meaning.examples[j] = new Sentence(sent.optString("eng_sent"), sent.optString("chn_sent"));
                    }
                    mnsList.add(meaning);
                } catch (Exception e) {
                    // Parse fail; Do nothing;
                }
            }
        }
        // Copies the kept meanings into the array in parse order.
        ts = mnsList.size();
        meanings = new Meaning[ts];
        for (int i = 0; i < ts; i++) {
            meanings[i] = mnsList.get(i);
        }
    }


    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getPhonetic() {
        return phonetic;
    }

    public void setPhonetic(String phonetic) {
        this.phonetic = phonetic;
    }

    /**
     * Filled by both constructors and read by the meaning row holder.
     */
    public static class Meaning {
        String meaning;
        Sentence[] examples;
    }

    @Override
    public View newDisplayView(Context context, boolean showBriefly) {
        RecyclerView recyclerView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CollinsDictAdapter adapter = new CollinsDictAdapter(context, showBriefly);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        return recyclerView;
    }

    /**
     * Row 0 is the summary, and row p (p ≥ 1) shows dataMeanings[p - 1], so the item count is the
     * meaning count plus one. With no meanings, only the summary row appears.
     */
    public class CollinsDictAdapter extends RecyclerView.Adapter {

        private Meaning[] dataMeanings;
        private boolean showBriefly;

        public CollinsDictAdapter(Context context, boolean showBriefly) {
            // Brief mode keeps at most the first meaning. Otherwise the adapter shares the outer
            // array.
            if (showBriefly) {
                if (CollinsDictField.this.meanings.length > 0) {
                    dataMeanings = new Meaning[1];
                    dataMeanings[0] = CollinsDictField.this.meanings[0];
                } else {
                    dataMeanings = new Meaning[0];
                }
            } else {
                dataMeanings = CollinsDictField.this.meanings;
            }
            this.showBriefly = showBriefly;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the layout id itself, so onCreateViewHolder can inflate viewType
            // directly.
            return position == 0 ? R.layout.view_item_result_collins_title : R.layout.view_item_expand_trans_sentence;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // getItemViewType returns only these two ids, so both cases are covered.
            switch (viewType) {
                case R.layout.view_item_expand_trans_sentence: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(viewType, null, false);
                    holder = new CollinsDictMeaningViewHolder(view);
                    break;
                }
                case R.layout.view_item_result_collins_title: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(viewType, null, false);
                    holder = new CollinsSummViewHolder(view);
                    break;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                CollinsSummViewHolder viewHolder = (CollinsSummViewHolder) holder;
                // The summary row reads the outer object's fields, not dataMeanings.
                viewHolder.setTitle(org, phonetic, star, cet, deformations);
            } else {
                CollinsDictMeaningViewHolder viewHolder = (CollinsDictMeaningViewHolder) holder;
                // The position doubles as the displayed number, so the first meaning is labelled
                // "1.".
                viewHolder.setValue(dataMeanings[position - 1], position, showBriefly);
            }
        }

        @Override
        public int getItemCount() {
            return dataMeanings.length + 1;
        }
    }

    public class CollinsDictMeaningViewHolder extends RecyclerView.ViewHolder {

        private TextView num;
        private TextView mn;
        private LinearLayout exp;

        public CollinsDictMeaningViewHolder(View itemView) {
            super(itemView);
            num = (TextView) itemView.findViewById(R.id.item_num);
            mn = (TextView) itemView.findViewById(R.id.item_meaning);
            exp = (LinearLayout) itemView.findViewById(R.id.item_examples);
        }

        /**
         * Example views are reused across rebinds: a new child is inflated only when fewer than i
         * + 1 exist, and extra children are then trimmed. For example, a holder that last showed 3
         * examples, rebound to a meaning with 1, reuses child 0 and removes children 2 and 1.
         * Brief mode caps the count at one. Requires a non-null examples array.
         */
        public void setValue(Meaning meaning, int index, boolean showBriefly) {
            num.setText(index + ".");
            mn.setText(HtmlStyleUtils.highlightTagB(meaning.meaning));
            int s = showBriefly ? Math.min(meaning.examples.length, 1) : meaning.examples.length;
            for (int i = 0; i < s; i++) {
                LinearLayout item;
                if (exp.getChildCount() < i + 1) {
                    item = (LinearLayout) LayoutInflater.from(exp.getContext()).inflate(R.layout.view_item_sub_trans_sentence, null, false);
                    exp.addView(item);
                } else {
                    item = (LinearLayout) exp.getChildAt(i);
                }
                TextView t = (TextView) item.findViewById(R.id.item_sentence);
                // The original and its translation share one TextView, on two lines.
                t.setText(meaning.examples[i].getOrg() + "\n" + meaning.examples[i].getTrans());
            }

            // Drop leftover example views from a previous binding, last first
            int count = exp.getChildCount();
            for (int i = count - 1; i >= s; i--) {
                exp.removeViewAt(i);
            }
        }
    }

    public class CollinsSummViewHolder extends RecyclerView.ViewHolder {

        private TextView word;
        private TextView phone;
        private ImageView star;
        private TextView cet;
        private TextView deform;

        public CollinsSummViewHolder(View itemView) {
            super(itemView);
            // Rows are inflated with a null parent, so the root has no layout params of its own;
            // these give it full width and wrapped height.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            word = (TextView) itemView.findViewById(R.id.item_word);
            phone = (TextView) itemView.findViewById(R.id.item_phone);
            star = (ImageView) itemView.findViewById(R.id.item_star);
            cet = (TextView) itemView.findViewById(R.id.item_cet);
            deform = (TextView) itemView.findViewById(R.id.item_deform);
        }

        public void setTitle(String headword, String phonetic, int starCount, String cetLevels, String[] wordForms) {

            word.setText(HtmlStyleUtils.highlightTagB("<b>" + headword + "</b> ", true));

            if (TextUtils.isEmpty(phonetic)) {
                phone.setText("");
            } else {
                // A non-empty phonetic is shown between slashes; for example, "rʌn" becomes "
                // /rʌn/ ".
                phone.setText(" /" + phonetic + "/ ");
            }

            // Zero hides the icon. Counts 1 to 4 select the matching image, and any other nonzero
            // count, negative ones included, falls through to the five-star image.
            if (starCount == 0) {
                star.setVisibility(View.GONE);
            } else {
                star.setVisibility(View.VISIBLE);
                switch (starCount) {
                    case 0:
                        star.setImageResource(R.drawable.ic_collins_star_0);
                        break;
                    case 1:
                        star.setImageResource(R.drawable.ic_collins_star_1);
                        break;
                    case 2:
                        star.setImageResource(R.drawable.ic_collins_star_2);
                        break;
                    case 3:
                        star.setImageResource(R.drawable.ic_collins_star_3);
                        break;
                    case 4:
                        star.setImageResource(R.drawable.ic_collins_star_4);
                        break;
                    default:
                        star.setImageResource(R.drawable.ic_collins_star_5);
                }
            }

            // cetLevels must be non-null; for example, "A B" is shown as "A / B" followed by two
            // spaces.
            cet.setText(cetLevels.replace(" ", " / ") + "  ");
            // Word forms are joined with ", " inside parentheses, so {"ran", "running"} becomes
            // "(ran, running)". An empty or null array hides the row.
            if (wordForms == null || wordForms.length == 0) {
                deform.setVisibility(View.GONE);
            } else {
                deform.setVisibility(View.VISIBLE);
                StringBuffer def = new StringBuffer("(");
                def.append(wordForms[0]);
                for (int i = 1; i < wordForms.length; i++) {
                    def.append(", ");
                    def.append(wordForms[i]);
                }
                def.append(")");
                deform.setText(def.toString());
            }
        }
    }
}
