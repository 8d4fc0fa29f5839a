/*
 * Shows the chat for one match, using match_id, receiver_id and name from the arguments. It loads
 * the chat when the view is created and polls every 5000 ms while resumed. Each reply goes to
 * AsyncChatLoad, which parses in the background and appends only new tail items to the messages
 * list the adapter shows. Sent messages are posted to the server and, on success, appended locally
 * at once. The initialMessageRetrieval flag makes only the first load show a blocking progress
 * dialog.
 */
package com.galbeto.jalebi.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.main.MainActivity;
import com.galbeto.jalebi.main.ToolbarTitleInterface;
import com.galbeto.jalebi.model.JalebiChatAdapter;
import com.galbeto.jalebi.model.JalebiChatMessage;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesChatFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = MatchesChatFragment.class.getSimpleName();
    /**
     * Milliseconds between chat refreshes while the fragment is resumed.
     */
    private final int MESSAGE_REFRESH_DELAY = 5000;

    private ToolbarTitleInterface listener;

    private String matchID, receiverID, senderID;
    private HashMap<String, String> params;
    private JalebiChatAdapter mAdapter;

    private ListView mListView;
    private EditText userInput;
    private ImageButton sendButton;
    private List<JalebiChatMessage> messages;
    private ProgressDialog fetchingProgressDialog;

    /**
     * Stays true until the first gatherCurrentChat call, which is the only call that shows the
     * progress dialog.
     */
    private boolean initialMessageRetrieval = true;

    private Handler messageHandler = new Handler();
    /**
     * Fetches the chat and then reschedules itself, forming a loop that only removeCallbacks in
     * onPause stops.
     */
    private Runnable retrieveMessages = new Runnable() {
        @Override
        public void run() {
            gatherCurrentChat();
            messageHandler.postDelayed(this, MESSAGE_REFRESH_DELAY);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ToolbarTitleInterface, and the arguments must hold
        // match_id, receiver_id and name.
        listener = (ToolbarTitleInterface) getActivity();
        messages = new ArrayList<>();
        matchID = getArguments().getString("match_id");
        receiverID = getArguments().getString("receiver_id");
        // The local user id, "0" if none is stored. It is the sender of outgoing messages and the
        // user for chat requests.
        senderID = MainActivity.sharedPreferences.getString("user", "0");
        params = new HashMap<>();
        // Built once and reused by every refresh request.
        params.put("match", matchID);
        params.put("user", senderID);

        listener.titleChanged(getArguments().getString("name"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_matches_chat, container, false);

        configure(v);

        return v;
    }

    @Override
    public void onClick(View view) {
        // Only the send button is routed here; any other id is ignored.
        switch (view.getId()) {
            case R.id.jalebi_chat_send_button:
                handleUserSend();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first poll comes 5000 ms after resume, because configure has already loaded the chat
        // when the view was created.
        messageHandler.postDelayed(retrieveMessages, MESSAGE_REFRESH_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // removeCallbacks only drops the pending run; a request already fired still delivers its
        // reply.
        messageHandler.removeCallbacks(retrieveMessages);
    }

    private void configure(View view) {

        userInput = view.findViewById(R.id.jalebi_chat_editText);
        sendButton = view.findViewById(R.id.jalebi_chat_send_button);
        sendButton.setOnClickListener(this);

        mListView = view.findViewById(R.id.message_listview);
        mAdapter = new JalebiChatAdapter(getActivity(), R.layout.item_chat_incoming, messages);
        mListView.setAdapter(mAdapter);

        // Loads the chat as soon as the view exists, showing the progress dialog on this first
        // call.
        gatherCurrentChat();
    }

    /**
     * Builds the full received list off the UI thread and leaves merging into messages to
     * onPostExecute.
     */
    private class AsyncChatLoad extends AsyncTask<Void, Void, Boolean> {

        private JSONObject response;
        private boolean messageChange = false;
        private List<JalebiChatMessage> receivedMessages = new ArrayList<>();

        public AsyncChatLoad(JSONObject response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // getString and getJSONArray throw if Success or Data is missing, which makes the
                // task return false.
                if (response.getString("Success").equalsIgnoreCase("true")) {
                    JSONArray array = response.getJSONArray("Data");

                    if (initialMessageRetrieval) {
                        messageChange = true;
                        // Each item of Data becomes one message, in server order, with senderID
                        // passed along with the item's Sender and Receiver.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);

                            String sender = item.getString("Sender");
                            String receiver = item.getString("Receiver");
                            String message = item.getString("Message");
                            String timestamp = item.getString("Sent");

                            receivedMessages.add(new JalebiChatMessage(senderID, sender, receiver, message, timestamp));
                        }
                    } else {
                        Log.i(TAG, "Not initial message retrieval");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);

                            String sender = item.getString("Sender");
                            String receiver = item.getString("Receiver");
                            String message = item.getString("Message");
                            String timestamp = item.getString("Sent");

                            receivedMessages.add(new JalebiChatMessage(senderID, sender, receiver, message, timestamp));
                        }
                    }
                } else {
                    // A reply whose Success is not "true", ignoring case, counts as a failure.
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                // Every failed refresh shows this toast, including those from the 5-second poll.
                Toast.makeText(getActivity(), R.string.failed_to_load_chat, Toast.LENGTH_SHORT).show();
            } else if (messageChange || messages.size() != receivedMessages.size()) {
                Log.i(TAG, "message list size difference!");
                // only messages beyond the current list size are appended, here on the UI thread
                for (int i = messages.size(); i < receivedMessages.size(); i++) {
                    // With 3 shown and 5 received, items 3 and 4 are appended; with 5 shown and 4
                    // received, nothing is added. A message added by sendMessageToServer counts
                    // toward the shown size, so the server item at that index is skipped.
                    messages.add(receivedMessages.get(i));
                }
                mAdapter.notifyDataSetChanged();
            }

            // Runs on success and failure alike, closing the first-load dialog.
            if (fetchingProgressDialog != null) fetchingProgressDialog.dismiss();
        }
    }

    private void handleUserSend() {
        // Input that is only whitespace becomes empty after trim and is rejected with a toast.
        String message = userInput.getText().toString().trim();

        if (message.isEmpty()) {
            Toast.makeText(getActivity(), R.string.invalid_chat_message, Toast.LENGTH_SHORT).show();
            return;
        }

        sendMessageToServer(message);

        // The field is cleared right after the request fires, before the reply; onFailure puts the
        // text back.
        userInput.setText("");
    }

    private void gatherCurrentChat() {

        // The flag flips before the request fires, so later polls never show the dialog.
        if (initialMessageRetrieval) {
            initialMessageRetrieval = false;
            fetchingProgressDialog = new ProgressDialog(getActivity());
            fetchingProgressDialog.setTitle(getString(R.string.dialog_loading));
            fetchingProgressDialog.setMessage(getString(R.string.dialog_gathering_data));
            fetchingProgressDialog.setCancelable(false);
            fetchingProgressDialog.show();
        }

        String mUrl = "https://api.sample-dating.example/v1/chat";
        try {
            mUrl += Utils.formatParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ServerRequest request = new ServerRequest(getActivity(), mUrl, new ServerResponseInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());
                // Each reply gets its own AsyncChatLoad, because an AsyncTask can run only once.
                new AsyncChatLoad(jsonObject).execute();
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "** Failure to communicate with server **");
                // Closes the first-load dialog so a failed first request does not leave the screen
                // blocked.
                if (fetchingProgressDialog != null) fetchingProgressDialog.dismiss();
            }
        });
        request.fireRequest();
    }

    private void sendMessageToServer(String message) {

        // Final so the callbacks below can read the sent values when the reply arrives.
        final HashMap<String, String> messageParams = new HashMap<>();
        messageParams.put("sender", senderID);
        messageParams.put("receiver", receiverID);
        messageParams.put("message", message);
        messageParams.put("match", matchID);

        String mUrl = "https://api.sample-dating.example/v1/sendMessage";
        try {
            mUrl += Utils.formatParams(messageParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ServerRequest request = new ServerRequest(getActivity(), mUrl, new ServerResponseInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());
                // optString gives "" when Success is missing, so such a reply also takes the
                // failure path.
                if (!jsonObject.optString("Success").equalsIgnoreCase("true")) {
                    onFailure();
                    return;
                }
                // The local copy is stamped with the device's current time in the default-locale
                // time style, lowercased, e.g. "3:45:12 PM" becomes "3:45:12 pm".
                DateFormat sdf = SimpleDateFormat.getTimeInstance();

                // Appended without waiting for the next poll, so the sent message shows at once.
                messages.add(
                        new JalebiChatMessage(
                            senderID,
                            messageParams.get("sender"),
                            messageParams.get("receiver"),
                            messageParams.get("message"),
                            sdf.format(new Date()).toLowerCase()
                        )
                );

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "** Failure to communicate with server **");
                // the message was not sent: give it back to the user
                userInput.setText(messageParams.get("message"));
                Toast.makeText(getActivity(), R.string.failed_to_send_message, Toast.LENGTH_SHORT).show();
            }
        });
        request.fireRequest();
    }

}
