/*
 * Manages offline translation packages. The package list is fetched on a worker thread, and each
 * row then shows the size, progress, paused or installed state along with one action button. The
 * adapter is registered with DownloadInfoManager while the screen lives and is cleared in
 * onDestroy. Download messages arrive at a main-looper Handler that moves a package between the
 * adapter's states; an unpacked package is marked installed and flagged present in
 * TransEngine.TRANS_PKG_EXIST_ARRAY. Each package's starting state comes from its folders on disk
 * and from whether the database holds a download record for it.
 */
package com.youdao.translator.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.TranslatorApplication;
import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.common.http.offlinedownload.DownloadQueueManager;
import com.youdao.translator.common.http.offlinedownload.HttpDownloadConnection;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.data.OfflinePackageData;
import com.youdao.translator.data.OfflinePackageInfo;
import com.youdao.translator.data.offline.DownloadInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline translation packages: lists them from the server, downloads one with its progress,
 * pauses and resumes it, and shows it installed once unpacked.
 */
public class OfflineDataDownloadActivity extends BaseActivity {

    /** Packages in the order of TransEngine.TRANS_PKG_EXIST_ARRAY, two slots each. */
    private static final String[] PKG_NAMES = {"ce", "cj", "ck", "cf", "cr", "cs"};

    @ViewId(R.id.lv_offline_packages)
    private ListView packageListView;

