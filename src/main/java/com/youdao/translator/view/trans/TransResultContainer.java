/*
 * Shows one titled section of extended translation results. It inflates a section layout into
 * itself, picks the title from the concrete result type and appends the view that the result
 * builds for display.
 */
package com.youdao.translator.view.trans;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.data.result.Cen21DictField;
import com.youdao.translator.data.result.CollinsDictField;
import com.youdao.translator.data.result.ExtTransResult;
import com.youdao.translator.data.result.NetTransField;
import com.youdao.translator.data.result.RefSentenceField;

public class TransResultContainer extends LinearLayout {

    private View mContainer;
    private WebView mContentView;

    public TransResultContainer(Context context) {
        super(context);
        initControls();
    }

    public TransResultContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    public TransResultContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControls();
    }

    private void initControls() {
        // Width matches the parent and height wraps the section content; every constructor runs
        // this.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // View.inflate with this as root returns this view, so mContainer is the container itself
        // and the lookups below search the inflated section.
        mContainer = inflate(getContext(), R.layout.view_trans_result_container, this);
    }

    public void setContent(ExtTransResult content) {
        LinearLayout llContent = (LinearLayout) mContainer.findViewById(R.id.lv_content);
        TextView tvTitle = (TextView) mContainer.findViewById(R.id.tv_content_title);
        // A result of any other type keeps whatever title the layout already has.
        if (content instanceof CollinsDictField) {
            tvTitle.setText(R.string.collins_dict);
        } else if (content instanceof Cen21DictField) {
            tvTitle.setText(R.string.cen21_dict);
        } else if (content instanceof NetTransField) {
            tvTitle.setText(R.string.net_translation);
        } else if (content instanceof RefSentenceField) {
            tvTitle.setText(R.string.example_sentence);
        }
        // Each call appends another view without clearing lv_content, so repeated calls stack
        // results. A null content passes every instanceof check and then throws here.
        View cv = content.newDisplayView(getContext(), true);
        llContent.addView(cv);
    }

    public void setFooterListener(OnClickListener onClickListener) {
        // Sets the click handler for the view-more footer; a later call replaces the earlier one.
        mContainer.findViewById(R.id.tv_view_more).setOnClickListener(onClickListener);
    }

}
