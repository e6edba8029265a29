/*
 * Shows one child fragment at a time inside this fragment's view and swaps it through a single
 * pending child-fragment transaction. changeFragment removes or detaches the child named by
 * mCurrentFragmentTag, attaches or adds the new one, records its tag and commits.
 * ensureTransaction opens the shared transaction on first use, and the attach, detach and remove
 * helpers all add to it until commitTransactions commits it and clears the field. getFragment
 * finds a child by tag or builds one by reflection, using the tag as a class name. onStart reports
 * a page view under the class name when analytics is present and standard events are enabled.
 */
package com.renvolia.framework.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.AIMFragmentTransaction;

import java.lang.reflect.InvocationTargetException;

public class AimFragment extends Fragment implements AIMFragmentTransaction.TransactionProtocol {

    /**
     * Two entries only, so ensureTransaction passes these to the two-argument setCustomAnimations.
     */
    protected static int[] defaultAnim = { R.anim.fade_in_short, R.anim.fade_out_short };
    private MainApplication app;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;

    protected View rootView;

    protected Fragment mCurrentFragment;
    protected String mCurrentFragmentTag;

    protected boolean animating;

    private final Handler mDrawerHandler = new Handler();

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource was given, so no Animation is created here.
        if (0 == nextAnim) {
            return null;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        if (enter) {
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    // Drops every pending message and callback on mDrawerHandler before the
                    // subclass hook runs.
                    mDrawerHandler.removeCallbacksAndMessages(null);
                    enterAnimationEnded();
                }
            });
        }
        return animation;

    }

    /**
     * Subclass hook that runs only when an enter animation ends, so it never runs when nextAnim is
     * 0.
     */
    protected void enterAnimationEnded() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.hello_blank_fragment);
        return textView;
    }

    @Override
    public void onStart() {
        super.onStart();
        analyticsPageViewStart();
    }

    protected void analyticsPageViewStart() {
        app = MainApplication.getInstance();
        // When analytics is null, no page view is sent.
        if (app.analytics != null) {
            if (app.analytics.getStandardEventsEnabled()) {
                app.analytics.sendAnalyticsPageView(this.getClass().getName(), null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child fragment manager restores the current child after a rotation; its tag comes
        // back with it, so the next change still detaches or removes it
        if (savedInstanceState != null) {
            mCurrentFragmentTag = savedInstanceState.getString("mCurrentFragmentTag");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentFragmentTag", mCurrentFragmentTag);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Every lookup and transaction in this class goes through this child manager.
            mFragmentManager = getChildFragmentManager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing pending transaction is reused, so anim only takes effect on the first call after
     * a commit. Arrays shorter than four entries are replaced by defaultAnim. For example, {in,
     * out} becomes defaultAnim, so the two-argument branch only ever runs with defaultAnim.
     */
    protected FragmentTransaction ensureTransaction(int[] anim) {
        if (null == mFragmentTransaction) {
            if (null != anim) {
                if (anim.length < 4) anim = defaultAnim;
                if (anim.length > 3) {
                    mFragmentTransaction =
                            mFragmentManager.beginTransaction().setCustomAnimations
                                    (anim[0], anim[1], anim[2], anim[3]);
                }
                else {
                    mFragmentTransaction =
                            mFragmentManager.beginTransaction().setCustomAnimations
                                    (anim[0], anim[1]);
                }
            }
            else {
                mFragmentTransaction = mFragmentManager.beginTransaction();
            }
        }
        return mFragmentTransaction;
    }

    @Override
    public boolean changeFragment(int id, String tag, Fragment fragment, boolean addToBackStack,
                                  int[] anim, Bundle args, boolean detach) {
        // When no child has been shown yet, nothing is detached or removed.
        if (null != mCurrentFragmentTag) {
            // tag must not be null. The same tag as the current child returns false and leaves the
            // transaction untouched, so nothing is committed.
            if (tag.equals(mCurrentFragmentTag)) return false;

            // A detached child stays known to the manager, so a later change can re-attach that
            // same instance. A removed child is taken out instead.
            if (detach) {
                detachFragment(getFragment(mCurrentFragmentTag, args), anim);
            }
            else {
                removeFragment(getFragment(mCurrentFragmentTag, args), anim);
            }
        }
        // An id of 0 or less falls back to R.id.lytContentFrame.
        mCurrentFragment = attachFragment((id > 0) ? id : R.id.lytContentFrame, fragment, tag,
                addToBackStack, anim);
        // attachFragment sets the tag only when it attaches or adds. This line also covers a null
        // fragment or one that is already showing.
        mCurrentFragmentTag = tag;
        commitTransactions();
        return true;
    }

    @Override
    public Fragment getFragment(String tag, Bundle args) {
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (null == fragment) {
            Class<?> clazz;
            try {
                // String.valueOf on a Class gives "class com.x.Foo". Stripping the prefix leaves
                // "com.x.Foo" for Class.forName.
                clazz = Class.forName(tag.replace("class ", ""));
            } catch (ClassNotFoundException e) {
                clazz = null;
                e.printStackTrace();
            }
            if (clazz != null && Fragment.class.isAssignableFrom(clazz)) {
                try {
                    // Needs a public no-argument constructor. Any reflection failure is printed
                    // and null is returned. args only reach newly built instances, not ones found
                    // by tag.
                    fragment = (Fragment) clazz.getConstructor().newInstance();
                    fragment.setArguments(args);
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    // The exception is caught at once, so the failure is only printed and the
                    // method returns null.
                    throw new FragmentNotFoundException("The requested fragment could not found " +
                        "within this application, Or does not extend fragment");
                } catch (FragmentNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return fragment;
    }

    class FragmentNotFoundException extends Exception {

        public FragmentNotFoundException() {

        }

        public FragmentNotFoundException(String message) {
            super(message);
        }
    }

    protected Fragment attachFragment(int id, Fragment fragment, String tag,
                                        boolean addToBackStack, int[] anim) {
        if (null != fragment) {
            ensureTransaction(anim);
            // mCurrentFragmentTag still holds the previous child's tag here, so the back stack
            // entry is named after the child being replaced.
            if (addToBackStack) mFragmentTransaction.addToBackStack(mCurrentFragmentTag);
            // A detached fragment is re-attached and one not yet added is added under tag. One
            // that is already added and attached is left unchanged.
            if (fragment.isDetached()) {
                mFragmentTransaction.attach(fragment);
                mCurrentFragmentTag = tag;

            }
            else if (!fragment.isAdded()) {
                mFragmentTransaction.add(id, fragment, tag);
                mCurrentFragmentTag = tag;
            }
        }
        return fragment;
    }

    protected void detachFragment(Fragment fragment, int[] anim) {
        if (null != fragment && !fragment.isDetached()) {
            ensureTransaction(anim);
            mFragmentTransaction.detach(fragment);
        }
    }

    protected void removeFragment(Fragment fragment, int[] anim) {
        // A child that is already detached is skipped, so it stays in the manager rather than
        // being removed.
        if (null != fragment && !fragment.isDetached()) {
            ensureTransaction(anim);
            mFragmentTransaction.remove(fragment);
        }
    }

    protected void commitTransactions() {
        if (null != mFragmentTransaction && !mFragmentTransaction.isEmpty()) {
            mFragmentTransaction.commit();
            // Clearing the field makes the next ensureTransaction begin a new transaction with
            // fresh animations.
            mFragmentTransaction = null;
        }
    }
}
