/*
 * Gives every voice fragment one set-up order inside onCreateView and a loading dialog it can
 * show, re-label and dismiss. Subclasses supply the layout and the three set-up steps. The dialog
 * is built on first use and reused after that.
 */
package com.youdao.ydvoicetranslator.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.ydmaterial.YDLoadingDialog;

/**
 * Base of the voice screens' fragments: inflates getLayoutId(), then reads the intent, binds the
 * views and sets the listeners; holds one loading dialog.
 */
public abstract class VoiceBaseFragment extends Fragment {

    private YDLoadingDialog mLoadingDialog;

    protected abstract int getLayoutId();

    protected abstract void readIntent();

    protected abstract void initViews(Bundle savedInstanceState, View rootView);

    protected abstract void setListeners();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the view is only returned here, and the fragment manager adds it
        // to the container.
        View rootView = inflater.inflate(getLayoutId(), container, false);
        // readIntent runs before initViews, so initViews can use any fields that readIntent sets.
        // Listeners are attached last, once the views exist.
        readIntent();
        initViews(savedInstanceState, rootView);
        setListeners();
        return rootView;
    }

    protected void showLoadingDialog(int resId) {
        // Built once with the hosting activity, so the first call needs the fragment to be
        // attached. Later calls only change the text and show the same dialog again.
        if (mLoadingDialog == null) {
            mLoadingDialog = new YDLoadingDialog(getActivity());
        }
        mLoadingDialog.setLoadingText(resId);
        mLoadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        // Before any show there is no dialog, and this call does nothing.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    protected boolean isLoadingDialogShowing() {
        return mLoadingDialog != null && mLoadingDialog.isShowing();
    }
}
