// Stands in for QMUI arch's com.qmuiteam.qmui.arch.QMUIFragment (com.qmuiteam:arch is not served):
// an androidx Fragment whose view comes from the subclass's onCreateView().
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class QMUIFragment extends Fragment {

    /** The fragment's root view. */
    protected abstract View onCreateView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView();
    }
}
