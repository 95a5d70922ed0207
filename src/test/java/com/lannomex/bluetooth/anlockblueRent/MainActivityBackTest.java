/*
 * Robolectric tests of MainActivity's Back handling, using a minimal BackHandledFragment whose
 * onBackPressed answer is set per test. showPage puts it in fragment_container with a back-stack
 * entry. Back then either stays with the fragment, or pops it and shows the menu grid again, or
 * finishes the activity once the stack is empty. The last test checks that mainApp.AuthFail makes
 * the next menu tap open the login dialog.
 */
package com.lannomex.bluetooth.anlockblueRent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's Back key goes first to the shown BackHandledFragment; the menu asks for a login once it has expired. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBackTest {

    public static class PageFragment extends BackHandledFragment {
        boolean intercept;

        @Override
        protected boolean onBackPressed() {
            // true keeps Back inside the page; false lets MainActivity pop the back stack.
            return intercept;
        }
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PageFragment showPage(boolean intercept) {
        PageFragment page = new PageFragment();
        page.intercept = intercept;
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, page).addToBackStack(null).commit();
        // The commit runs on the main looper; idling makes sure the page is added before the test
        // acts.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void fragmentThatHandlesBackKeepsThePage() {
        PageFragment page = showPage(true);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(page.isAdded());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fragmentThatPassesBackIsPoppedThenActivityFinishes() {
        showPage(false);
        GridView grid = (GridView) activity.findViewById(R.id.gridmainmenu);
        // The menu grid is hidden while a page is shown and visible again once the stack is empty.
        assertEquals(android.view.View.GONE, grid.getVisibility());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(android.view.View.VISIBLE, grid.getVisibility());
        assertFalse(activity.isFinishing());

        // No back stack is left, so this Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expiredLoginAsksForLoginAtNextMenuTap() {
        activity.mainApp.loginState = true;
        activity.mainApp.AuthFail();

        GridView grid = (GridView) activity.findViewById(R.id.gridmainmenu);
        // performClick on the adapter's view for position 1 taps 楼栋管理 as a user would.
        grid.getAdapter().getView(1, null, grid).performClick();   // 楼栋管理
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LoginFragment"));
    }
}
