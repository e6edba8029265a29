/*
 * Swaps fragments in one content container through a single transaction that is begun on first use
 * and shared by attach, detach and remove steps until commitTransactions commits it.
 * changeFragment drives the flow: it detaches or removes the fragment under the current tag,
 * attaches the new one, records its tag and commits. The current tag is shared state kept in step
 * by changeFragment, attachFragment, the back stack listener and saved instance state. Commits are
 * held back between onSaveInstanceState and onResume. The back key closes the activity, and may
 * exit the app, once the task root has at most one back stack entry left.
 */
package com.renvolia.framework.controller.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvolia.framework.R;
import com.renvolia.framework.utils.AIMFragmentTransaction;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class AimFragmentActivity extends FrameworkActivity implements AIMFragmentTransaction.TransactionProtocol{

    private static final String TRANSACTION_PENDING = "fragment_transaction_pending";
    /**
     * Fragment last attached, or found in lytContentFrame after a back stack change.
     */
    protected Fragment mCurrentFragment;
    /**
     * Either the tag given to changeFragment or, after a back stack change, the class string such
     * as "class com.example.HomeFragment", which getFragment can turn back into a class.
     */
    protected String mCurrentFragmentTag;
    /**
     * Open transaction shared by every step until commitTransactions sets it back to null.
     */
    private FragmentTransaction mFragmentTransaction;
    private FragmentManager mFragmentManager = getSupportFragmentManager();
    /**
     * Only two entries (enter, exit), so ensureTransaction uses the two-argument animation form
     * when it falls back to these.
     */
    protected static int[] defaultAnim = new int[]{R.anim.fade_in_short, R.anim.fade_out_short};
    private boolean postponeFragmentTransactionUntilResume;
    /**
     * True from onSaveInstanceState until onResume; while set, commitTransactions keeps the
     * transaction open.
     */
    private boolean savedInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        // The fragment manager restores the current fragment after a rotation; its tag comes back
        // with it, so the next change still detaches or removes it
        if (savedInstanceState != null) {
            mCurrentFragmentTag = savedInstanceState.getString("mCurrentFragmentTag");
        }
    }

    /**
     * Animations apply only when this call begins the transaction; later calls before a commit
     * reuse it and ignore their anim. Null means no animations; fewer than four entries, e.g. {a,
     * b}, falls back to defaultAnim, which goes through the else branch as an enter/exit pair.
     */
    protected FragmentTransaction ensureTransaction(int[] anim)
    {
        if(mFragmentTransaction == null)
        {
            if(anim != null)
            {
                if(anim.length < 4)
                {
                    anim = defaultAnim;
                }
                if(anim.length > 3)
                {
                    mFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
                }else {
                    mFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(anim[0], anim[1]);
                }
            }else {
                mFragmentTransaction = mFragmentManager.beginTransaction();
            }
        }
        return mFragmentTransaction;
    }

    @Override
    public boolean changeFragment(int containerId, String tag, Fragment newFrag, boolean addToBackStack, int[] anim, Bundle data, boolean detach) {
         // A tag equal to the current one changes nothing and returns false after closing the
         // menu. Otherwise the old fragment is detached, which keeps it for reuse, or removed. A
         // containerId of 0 or less means lytContentFrame.
         if(mCurrentFragmentTag != null)
        {
            // check if the previous tag is the same as the new one to change to if so return false
            if(tag.equals(mCurrentFragmentTag))
            {
                // close the slidemenu then return the flag back to the caller
                closeMenu();
                return false;
            }else if(detach){
                // Detach keeps the old fragment in the manager so a later attachFragment can
                // attach it again.
                detachFragment(getFragment(mCurrentFragmentTag, data), anim);
            }else{
                removeFragment(getFragment(mCurrentFragmentTag, data), anim);
            }
        }
        // attachFragment also sets the tag, but it is set again here so a null newFrag still
        // changes the current tag.
        mCurrentFragment = attachFragment(containerId <= 0 ? R.id.lytContentFrame : containerId, newFrag, tag, addToBackStack, anim);
        mCurrentFragmentTag = tag;
        commitTransactions();
        return true;
    }

    @Override
    public Fragment getFragment(String fragmentTag, Bundle data) {
        // Tag lookup runs first, so arguments in data reach only a newly created fragment.
        Fragment frag = mFragmentManager.findFragmentByTag(fragmentTag);
        if(frag == null)
        {
            Class clazz = null;
            try{
                // Strips the "class " prefix of Class.toString(), so "class
                // com.example.HomeFragment" loads com.example.HomeFragment.
                clazz = Class.forName(fragmentTag.replace("class ", ""));
            }catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }

            if(clazz != null && Fragment.class.isAssignableFrom(clazz))
            {
                try {
                    // Needs a public no-argument constructor; any failure leaves frag null.
                    Constructor ctr = clazz.getConstructor();
                    frag = (Fragment) ctr.newInstance();
                    frag.setArguments(data);
                }catch (NoSuchMethodException e)
                {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }else
            {
                try {
                    // Thrown and caught here only to log the stack trace; the caller gets null.
                    throw new FragmentNotFoundException("The requested fragment could not found within this application, Or does not extend fragment");
                }catch (FragmentNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return frag;
    }

    protected Fragment attachFragment(int containerId, Fragment fragmentToAttach, String tag, boolean addToBackStack, int[] anim)
    {
        if(fragmentToAttach != null)
        {
            ensureTransaction(anim);
            if(addToBackStack)
            {
                // Named with the tag current before this change, since the new tag is assigned
                // below.
                mFragmentTransaction.addToBackStack(mCurrentFragmentTag);
            }
            // A detached fragment goes back into the container it had, under its old tag;
            // containerId is unused on this path.
            if(fragmentToAttach.isDetached())
            {
                mFragmentTransaction.attach(fragmentToAttach);
                mCurrentFragmentTag = tag;
                return fragmentToAttach;
            }else if(!fragmentToAttach.isAdded()){
                mFragmentTransaction.add(containerId, fragmentToAttach, tag);
                mCurrentFragmentTag = tag;
            }
        }
        return fragmentToAttach;
    }

    protected void detachFragment(Fragment toDetach, int[] anim)
    {
        if(toDetach != null && !toDetach.isDetached()){
            ensureTransaction(anim);
            mFragmentTransaction.detach(toDetach);
        }
    }

    protected void removeFragment(Fragment toRemove, int[] anim)
    {
        // A detached fragment is not removed, so changeFragment with detach false leaves it in the
        // manager.
        if(toRemove != null && !toRemove.isDetached())
        {
            ensureTransaction(anim);
            mFragmentTransaction.remove(toRemove);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so the next change can find the fragment the manager restored.
        outState.putString("mCurrentFragmentTag", mCurrentFragmentTag);
        savedInstance = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        savedInstance = false;
    }

    protected void commitTransactions()
    {
        // check if the fragment transaction is null and if any transactions have been registered, if it is there is no need to commit.
        if(mFragmentTransaction != null && !mFragmentTransaction.isEmpty() && !savedInstance)
        {
            // bind this transaction to the current fragment
            mFragmentTransaction.commit();
            // mark our fragment transaction as null
            mFragmentTransaction = null;
        }
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK)
                return handleBackPress() || super.onKeyDown(keyCode, event);
                else
                return super.onKeyDown(keyCode, event);

                }

    protected boolean handleBackPress()
    {
        // Entry count 0 or 1 in the task root means popping would leave nothing to show.
        if(mFragmentManager.getBackStackEntryCount() - 1 <= 0 && isTaskRoot())
        {
            // Playback in progress keeps the app running and only closes the activity; otherwise
            // app.exit() runs first.
            if((app.isOnDemandPlaying() && !app.isOnDemandPaused()) || app.isPlaying())
            {
                finish();
                return true;
            }
            app.exit();
            finish();
            return true;
        }
        return false;
    }

    class FragmentNotFoundException extends Exception
    {
        //Parameterless Constructor
        public FragmentNotFoundException() {}

        //Constructor that accepts a message
        public FragmentNotFoundException(String message)
        {
            super(message);
        }
    }

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Reads whatever the pop left in the main container, so the tag follows back
            // navigation.
            Fragment newFrag = getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
            if(newFrag != null)
            {
                mCurrentFragment = newFrag;
                mCurrentFragmentTag = mCurrentFragment.getClass().toString();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCurrentFragment = null;
        // Removed after super.onDestroy so no back stack callback reaches the nulled fields.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        backStackListener = null;
        mFragmentManager = null;
    }

    /**
     * Empty hook; changeFragment calls it when the requested tag is already current.
     */
    public void closeMenu()
    {

    }

    public void openMenu()
    {

    }
}
