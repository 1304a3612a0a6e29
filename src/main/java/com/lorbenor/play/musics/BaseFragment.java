/*
 * Base class for the screens' fragments. onCreateView restores saved state first, when there is
 * any, so that initViews sees the restored values. It then inflates the layout that the subclass
 * names and hands the view to the subclass's initViews. onAttach stores the host activity in a
 * field, which is set before onCreateView runs, for subclasses to use.
 */
package com.lorbenor.play.musics;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected Activity activity;

    protected abstract int getLayoutId();
    protected abstract void initViews(View view);

    protected void restoreState(Bundle savedState) {
        // Subclasses may restore their saved state here
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if( savedInstanceState != null ) {
            restoreState(savedInstanceState);
        }
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

}
