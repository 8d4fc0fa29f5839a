/*
 * Robolectric tests of the Discover tab of MainActivity. Each test signs in with a regular and a
 * premium jalebi balance and opens the tab through openDiscover. The tests then search, open
 * profiles, like, pass and hit a refused load, checking the screen, the stored balances and the
 * requests the server received. The helpers share the activity and grid fields, so openDiscover
 * must run before name, search or openProfile.
 */
package com.galbeto.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;

import com.galbeto.jalebi.json.DiscoverProfile;
import com.galbeto.jalebi.main.MainActivity;
import com.galbeto.jalebi.main.SecondaryActivity;

import org.junit.Test;

public class DiscoverTest extends AppTestBase {

    private MainActivity activity;
    private GridView grid;

    /**
     * Opens tab index 1 after the feed and waits until the grid holds four profiles, because the
     * tests read positions 0 to 3 by index.
     */
    private void openDiscover(String count, String premiumCount) {
        signIn(count, premiumCount);
        activity = launchAfterTheFeed();
        selectTab(activity, 1);
        grid = activity.findViewById(R.id.discover_gridView);
        waitFor("the grid", () -> grid.getAdapter().getCount() == 4);
    }

    /**
     * Reads the profile behind a grid cell from the adapter, so it shows the current list even
     * before the views redraw.
     */
    private String name(int position) {
        return ((DiscoverProfile) grid.getAdapter().getItem(position)).getName();
    }

    /**
     * Passing true to setQuery submits the query, which fires the search as a user's submit would;
     * idle then runs the queued main-thread work.
     */
    private void search(String query) {
        ((SearchView) activity.findViewById(R.id.discover_searchView)).setQuery(query, true);
        idle();
    }

    /**
     * Clicks the cell and takes the intent that the grid started. Opening SecondaryActivity with
     * that same intent gives the profile page the extras the grid put in it.
     */
    private SecondaryActivity openProfile(int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondaryActivity.class.getName(), intent.getComponent().getClassName());
        return open(SecondaryActivity.class, intent);
    }

    @Test
    public void gridAndSearchTakeOneJalebi() {
        openDiscover("30", "0");
        assertEquals("Discover", text(screen(activity), R.id.toolbar_title));
        assertEquals("Priya", name(0));
        assertEquals("Kabir", name(3));

        // the grid's list changes on the main thread alone, where the grid reads it
        runBackgroundPartOf("the search's answer", () -> search("architect"));
        // The answer was handled off the main thread, but the adapter still shows the old four
        // profiles until the main thread applies it.
        assertEquals(4, grid.getAdapter().getCount());
        waitFor("the search", () -> grid.getAdapter().getCount() == 1);
        assertEquals("Meera", name(0));
        // Index 1 is the search, because index 0 is the grid's first load made in openDiscover.
        assertEquals("architect", server.received("discover").get(1).get("q"));
        // A search costs one jalebi: 30 becomes 29.
        waitFor("the charge", () -> "29".equals(text(screen(activity), R.id.storeIconCountTextView)));

        // A search with no hits shows a toast and keeps the previous result, so Meera stays at
        // position 0.
        search("nobody like this");
        waitFor("the empty search", () -> "No results found".equals(toast()));
        assertEquals("Meera", name(0));
    }

    @Test
    public void searchChargesPremiumJalebiFirst() {
        // The shown total is 10 + 5 = 15. The search takes from premium first, so premium drops to
        // 4, regular stays at 10 and the total shows 14.
        openDiscover("10", "5");
        search("mumbai");
        waitFor("the charge", () -> "14".equals(text(screen(activity), R.id.storeIconCountTextView)));
        assertEquals("4", prefs().getString("premium_count", ""));
        assertEquals("10", prefs().getString("count", ""));
    }

    @Test
    public void profilePageShowsDetailsAndTakesALike() {
        openDiscover("30", "0");
        SecondaryActivity profile = openProfile(0);
        View page = screen(profile);
        waitFor("the profile", () -> "Priya".equals(text(page, R.id.toolbar_title)));
        assertEquals("Weekend hiker and street food fan", text(page, R.id.personal_bio_textView));
        assertEquals("24 - 32", text(page, R.id.ageRangeTextView));
        assertEquals("Mumbai", text(page, R.id.locationTextView));
        assertEquals("Hindu", text(page, R.id.religionTextView));
        // Opening a profile costs five jalebi: 30 becomes 25.
        assertEquals("25", prefs().getString("count", ""));

        // On the profile page the like is sent through storeIcon, which stays disabled once the
        // like is received.
        click(page, R.id.storeIcon);
        waitFor("the like", () -> "Like received".equals(toast()));
        assertFalse(page.findViewById(R.id.storeIcon).isEnabled());
        assertEquals("like", server.received("userAction").get(0).get("action"));

        click(page, R.id.backIcon);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void passClosesTheProfileAndAMatchDisablesLikeAndPass() {
        openDiscover("30", "0");
        // Rahul at position 1 is already a match, so both like and pass start disabled on his
        // page.
        SecondaryActivity matched = openProfile(1);
        View page = screen(matched);
        waitFor("the profile", () -> "Rahul".equals(text(page, R.id.toolbar_title)));
        assertFalse(page.findViewById(R.id.storeIcon).isEnabled());
        assertFalse(page.findViewById(R.id.passIcon).isEnabled());

        SecondaryActivity profile = openProfile(2);
        waitFor("the profile", () -> "Meera".equals(text(screen(profile), R.id.toolbar_title)));
        click(screen(profile), R.id.passIcon);
        waitFor("the pass", () -> profile.isFinishing());
        // Index 0 holds because the matched profile sent no user action, so the pass is the first.
        assertEquals("pass", server.received("userAction").get(0).get("action"));
    }

    @Test
    public void profileRefusedByTheServerShowsAToast() {
        // the client counts both balances; the server charges premium jalebi alone
        openDiscover("3", "2");
        // The client sees 3 + 2 = 5, enough for the five-jalebi profile, so it sends the request.
        // The server counts only the 2 premium, refuses, and the page keeps an empty title.
        SecondaryActivity profile = openProfile(0);
        waitFor("the refusal", () -> "Failed to load".equals(toast()));
        assertEquals("", text(screen(profile), R.id.toolbar_title));
    }
}
