/*
 * Drives each fragment's setup. onAttach keeps the host as a BaseActivity, and onCreateView builds
 * the view only on its first call and reuses it afterwards. Subclasses supply the layout id and
 * three setup steps, which run once, in a fixed order, after field injection. The loading-dialog
 * calls go to the host while it is set.
 */
package com.youdao.translator.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.listeners.OnLoadingViewListener;

/**
 * Base of the app's fragments: inflates getLayoutId() once, fills the @ViewId fields, then runs
 * readIntent, initControls and setListeners. Loading dialogs are the host activity's.
 */
public abstract class BaseFragment extends Fragment implements OnLoadingViewListener {

    protected BaseActivity mActivity;

    protected View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host is not a BaseActivity, so these
        // fragments work only under such activities.
        mActivity = (BaseActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept across view destruction. A later call, for example after coming back
        // from the back stack, skips inflation and setup and only detaches the old view from its
        // former parent, because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            // Injection runs first, so the setup steps already see the filled @ViewId fields.
            Injector.inject(this, rootView);
            readIntent();
            // savedInstanceState reaches initControls only on the first creation. Later calls
            // never run initControls again.
            initControls(savedInstanceState);
            setListeners();
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    protected abstract int getLayoutId();

    protected abstract void readIntent();

    protected abstract void initControls(Bundle savedInstanceState);

    protected abstract void setListeners();

    @Override
    public void showLoadingDialog() {
        // mActivity is null before onAttach, and in that case the call is ignored.
        if (mActivity != null) {
            mActivity.showLoadingDialog();
        }
    }

    @Override
    public void showLoadingDialog(String msg) {
        if (mActivity != null) {
            mActivity.showLoadingDialog(msg);
        }
    }

    @Override
    public void dismissLoadingDialog() {
        if (mActivity != null) {
            mActivity.dismissLoadingDialog();
        }
    }
}
