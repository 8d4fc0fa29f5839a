/*
 * Shows one detail screen picked by the launching intent: either a discovered profile with like
 * and pass buttons, or a chat with a match. Like and pass send the user's action and local jalebi
 * balances to the server. A background task parses the JSON reply with Gson, rewrites the stored
 * balances and refreshes MainActivity's counter. After a pass the screen then closes; after a like
 * the like button is disabled. The preferences file is the same one MainActivity uses and is kept
 * in a static field.
 */
package com.galbeto.jalebi.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galbeto.jalebi.R;
import com.galbeto.jalebi.fragments.DiscoverProfileFragment;
import com.galbeto.jalebi.fragments.MatchesChatFragment;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.model.SwipeableCardResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;

public class SecondaryActivity extends AppCompatActivity implements ToolbarTitleInterface, DiscoverProfileInterface {

    private static final String TAG = SecondaryActivity.class.getName();
    /**
     * Same preferences file as MainActivity; onCreate assigns it before any request can read it.
     */
    public static SharedPreferences preferences;

    /**
     * Set by the pass button before the request, so the reply handler knows whether to close the
     * screen; it is never reset.
     */
    private boolean userSelectedPass = false;
    private String discoverProfileId;
    private ImageView storeIcon;
    private ImageView backIcon;
    private ImageView passIcon;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_secondary);

        preferences = getSharedPreferences("com.jalebi.jalebi.preference_file", MODE_PRIVATE);
        // Profile id used in the discover case, and the target of like and pass.
        discoverProfileId = getIntent().getStringExtra("id");
        storeIcon = findViewById(R.id.storeIcon);
        backIcon = findViewById(R.id.backIcon);
        passIcon =  findViewById(R.id.passIcon);

        configureToolbarViews();
        setupView(getIntent());
    }

    private void configureToolbarViews() {
        // The balance counter is hidden here; in discover mode the store icon is reused as the
        // like button.
        findViewById(R.id.storeIconCountTextView).setVisibility(View.GONE);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        passIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the request fires, because the reply handled by AsyncUserAction reads
                // it.
                userSelectedPass = true;
                sendUserInteraction(discoverProfileId, "pass");
            }
        });
    }

    @Override
    public void alreadyMatched() {
        storeIcon.setEnabled(false);
        storeIcon.setAlpha(0.25f);
        passIcon.setEnabled(false);
        passIcon.setAlpha(0.25f);
    }

    private void setupView(Intent intent) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = null;
        Bundle bundle = new Bundle();

        // fragment_name must be "frag_discover_profile" or "frag_chat". A missing extra throws
        // NullPointerException in the switch, and any other value leaves fragment null for
        // setArguments.
        switch(intent.getStringExtra("fragment_name")) {
            case "frag_discover_profile":
                fragment = new DiscoverProfileFragment();
                bundle.putString("id", discoverProfileId);
                // In this mode the store icon becomes the like button.
                storeIcon.setImageResource(R.mipmap.ic_swipe_yes);
                storeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendUserInteraction(discoverProfileId, "like");
                    }
                });
                break;
            case "frag_chat":
                // Chat has no pass action, and this method gives the store icon no listener in
                // this case.
                findViewById(R.id.passIcon).setVisibility(View.GONE);
                fragment = new MatchesChatFragment();
                bundle.putString("match_id", intent.getStringExtra("match_id"));
                bundle.putString("receiver_id", intent.getStringExtra("receiver_id"));
                bundle.putString("name", intent.getStringExtra("name"));
                break;
        }

        fragment.setArguments(bundle);

        // The fragment reads the id or chat details from the bundle built above.
        ft.add(R.id.fragmentContainerSecondary, fragment).commit();
    }

    @Override
    public void titleChanged(String newTitle) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(newTitle);
    }

    @Override
    public void showStoreDialog() {

    }

    /**
     * Besides the target and the action, the request carries the locally stored count,
     * premium_count and has_premium, which default to "0", "0" and "false".
     */
    private void sendUserInteraction(String id, String userInteraction){
        HashMap<String,String> params = new HashMap<>();
        params.put("to", id);
        params.put("action", userInteraction);
        params.put("user", preferences.getString("user", "0"));
        params.put("count",preferences.getString("count", "0"));
        params.put("premium_count",preferences.getString("premium_count", "0"));
        params.put("has_premium",preferences.getString("has_premium", "false"));

        String mUrl =  "https://api.datingapp.example/v1/userAction";
        try {
            // If encoding fails, the request goes to the base URL with no parameters.
            mUrl += Utils.formatParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ServerRequest request = new ServerRequest(this, mUrl, new ServerResponseInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());
                new AsyncUserAction(SecondaryActivity.this, jsonObject).execute();
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "** Failure to communicate with server **");
            }
        });

        request.fireRequest();
    }

    /**
     * Maps the server reply to SwipeableCardResponse off the UI thread and writes the balances;
     * onPostExecute updates the UI only when no error was flagged.
     */
    private class AsyncUserAction extends AsyncTask<Void, Void, Void> {
        private Context context;
        private JSONObject serverResponse;
        private boolean matched = false;
        private boolean error = false;

        AsyncUserAction(Context context, JSONObject serverResponse) {
            this.context = context;
            this.serverResponse = serverResponse;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Gson gson = new GsonBuilder().create();
                SwipeableCardResponse response = gson.fromJson(serverResponse.toString(), SwipeableCardResponse.class);
                SharedPreferences.Editor editor = preferences.edit();
                // An unsuccessful reply flags an error, but the balances below are still written.
                if(!response.getSuccess()) {
                    error = true;
                }
                if(response.getMatch()) {
                    matched = true;
                }

                // Without the premium flag, the stored premium balance is forced to "0".
                if(response.getHas_premium_j()){
                    editor.putString("premium_count", response.getPremium_count());
                } else{
                    editor.putString("premium_count", "0");
                }
                editor.putString("count", response.getCount());
                editor.apply();
            } catch (Exception e){
                e.printStackTrace();
                error = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(!error) {
                // Static call; it relies on a MainActivity having been created so its counter view
                // and preferences are set.
                MainActivity.updateJalebiCount();
                if (matched) {
                }
                // A pass closes the screen. A like keeps it open with like disabled, so it cannot
                // be sent twice.
                if (userSelectedPass) {
                    finish();
                } else {
                    storeIcon.setEnabled(false);
                    storeIcon.setAlpha(0.25f);
                    Toast.makeText(context, R.string.like_received, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
