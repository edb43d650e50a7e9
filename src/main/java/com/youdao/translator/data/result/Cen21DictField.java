/*
 * Turns one dictionary entry from JSON into nested arrays: parts of speech with numbered meanings
 * and example sentences, phrases, and word forms. It then shows them as a vertical RecyclerView
 * list and copies them through a Parcel. Either the JSON constructor or the Parcel constructor
 * fills the fields, and newDisplayView builds a Cen21DictAdapter that flattens them into one run
 * of positions, each bound by a view holder. In brief mode, phrases and word forms become
 * clickable spans whose taps go to onPhraseClickListener, read at click time, or to a toast when
 * it is unset. The Parcel constructor must read values in exactly the order writeToParcel writes
 * them.
 */
package com.youdao.translator.data.result;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.utils.HtmlStyleUtils;
import com.youdao.translator.common.utils.Toaster;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cen21DictField extends ExtTransResult {

    /**
     * Headword shown in the list header; it comes from the caller's string, not from the JSON.
     */
    private String org;
    private String phonetic;
    /**
     * One entry per part of speech; phrases and deformations stay null when the JSON lacks them,
     * and both the adapter and writeToParcel treat null as empty.
     */
    private Property[] properties;
    private Sentence[] phrases;
    private Deformation[] deformations;
    /**
     * Not written to the Parcel, so a copy made through CREATOR starts without a listener and
     * falls back to toasts.
     */
    private OnPhraseClickListener onPhraseClickListener;

    /**
     * Reads only the first object of the "word" array, and each meaning's text is the first string
     * of its "l"."i" array.
     */
    public Cen21DictField(JSONObject jsonObject, String org) throws JSONException {
        JSONArray word = jsonObject.optJSONArray("word");
        JSONObject jsonWord = word.getJSONObject(0);
        this.org = org;
        phonetic = jsonWord.optString("phone");
        JSONArray trans = jsonWord.optJSONArray("trs");
        properties = new Property[trans.length()];
        for (int j = 0; j < properties.length; j++) {
            properties[j] = new Property();
            JSONObject trsj = trans.getJSONObject(j);
            properties[j].property = trsj.optString("pos");
            JSONArray tr = trsj.optJSONArray("tr");
            // A part of speech without a "tr" array gets an empty meanings array rather than null.
            properties[j].meanings = new Meaning[tr == null ? 0 : tr.length()];
            for (int k = 0; k < properties[j].meanings.length; k++) {
                properties[j].meanings[k] = new Meaning();
                JSONObject trk = tr.getJSONObject(k);
                JSONArray extTrans = trk.optJSONArray("tr");
                // When a meaning has nested "tr" sub-senses, its own text (or "" if absent) is
                // followed by numbered sub-senses, e.g. base "run" with sub-senses "go" and "flee"
                // gives "run【1】go【2】flee".
                if (extTrans != null) {
                    StringBuilder m = new StringBuilder(trk.optJSONObject("l").optJSONArray("i") == null ? "" : (String) trk.optJSONObject("l").optJSONArray("i").get(0));
                    for (int l = 0; l < extTrans.length(); l++) {
                        m.append("【" + (l + 1) + "】");
                        m.append(extTrans.getJSONObject(l).optJSONObject("l").getJSONArray("i").getString(0));
                    }
                    properties[j].meanings[k].meaning = m.toString();
                } else {
                    properties[j].meanings[k].meaning = (String) trk.optJSONObject("l").optJSONArray("i").get(0);
                }
                // Each example pairs i.f.l.i as the original sentence with i.n.l.i as its
                // translation; a meaning without "exam" gets an empty array.
                JSONArray exam = trk.optJSONArray("exam");
                properties[j].meanings[k].examples = new Sentence[exam == null ? 0 : exam.length()];
                for (int l = 0; l < properties[j].meanings[k].examples.length; l++) {
                    JSONObject examjl = exam.optJSONObject(l);
                    properties[j].meanings[k].examples[l] = new Sentence(
                            examjl.optJSONObject("i").optJSONObject("f").optJSONObject("l").optString("i")
                            , examjl.optJSONObject("i").optJSONObject("n").optJSONObject("l").optString("i"));
                }
            }
        }

        // Phrases come only from the first "phrs" object.
        if (jsonWord.optJSONArray("phrs") != null) {
            JSONArray jsonPhrases = jsonWord.optJSONArray("phrs").getJSONObject(0).getJSONArray("i");
            phrases = new Sentence[jsonPhrases == null ? 0 : jsonPhrases.length()];
            for (int j = 0; j < phrases.length; j++) {
                JSONObject phraseObject = jsonPhrases.getJSONObject(j);
                // A "des" description, when present, is used instead of the "tr" translations.
                if (phraseObject.optJSONObject("des") == null) {
                    StringBuilder builder = new StringBuilder();
                    JSONArray tr = phraseObject.optJSONArray("tr");
                    // Several translations are each prefixed with "<br>· " and the leading "<br>"
                    // (4 characters) is then deleted, so ["a","b"] becomes "· a<br>· b"; the
                    // phrase holder parses this as HTML, putting each on its own line.
                    if (tr.length() == 1) {
                        builder.append(tr.getJSONObject(0).getJSONObject("l").optString("i"));
                    } else {
                        for (int k = 0; k < tr.length(); k++) {
                            builder.append("<br>· ");
                            builder.append(tr.getJSONObject(k).getJSONObject("l").optString("i"));
                        }
                        builder.delete(0, 4);
                    }
                    phrases[j] = new Sentence(
                            phraseObject.optJSONObject("phr").optJSONObject("l").optString("i")
                            , builder.toString());
                } else {
                    phrases[j] = new Sentence(
                            phraseObject.optJSONObject("phr").optJSONObject("l").optString("i")
                            , phraseObject.optJSONObject("des").optJSONObject("l").optString("i"));
                }
            }
        }

        // Word forms come only from the first "wfs" object.
        if (jsonWord.optJSONArray("wfs") != null) {
            JSONArray jsonDeforms = jsonWord.optJSONArray("wfs").getJSONObject(0).getJSONArray("wf");
            deformations = new Deformation[jsonDeforms.length()];
            for (int j = 0; j < deformations.length; j++) {
                deformations[j] = new Deformation();
                JSONObject wfOntj = jsonDeforms.getJSONObject(j);
                // The label is trimmed so that label plus one space gives the start offset of the
                // first form in the deformation holder's spans.
                deformations[j].property = wfOntj.optString("pos").trim();
                JSONArray i = wfOntj.getJSONArray("i");
                deformations[j].words = new ArrayList<>();
                for (int k = 0; k < i.length(); k++) {
                    // Trims each form and collapses runs of spaces into one: on a double space the
                    // second is deleted and l steps back so the same position is checked again,
                    // e.g. "a   b" becomes "a b".
                    StringBuilder word_ = new StringBuilder(((String) i.get(k)).trim());
                    int len = word_.length();
                    for (int l = 1; l < len; l++) {
                        if (word_.charAt(l) == ' ' && word_.charAt(l - 1) == ' ') {
                            word_.deleteCharAt(l);
                            len--;
                            l--;
                        }
                    }
                    deformations[j].words.add(word_.toString());
                }
            }
        }
    }

    public Cen21DictField(String detail) {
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
     * Builds a fresh RecyclerView with its own adapter on each call; nested scrolling is off so,
     * inside a scrolling parent, the list lays out at its full WRAP_CONTENT height instead of
     * scrolling by itself.
     */
    @Override
    public View newDisplayView(Context context, boolean displayBriefly) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView view = new RecyclerView(context);
        view.setLayoutManager(layoutManager);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setAdapter(new Cen21DictAdapter(displayBriefly));
        view.setNestedScrollingEnabled(false);
        return view;
    }

    /**
     * Read by TextClickableSpan on each click, so it may be set after the view is built.
     */
    public void setOnPhraseClickListener(OnPhraseClickListener onPhraseClickListener) {
        this.onPhraseClickListener = onPhraseClickListener;
    }

    /**
     * Position 0 is the header, 1 to P are dataProperties (titles as String, meanings as Meaning),
     * then an optional phrase title and phrases, then an optional word-form title and forms. With
     * P=4, two phrases and one form: pidx=5, phrases at 6 and 7, didx=8, form at 9, ten items.
     */
    public class Cen21DictAdapter extends RecyclerView.Adapter {
        private List<Object> dataProperties;
        private Sentence[] dataPhrases;
        private Deformation[] dataDeformations;
        private boolean showBriefly;

        /**
         * Positions of the phrase and word-form section titles; -1 means the section is empty and
         * has no title row.
         */
        private int pidx = -1;
        private int didx = -1;

        /**
         * Brief mode keeps only the first part of speech with at most three meanings, the first
         * phrase and the first word form; full mode keeps everything. A null outer array becomes
         * an empty one here.
         */
        public Cen21DictAdapter(boolean showBriefly) {
            this.showBriefly = showBriefly;
            if (showBriefly) {
                // len is 1 when there is at least one part of speech, else 0; the same rule
                // applies to phrases and forms below.
                int len = properties == null ? 0 : properties.length < 1 ? 0 : 1;
                dataProperties = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    // An empty part-of-speech label adds no title row, so its meanings continue
                    // the numbering of the previous title.
                    if (!TextUtils.isEmpty(properties[i].property)) {
                        dataProperties.add(properties[i].property);
                    }
                    if (properties[i].meanings != null) {
                        for (int j = 0; j < 3 && j < properties[i].meanings.length; j++) {
                            dataProperties.add(properties[i].meanings[j]);
                        }
                    }
                }
                len = phrases == null ? 0 : phrases.length < 1 ? 0 : 1;
                dataPhrases = new Sentence[len];
                for (int i = 0; i < len; i++) {
                    dataPhrases[i] = phrases[i];
                }
                len = deformations == null ? 0 : deformations.length < 1 ? 0 : 1;
                dataDeformations = new Deformation[len];
                for (int i = 0; i < len; i++) {
                    dataDeformations[i] = deformations[i];
                }
            } else {
                dataProperties = new ArrayList<>();
                if (properties != null) {
                    for (int i = 0; i < properties.length; i++) {
                        if (!TextUtils.isEmpty(properties[i].property)) {
                            dataProperties.add(properties[i].property);
                        }
                        if (properties[i].meanings != null) {
                            for (Meaning meaning : properties[i].meanings) {
                                dataProperties.add(meaning);
                            }
                        }
                    }
                }
                // Full mode shares the outer arrays rather than copying them.
                dataPhrases = phrases == null ? new Sentence[0] : phrases;
                dataDeformations = deformations == null ? new Deformation[0] : deformations;
            }
            if (dataPhrases.length != 0) {
                pidx = dataProperties.size() + 1;
            }
            // The word-form title follows the phrases and their title (+2), or directly follows
            // the properties (+1) when there are no phrases.
            if (dataDeformations.length != 0) {
                if (dataPhrases.length != 0) {
                    didx = dataProperties.size() + dataPhrases.length + 2;
                } else {
                    didx = dataProperties.size() + 1;
                }
            }
        }

        /**
         * Returns a layout resource id, which onCreateViewHolder also inflates; section titles are
         * matched before the range tests so they never fall into the phrase or form branch.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return R.layout.view_item_result_cen21_title;
            } else if (position == pidx || position == didx) {
                return R.layout.view_item_result_sep_title;
            } else if (position > dataProperties.size()) {
                if (pidx != -1 && position <= pidx + dataPhrases.length) {
                    return R.layout.view_item_cen21_phrase;
                } else {
                    return R.layout.view_item_cen21_deform;
                }
            } else if (dataProperties.get(position - 1) instanceof String) {
                return R.layout.view_item_result_sub_title;
            } else {
                return R.layout.view_item_expand_trans_sentence;
            }
        }

        /**
         * Each view type is the layout to inflate; both title kinds share one holder because their
         * root is a plain TextView. Inflating with a null root ignores the layout root's own
         * layout_ parameters.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case R.layout.view_item_result_cen21_title:
                    viewHolder = new Cen21DictHeaderViewHolder(View.inflate(parent.getContext(), viewType, null));
                    break;
                case R.layout.view_item_expand_trans_sentence:
                    viewHolder = new Cen21DictMeaningViewHolder(View.inflate(parent.getContext(), viewType, null));
                    break;

                case R.layout.view_item_result_sub_title:
                case R.layout.view_item_result_sep_title:
                    viewHolder = new Cen21DictTitleViewHolder(View.inflate(parent.getContext(), viewType, null));
                    break;
                case R.layout.view_item_cen21_phrase:
                    viewHolder = new Cen21DictPhraseViewHolder(View.inflate(parent.getContext(), viewType, null));
                    break;
                case R.layout.view_item_cen21_deform:
                    viewHolder = new Cen21DictDeformationViewHolder(View.inflate(parent.getContext(), viewType, null));
                    break;
            }
            return viewHolder;
        }

        /**
         * Must mirror getItemViewType exactly, because each branch casts the holder to the type
         * created for that position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                ((Cen21DictHeaderViewHolder) holder).setHeader(org, phonetic);
            } else if (position == pidx) {
                ((Cen21DictTitleViewHolder) holder).setTitle(R.string.phrase);
            } else if (position == didx) {
                ((Cen21DictTitleViewHolder) holder).setTitle(R.string.deform);
            } else if (position > dataProperties.size()) {
                // Phrase index is position − P − 2 (header and phrase title): position 6 with P=4
                // gives 0. Forms use position − P − 2 when there are no phrases, else position − P
                // − N − 3 to skip phrases and both titles: position 9 with P=4, N=2 gives 0.
                if (pidx != -1 && position <= pidx + dataPhrases.length) {
                    ((Cen21DictPhraseViewHolder) holder).setValue(dataPhrases[position - dataProperties.size() - 2], showBriefly);
                } else if (pidx == -1) {
                    ((Cen21DictDeformationViewHolder) holder).setValue(dataDeformations[position - dataProperties.size() - 2], showBriefly);
                } else {
                    ((Cen21DictDeformationViewHolder) holder).setValue(dataDeformations[position - dataProperties.size() - dataPhrases.length - 3], showBriefly);
                }
            } else if (dataProperties.get(position - 1) instanceof String) {
                ((Cen21DictTitleViewHolder) holder).setTitle(HtmlStyleUtils.highlightTagB("<b>" + dataProperties.get(position - 1) + "</b>", "#757575", false));
            } else {
                // Numbers a meaning by its distance from the nearest earlier title: list index m
                // with a title at t gives m − t, so the first meaning after a title is 1; with no
                // title before it, idx stays -1 and the number is m + 1.
                int idx = -1;
                for (int i = position - 1; i >= 0; i--) {
                    if (dataProperties.get(i) instanceof String) {
                        idx = i;
                        break;
                    }
                }
                ((Cen21DictMeaningViewHolder) holder).setValue((Meaning) dataProperties.get(position - 1), position - idx - 1, showBriefly);
            }
        }

        /**
         * The three extra rows are the header and the two section titles; each empty section drops
         * its title, e.g. P=4 with no phrases or forms gives 5.
         */
        @Override
        public int getItemCount() {
            int cnt = dataProperties.size() + dataPhrases.length + dataDeformations.length + 3;
            if (dataPhrases.length == 0) {
                cnt--;
            }
            if (dataDeformations.length == 0) {
                cnt--;
            }
            return cnt;
        }
    }

    public class Cen21DictHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView word, phone;

        public Cen21DictHeaderViewHolder(View itemView) {
            super(itemView);
            word = (TextView) itemView.findViewById(R.id.item_word);
            phone = (TextView) itemView.findViewById(R.id.item_phone);
        }

        public void setHeader(String head, String phonetic) {
            // Shows the outer org field in bold; the phonetic is wrapped in slashes, e.g. "kæt"
            // shows " /kæt/ ", and an empty one clears the text so a reused holder shows nothing
            // stale.
            word.setText(HtmlStyleUtils.highlightTagB("<b>" + org + "</b>", true));
            if (TextUtils.isEmpty(phonetic)) {
                phone.setText("");
            } else {
                phone.setText(" /" + phonetic + "/ ");
            }
        }
    }

    public class Cen21DictTitleViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public Cen21DictTitleViewHolder(View itemView) {
            super(itemView);
            // The inflated layout's root must itself be a TextView, since the whole item view is
            // cast.
            title = (TextView) itemView;
        }

        public void setTitle(CharSequence title) {
            this.title.setText(title);
        }

        /**
         * Resolves a string resource through the view's context; used for the phrase and word-form
         * section titles.
         */
        public void setTitle(int resId) {
            title.setText(title.getContext().getString(resId));
        }
    }

    /**
     * Shows one numbered meaning with its examples, reusing the example rows already inside exp
     * instead of inflating new ones on every bind.
     */
    public class Cen21DictMeaningViewHolder extends RecyclerView.ViewHolder {
        private TextView num;
        private TextView mn;
        private LinearLayout exp;

        public Cen21DictMeaningViewHolder(View view) {
            super(view);
            num = (TextView) view.findViewById(R.id.item_num);
            mn = (TextView) view.findViewById(R.id.item_meaning);
            exp = (LinearLayout) view.findViewById(R.id.item_examples);
        }

        public void setValue(Meaning meaning, int idx, boolean displayBriefly) {
            num.setText(idx + ".");
            mn.setText(HtmlStyleUtils.highlightTagB(meaning.meaning));

            int eidx = meaning.examples == null ? 0 : meaning.examples.length;
            // Brief mode shows at most one example.
            int st = (displayBriefly) ? Math.min(eidx, 1) : eidx;
            int i = 0;
            for (; i < st; i++) {
                LinearLayout expi;
                // Inflates a row only when exp has too few children for index i; otherwise child i
                // is reused.
                if (exp.getChildCount() < (i + 1)) {
                    expi = (LinearLayout) LayoutInflater.from(exp.getContext()).inflate(R.layout.view_item_sub_trans_sentence, null, false);
                    exp.addView(expi);
                } else {
                    expi = (LinearLayout) exp.getChildAt(i);
                }
                TextView sentence = (TextView) expi.findViewById(R.id.item_sentence);
                // Original and translation share one TextView on two lines.
                sentence.setText(meaning.examples[i].getOrg() + "\n" + meaning.examples[i].getTrans());
            }

            // drop recycled example views beyond the ones used, from the end
            int cnt = exp.getChildCount();
            for (i = cnt - 1; i >= st; i--) {
                exp.removeViewAt(i);
            }
        }

    }

    public class Cen21DictPhraseViewHolder extends RecyclerView.ViewHolder {

        private TextView org;
        private TextView trans;

        public Cen21DictPhraseViewHolder(View itemView) {
            super(itemView);
            org = (TextView) itemView.findViewById(R.id.item_org);
            trans = (TextView) itemView.findViewById(R.id.item_trans);
        }

        /**
         * In brief mode the whole phrase becomes one clickable span; LinkMovementMethod is what
         * lets the TextView pass taps to it.
         */
        public void setValue(Sentence phrase, boolean displayBriefly) {
            if (displayBriefly) {
                SpannableString ss = new SpannableString(phrase.getOrg());
                ss.setSpan(new TextClickableSpan(org, phrase.getOrg()), 0, phrase.getOrg().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                org.setMovementMethod(LinkMovementMethod.getInstance());
                org.setText(ss);
            } else {
                org.setText(phrase.getOrg());
            }
            // Translations are parsed as HTML, so the "<br>· " separators from the JSON
            // constructor become line breaks.
            trans.setText(Html.fromHtml(phrase.getTrans()));
        }
    }

    public class Cen21DictDeformationViewHolder extends RecyclerView.ViewHolder {

        TextView deformation;

        public Cen21DictDeformationViewHolder(View itemView) {
            super(itemView);
            deformation = (TextView) itemView;
        }

        /**
         * Builds HTML "label form1 / form2" with grey separators; 32 is the length of the
         * separator markup, so the delete removes the trailing one. After Html.fromHtml each
         * separator renders as the three characters " / ".
         */
        public void setValue(Deformation deformation, boolean diaplayBriefly) {
            StringBuilder builder = new StringBuilder(deformation.property);
            builder.append(' ');

            for (String word : deformation.words) {
                builder.append(word);
                builder.append("<font color='#757575'> / </font>");
            }
            if (!deformation.words.isEmpty()) {
                builder.delete(builder.length() - 32, builder.length());
            }
            SpannableString spannableString = new SpannableString(Html.fromHtml(builder.toString()));
            if (diaplayBriefly) {
                try {
                    // Spans start after the label and its space, and each form advances the start
                    // by its length plus 3: label "n." with "cats" and "cat's" renders "n. cats /
                    // cat's", spans 3–7 and 10–15. If an offset falls outside the text, setSpan
                    // throws and the catch shows the text with no links and no movement method.
                    int start = deformation.property.length() + 1;
                    for (String word : deformation.words) {
                        spannableString.setSpan(new TextClickableSpan(this.deformation, word), start, start + word.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        start += (word.length() + 3);
                    }
                    this.deformation.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Exception e) {
                    spannableString = new SpannableString(Html.fromHtml(builder.toString()));
                }
            }
            this.deformation.setText(spannableString);

        }
    }

    /**
     * Carries its own string, so a tap reports that phrase or form rather than the TextView's
     * whole text.
     */
    public class TextClickableSpan extends ClickableSpan {

        public static final int linkColor = 0xFF00AAC1;

        private String text;

        public TextClickableSpan(TextView text, String str) {
            // A transparent highlight stops the TextView painting a pressed background over the
            // link when tapped.
            text.setHighlightColor(Color.TRANSPARENT);
            this.text = str;
        }

        @Override
        public void onClick(View widget) {
            // The listener is read from the outer entry at click time; without one, the text is
            // shown in a toast.
            if (onPhraseClickListener != null) {
                onPhraseClickListener.onPhraseClick(widget, text);
            } else {
                Toaster.toast(widget.getContext(), text);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Links are drawn in linkColor with no underline.
            ds.setUnderlineText(false);
            ds.setColor(linkColor);
        }
    }

    /**
     * A part-of-speech label and its meanings, in JSON order.
     */
    public static class Property {
        public String property;
        public Meaning[] meanings;
    }

    /**
     * Meaning text, including any 【n】 sub-senses, with its example sentences.
     */
    public static class Meaning {
        public String meaning;
        public Sentence[] examples;
    }

    /**
     * words starts as an empty list; both constructors replace it with a new list.
     */
    public static class Deformation {
        public String property;
        public List<String> words = new ArrayList<>();
    }

    /**
     * Receives the tapped view and the phrase or word-form text.
     */
    public interface OnPhraseClickListener {
        void onPhraseClick(View view, String phrase);
    }

    /**
     * Recreates entries from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Cen21DictField> CREATOR = new Parcelable.Creator<Cen21DictField>() {
        @Override
        public Cen21DictField createFromParcel(Parcel source) {
            return new Cen21DictField(source);
        }

        @Override
        public Cen21DictField[] newArray(int size) {
            return new Cen21DictField[size];
        }
    };

    /**
     * Reads org, phonetic, then each section as a count followed by its items, with nested counts
     * for meanings, examples and words. Counts of 0 give empty arrays, so fields that were null
     * when written come back empty, which the adapter treats the same.
     */
    public Cen21DictField(Parcel source) {
        org = source.readString();
        phonetic = source.readString();
        int size = source.readInt();
        properties = new Property[size];
        for (int i = 0; i < size; i++) {
            properties[i] = new Property();
            properties[i].property = source.readString();
            int mSize = source.readInt();
            properties[i].meanings = new Meaning[mSize];
            for (int j = 0; j < mSize; j++) {
                properties[i].meanings[j] = new Meaning();
                properties[i].meanings[j].meaning = source.readString();
                int eSize = source.readInt();
                properties[i].meanings[j].examples = new Sentence[eSize];
                for (int k = 0; k < eSize; k++) {
                    properties[i].meanings[j].examples[k] = new Sentence(source.readString(), source.readString());
                }
            }
        }
        size = source.readInt();
        phrases = new Sentence[size];
        for (int i = 0; i < size; i++) {
            phrases[i] = new Sentence(source.readString(), source.readString());
        }
        size = source.readInt();
        deformations = new Deformation[size];
        for (int i = 0; i < size; i++) {
            deformations[i] = new Deformation();
            deformations[i].property = source.readString();
            int wSize = source.readInt();
            deformations[i].words = new ArrayList<>();
            for (int j = 0; j < wSize; j++) {
                deformations[i].words.add(source.readString());
            }
        }
    }

    /**
     * No file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each array goes out as its length followed by its items, and null arrays as length 0, so the
     * reader can always read a count first.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(org);
        dest.writeString(phonetic);

        int size = properties == null ? 0 : properties.length;
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeString(properties[i].property);
            int mSize = properties[i].meanings == null ? 0 : properties[i].meanings.length;
            dest.writeInt(mSize);
            for (int j = 0; j < mSize; j++) {
                dest.writeString(properties[i].meanings[j].meaning);
                int esize = properties[i].meanings[j].examples == null ? 0 : properties[i].meanings[j].examples.length;
                dest.writeInt(esize);
                for (int k = 0; k < esize; k++) {
                    dest.writeString(properties[i].meanings[j].examples[k].getOrg());
                    dest.writeString(properties[i].meanings[j].examples[k].getTrans());
                }
            }
        }

        size = phrases == null ? 0 : phrases.length;
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeString(phrases[i].getOrg());
            dest.writeString(phrases[i].getTrans());
        }

        size = deformations == null ? 0 : deformations.length;
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeString(deformations[i].property);
            int wSize = deformations[i].words == null ? 0 : deformations[i].words.size();
            dest.writeInt(wSize);
            if (wSize == 0) {
                continue;
            }
            for (String word : deformations[i].words) {
                dest.writeString(word);
            }
        }
    }
}
