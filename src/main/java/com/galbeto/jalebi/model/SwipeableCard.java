/*
 * Represents one profile card in a SwipePlaceHolderView. The library binds the annotated views,
 * calls the @Resolve method to fill in the picture and the name, and calls the swipe methods as
 * the user drags. A like or a pass first checks whether the user can afford COST_HOME_SWIPE. If
 * not, the store dialog opens and the card is put back; otherwise the action goes into the card's
 * parameter map and is sent to the userAction endpoint. An AsyncTask parses the reply and stores
 * the returned counts in the background. On the UI thread it then reports a match through
 * MatchInterface and refreshes the toolbar count.
 */
package com.galbeto.jalebi.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.jalebi.R;
import com.galbeto.jalebi.fragments.HomeFragment;
import com.galbeto.jalebi.fragments.MatchInterface;
import com.galbeto.jalebi.json.HomeFragmentProfile;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.main.MainActivity;
import com.galbeto.jalebi.main.ToolbarTitleInterface;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.View;
import com.mindorks.placeholderview.annotations.swipe.SwipeCancelState;
import com.mindorks.placeholderview.annotations.swipe.SwipeIn;
import com.mindorks.placeholderview.annotations.swipe.SwipeInState;
import com.mindorks.placeholderview.annotations.swipe.SwipeOut;
import com.mindorks.placeholderview.annotations.swipe.SwipeOutState;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fragment swipeable card
 */

@Layout(R.layout.fragment_home_card_view)
public class SwipeableCard {

    private final String TAG = getClass().getName();

    /**
     * Filled by the placeholder view library from the card layout before onResolved runs, so it is
     * usable only from that point on.
     */
    @View(R.id.profileImageView)
    private ImageView profileImageView;

    @View(R.id.nameAgeTxt)
    private TextView nameAgeTxt;

    /**
     * The profile shown on this card. Its id goes into every request, and its first picture is
     * used both on the card and in the match callback.
     */
    private HomeFragmentProfile mHomeFragmentProfile;

    private Context mContext;
    /**
     * Kept so a swipe handler can switch put-back on or off for this card.
     */
    private SwipePlaceHolderView mSwipeView;
    private SharedPreferences preferences;
    private MatchInterface matchListener;
    private ToolbarTitleInterface listener;

    /**
     * One map per card, reused by every swipe on it. The target and user ids are set once in the
     * constructor, while the action and counts are overwritten on each request.
     */
    private HashMap<String,String> userInteractionParams;

    public SwipeableCard(Context context, HomeFragmentProfile homeFragmentProfile, SwipePlaceHolderView swipeView, ToolbarTitleInterface listener, MatchInterface matchListener) {
        userInteractionParams = new HashMap<String, String>();
        mContext = context;
        mHomeFragmentProfile = homeFragmentProfile;
        mSwipeView = swipeView;
        this.listener = listener;
        this.matchListener = matchListener;

        // shared preferences
        preferences = context.getSharedPreferences(Constants.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        // hashmap
        userInteractionParams.put(Constants.TO, homeFragmentProfile.getId());
        // Read once at construction, so an id stored later is not picked up by this card.
        userInteractionParams.put(Constants.ID, preferences.getString(Constants.ID, "0"));

    }

    @Resolve
    private void onResolved(){

        Glide.with(mContext)
                .load(mHomeFragmentProfile.getPicture_1())
                .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher))
                .into(profileImageView);

