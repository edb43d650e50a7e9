/*
 * Builds a popup holding a ListView that shows language entries two per row, and can show the
 * first entry as a full-width header. When the header is shown, that entry is removed from the
 * caller's list, so the adapter only sees the rest. Clicks on the header, a left cell or a right
 * cell all go to the listener with an index counted over the list as it was before that removal,
 * so the header is 0. The listener is bound to this popup before any view is built, because the
 * default handler dismisses the popup through that back-reference.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.R;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.model.LanguageMenuItem;

import java.util.List;

/**
 * PopupWindow for selecting a language, shown as a two-column list.
 */
public class LanguageSelectPopupWindow extends PopupWindow {
    /**
     * Never null once the constructor has run, because initListener substitutes a default instance
     * when none is given.
     */
    private LanguageItemSelectedListener mListener;
    /**
     * Read by the adapter's click handlers to shift reported indices by one, making room for the
     * header at index 0.
     */
    private boolean isShowHeader = false;

    public LanguageSelectPopupWindow(Context context,
                                     List<LanguageMenuItem> menuList, boolean isShowHeader,
                                     LanguageItemSelectedListener listener) {
        super(context);
        // Must run before the header and rows are built, since their click handlers call through
        // mListener.
        initListener(listener);
        this.isShowHeader = isShowHeader;
        ListView dropList = new ListView(context);

        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        if (isShowHeader) {
            initHeaderView(context, dropList, menuList);
        }


        dropList.setAdapter(new LanguageSelectionAdapter(context, menuList));
        dropList.setDivider(new ColorDrawable(0xFFDADADA));
        // The divider is half a density-independent pixel, converted to pixels for this context.
        dropList.setDividerHeight(Utils.dip2px(context, 0.5f));
        setContentView(dropList);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Set an empty drawable as the content background to avoid weird shadow
        // under the content view.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Being focusable lets the popup take key events such as back.
        setFocusable(true);

        // Cancel when outside touched.
        setOutsideTouchable(true);
    }

    /**
     * Stores the given listener, or a default that only dismisses. In both cases it gives the
     * listener a reference to this popup. One listener instance shared by two popups would point
     * at the last one built.
     */
    private void initListener(LanguageItemSelectedListener listener) {
        if (listener != null) {
            mListener = listener;
            mListener.setPopupWindow(this);

        } else {
            mListener = new LanguageItemSelectedListener();
            mListener.setPopupWindow(this);
        }
    }

    /**
     * Callers subclass this to react to a choice. An override that does not call super leaves the
     * popup open, because dismissing happens only here.
     */
    public static class LanguageItemSelectedListener {
        private LanguageSelectPopupWindow popupWindow;

        private void setPopupWindow(LanguageSelectPopupWindow popupWindow) {
            this.popupWindow = popupWindow;
        }

        /**
         * With a header, position 0 is the header entry and list entries start at 1; without one,
         * position is the list index.
         */
        public void onLanguageItemSelected(int position) {
            popupWindow.dismiss();
        }

    }

    /**
     * Each row pairs consecutive list entries: row r shows index 2r on the left and 2r+1 on the
     * right.
     */
    private class LanguageSelectionAdapter extends BaseAdapter {
        private List<LanguageMenuItem> itemList;
        private Context mContext;

        public LanguageSelectionAdapter(Context context, List<LanguageMenuItem> list) {
            mContext = context;
            itemList = list;
        }

        @Override
        public int getCount() {
            // Rows needed for pairs, rounded up: 5 entries give (5+1)/2 = 3 rows, and the last row
            // has only a left cell.
            return (itemList.size() + 1) / 2;
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh view is inflated on every call and convertView is ignored, so each
            // visibility change starts from the layout defaults. That is why the offline markers
            // are only ever hidden here.
            View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_dropdown_item_2, null);
            final ImageView imageViewLeft = (ImageView) view.findViewById(R.id.im_item_index_left);
            TextView nameViewLeft = (TextView) view.findViewById(R.id.tv_select_text_left);
            ImageView offlineLeftView = (ImageView) view.findViewById(R.id.im_lang_offline_left);
            RelativeLayout leftLayout = (RelativeLayout) view.findViewById(R.id.left_layout);
            final ImageView imageViewRight = (ImageView) view.findViewById(R.id.im_item_index_right);
            final TextView nameViewRight = (TextView) view.findViewById(R.id.tv_select_text_right);
            final ImageView offlineRightView = (ImageView) view.findViewById(R.id.im_lang_offline_right);
            RelativeLayout rightLayout = (RelativeLayout) view.findViewById(R.id.right_layout);

