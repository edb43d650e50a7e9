/*
 * Builds and shows a bottom-anchored, full-width dialog whose grid lists share platforms. Each
 * name from the share_platforms string array is paired with the icon at the same index in ICONS.
 * Tapping an item dismisses the dialog and reports the item's position to the listener. The cancel
 * text and touches outside the sheet only dismiss it. The returned dialog is already showing.
 */
package com.youdao.sharesdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.sharesdk.listener.OnSharePlatformListener;
import com.youdao.ydaccountshare.R;

/**
 * Share picker: a sheet at the bottom of the screen with one item per platform. The item's
 * position is the platform code of ShareConsts.
 */
public class ShareAlert {
    /**
     * The order must match the share_platforms array entry for entry. Both are read by the same
     * position, and that position is what the listener receives.
     */
    private static final int[] ICONS = {
            R.drawable.sns_yixin_icon, R.drawable.sns_yixin_timeline_icon,
            R.drawable.sns_weixin_icon, R.drawable.sns_weixin_timeline_icon,
            R.drawable.sns_sina_icon, R.drawable.sns_qqfriends_icon,
            R.drawable.sns_qzone_icon, R.drawable.sns_others_icon};

    private static ShareAlert instance;

    /**
     * The instance has no fields, so every showAlert call builds an independent dialog.
     */
    public static synchronized ShareAlert getInstance() {
        if (instance == null) {
            instance = new ShareAlert();
        }
        return instance;
    }

    public Dialog showAlert(final Activity activity, final OnSharePlatformListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.MMTheme_DataSheet);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.alert_dialog_menu_layout, null);
        final String[] names = activity.getResources().getStringArray(R.array.share_platforms);
        GridView grid = (GridView) layout.findViewById(R.id.grid_content);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Taking the shorter length keeps getView from indexing past either array; for
                // example, 8 icons and 9 names show 8 items.
                return Math.min(names.length, ICONS.length);
            }

            @Override
            public Object getItem(int position) {
                return names[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled item view when the grid offers one, then rebinds its icon and
                // name for the new position.
                View item = convertView != null ? convertView
                        : inflater.inflate(R.layout.adapter_alert_item, parent, false);
                ((ImageView) item.findViewById(R.id.im_icon)).setImageResource(ICONS[position]);
                ((TextView) item.findViewById(R.id.tv_name)).setText(names[position]);
                return item;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the callback, so the listener runs with the sheet
                // already closing and may open another screen.
                dialog.dismiss();
                if (listener != null) {
                    listener.onSharePlatformClick(position);
                }
            }
        });
        layout.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        // Window attributes are set after setContentView and before show, so the sheet opens
        // docked to the bottom and stretched across the screen.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.show();
        return dialog;
    }
}
