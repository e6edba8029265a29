package com.renvolia.framework.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Tag-based fragment changes, as done by the framework's activities and fragments
 */
public class AIMFragmentTransaction {

    public interface TransactionProtocol {

        boolean changeFragment(int containerId, String tag, Fragment fragment, boolean addToBackStack, int[] anim, Bundle args, boolean detach);

        Fragment getFragment(String tag, Bundle args);
    }
}
