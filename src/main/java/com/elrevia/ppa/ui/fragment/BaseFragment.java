/*
 * Base fragment that keeps the hosting activity from onAttach and reuses its content view after
 * the view is destroyed. onDestroyView stores the current view, and the next onCreateView returns
 * that same instance instead of calling createContentView again. Subclasses supply their layout
 * only through createContentView, since onCreateView is final.
 */
package com.elrevia.ppa.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrevia.ppa.ui.activity.ActivityCallback;

public abstract class BaseFragment extends Fragment implements ActivityCallback {

    /**
     * Assigned in onAttach, so subclasses can use it from attachment onward.
     */
    protected Activity activity;
    private View cachedView;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // On the first call cachedView is null, so the subclass builds the view; after
        // onDestroyView, the same View object is handed back.
        return cachedView != null ? cachedView : createContentView(inflater, container);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // keep the current view so onCreateView can reuse it
        cachedView = getView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called only when no view is cached yet.
     */
    public abstract View createContentView(final LayoutInflater inflater, final ViewGroup container);

}
