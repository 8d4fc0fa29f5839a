/*
 * Shows a grid of profiles fetched from the server, with a search box that narrows the fetch by a
 * query. createDiscoverRequest builds a query string from discoverParams and fires a
 * ServerRequest. On success it hands the JSON to AsyncDiscover, which parses profiles off the main
 * thread and then refills the profiles list behind the grid adapter. Tapping a profile or
 * submitting a search first checks the jalebi balance through MainActivity, and the toolbar
 * listener shows the store dialog when the balance is too low. A successful search then deducts
 * its cost from the premium or regular count in shared preferences.
 */
package com.galbeto.jalebi.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.DiscoverProfile;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.main.MainActivity;
import com.galbeto.jalebi.main.SecondaryActivity;
import com.galbeto.jalebi.main.ToolbarTitleInterface;
import com.galbeto.jalebi.main.UIUtils;
import com.galbeto.jalebi.model.Constants;
import com.galbeto.jalebi.model.MyGridAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragment extends Fragment {
    private static final String TAG = DiscoverFragment.class.getSimpleName();
    /**
     * getInstance creates this lazily on its first call and then returns it every time, so
     * profiles, discoverParams and fetchedProfiles carry over between callers.
     */
    private static DiscoverFragment mInstance = null;
    /**
     * Static and shared. setListener stores a value only while this is null, so a second listener
     * is ignored until onDestroy clears the field.
     */
    private static ToolbarTitleInterface listener;
    /**
     * user and interest are filled in onCreateView. q is present only for a search and is removed
     * right after that request is fired.
     */
    private HashMap<String, String> discoverParams = new HashMap<>();
    /**
     * Set only by the first setTitle call. Nothing shown here resets it, so later calls have no
     * effect.
     */
    private static String title = null;
    private ArrayList<DiscoverProfile> profiles = new ArrayList<>();
    private MyGridAdapter mAdapter;
    private GridView mGridView;
    private SearchView mSearchView;
    private AsyncDiscover asyncDiscover;
    /**
     * Set true after the first successful parse so that onResume does not fetch again. onDestroy
     * resets it.
     */
    private boolean fetchedProfiles = false;

    public static DiscoverFragment getInstance() {
        if (mInstance == null) {
            mInstance = new DiscoverFragment();
        }
        return mInstance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes the next onResume fetch profiles again.
        fetchedProfiles = false;
        if (listener != null) {
            listener = null;
        }
    }

    public static void setListener(ToolbarTitleInterface toolbarListener) {
        if (listener == null) {
            listener = toolbarListener;
        }
    }

    public static void setTitle(String newTitle) {
        if (title == null) {
            title = newTitle;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        configureView(view);
        configureGridView();
        configureSearchView();
        // The user id falls back to "0" and interest to "both" when the preferences lack them.
        // interest is lowercased before it is sent. onResume runs after this, so its request
        // includes both values.
        discoverParams.put("user", MainActivity.sharedPreferences.getString("user", "0"));
        discoverParams.put("interest", MainActivity.sharedPreferences.getString("pref_InterestedIn", "both").toLowerCase());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Fetches only until one load has succeeded. A failed or empty response leaves the flag
        // false, so the next resume retries.
        if (!fetchedProfiles) {
            createDiscoverRequest(false);
        }
    }

    private void configureView(View view) {
        mGridView = view.findViewById(R.id.discover_gridView);
        mSearchView = view.findViewById(R.id.discover_searchView);
    }

    private void configureGridView() {
        // The adapter wraps the same profiles list that AsyncDiscover clears and refills, so
        // notifyDataSetChanged is enough to refresh the grid.
        mAdapter = new MyGridAdapter(getActivity(), profiles);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!MainActivity.canPerformJalebiOperation(Constants.COST_DISCOVER_SELECT)) {
                    listener.showStoreDialog();
                } else {
                    Intent intent = new Intent(getActivity(), SecondaryActivity.class);
                    intent.putExtra("fragment_name", "frag_discover_profile");
                    // position indexes into profiles, which is the adapter's data. The chosen
                    // profile's id is passed so the profile screen can request its details.
                    intent.putExtra("id", profiles.get(position).getId());
                    startActivity(intent);
                }
            }
        });
    }

    private void configureSearchView() {
        mSearchView.setQueryHint(getString(R.string.search_jalebi));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!MainActivity.canPerformJalebiOperation(Constants.COST_DISCOVER_QUERY)) {
                    listener.showStoreDialog();
                } else {
                    // q goes into this one request only. The fetch also sets userQuery so the
                    // search is charged once results arrive.
                    discoverParams.put("q", query);
                    createDiscoverRequest(true);

                    // Hides the keyboard and clears the box after a submit. Returning true marks
                    // the submit as handled even when the store dialog was shown instead.
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

                    mSearchView.setQuery("", false);
                    mSearchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the default behaviour. Searching happens
                // only on submit.
                return false;
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only when the page becomes visible and a listener is registered. The title sent is
        // whatever the first setTitle call stored.
        if (isVisibleToUser && listener != null) {
            listener.titleChanged(title);
            // The visibility hint can arrive before the fragment is attached, so a worker thread
            // polls every 100 ms until getActivity is non-null. The flag is written false before
            // the dialog is posted, so the first-visit dialog appears once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        do {
                            Thread.sleep(100);
                        } while (getActivity() == null);
                        if (MainActivity.sharedPreferences.getBoolean("df_first_visit", true)) {
                            MainActivity.sharedPreferences.edit().putBoolean("df_first_visit", false).apply();
                            // Dialogs must be shown on the UI thread, so the call is posted there
                            // from the worker.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UIUtils.showFirstVisitDialog(getActivity(), R.drawable.discover_first_visit);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * userQuery records whether this fetch came from a search, so AsyncDiscover knows to charge
     * COST_DISCOVER_QUERY after a success.
     */
    private void createDiscoverRequest(final boolean userQuery) {
        String mUrl = "https://api.sample-dating.example/v1/discover";
        try {
            // If encoding fails, the stack trace is printed and the request goes to the base URL
            // without parameters.
            mUrl += Utils.formatParams(discoverParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ServerRequest request = new ServerRequest(getActivity(), mUrl, new ServerResponseInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());
                asyncDiscover = new AsyncDiscover(jsonObject, userQuery);
                asyncDiscover.execute();
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "** Failure to communicate with server **");
            }
        });
        request.fireRequest();
        // The URL was already built above, so removing q here does not affect this request. Later
        // non-search refreshes go out without the query.
        discoverParams.remove("q");
    }

    /**
     * Fills found on a worker thread. Only onPostExecute, on the UI thread, touches profiles and
     * the adapter.
     */
    private class AsyncDiscover extends AsyncTask<Void, Void, Boolean> {
        JSONObject response;
        private boolean userQuery;
        private ArrayList<DiscoverProfile> found = new ArrayList<>();

        AsyncDiscover(JSONObject json, boolean userQuery) {
            response = json;
            this.userQuery = userQuery;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The check passes only when Success equals the string "true". Any other value
                // makes the task report failure.
                if (response.get("Success").equals("true")) {
                    Gson gson = new GsonBuilder().create();
                    JSONArray json = response.getJSONArray("Data");
                    for (int i = 0; i < json.length(); i++) {
                        // Each array element is read as a JSON string and mapped onto
                        // DiscoverProfile by Gson.
                        found.add(gson.fromJson(json.getString(i), DiscoverProfile.class));
                    }
                } else {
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
            // A failure shows the no-results toast and keeps the previous grid contents.
            if (!success) {
                Toast.makeText(getActivity(), R.string.server_no_results, Toast.LENGTH_SHORT).show();
            } else {
                // Clearing and refilling the same list, rather than assigning a new one, keeps the
                // adapter pointing at the current data.
                profiles.clear();
                profiles.addAll(found);
                mAdapter.notifyDataSetChanged();
                fetchedProfiles = true;

                // Only searches are charged. Premium users lose COST_DISCOVER_QUERY from
                // premium_count and others lose it from count. With a count of "10" and a cost of
                // 2, the stored value becomes "8". Counts are kept as strings and parsed with
                // Integer.valueOf.
                if (userQuery) {
                    SharedPreferences.Editor editor = MainActivity.sharedPreferences.edit();
                    if (MainActivity.sharedPreferences.getString("has_premium", "false").equalsIgnoreCase("true")) {
                        editor.putString("premium_count",
                                String.valueOf(Integer.valueOf(MainActivity.sharedPreferences.getString("premium_count", "0")) - Constants.COST_DISCOVER_QUERY));
                    } else {
                        editor.putString("count", String.valueOf(Integer.valueOf(MainActivity.sharedPreferences.getString("count", "0")) - Constants.COST_DISCOVER_QUERY));
                    }
                    editor.apply();
                }

                // Refreshes the shown jalebi count after every successful load, whether or not
                // anything was charged.
                MainActivity.updateJalebiCount();
            }
        }
    }
}
