/*
 * Asks the user for a 0 to 10 recommendation score and reports it to a logging endpoint. A private
 * list adapter shows eleven rows from 10 down to 0 and remembers which row was tapped. The menu
 * action turns that row into a score and calls sendNPS, which fires a Volley string request. On
 * success a toast appears and the screen closes. With no network or a failed request, only a toast
 * appears, so the user can send again.
 */
package com.youdao.translator.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.utils.HttpClientUtils;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.ydinternet.BaseRequest;
import com.youdao.ydinternet.VolleyManager;
import com.android.volley.VolleyError;

import java.util.ArrayList;

public class NPSActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    ListView listView;

    private static final String NPS_URL = "http://fanyi.youdao.com/appapi/log?category=android&action=nps&score=%s";
    private static final String TAG = "NPSActivity";
    private HttpClientUtils.HttpApnSetting apnSetting;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nps;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.nps_tip);

        listView = (ListView) findViewById(R.id.list);
        // The adapter is attached right after creation. Its selection starts at -1, so no row is
        // marked until the user taps one.
        mScoreAdpter = new ScoreAdapter(this);
        listView.setAdapter(mScoreAdpter);
        listView.setOnItemClickListener(this);

        apnSetting = new HttpClientUtils.HttpApnSetting(this);
    }

    @Override
    protected void setListeners() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.system_browser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_open_browser) {
            // -1 means no row was chosen yet. In that case the toast asks for a choice, and
            // returning true handles the item without calling super.
            int pos = mScoreAdpter.getSelectPos();
            if (pos < 0) {
                Toast.makeText(this, getString(R.string.nps_check_msg), Toast.LENGTH_SHORT).show();
                return true;
            }
            // list runs from 10 down to 0, so convert the row to its score
            pos = 10 - pos;
            // Example: row 3, labelled 7, sends 7, and row 0 sends 10.
            sendNPS(pos);

        }
        return super.onMenuItemClick(item);
    }

    @Override
    protected void onResume() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class ScoreAdapter extends BaseAdapter {

        /**
         * Labels in display order: index 0 holds score 10 and index 10 holds score 0, which is why
         * callers convert with 10 minus the row.
         */
        private ArrayList<String> selectList = null;
        private Activity mActivity;
        private LayoutInflater inflater;
        /**
         * The selected row index, or -1 when none is selected; only setCheckState changes it.
         */
        private int activePos = -1;

        public ScoreAdapter(Activity act) {
            mActivity = act;
            inflater = act.getLayoutInflater();
            initList(act.getString(R.string.score));
        }

        private void initList(String score) {
            selectList = new ArrayList<String>();
            String item;
            // Builds eleven entries. Only the labels for 10 and 0 get an extra suffix string; the
            // others are the number followed by the score text.
            for (int i = 10; i >= 0; i--) {
                if (i == 10) {
                    item = i + score + mActivity.getString(R.string.satisfaction);
                } else if (i == 0) {
                    item = i + score + mActivity.getString(R.string.never);
                } else {
                    item = i + score;
                }
                selectList.add(item);
            }
        }

        @Override
        public int getCount() {
            return selectList.size();
        }

        @Override
        public Object getItem(int pos) {
            return selectList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row without reusing convertView. The check image gets the
            // pressed drawable only for the active row.
            View view = inflater.inflate(R.layout.nps_score_item, null);
            TextView text = (TextView) view.findViewById(R.id.nps_select_text);
            text.setText(selectList.get(pos));

            ImageView check = (ImageView) view.findViewById(R.id.nps_check_item);
            if (pos == activePos) {
                check.setBackgroundResource(R.drawable.nps_score_press);
            } else {
                check.setBackgroundResource(R.drawable.nps_score_normal);
            }

            return view;
        }

        public void setCheckState(int pos) {
            // Rows outside 0..10 are ignored, so activePos stays either -1 or a valid row.
            // notifyDataSetChanged then redraws the check marks.
            if (pos < 0 || pos > 10) {
                return;
            }
            activePos = pos;
            notifyDataSetChanged();
        }

        public int getSelectPos() {
            return activePos;
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Tapping a row only marks it; nothing is sent until the menu action.
        mScoreAdpter.setCheckState(pos);
    }

    private ScoreAdapter mScoreAdpter = null;
    protected static final int DLG_WAIT = 0x01;

    /**
     * The score fills the %s in NPS_URL, and the common agent info is appended after it.
     */
    void sendNPS(int score) {
        Stats.doEventStatistics(Stats.StatsType.action, "nps");
        // The dialog is shown before the network check, so the offline branch has to dismiss it
        // again.
        showLoadingDialog();
        if (!NetworkUtils.isNetworkAvailable(this)) {
            dismissLoadingDialog();
            Toaster.toast(this, R.string.nps_error);
        } else {
            VolleyManager.getInstance().doStringRequest(new BaseRequest() {
                @Override
                public String getURL() {
                    // Example: score 7 gives ...score=7, followed directly by the common info.
                    String url = String.format(NPS_URL, score);
                    return url + Env.agent().getCommonInfo();
                }
            }, new VolleyManager.Listener<String>() {
                @Override
                public void onSuccess(String response) {
                    dismissLoadingDialog();
                    Toaster.toast(NPSActivity.this, R.string.nps_succeed);
                    // The screen closes only after the request succeeds.
                    finish();
                }

                @Override
                public void onError(VolleyError error) {
                    dismissLoadingDialog();
                    // The screen stays open with the selection kept, so the menu action can resend
                    // the score.
                    Toaster.toast(NPSActivity.this, R.string.nps_failed);
                }
            });
        }
    }
}
