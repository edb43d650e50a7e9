/*
 * Binds the share dialog layout to a root LinearLayout and seven TextViews, each taken from a
 * fixed slot in the array that mapBindings fills. Callers get an instance from the static inflate
 * or bind methods, and bind builds one only after checking the root view's tag. The layout
 * declares no variables, so setVariable and onFieldChange always return false and executeBindings
 * only clears the dirty flags. mDirtyFlags is shared by invalidateAll, hasPendingBindings and
 * executeBindings, and each of them reads or writes it while holding this object's lock.
 */
package com.youdao.translator.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;

public class DialogShareBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view's resource id to its slot in the bindings array; slot 0 is left for the root
     * view.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final LinearLayout mboundView0;
    public final TextView shareCopy;
    public final TextView shareQq;
    public final TextView shareQzone;
    public final TextView shareSave;
    public final TextView shareSina;
    public final TextView shareWechat;
    public final TextView shareWechatMoments;

    static {
        // The slot numbers 1 to 7 here must match the array indexes cast in the constructor, or a
        // field would get the wrong TextView.
        sViewsWithIds.put(R.id.share_wechat, 1);
        sViewsWithIds.put(R.id.share_wechat_moments, 2);
        sViewsWithIds.put(R.id.share_sina, 3);
        sViewsWithIds.put(R.id.share_qq, 4);
        sViewsWithIds.put(R.id.share_qzone, 5);
        sViewsWithIds.put(R.id.share_copy, 6);
        sViewsWithIds.put(R.id.share_save, 7);
    }

    public DialogShareBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1;
        // Eight slots: the root at index 0 plus the seven ids registered in the static block.
        Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the plain tag on the root, which is the tag that bind checked before calling this
        // constructor.
        this.mboundView0.setTag(null);
        this.shareCopy = (TextView) bindings[6];
        this.shareQq = (TextView) bindings[4];
        this.shareQzone = (TextView) bindings[5];
        this.shareSave = (TextView) bindings[7];
        this.shareSina = (TextView) bindings[3];
        this.shareWechat = (TextView) bindings[1];
        this.shareWechatMoments = (TextView) bindings[2];
        setRootTag(root);
        // Marks the binding dirty and asks for a rebind, so the first pending-bindings check after
        // construction reports true.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // One flag bit is enough because the layout has no variables; any nonzero value counts
            // as pending.
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        synchronized (this) {
            long dirtyFlags = this.mDirtyFlags;
            // Only resets the flags; with no variables there are no view values to set.
            this.mDirtyFlags = 0;
        }
    }

    public static DialogShareBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static DialogShareBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (DialogShareBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_share, root, attachToRoot, bindingComponent);
    }

    public static DialogShareBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static DialogShareBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates with a null parent, so the layout's root gets no parent to resolve its layout
        // params against.
        return bind(inflater.inflate(R.layout.dialog_share, null, false), bindingComponent);
    }

    public static DialogShareBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static DialogShareBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view tagged "layout/dialog_share_0" is accepted; any other tag, including null,
        // throws.
        if ("layout/dialog_share_0".equals(view.getTag())) {
            return new DialogShareBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
