/*
 * Drop-down popup listing a SelectionModel's items, each with a name and an optional icon. The
 * constructor inflates the list, binds the adapter and hands this popup to the item listener so a
 * row click dismisses it. The popup is focusable and outside-touchable, so touching elsewhere
 * closes it. Subclasses of OnSelectionItemClickListener keep that dismissal only if they call
 * super.onItemClick.
 */
package com.youdao.translator.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.youdao.ocr.utils.Util;
import com.youdao.translator.R;
import com.youdao.translator.data.SelectionModel;

public class SelectionPopupWindow extends PopupWindow {

    public SelectionPopupWindow(Activity context, SelectionModel itemModel, OnSelectionItemClickListener itemlistener) {
        super(context);

        View view = context.getLayoutInflater().inflate(R.layout.view_dropdown_list, null);
        ListView dropList = (ListView) view.findViewById(R.id.drop_down_list);

        dropList.setAdapter(new SelectionAdapter(context.getLayoutInflater(), itemModel));

        // With a null listener the rows are shown but clicks do nothing.
        if (itemlistener != null) {
            itemlistener.setPopupWindow(this);
            dropList.setOnItemClickListener(itemlistener);
        }

        setContentView(view);
        // The default width is 130 dp converted to pixels. setPopupWidth can replace it before
        // showing.
        setWidth(Util.dip2px(context, 130));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background, here fully transparent, lets outside touches dismiss the popup on
        // older platform versions.
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setPopupWidth(int width) {
        setWidth(width);
    }

    public void setPopupHeight(int height) {
        setHeight(height);
    }

    public static class OnSelectionItemClickListener implements AdapterView.OnItemClickListener {

        private SelectionPopupWindow popupWindow;

        public void setPopupWindow(SelectionPopupWindow popupWindow) {
            this.popupWindow = popupWindow;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // popupWindow is set only when this listener was passed to the popup's constructor.
            // Used alone it is null here.
            popupWindow.dismiss();
        }
    }

    private class SelectionAdapter extends BaseAdapter {
        private SelectionModel mItemModel;

        private LayoutInflater inflater;

        public SelectionAdapter(LayoutInflater layoutInflater, SelectionModel itemModel) {
            this.inflater = layoutInflater;
            mItemModel = itemModel;
        }

        @Override
        public int getCount() {
            return mItemModel.getItems().size();
        }

        @Override
        public Object getItem(int position) {
            return mItemModel.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View view = inflater.inflate(R.layout.adapter_dropdown_item, null);

            ImageView imageView = (ImageView) view.findViewById(R.id.im_item_index);
            TextView nameView = (TextView) view.findViewById(R.id.tv_select_text);

            SelectionModel.SelectionItem item = mItemModel.getItems().get(position);

            // -1 means the item has no icon
            if (item.drawable != -1)
                imageView.setImageResource(item.drawable);

            nameView.setText(item.name);

            return view;
        }
    }
}
