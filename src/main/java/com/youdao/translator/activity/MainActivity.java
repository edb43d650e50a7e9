/*
 * Hosts the translator's home screen. initControls wires the drawer toggle, the language top bar,
 * the two-page pager and the menu fragment, starts loading offline data, and defers the launching
 * intent until the pager has laid out. The page listener switches the camera preview and the top
 * bar's mode for each page. handleIntent, transWords and onLanguageChanged drive MainFragment's
 * translation. Three tasks prepare the offline data, and a main-thread handler clears
 * isLoadingData and the loading dialog when the last one ends.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.tasks.YTask;
import com.youdao.translator.common.tasks.YTaskRunner;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.fragments.CameraFragment;
import com.youdao.translator.fragments.MainFragment;
import com.youdao.translator.fragments.MenuSettingFragment;
import com.youdao.translator.tasks.CopyFileTask;
import com.youdao.translator.tasks.UnzipTransDataTask;
import com.youdao.translator.view.TopBarView;

/**
 * Home screen: the text page (MainFragment) and the camera page (CameraFragment) in a ViewPager
 * under the shared language bar, with MenuSettingFragment as the side menu.
 */
public class MainActivity extends BaseActivity implements TopBarView.OnLanguageChangeListener {

    /**
     * Compared with both the "func" extra and the path of a deep-link Uri. A match translates the
     * text instead of only filling the input box.
     */
    public static final String FUNC_TRANS = "/trans";
    /**
     * Request code for settings; a RESULT_OK answer to it reloads the history list.
     */
    private static final int REQUEST_SETTING = 100;
    private static final int PAGE_TEXT = 0;
    private static final int PAGE_CAMERA = 1;
    /**
     * Task ids, which the handler reads from msg.arg2 to tell which task a message is about. Only
     * the end of ID_LOAD_DATA counts as finished loading.
     */
    private static final int ID_COPY_FILE = 1;
    private static final int ID_UNZIP_DATA = 2;
    private static final int ID_LOAD_DATA = 3;

    @ViewId(R.id.drawer_layout)
    private DrawerLayout drawerLayout;
    @ViewId(R.id.view_top_bar)
    private TopBarView topBarView;
    @ViewId(R.id.view_pager)
    private ViewPager viewPager;

    private MainFragment mainFragment;
    private CameraFragment cameraFragment;
    /**
     * True from loadData until the load task reports its end; callers read it through
     * isLoadingData().
     */
    private boolean isLoadingData = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        // The title is hidden so the top bar view fills the toolbar. The toggle is synced after
        // being added, so the drawer icon matches the drawer's current state.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.menu_open, R.string.menu_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // The bar starts in text mode, matching page 0, which is shown first.
        topBarView.setActivity(this);
        topBarView.setListener(this);
        topBarView.setMain(true);
        topBarView.setSelectedLanguage(true);