    private OfflinePackageAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_offline_data_download;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.offline_pkg_download);
        adapter = new OfflinePackageAdapter(this);
        packageListView.setAdapter(adapter);
        // Registered so the download side can reach the list, and cleared in onDestroy so it does
        // not keep a finished screen's adapter.
        DownloadInfoManager.getInstance().setAdapter(adapter);
        queryPackages();
    }

    @Override
    protected void setListeners() {
    }

    @Override
    protected void onDestroy() {
        DownloadInfoManager.getInstance().setAdapter(null);
        super.onDestroy();
    }

    private void queryPackages() {
        showLoadingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking network call, so it runs off the UI thread; its result is applied
                // back on the UI thread.
                final OfflinePackageInfo info = HttpRequester.queryOfflinePackageList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed whatever the outcome.
                        dismissLoadingDialog();
                        // When the info or its list is missing, a toast is shown and the list
                        // stays empty.
                        if (info == null || info.getList() == null) {
                            Toaster.toast(OfflineDataDownloadActivity.this, R.string.offline_list_fail);
                            return;
                        }
                        adapter.setData(info);
                    }
                });
            }
        }).start();
    }

    /** Sets the two package flags of a package name such as "cj" (Chinese-Japanese both ways). */
    public static void updatePkgExistArray(String pkg, boolean exist) {
        // Name index i maps to flags 2i and 2i+1; for example, "cj" at index 1 sets flags 2 and 3.
        // An unknown name changes nothing.
        for (int i = 0; i < PKG_NAMES.length; i++) {
            if (PKG_NAMES[i].equals(pkg)) {
                TransEngine.TRANS_PKG_EXIST_ARRAY[i * 2] = exist;
                TransEngine.TRANS_PKG_EXIST_ARRAY[i * 2 + 1] = exist;
            }
        }
    }

    /** "ce.zip" gives "ce". */
    private static String pkgName(String file) {
        // Cuts at the last dot, so "a.b.zip" gives "a.b"; a name without a dot is returned whole.
        return file.indexOf('.') < 0 ? file : file.substring(0, file.lastIndexOf('.'));
    }

    /** Installed when both direction folders of the package are in the data folder. */
    public static boolean isInstalled(String file) {
        String name = pkgName(file);
        // Only two-letter names are checked, and the second letter gives both folder names; for
        // example, "cj" needs c2j and j2c.
        if (name.length() != 2) {
            return false;
        }
        String dataPath = PathUtils.transDataPath();
        return new File(dataPath, "c2" + name.charAt(1)).isDirectory()
                && new File(dataPath, name.charAt(1) + "2c").isDirectory();
    }

    public static class OfflinePackageAdapter extends BaseAdapter {
        static final int STATE_NONE = 0;
        static final int STATE_DOWNLOADING = 1;
        static final int STATE_PAUSED = 2;
        static final int STATE_INSTALLED = 3;

        private final Context context;
        private final List<OfflinePackageData> packages = new ArrayList<OfflinePackageData>();
        /**
         * Keyed by the file name sent by the server, and a missing key reads as STATE_NONE.
         */
        private final Map<String, Integer> states = new HashMap<String, Integer>();
        /**
         * Last percent per file. It is kept after a pause, so a resumed row shows the old value
         * until new progress arrives.
         */
        private final Map<String, Integer> progress = new HashMap<String, Integer>();
        private String downUrl;

        /** Download messages: -1 failure, 0 start, 1 "file:percent", 2 downloaded, 3 unpacked, 4 unpack error, 5 paused. */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // For message 1, obj is "file:percent" and the file is everything before the last
                // colon, so "ce.zip:42" gives ce.zip and 42. For every other message, obj is the
                // file name itself.
                String obj = String.valueOf(msg.obj);
                String file = msg.what == 1 ? obj.substring(0, obj.lastIndexOf(':')) : obj;
                // Message 2 changes no state, so the row stays downloading until message 3 arrives
                // after unpacking.
                switch (msg.what) {
                    case 0:
                        states.put(file, STATE_DOWNLOADING);
                        break;
                    case 1:
                        progress.put(file, Integer.parseInt(obj.substring(obj.lastIndexOf(':') + 1)));
                        break;
                    case 3:
                        updatePkgExistArray(pkgName(file), true);
                        states.put(file, STATE_INSTALLED);
                        break;
                    case 5:
                        states.put(file, STATE_PAUSED);
                        break;
                    case -1:
                    // A download failure and an unpack error both leave the package paused, so its
                    // button offers resume.
                    case 4:
                        states.put(file, STATE_PAUSED);
                        Toaster.toast(context, R.string.offline_download_fail);
                        break;
                    default:
                        break;
                }
                // Every message redraws the list.
                notifyDataSetChanged();
            }
        };

        public OfflinePackageAdapter(Context context) {
            this.context = context;
        }

        public void setData(OfflinePackageInfo info) {
            // Replaces the package list, while states from earlier calls stay in the map.
            downUrl = info.getDownUrl();
            packages.clear();
            packages.addAll(info.getList());
            for (OfflinePackageData data : packages) {
                String file = data.getFile();
                // A package installed on disk wins over a stored download record. A record without
                // an install is shown as paused.
                if (isInstalled(file)) {
                    states.put(file, STATE_INSTALLED);
                } else if (!TranslatorApplication.getInstance().getSQLiteDao().hasNoInfo(file)) {
                    states.put(file, STATE_PAUSED);
                } else {
                    states.put(file, STATE_NONE);
                }
            }
            notifyDataSetChanged();
        }

        public int getState(String file) {
            Integer state = states.get(file);
            return state == null ? STATE_NONE : state;
        }

        public void download(String file) {
            // The state is set before the connection starts, so the row shows pause at once; the
            // connection then reports through handler.
            states.put(file, STATE_DOWNLOADING);
            new HttpDownloadConnection(context, handler, HttpDownloadConnection.DOWNLOAD_OFFLINE_DATA)
                    .create(file, downUrl, "");
            notifyDataSetChanged();
        }

        public void pause(String file) {
            // The row's state changes only when the handler later receives a pause or failure
            // message.
            DownloadQueueManager.getInstance().pause(file);
        }

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public OfflinePackageData getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every branch below sets both texts again.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.offline_package_item, parent, false);
            final OfflinePackageData data = getItem(position);
            final String file = data.getFile();
            ((TextView) view.findViewById(R.id.tv_package_name)).setText(data.getDesc());
            TextView stateView = (TextView) view.findViewById(R.id.tv_package_state);
            Button action = (Button) view.findViewById(R.id.btn_package_action);
            // Reset for recycled rows, because the installed branch disables the button.
            action.setEnabled(true);
            switch (getState(file)) {
                case STATE_DOWNLOADING:
                    Integer percent = progress.get(file);
                    stateView.setText(context.getString(R.string.offline_downloading, percent == null ? 0 : percent));
                    action.setText(R.string.offline_pause);
                    break;
                case STATE_PAUSED:
                    stateView.setText(R.string.offline_paused);
                    action.setText(R.string.offline_resume);
                    break;
                case STATE_INSTALLED:
                    stateView.setText(R.string.offline_installed);
                    action.setText(R.string.offline_installed);
                    action.setEnabled(false);
                    break;
                default:
                    // The size in bytes is shown in megabytes with one decimal; for example,
                    // 5,242,880 gives 5.0M.
                    stateView.setText(String.format("%.1fM", data.getSize() / 1024f / 1024f));
                    action.setText(R.string.offline_download);
                    break;
            }
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read at click time, not when the row was bound. Downloading
                    // pauses the package, and paused or new starts the download; installed rows
                    // never get here because their button is disabled.
                    if (getState(file) == STATE_DOWNLOADING) {
                        pause(file);
                    } else {
                        download(file);
                    }
                }
            });
            return view;
        }
    }
}