        // Shows the name, a comma and a space, then the age.
        nameAgeTxt.setText(mHomeFragmentProfile.getName() + ", " + mHomeFragmentProfile.getAge());
    }

    @SwipeOut
    private void onSwipedOut(){

        Log.d("EVENT", "onSwipedOut - rejected");

        // check if the user has enough J
        if(!MainActivity.canPerformJalebiOperation(Constants.COST_HOME_SWIPE)) {
            // When the user cannot afford the swipe, the store dialog opens through the toolbar
            // listener and put-back is switched on. The library then returns the card instead of
            // discarding it, and no request is sent.
            listener.showStoreDialog();
            mSwipeView.activatePutBack(); // put card back to position
        } else { // user can afford the operation
            // Switched off again so that this affordable swipe removes the card as usual.
            mSwipeView.deactivatePutBack();

            // "pass" replaces any action left in the shared map by an earlier swipe attempt.
            userInteractionParams.put(Constants.ACTION, "pass");
            updateServer();
        }
    }

    /**
     * Only logs; a cancelled drag changes no state.
     */
    @SwipeCancelState
    private void onSwipeCancelState(){
        Log.d("EVENT", "onSwipeCancelState");
    }

    @SwipeIn
    private void onSwipeIn(){
        Log.d("EVENT", "onSwipedIn - accepted");

        // check if the user has enough J
        if(!MainActivity.canPerformJalebiOperation(Constants.COST_HOME_SWIPE)) {
            listener.showStoreDialog();
            mSwipeView.activatePutBack(); // put card back to position
        } else { // user can afford the operation
            mSwipeView.deactivatePutBack();

            // Same affordability check and put-back handling as a pass, with "like" sent instead.
            userInteractionParams.put(Constants.ACTION, "like");
            updateServer();
        }
    }

    /**
     * The in and out state callbacks only log, and nothing here depends on them.
     */
    @SwipeInState
    private void onSwipeInState(){
        Log.d("EVENT", "onSwipeInState");
    }

    @SwipeOutState
    private void onSwipeOutState(){
        Log.d("EVENT", "onSwipeOutState");
    }

    /**
     * The function updates the server in case of match, `J` consumption and account information
     */
    private void updateServer() {
        // The shared HomeFragment counter is bumped before the request, so it counts every
        // affordable swipe whether or not the server call succeeds.
        HomeFragment.profile_counter++ ;

        // build the request url
        String mUrl = Constants.API_URL + Constants.API_USER_ACTION;

        // add the current counts and premium state
        try {
            // The counts and the premium flag are read fresh for each request, with defaults "0",
            // "false" and "0", because an earlier reply may have changed them.
            userInteractionParams.put(Constants.COUNT, preferences.getString(Constants.COUNT, "0"));
            userInteractionParams.put(Constants.HAS_PREMIUM, preferences.getString(Constants.HAS_PREMIUM, "false"));
            userInteractionParams.put(Constants.COUNT_PREMIUM, preferences.getString(Constants.COUNT_PREMIUM, "0"));

            // If encoding throws, the URL keeps only the endpoint and is sent without parameters.
            mUrl += Utils.formatParams(userInteractionParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ServerRequest request = new ServerRequest(mContext, mUrl, new ServerResponseInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                // Only the raw reply is logged here; parsing and preference writes happen off the
                // UI thread in UserSwipeAsync.
                Log.i(TAG, jsonObject.toString());

                // parse the response in the background
                new UserSwipeAsync(mContext, jsonObject).execute();
            }

            @Override
            public void onFailure() {
                // A failed call only logs, so the stored counts and the toolbar stay as they were.
                Log.i(TAG, "** Failure to communicate with server **");
            }
        });

        // fire the request
        request.fireRequest();
    }

    /**
     * An AsyncTask class to process the swipe response retrieved from the server
     */
    private class UserSwipeAsync extends AsyncTask<Void, Void, Void> {

        private JSONObject serverResponse;
        private Context context;
        /**
         * Both flags start false and stay false if parsing throws, so a reply that fails to parse
         * never triggers the match callback.
         */
        private boolean matched = false, error = false;

        public UserSwipeAsync(Context context, JSONObject jsonObject) {
            this.context = context;
            this.serverResponse = jsonObject;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // user matched
            if(!error & matched) {
                // Runs on the UI thread after doInBackground. The match callback fires only when
                // the reply succeeded and reported a match, and it passes this card's first
                // picture. The toolbar count is refreshed after every reply, whether it was an
                // error or not.
                matchListener.match(mHomeFragmentProfile.getPicture_1());
            }

            // update toolbar
            MainActivity.updateJalebiCount();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // initialize gson
                Gson gson = new GsonBuilder().create();

                // parse the response
                final SwipeableCardResponse response = gson.fromJson(serverResponse.toString(), SwipeableCardResponse.class);

                // get shared preferences
                SharedPreferences.Editor preferenceEditor = context.getSharedPreferences(Constants.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit();

                // A reply whose success flag is false only sets error and changes no preference.
                if(!response.getSuccess()) {
                    error = true;
                } else {
                    if(response.getMatch()) {
                        matched = true;
                    }

                    // Without premium, the stored premium count is reset to "0" instead of keeping
                    // its earlier value.
                    if (response.getHas_premium_j()) {
                        preferenceEditor.putString(Constants.COUNT_PREMIUM, response.getPremium_count());
                    } else {
                        preferenceEditor.putString(Constants.COUNT_PREMIUM, "0");
                    }
                    preferenceEditor.putString(Constants.COUNT, response.getCount());
                    // apply updates the in-memory preferences at once and writes them to disk
                    // asynchronously.
                    preferenceEditor.apply();
                }
            } catch (Exception e) {
                // Any exception from parsing or reading the reply is caught here, so onPostExecute
                // still runs and refreshes the toolbar.
                e.printStackTrace();
            }

            return null;
        }
    }
}
