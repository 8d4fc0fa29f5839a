/*
 * Shows a stack of swipeable profile cards from the feed service, with buttons to reject or accept
 * the top card or to open details for the current one. When the fragment becomes visible and a
 * listener is set, it pushes the static title, fetches the feed, and on the first visit shows a
 * one-time dialog. The fetch waits 750 ms if the fragment is not yet attached. AsyncFeedParser
 * only checks Success in the background, then on the UI thread rebuilds the card stack and
 * homeFragmentProfiles in the same order, so profile_counter indexes both. The listener and title
 * are static and each is set once; onDestroy clears only the listener.
 */
package com.galbeto.jalebi.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.HomeFragmentProfile;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.main.MainActivity;
import com.galbeto.jalebi.main.ToolbarTitleInterface;
import com.galbeto.jalebi.main.UIUtils;
import com.galbeto.jalebi.model.Constants;
import com.galbeto.jalebi.model.SwipeableCard;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mindorks.placeholderview.SwipeDecor;
import com.mindorks.placeholderview.SwipePlaceHolderView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFragment";
    /**
     * Static, so it outlives any single instance. setListener fills it only while it is null, and
     * onDestroy empties it again.
     */
    private static ToolbarTitleInterface listener;
    private static HomeFragment mInstance = null;
    /**
     * Index of the current card, read by displayInfo and reset to 0 whenever a new feed is shown;
     * being public and static, code outside this class can change it.
     */
    public static int profile_counter;

    private Context mContext;
    /**
     * Static and never reset, so the first title passed to setTitle is the one shown on every
     * visit.
     */
    private static String title = null;

    private List<HomeFragmentProfile> homeFragmentProfiles;

    private SwipePlaceHolderView mSwipeView;
    private ProgressDialog fetchingProgressDialog;
    private AsyncFeedParser asyncFeedParser;

    /**
     * Kept by onAttach and onDetach so setUserVisibleHint can tell whether getActivity is usable
     * yet.
     */
    private boolean attached = false;

    /**
     * Creates the shared instance lazily on the first call and returns that same instance after.
     */
    public static HomeFragment getInstance() {
        if (mInstance == null) {
            mInstance = new HomeFragment();
        }
        return mInstance;
    }

    public HomeFragment() {
        homeFragmentProfiles = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Only the first listener sticks; later calls are ignored until onDestroy clears it.
     */
    public static void setListener(ToolbarTitleInterface l) {
        if (listener == null) {
            listener = l;
        }
    }

    public static void setTitle(String t) {
        if (title == null) {
            title = t;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        configureView(root);

        return root;
    }

    private void configureView(View v) {

        // Touch swiping follows pref_Swiping, which defaults to on; the buttons below can swipe
        // either way.
        SharedPreferences sp = getActivity().getSharedPreferences("com.jalebi.jalebi.preference_file", Context.MODE_PRIVATE);
        mSwipeView = v.findViewById(R.id.swipeView);
        // The application context is stored for the cards built later in AsyncFeedParser.
        mContext = getActivity().getApplicationContext();

        if (sp.getBoolean("pref_Swiping", true)) {
            mSwipeView.enableTouchSwipe();
        } else {
            mSwipeView.disableTouchSwipe();
        }

        mSwipeView.getBuilder()
                .setDisplayViewCount(Constants.SWIPE_VIEW_CARD_COUNT)
                .setSwipeDecor(new SwipeDecor()
                        .setPaddingTop(Constants.SWIPE_VIEW_PADDING)
                        .setRelativeScale(0.01f));

        v.findViewById(R.id.rejectBtn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // doSwipe(false) swipes the top card out in the reject direction; acceptBtn uses
                // doSwipe(true).
                mSwipeView.doSwipe(false);
            }
        });

        v.findViewById(R.id.infoBtn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                displayInfo();
            }
        });

        v.findViewById(R.id.acceptBtn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mSwipeView.doSwipe(true);
            }
        });
    }

    private void displayInfo() {
        // Does nothing once the counter has run past the loaded list, e.g. with 5 profiles and
        // profile_counter 5.
        if (profile_counter < homeFragmentProfiles.size()) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // Any earlier info dialog under the same tag is removed in the same transaction, so at
            // most one is shown.
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("frag_tag");
            if (prev != null) {
                ft.remove(prev);
            }

            HomeFragmentInfoDialog fragment = HomeFragmentInfoDialog.getInstance(homeFragmentProfiles.get(profile_counter));

            ft.addToBackStack(null);
            fragment.show(ft, "frag_tag");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

                // Until setListener has been called, nothing happens here, not even the feed
                // fetch.
                if(listener != null) {

                    listener.titleChanged(title);

                    // when not yet attached, fetch after a short delay, unless the screen is gone by then
                    if (attached) {
                        gatherFeed();
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) gatherFeed();
                            }
                        }, 750);
                    }

                    // The flag is written before the dialog is shown, so it is tried only once
                    // even if showing fails.
                    if (MainActivity.sharedPreferences.getBoolean("hf_first_visit", true)) {
                        MainActivity.sharedPreferences.edit().putBoolean("hf_first_visit", false).apply();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Sleeps 100 ms at a time on this background thread until the
                                    // fragment has an activity, then posts to the UI thread.
                                    do {
                                        Thread.sleep(100);
                                    } while (getActivity() == null);

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A "female" or absent gender selects
                                            // home_first_visit_male; any other value selects
                                            // home_first_visit_female.
                                            if (MainActivity.sharedPreferences.getString("gender", "female").equalsIgnoreCase("female")) {
                                                UIUtils.showFirstVisitDialog(getActivity(), R.drawable.home_first_visit_male);
                                            } else {
                                                UIUtils.showFirstVisitDialog(getActivity(), R.drawable.home_first_visit_female);
                                            }
                                        }
                                    });

                                } catch (Exception e) {
                                    // An interrupted sleep or any error while posting the dialog
                                    // ends here and is only printed.
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
        }
    }

    private void gatherFeed() {

        HashMap<String, String> feedParams = new HashMap<>();
        // The user defaults to "0" and the interest to "both", which is lowercased before sending.
        feedParams.put("user", MainActivity.sharedPreferences.getString("user", "0"));
        feedParams.put("interest", MainActivity.sharedPreferences.getString("pref_InterestedIn", "both").toLowerCase());

        String mUrl = "https://api.sample-dating.example/v1/feed";
        try {
            // If encoding fails, the request still goes out to the bare base URL.
            mUrl += Utils.formatParams(feedParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ServerRequest request = new ServerRequest(getActivity(), mUrl, new ServerResponseInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());
                if (!isAdded()) return; // the screen was left before the feed came
                // The progress dialog appears only now, in the parser's onPreExecute, after the
                // reply has arrived.
                asyncFeedParser = new AsyncFeedParser(jsonObject);
                asyncFeedParser.execute();
            }

            @Override
            public void onFailure() {
                // No progress dialog exists yet at this point, so there is nothing to dismiss.
                Log.i(TAG, "** Failure to communicate with server **");
            }
        });
        request.fireRequest();
    }

    /**
     * Checks Success off the UI thread, then builds the cards in onPostExecute on the UI thread;
     * each instance runs once.
     */
    class AsyncFeedParser extends AsyncTask<Void, Void, Boolean> {

        private JSONObject feed;

        AsyncFeedParser(JSONObject feed) {
            this.feed = feed;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so it blocks the screen until onPostExecute dismisses it.
            fetchingProgressDialog = new ProgressDialog(getActivity());
            fetchingProgressDialog.setTitle(getString(R.string.dialog_loading));
            fetchingProgressDialog.setMessage(getString(R.string.dialog_gathering_profiles));
            fetchingProgressDialog.setCancelable(false);
            fetchingProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (!success) {

                if (fetchingProgressDialog != null) fetchingProgressDialog.dismiss();

                // A failed reply with no Data counts as running out of profiles; a failed reply
                // that has Data counts as a load error.
                if (!feed.has("Data")) {
                    Toast.makeText(getActivity(), R.string.no_more_profiles, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_load_profiles), Toast.LENGTH_SHORT).show();
                }
            } else {

                try{
                    Gson gson = new GsonBuilder().create();
                    JSONArray array = feed.getJSONArray("Data");
                    // Old cards and profiles are cleared together, so card i and list index i stay
                    // the same profile.
                    mSwipeView.removeAllViews();
                    homeFragmentProfiles.clear();

                    profile_counter = 0;

                    for (int i = 0; i < array.length(); i ++) {
                        // The activity must implement both ToolbarTitleInterface and
                        // MatchInterface; a ClassCastException goes to the catch below and shows
                        // the load-error toast.
                        mSwipeView.addView(new SwipeableCard(mContext,
                                gson.fromJson(array.getString(i), HomeFragmentProfile.class), mSwipeView,
                                (ToolbarTitleInterface) getActivity(),
                                (MatchInterface) getActivity()));
                        // The item is parsed a second time, so the list holds a separate object
                        // with the same content as the card's.
                        homeFragmentProfiles.add(gson.fromJson(array.getString(i), HomeFragmentProfile.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.unable_to_load_profiles), Toast.LENGTH_SHORT).show();
                }

                // This sits after the try, so the dialog also closes after a parse error.
                if (fetchingProgressDialog != null) fetchingProgressDialog.dismiss();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Only the string "true" passes. A missing key throws JSONException, which also
                // yields false.
                if (!feed.get("Success").equals("true")) {
                    return false;
                } else {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
