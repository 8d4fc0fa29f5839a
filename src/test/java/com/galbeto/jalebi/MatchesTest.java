/*
 * Robolectric tests of the Matches tab and the chat it opens. openMatches signs in, shows tab 2
 * and waits until both match loads reached the server and the list shows its one row, Rahul. Tests
 * then use the row's more-options dialog, open the chat, and call the server directly to change
 * data behind the app's back. The list field is shared, so openMatches must run first.
 */
package com.galbeto.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galbeto.jalebi.main.MainActivity;
import com.galbeto.jalebi.main.SecondaryActivity;
import com.galbeto.jalebi.model.JalebiChatMessage;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MatchesTest extends AppTestBase {

    private MainActivity activity;
    private ListView list;

    private void openMatches() {
        signIn("30", "0");
        activity = launchAfterTheFeed();
        selectTab(activity, 2);
        list = activity.findViewById(android.R.id.list);
        // the tab loads the matches twice, once as it resumes and once as it becomes visible
        waitFor("the matches", () -> server.received("matches").size() == 2 && list.getChildCount() == 1);
        settle();
    }

    /**
     * The button is a DialogInterface constant: the positive one unmatches and the negative one
     * reports, as the tests below use them.
     */
    private void chooseInMoreDialog(int button) {
        click(list.getChildAt(0), R.id.match_more_icon);
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void matchRowShowsNameDateUnreadAndOpensTheChat() throws Exception {
        openMatches();
        assertEquals("Matches", text(screen(activity), R.id.toolbar_title));
        View row = list.getChildAt(0);
        assertEquals("Rahul", text(row, R.id.matches_row_name_textView));
        assertEquals("2026-12-01", text(row, R.id.matches_row_time_textView));
        // A bold name marks a match with unread messages.
        assertTrue(((TextView) row.findViewById(R.id.matches_row_name_textView)).getTypeface().getStyle() == Typeface.BOLD);

        list.performItemClick(row, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The chat screen is chosen by fragment_name and gets the match id and the other user's id
        // as string extras.
        assertEquals("frag_chat", intent.getStringExtra("fragment_name"));
        assertEquals("1", intent.getStringExtra("match_id"));
        assertEquals("2", intent.getStringExtra("receiver_id"));

        // the list changes on the main thread alone, where the list view reads it
        call("unmatch?user=0&match=1");
        runBackgroundPartOf("the new list", () -> {
            selectTab(activity, 1);
            selectTab(activity, 2);
        });
        // The empty answer is not applied yet, so the list still shows one row.
        assertEquals(1, list.getAdapter().getCount());
        waitFor("the empty list", () -> list.getAdapter().getCount() == 0);
    }

    /**
     * Sends a GET through URL.openStream and reads the whole answer, so the server has handled the
     * request before this returns. The endpoint and query are appended to the base URL.
     */
    private static void call(String endpointAndQuery) throws Exception {
        try (InputStream answer = new URL("https://api.sweetdate.example/v1/" + endpointAndQuery).openStream()) {
            answer.readAllBytes();
        }
    }

    @Test
    public void unmatchRemovesTheRow() {
        openMatches();
        chooseInMoreDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the unmatch", () -> "Unmatched".equals(toast()));
        assertEquals(0, list.getAdapter().getCount());
        // The unmatch names the other user, id 2, as user_2.
        assertEquals("2", server.received("unmatch").get(0).get("user_2"));
    }

    @Test
    public void reportSendsAReport() {
        openMatches();
        chooseInMoreDialog(DialogInterface.BUTTON_NEGATIVE);
        waitFor("the report", () -> "Reported".equals(toast()));
        assertEquals("2", server.received("report").get(0).get("reported"));
        // Reporting keeps the row in the list.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void chatLoadsRefreshesAndSends() throws Exception {
        openMatches();
        list.performItemClick(list.getChildAt(0), 0, 0);
        SecondaryActivity chat = open(SecondaryActivity.class, shadowOf(activity).getNextStartedActivity());
        View screen = screen(chat);
        ListView messages = chat.findViewById(R.id.message_listview);
        waitFor("the conversation", () -> messages.getAdapter().getCount() == 3);
        assertEquals("Rahul", text(screen, R.id.toolbar_title));
        assertEquals("Hi Sam! Nice to match", ((JalebiChatMessage) messages.getAdapter().getItem(0)).getMessage());

        settle();
        // Sends a message as user 2, the other side. %3F in the query decodes to "?", so the text
        // is "Tomorrow?".
        call("sendMessage?sender=2&receiver=0&match=1&message=Tomorrow%3F");
        // the conversation's list changes on the main thread alone, where the list view reads it
        runBackgroundPartOf("the refresh's answer", () -> { });
        // The refresh's answer is not applied yet, so three messages still show.
        assertEquals(3, messages.getAdapter().getCount());
        waitFor("the refresh", () -> messages.getAdapter().getCount() == 4);
        assertEquals("Tomorrow?", ((JalebiChatMessage) messages.getAdapter().getItem(3)).getMessage());
        assertTrue(!((JalebiChatMessage) messages.getAdapter().getItem(3)).isOwnMessage());

        ((EditText) chat.findViewById(R.id.jalebi_chat_editText)).setText("  ");
        click(screen, R.id.jalebi_chat_send_button);
        assertEquals("Type a message first", toast());

        ((EditText) chat.findViewById(R.id.jalebi_chat_editText)).setText("Yes, at six");
        click(screen, R.id.jalebi_chat_send_button);
        waitFor("the sent message", () -> messages.getAdapter().getCount() == 5);
        assertTrue(((JalebiChatMessage) messages.getAdapter().getItem(4)).isOwnMessage());
        // Filtering on sender 0 leaves out the message sent above as user 2, so exactly one send
        // came from this user.
        assertEquals(1, server.received("sendMessage").stream().filter(q -> q.get("sender").equals("0")).count());

        // the next refresh finds the sent message already shown and adds nothing
        int chats = server.received("chat").size();
        // Records the chat poll count and waits for a newer poll; idle then applies its answer
        // before the count is checked.
        waitFor("the next refresh", () -> server.received("chat").size() > chats);
        idle();
        assertEquals(5, messages.getAdapter().getCount());

        // a message that the server refuses is not shown as sent, and is given back
        call("unmatch?user=2&match=1");
        // The unmatch above ends the match, so the server refuses this send. The app puts the text
        // back into the input, shows a toast and keeps five messages.
        EditText input = chat.findViewById(R.id.jalebi_chat_editText);
        input.setText("Still there?");
        click(screen, R.id.jalebi_chat_send_button);
        waitFor("the refusal", () -> "Still there?".equals(input.getText().toString()));
        assertTrue(ShadowToast.showedToast("Message not sent, please try again"));
        assertEquals(5, messages.getAdapter().getCount());
    }
}
