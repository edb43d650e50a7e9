/*
 * Receives login callbacks from the account library and drives the login screen through them.
 * After single sign-on completes it shows the activity's loading dialog, and on an error it
 * dismisses that dialog and toasts the message. On success it first notifies every registered
 * observer, then fetches the app user info. It finishes the activity with RESULT_OK only when that
 * info has both an id and a nickname; otherwise, or if the request fails, it logs the account out.
 * The observers live in a static list that all instances share.
 */
package com.youdao.translator.listeners;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.http.retrofit.HttpManager;
import com.youdao.translator.common.http.retrofit.subscribers.BaseProgressSubscriber;
import com.youdao.translator.data.login.LoginUserInfo;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydmaterial.YDLoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class LoginListener implements YDLoginManager.LoginListener<String> {

    private BaseActivity mActivity;

    public LoginListener(BaseActivity activity) {
        this.mActivity = activity;
    }

    /**
     * The screens pass their own loading dialog, which is the activity's, shown and dismissed
     * through the activity.
     */
    public LoginListener(BaseActivity activity, YDLoadingDialog loadingDialog) {
        this(activity);
    }

    @Override
    public void onSSOComplete() {
        // Every UI callback checks that the activity exists and is not finishing, so a late
        // callback never touches a closing screen.
        if (null != mActivity && !mActivity.isFinishing()) {
            mActivity.showLoadingDialog(mActivity.getString(R.string.doing_login));
        }
    }

    @Override
    public void onError(LoginException e) {
        if (null != mActivity && !mActivity.isFinishing()) {
            mActivity.dismissLoadingDialog();
            Toast.makeText(mActivity, e.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess(String userCookie) {
        // Observers are notified before the activity check and before user info is fetched, so
        // they fire even when the screen is already gone or the later profile check logs the user
        // out.
        for (LoginStateListener observer : mObservers)
            observer.onLoginSuccess();
        if (null == mActivity || mActivity.isFinishing())
            return;
        BaseProgressSubscriber loginSubscriber = new BaseProgressSubscriber(new SubscriberOnNextListener<String>() {
            @Override
            public void onNext(String result) {
                LoginUserInfo.getInstance().update(result);
                // Both id and nickname must be non-empty; a profile missing either one leads to
                // logout instead of a half-filled login.
                if (TextUtils.isEmpty(LoginUserInfo.getInstance().getId()) || TextUtils.isEmpty(LoginUserInfo.getInstance().getNickname())) {
                    YDLoginManager.getInstance(mActivity).logout();
                } else {
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                }
            }
        }, mActivity) {
            @Override
            public void onError(Throwable throwable) {
                // The base error handling runs first, then the account is logged out so a failed
                // profile fetch does not leave a signed-in session.
                super.onError(throwable);
                YDLoginManager.getInstance(mActivity).logout();
            }
        };
        HttpManager.getInstance().getAppUserInfo(loginSubscriber);
    }

    /**
     * Shared by all instances and not synchronized; ArrayList keeps duplicates, so registering
     * twice notifies twice, and an observer stays referenced until it is unregistered.
     */
    private static final List<LoginStateListener> mObservers = new ArrayList<>();

    public interface LoginStateListener {
        void onLoginSuccess();
    }

    public static void registerStateObserver(LoginStateListener observer) {
        mObservers.add(observer);
    }

    public static void unregisterStateObserver(LoginStateListener observer) {
        mObservers.remove(observer);
    }

}
