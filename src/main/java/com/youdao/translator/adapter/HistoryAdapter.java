/*
 * Binds a list of history pairs to rows that show the original text and its translation, each
 * trimmed of surrounding whitespace. The adapter keeps the list passed by the caller rather than
 * its own, so edits the caller makes appear after updateAll or update. Rows are recycled through a
 * ViewHolder stored in each view's tag.
 */
package com.youdao.translator.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.data.HistoryPair;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list.
     */
    private List<HistoryPair> mHistories = new ArrayList<>();

    public HistoryAdapter(LayoutInflater inflater, List<HistoryPair> data) {
        this.inflater = inflater;
        this.mHistories = data;
    }

    @Override
    public int getCount() {
        return mHistories.size();
    }

    @Override
    public Object getItem(int position) {
        return mHistories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it does not stay with an item when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.history_item, null);

            holder.originalText = (TextView) convertView.
                    findViewById(R.id.history_item_text);
            holder.transResultText = (TextView) convertView.
                    findViewById(R.id.history_item_trans_result);

            // The holder is stored in the tag so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.originalText.setText(mHistories.get(position).getOrigin().trim());
        holder.transResultText.setText(mHistories.get(position).getTrans().trim());

        return convertView;
    }

    public void updateAll() {
        notifyDataSetChanged();
    }

    public void update() {
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView originalText;
        private TextView transResultText;
    }
}
