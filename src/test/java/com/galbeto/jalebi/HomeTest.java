/*
 * Robolectric tests of the Home tab's swipe feed. Each test signs in, launches MainActivity and
 * waits for three cards in swipeView. It then likes, passes, drags or opens the info screen, and
 * checks the shown count, the stored prefs, dialogs and the userAction requests the server
 * received. The helpers share the activity and cards fields, so one of the openHome methods must
 * run first.
 */
package com.galbeto.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galbeto.jalebi.main.MainActivity;

import java.time.Duration;

import org.junit.Test;

public class HomeTest extends AppTestBase {

    private MainActivity activity;
    private ViewGroup cards;

    /**
     * Signs in with no premium jalebi, so every charge comes from the regular count.
     */
    private void openHome(String count) {
        signIn(count, "0");
        openHome();
    }

    private void openHome() {
        activity = launch(new Intent());
        cards = activity.findViewById(R.id.swipeView);
        waitFor("the feed", () -> cards.getChildCount() == 3);
    }

    /**
     * The card on top is the last child of the view group, so its name and age are read from
     * there.
     */
    private String topCard() {
        return text(cards.getChildAt(cards.getChildCount() - 1), R.id.nameAgeTxt);
    }

    @Test
    public void feedShowsCardsAndTheFirstVisitDialog() {
        signIn("30", "0");
        // Setting the flag before launch makes the first-visit dialog show; the assertion at the
        // end shows launch clears it, so the dialog shows once.
        prefs().edit().putBoolean("hf_first_visit", true).commit();
        openHome();
        assertEquals("Priya, 24", topCard());
        assertNotNull(((ImageView) cards.getChildAt(2).findViewById(R.id.profileImageView)).getDrawable());

        waitFor("the first-visit dialog", () -> dialog() != null);
        ImageView image = dialog().findViewById(R.id.dialog_first_screen_visit_imageView);
        // The dialog's image is checked by the resource id that the shadow drawable was created
        // from.
        assertEquals(R.drawable.home_first_visit_male, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertFalse(prefs().getBoolean("hf_first_visit", true));
    }

    @Test
    public void leavingAtOnceIsSafe() {
        signIn("30", "0");
        launch(new Intent());
        closeActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(server.received("feed").isEmpty());
    }

    @Test
    public void likeChargesThreeAndAMutualLikeShowsTheMatchDialog() {
        openHome("30");
        click(screen(activity), R.id.acceptBtn);
        // A like costs three jalebi: 30 becomes 27.
        waitFor("the count update", () -> "27".equals(text(screen(activity), R.id.storeIconCountTextView)));
        assertEquals("like", server.received("userAction").get(0).get("action"));
        // The like targets the top card's user, id 1.
        assertEquals("1", server.received("userAction").get(0).get("to"));
        assertEquals("27", prefs().getString("count", ""));
        assertEquals("Meera, 23", topCard());

        waitFor("the match dialog", () -> dialog() != null);
        click(dialog().getWindow().getDecorView(), R.id.match_dialog_chat_now_button);
        // Chat now moves the pager to page index 2, the Matches tab.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void passesUntilNoProfilesAreLeft() {
        openHome("30");
        // Each pass costs three: after i passes the count is 30 - 3i, so 27, 24 and then 21.
        for (int i = 1; i <= 3; i++) {
            click(screen(activity), R.id.rejectBtn);
            String count = String.valueOf(30 - 3 * i);
            waitFor("a pass", () -> count.equals(text(screen(activity), R.id.storeIconCountTextView)));
        }
        assertEquals(0, cards.getChildCount());
        // Passing creates no match, so no dialog is open.
        assertNull(dialog());

        // Leaving the tab and coming back reloads the feed, which is now empty and reports so with
        // a toast.
        selectTab(activity, 1);
        selectTab(activity, 0);
        waitFor("the empty feed", () -> "No more profiles for now".equals(toast()));
    }

    @Test
    public void tooFewJalebiOpensTheStoreAndPutsTheCardBack() {
        // A balance of 2 is below the like's cost of 3. The app opens the store dialog, puts the
        // card back on top and sends nothing.
        openHome("2");
        click(screen(activity), R.id.acceptBtn);
        assertEquals("Not enough jalebi for that", toast());
        assertNotNull(dialog().findViewById(R.id.jalebi_30_imageView));
        assertEquals(3, cards.getChildCount());
        assertEquals("Priya, 24", topCard());
        assertTrue(server.received("userAction").isEmpty());
    }

    @Test
    public void infoShowsTheTopCardsDetails() {
        openHome("30");
        click(screen(activity), R.id.infoBtn);
        // The info fragment is found by its tag. A profile with no education shows "undefined".
        View info = activity.getSupportFragmentManager().findFragmentByTag("frag_tag").getView();
        assertEquals("Location: Mumbai", text(info, R.id.profileLocationTextView));
        assertEquals("Education: undefined", text(info, R.id.profileEducationTextView));
        assertEquals("Religion: Hindu", text(info, R.id.profileReligionTextView));
    }

    @Test
    public void dragSwipesTheTopCard() {
        openHome("30");
        // Dragging 300 pixels to the right likes the top card and -300 passes it, so one of the
        // three cards is left.
        drag(cards, 300);
        waitFor("the like", () -> server.received("userAction").size() == 1);
        assertEquals("like", server.received("userAction").get(0).get("action"));
        drag(cards, -300);
        waitFor("the pass", () -> server.received("userAction").size() == 2);
        assertEquals("pass", server.received("userAction").get(1).get("action"));
        assertEquals(1, cards.getChildCount());
    }
}
