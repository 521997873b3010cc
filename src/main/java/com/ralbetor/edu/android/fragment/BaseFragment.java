/*
 * Base for the fragments in this package, with short toasts, loading dialog and keyboard helpers,
 * plus an empty reloadData hook that subclasses such as AccountFragment override.
 */
package com.ralbetor.edu.android.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralbetor.edu.android.activity.BaseActivity;

public class BaseFragment extends Fragment {
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Delegates to the host, which must be a BaseActivity or the cast fails.
     */
    public void showLoading() {
        ((BaseActivity) getActivity()).showLoading();
    }

    public void hideLoading() {
        ((BaseActivity) getActivity()).hideLoading();
    }

    /**
     * Uses the window token of the host's decor view.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    public void reloadData() {

    }
}
