/*
 * Shows the signed-in user's matches in a list and opens a chat screen for the one tapped. Each
 * fetch builds a query from the stored "user" preference and waits on a worker thread until an
 * activity is attached. It then fires a ServerRequest and hands a successful JSON response to an
 * AsyncTask that parses it off the UI thread. onPostExecute swaps the parsed entries into the
 * shared matches list and notifies the adapter. The listener and title are static and kept once
 * set; onDestroy clears only the listener.
 */
package com.galbeto.jalebi.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.main.MainActivity;
import com.galbeto.jalebi.main.SecondaryActivity;
import com.galbeto.jalebi.main.ToolbarTitleInterface;
import com.galbeto.jalebi.model.JalebiMatchesAdapter;
import com.galbeto.jalebi.model.Match;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesFragment extends ListFragment {

    /**
     * Static, so it is shared across instances; setListener only stores a value while this is
     * null, so a later listener is ignored until onDestroy clears it.
     */
    private static ToolbarTitleInterface listener;
    /**
     * setTitle ignores every value after the first, and nothing here resets it, so the first title
     * sticks.
     */
    private static String title = null;
    private static final String TAG = "MatchesFragment";

    private static MatchesFragment mInstance = null;
    private HashMap<String,String> params;

    private List<Match> matches;
    private JalebiMatchesAdapter adapter;

    public MatchesFragment () {}

    /**
     * Creates the instance lazily on first call and returns that same object afterwards; there is
     * no locking around the null check.
     */
    public static MatchesFragment getInstance(){
        if(mInstance == null) mInstance = new MatchesFragment();
        return mInstance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static listener is what lets a later setListener call take effect.
        if (listener != null) listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so coming back from the chat screen reloads the list.
        gatherMatches();
    }

    public static void setListener (ToolbarTitleInterface l) {
        if(listener == null)
            listener = l;
    }

    public static void setTitle(String t) {
        if(title == null)
            title = t;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The adapter is given this very list object; onPostExecute changes it in place, so
        // assigning a new list to matches elsewhere would leave the adapter showing the old one.
        matches = new ArrayList<>();
        adapter = new JalebiMatchesAdapter(getActivity(), R.layout.fragment_matches_row, matches);
        return inflater.inflate(R.layout.fragment_matches, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // No header views are added here, so the click position is used directly as the
                // index into matches.
                Match matchSelected = matches.get(i);

                Intent intent = new Intent(getActivity(), SecondaryActivity.class);
                // The chat screen is chosen by the "fragment_name" extra, and the match, receiver
                // and name travel under fixed key strings that the receiving activity must read
                // back unchanged.
                intent.putExtra("fragment_name", "frag_chat");
                intent.putExtra("match_id", matchSelected.getMatchID());
                intent.putExtra("receiver_id", matchSelected.getReceiver_id());
                intent.putExtra("name", matchSelected.getMatchName());
                startActivity(intent);
            }
        });
    }

    private void gatherMatches() {
        params = new HashMap<>();
        // Falls back to "0" when no user is stored; params is a field rebuilt on every call and
        // read later by the worker thread.
        params.put("user", MainActivity.sharedPreferences.getString("user", "0"));

        Thread retrieveMatchesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String mUrl = "https://api.matchservice.example/v1/matches";
                try {
                    // If encoding fails, the request still goes out, to the URL without a query
                    // string.
                    mUrl = mUrl + Utils.formatParams(params);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // wait until the fragment is attached to an activity
                Context context = null;
                // Polls every 100 ms until getActivity returns non-null; an exception, such as an
                // interrupt, ends the loop with context possibly still null.
                while (true) {
                    try {
                        Thread.sleep(100);
                        if ((context = getActivity()) != null)
                            break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                ServerRequest request = new ServerRequest(context, mUrl, new ServerResponseInterface() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Log.i(TAG, response.toString());
                        new AsyncMatchesLoad(response).execute();
                    }

                    @Override
                    public void onFailure() {
                        Log.i(TAG, "** Failure to communicate with server **");
                    }
                });
                request.fireRequest();
            }
        });

        retrieveMatchesThread.start();
    }

    private class AsyncMatchesLoad extends AsyncTask<Void, Void, Void> {

        private JSONObject response;
        /**
         * Stays null unless Success is "true"; onPostExecute then keeps the current list. If a
         * later entry fails to parse, the entries read before it are still shown.
         */
        private List<Match> found;
        public AsyncMatchesLoad(JSONObject response) {
            this.response = response;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Compared as a string ignoring case, so "true" and "TRUE" both pass; a missing
                // key throws JSONException, which is only logged.
                if (response.getString("Success").equalsIgnoreCase("true")) {
                    JSONArray array = response.getJSONArray("Data");

                    // A new list is built here and replaces the shown one on the UI thread, because
                    // onResume and setUserVisibleHint can both fetch, and entries would otherwise pile up.
                    found = new ArrayList<>();

                    for(int i = 0; i < array.length(); i++) {
                        JSONObject currentObject = array.getJSONObject(i);
                        // The outer Id is the match and the nested user Id is the other person,
                        // e.g. {"Id":"7", "user":{"Id":"42"}} gives match 7 with receiver 42.
                        String match_id = currentObject.getString("Id");
                        String date = currentObject.getString("date");
                        String unread = currentObject.getString("unread");

                        JSONObject userObject = currentObject.getJSONObject("user");

                        String receiver_id = userObject.getString("Id");
                        String name = userObject.getString("Name");
                        String picture = userObject.getString("Picture");

                        found.add(new Match(name, match_id, date, picture, receiver_id, unread));

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (found != null) {
                matches.clear();
                matches.addAll(found);
            }
            // Called even when found is null, which just redraws the unchanged list.
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The refetch sits inside the listener check, so with no listener set, becoming visible
        // updates neither the title nor the list.
        if (isVisibleToUser) {
            if(listener != null) {
                listener.titleChanged(title);
                gatherMatches();
            }
        }
    }

}