            nameViewLeft.setText(itemList.get(position * 2).getName());
            // The offline marker is hidden when the flag at this entry's index in the adapter list
            // is false.
            if (!TransEngine.TRANS_PKG_EXIST_ARRAY[position * 2]) {
                offlineLeftView.setVisibility(View.GONE);
            }
            if (itemList.get(position * 2).isSelected()) {
                nameViewLeft.setTextColor(mContext.getResources().getColor(R.color.language_list_text_selected));
                imageViewLeft.setVisibility(View.VISIBLE);
            } else {
                nameViewLeft.setTextColor(mContext.getResources().getColor(R.color.language_list_text_normal));
                imageViewLeft.setVisibility(View.GONE);
            }
            // Shifted by one when the header took index 0. For example, row 1's left entry is list
            // index 2 and is reported as 3.
            final int selectLeftPosition;
            if (isShowHeader) {
                selectLeftPosition = position * 2 + 1;
            } else {
                selectLeftPosition = position * 2;
            }

            leftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onLanguageItemSelected(selectLeftPosition);
                    }
                }
            });

            // With an odd count the last row has no partner. For example, 5 entries in row 2 check
            // index 5, which is at least 5, so the right cell is hidden.
            if (position * 2 + 1 >= itemList.size() || itemList.get(position * 2 + 1).getName().equals("")) {
                rightLayout.setVisibility(View.GONE);
            } else {
                rightLayout.setVisibility(View.VISIBLE);
                nameViewRight.setText(itemList.get(position * 2 + 1).getName());
                if (!TransEngine.TRANS_PKG_EXIST_ARRAY[position * 2 + 1]) {
                    offlineRightView.setVisibility(View.GONE);
                }
                if (itemList.get(position * 2 + 1).isSelected()) {
                    nameViewRight.setTextColor(mContext.getResources().getColor(R.color.language_list_text_selected));
                    imageViewRight.setVisibility(View.VISIBLE);
                } else {
                    nameViewRight.setTextColor(mContext.getResources().getColor(R.color.language_list_text_normal));
                    imageViewRight.setVisibility(View.GONE);
                }
                // Same shift as the left cell: row 1's right entry (list index 3) is reported as 4
                // when a header is shown.
                final int selectRightPosition;
                if (isShowHeader) {
                    selectRightPosition = position * 2 + 2;
                } else {
                    selectRightPosition = position * 2 + 1;
                }
                rightLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onLanguageItemSelected(selectRightPosition);
                        }
                    }
                });
            }
            return view;

        }
    }

    /**
     * Needs a non-empty list. It renders entry 0 as the header, then removes it from the caller's
     * list so it does not also appear in a row, and reports clicks on it as position 0.
     */
    private void initHeaderView(Context context, ListView dropList, List<LanguageMenuItem> menuList) {
        View view = LayoutInflater.from(context).inflate(R.layout.header_language_selecton, dropList, false);
        final TextView selectView = (TextView) view.findViewById(R.id.tv_select_text);
        final ImageView imageView = (ImageView) view.findViewById(R.id.im_item_index);
        selectView.setText(menuList.get(0).getName());
        if (menuList.get(0).isSelected()) {
            selectView.setTextColor(context.getResources().getColor(R.color.language_list_text_selected));
            imageView.setVisibility(View.VISIBLE);
        } else {
            selectView.setTextColor(context.getResources().getColor(R.color.language_list_text_normal));
            imageView.setVisibility(View.GONE);
        }
        dropList.addHeaderView(view);
        menuList.remove(0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLanguageItemSelected(0);
                }
            }
        });
    }
}