        mainFragment = MainFragment.newInstance();
        cameraFragment = CameraFragment.newInstance();
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Called only when the pager has no fragment for a position. On a restore,
                // instantiateItem replaces these fields with the restored fragments.
                return position == PAGE_TEXT ? mainFragment : cameraFragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // after a restore the pager hands back the restored pages instead of calling getItem
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (position == PAGE_TEXT) {
                    mainFragment = (MainFragment) fragment;
                } else {
                    cameraFragment = (CameraFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // commitNow attaches the menu synchronously, so it exists before loadData runs and before
        // the deferred intent handling.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_menu_container, MenuSettingFragment.newInstance())
                .commitNow();
        loadData();
        // the first start (through the guide) unpacks the offline data: wait for it as the old splash did
        if (getIntent().getBooleanExtra("from_guide_experience", false)) {
            // The dialog stays up until mTaskHandler sees the load task's end message.
            showLoadingDialog();
        }
        // the pages' views exist only after the pager's first layout
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                handleIntent(getIntent());
            }
        });
    }

    @Override
    protected void setListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Leaving the camera page stops its preview and returns the bar to text mode.
                // Entering the camera page first hides the history list.
                if (position == PAGE_TEXT) {
                    cameraFragment.stopPreview();
                    topBarView.setMain(true);
                    topBarView.setSelectedLanguage(true);
                } else {
                    mainFragment.hideHistories();
                    topBarView.setMain(false);
                    topBarView.setSelectedLanguage(false);
                    // the camera page opens on photo translation
                    cameraFragment.showImageTransOption();
                    cameraFragment.startPreview();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the language pickers change the languages while this screen waits behind them
        topBarView.setSelectedLanguage(viewPager.getCurrentItem() == PAGE_TEXT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * "input" alone fills the input box; with func "/trans" (or the ydtranslator://.../trans
     * link) the languages are set and the text is translated.
     */
    private void handleIntent(Intent intent) {
        String input = intent.getStringExtra("input");
        String from = intent.getStringExtra("from");
        String to = intent.getStringExtra("to");
        String func = intent.getStringExtra("func");
        Uri uri = intent.getData();
        // A hierarchical data Uri overrides all four extras: text, from and to come from its
        // query, and func comes from its path. For example, ".../trans?text=hi" gives input "hi"
        // and func "/trans".
        if (uri != null && uri.isHierarchical()) {
            input = uri.getQueryParameter("text");
            from = uri.getQueryParameter("from");
            to = uri.getQueryParameter("to");
            func = uri.getPath();
        }
        // Nothing happens without text, even when func asks for a translation.
        if (TextUtils.isEmpty(input)) {
            return;
        }
        if (FUNC_TRANS.equals(func)) {
            transWords(input, from, to);
        } else {
            // Otherwise the text page is shown and the text is only placed in the input box,
            // without translating.
            viewPager.setCurrentItem(PAGE_TEXT);
            mainFragment.setEditText(input);
        }
    }

    public TopBarView getTopBarView() {
        return topBarView;
    }

    public boolean isLoadingData() {
        return isLoadingData;
    }

    /**
     * Menu entries: 0 SMS, 1 manual translation, 2 offline packages, 3 more settings,
     * 4 satisfaction survey, 5 feedback, 6 share the app.
     */
    public void startNewActivity(int code) {
        // Unknown codes are ignored; only settings is started for a result.
        switch (code) {
            case 0:
                IntentManager.startSmsTransActivity(this, null);
                break;
            case 1:
                IntentManager.startManualTransActivity(this);
                break;
            case 2:
                IntentManager.startOfflineLangActivity(this);
                break;
            case 3:
                IntentManager.startSettingActivity(this, REQUEST_SETTING);
                break;
            case 4:
                IntentManager.startNPSActivity(this);
                break;
            case 5:
                IntentManager.startFeedbackActivity(this);
                break;
            case 6:
                IntentManager.startShareActivity(this);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds MainFragment's history list, for example after settings answer RESULT_OK.
     */
    public void updateHistories() {
        mainFragment.initHistoryList();
    }

    public void transWords(String word, String from, String to) {
        // The languages are changed and stored only when both from and to are non-empty; otherwise
        // the current pair is kept.
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            LanguageSelectData.setTransLangFrom(from);
            LanguageSelectData.setTransLangTo(to);
            LanguageUtils.storeSelectedLang();
        }
        // Closes the menu and switches to the text page with the bar in text mode before
        // translating, so the result appears on the visible page.
        drawerLayout.closeDrawer(GravityCompat.START);
        viewPager.setCurrentItem(PAGE_TEXT);
        topBarView.setMain(true);
        topBarView.setSelectedLanguage(true);
        mainFragment.transSelectedWords(word);
        // The language direction is saved after each translation request made here.
        mainFragment.saveLanguageDirection();
    }

    @Override
    public boolean isChangeAvailable() {
        // The top bar may always change languages on this screen.
        return true;
    }

    @Override
    public void onLanguageChanged() {
        // A language change re-runs the translation only on the text page; on the camera page
        // nothing is done here.
        if (viewPager.getCurrentItem() == PAGE_TEXT) {
            topBarView.setSelectedLanguage(true);
            mainFragment.transResult();
            mainFragment.saveLanguageDirection();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTING && resultCode == RESULT_OK) {
            updateHistories();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded to the camera fragment.
        cameraFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back steps out in order: close the drawer, leave the camera page, then hide the history
        // list. The activity handles Back itself only when hideHistories reports there was nothing
        // to hide.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (viewPager.getCurrentItem() == PAGE_CAMERA) {
            viewPager.setCurrentItem(PAGE_TEXT);
        } else if (!mainFragment.hideHistories()) {
            super.onBackPressed();
        }
    }

    /**
     * Copies and unzips the offline translation data, then loads the offline engine;
     * isLoadingData() is true until the last task ends.
     */
    private void loadData() {
        // Set before the tasks start, so isLoadingData() is already true while they run.
        isLoadingData = true;
        // First time means the translation data is not ready yet; CopyFileTask receives this flag.
        boolean isFirstTime = !PathUtils.transDataReady();
        UnzipTransDataTask unzipTask = new UnzipTransDataTask(ID_UNZIP_DATA);
        unzipTask.setLibDirectory(PathUtils.dataPath());
        // The tasks are listed as copy, then unzip into the data path, then load the engine from
        // the unpacked data.
        YTask[] tasks = {new CopyFileTask(this, ID_COPY_FILE, isFirstTime), unzipTask,
                new YTask(ID_LOAD_DATA) {
                    @Override
                    public void run() {
                        // Initialises the offline engine from the translation data path with
                        // SELECT_ARRAY[0], then records which language packages exist.
                        TransEngine.instance().init(PathUtils.transDataPath(), LanguageSelectData.SELECT_ARRAY[0]);
                        TransEngine.initTransPkgExistArray();
                    }
                }};
        for (YTask task : tasks) {
            // Every task reports through the same main-thread handler.
            task.setHandler(mTaskHandler);
        }
        new YTaskRunner().runTaskQueue(tasks);
    }

    /**
     * Bound to the main looper, so the flag and the dialog change on the UI thread.
     */
    private final Handler mTaskHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only the load task's end message finishes loading. Messages of other kinds, and from
            // the other tasks, are ignored.
            if (msg.arg2 == ID_LOAD_DATA && msg.arg1 == YTaskRunner.TaskMsgType.TYPE_TASK_TYPE_END) {
                isLoadingData = false;
                dismissLoadingDialog();
            }
        }
    };
}
