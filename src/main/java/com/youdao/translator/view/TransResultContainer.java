/*
 * Card showing one extended translation section. The title is chosen from the runtime type of the
 * ExtTransResult, the body view is built by the result itself, and the caller supplies the click
 * handler for the "view more" footer.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.data.Cen21DictField;
import com.youdao.translator.data.CollinsDictField;
import com.youdao.translator.data.ExtTransResult;
import com.youdao.translator.data.NetTransField;
import com.youdao.translator.data.RefSentenceField;

public class TransResultContainer extends LinearLayout {

    private WebView mContentView;
    private View mContainer;

    public TransResultContainer(Context context) {
        super(context);
        initControls();
    }

    public TransResultContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    public TransResultContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControls();
    }

    private void initControls() {
        // Sets full-width, content-height params on the container itself.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // With a non-null root, View.inflate attaches the layout to this view and returns the
        // root, so mContainer is this container.
        mContainer = View.inflate(getContext(), R.layout.view_trans_result_container, this);
    }

    /**
     * Each call appends another body view while the title is replaced. A type matching none of the
     * four keeps the layout's title. The checks run in order, so the first matching type wins. A
     * null content throws at newDisplayView.
     */
    public void setContent(ExtTransResult content) {
        LinearLayout layout = (LinearLayout) mContainer.findViewById(R.id.lv_content);

        //set title
        TextView title = (TextView) mContainer.findViewById(R.id.tv_content_title);
        if (content instanceof CollinsDictField) {
            title.setText(R.string.collins_dict);

        } else if (content instanceof Cen21DictField) {
            title.setText(R.string.cen21_dict);

        } else if (content instanceof NetTransField) {
            title.setText(R.string.net_translation);

        } else if (content instanceof RefSentenceField) {
            title.setText(R.string.example_sentence);
        }

        //set content
        View contentView = content.newDisplayView(getContext(), true);
        layout.addView(contentView);
    }

    /**
     * Attaches the caller's click handler to the "view more" footer.
     */
    public void setFooterListener(View.OnClickListener onClickListener) {
        mContainer.findViewById(R.id.tv_view_more).setOnClickListener(onClickListener);
    }
}
