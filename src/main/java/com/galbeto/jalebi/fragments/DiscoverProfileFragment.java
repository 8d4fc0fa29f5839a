/*
 * Shows one other user's profile, chosen by the id argument, inside SecondaryActivity. onCreate
 * gathers that id together with the current user's id and balance values into params. onCreateView
 * binds the views and at once calls populateInformation, which shows a blocking progress dialog
 * and fires a ServerRequest. On success, AsyncProfileLoad stores the balance the server returns
 * and parses the Data object into DiscoverProfileDetails. On the UI thread it then fills the text
 * fields, loads up to six pictures with Glide, sets the toolbar title and reports an existing
 * match. The host activity must implement both ToolbarTitleInterface and DiscoverProfileInterface.
 */
package com.galbeto.jalebi.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.DiscoverProfileDetails;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.main.DiscoverProfileInterface;
import com.galbeto.jalebi.main.SecondaryActivity;
import com.galbeto.jalebi.main.ToolbarTitleInterface;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverProfileFragment extends Fragment {
    private static final String TAG = DiscoverProfileFragment.class.getSimpleName();
    /**
     * Six fixed picture slots. Each is loaded only when its matching URL is non-empty, and a slot
     * without a URL keeps what the layout gives it.
     */
    private ImageView picture1, picture2, picture3, picture4, picture5, picture6;
    private TextView bioTextView, ageRangeTextView, locationTextView, religionTextView;
    private ProgressDialog fetchingProgressDialog;
    /**
     * Notified when the server reports that this profile is already matched with the user.
     */
    private DiscoverProfileInterface alreadyMatchedListener;
    private HashMap<String, String> params = new HashMap<>();
    private DiscoverProfileDetails discoverProfileDetails;
    /**
     * Static, so each instance's onCreate overwrites it and every instance shares the value.
     */
    private static ToolbarTitleInterface listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both casts throw ClassCastException if the host activity does not implement the
        // interface.
        listener = (ToolbarTitleInterface) getActivity();
        alreadyMatchedListener = (DiscoverProfileInterface) getActivity();
        // The arguments must carry an id string, since getArguments returning null would throw
        // here.
        params.put("id", getArguments().getString("id"));
        params.put("user", SecondaryActivity.preferences.getString("user", "0"));
        // The balance values go along with the request and default to "false" and "0" when the
        // preferences lack them.
        params.put("has_premium", SecondaryActivity.preferences.getString("has_premium", "false"));
        params.put("count", SecondaryActivity.preferences.getString("count", "0"));
        params.put("premium_count", SecondaryActivity.preferences.getString("premium_count", "0"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // configureView also starts the network fetch, so the request is sent each time the view
        // is created.
        configureView(view);
        return view;
    }

    private void configureView(View view) {
        //IMAGES
        picture1 = view.findViewById(R.id.picture1);
        picture2 = view.findViewById(R.id.picture2);
        picture3 = view.findViewById(R.id.picture3);
        picture4 = view.findViewById(R.id.picture4);
        picture5 = view.findViewById(R.id.picture5);
        picture6 = view.findViewById(R.id.picture6);

        //TEXT VIEWS
        bioTextView = view.findViewById(R.id.personal_bio_textView);
        // Rows this screen does not fill are hidden, leaving only bio, age range, location and
        // religion.
        view.findViewById(R.id.personal_bio_edit_button).setVisibility(View.GONE);
        view.findViewById(R.id.genderTableRow).setVisibility(View.GONE);

        view.findViewById(R.id.educationTableRow).setVisibility(View.GONE);
        view.findViewById(R.id.verifiedTableRow).setVisibility(View.GONE);
        view.findViewById(R.id.memberSinceTableRow).setVisibility(View.GONE);

        ageRangeTextView = view.findViewById(R.id.ageRangeTextView);
        locationTextView = view.findViewById(R.id.locationTextView);
        religionTextView = view.findViewById(R.id.religionTextView);

        //POPULATE
        populateInformation();
    }

    private void populateInformation() {
        // The dialog cannot be cancelled, so it stays up until onFailure or onPostExecute
        // dismisses it.
        fetchingProgressDialog = new ProgressDialog(getActivity());
        fetchingProgressDialog.setTitle(getString(R.string.dialog_loading));
        fetchingProgressDialog.setMessage(getString(R.string.dialog_gathering_data));
        fetchingProgressDialog.setCancelable(false);
        fetchingProgressDialog.show();

        String mUrl = "https://api.sample-dating.example/v1/profile";
        try {
            // If encoding fails, the base URL is used without parameters.
            mUrl += Utils.formatParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ServerRequest request = new ServerRequest(getActivity(), mUrl, new ServerResponseInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());
                new AsyncProfileLoad(jsonObject).execute();
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "** Failure to communicate with server **");
                // A failure only logs and closes the dialog. The user sees no message and the
                // views stay empty.
                if (fetchingProgressDialog != null) {
                    fetchingProgressDialog.dismiss();
                }
            }
        });
        request.fireRequest();
    }

    /**
     * Parses the response and writes the returned balance to preferences on a worker thread. The
     * UI is updated in onPostExecute.
     */
    private class AsyncProfileLoad extends AsyncTask<Void, Void, Boolean> {
        private JSONObject response;

        AsyncProfileLoad(JSONObject response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Only the string "true" passes. Any other Success value fails the load.
                if (response.get("Success").equals("true")) {
                    try {
                        Gson gson = new GsonBuilder().create();

                        // If has_premium_j, count or premium_count is missing, getString throws.
                        // The inner catch handles it and the load fails before anything is
                        // written.
                        String hasPremiumJ = response.getString("has_premium_j");
                        String count = response.getString("count");
                        String premiumCount = response.getString("premium_count");

                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.jalebi.jalebi.preference_file", Context.MODE_PRIVATE).edit();
                        // Premium users get premium_count from the server and everyone else gets
                        // "0". count is stored as the server returned it.
                        if (hasPremiumJ.equalsIgnoreCase("true")) {
                            editor.putString("premium_count", premiumCount);
                        } else {
                            editor.putString("premium_count", "0");
                        }
                        editor.putString("count", count);
                        editor.apply();

                        JSONObject details = response.getJSONObject("Data");
                        // Gson maps the Data object onto DiscoverProfileDetails. A missing Data
                        // object or a mapping error also lands in the inner catch.
                        discoverProfileDetails = gson.fromJson(details.toString(), DiscoverProfileDetails.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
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

            // A failure shows a toast and closes the dialog. None of the views are filled.
            if (!success) {
                Toast.makeText(getActivity(), R.string.failed_to_load, Toast.LENGTH_SHORT).show();
                if (fetchingProgressDialog != null) {
                    fetchingProgressDialog.dismiss();
                }
            } else {
                // Age is shown as a range. For example, age_min 25 and age_max 30 give "25 - 30".
                String age = discoverProfileDetails.getAge_min() + " - " + discoverProfileDetails.getAge_max();
                String location = discoverProfileDetails.getLocation();
                String religion = discoverProfileDetails.getReligion();

                listener.titleChanged(discoverProfileDetails.getName());
                bioTextView.setText(discoverProfileDetails.getAbout());
                ageRangeTextView.setText(age);
                // An empty location or religion is replaced by the undefined string.
                locationTextView.setText(location.isEmpty() ? getString(R.string.undefined) : discoverProfileDetails.getLocation());
                religionTextView.setText(religion.isEmpty() ? getString(R.string.undefined) : discoverProfileDetails.getReligion());

                if (fetchingProgressDialog != null) {
                    fetchingProgressDialog.dismiss();
                }
                // matched is compared with "true", ignoring case. The activity is told only after
                // the dialog has closed.
                if (discoverProfileDetails.getMatched().equalsIgnoreCase("true")) {
                    alreadyMatchedListener.alreadyMatched();
                }
                // Each picture loads only when its URL is non-empty, and the launcher icon stands
                // in as a placeholder while it loads.
                if (!discoverProfileDetails.getPicture_1().isEmpty()) {
                    Glide.with(getActivity())
                            .load(discoverProfileDetails.getPicture_1())
                            .apply(new RequestOptions()
                                    .placeholder(R.mipmap.ic_launcher))
                            .into(picture1);
                }
                if (!discoverProfileDetails.getPicture_2().isEmpty()) {
                    Glide.with(getActivity())
                            .load(discoverProfileDetails.getPicture_2())
                            .apply(new RequestOptions()
                                    .placeholder(R.mipmap.ic_launcher))
                            .into(picture2);
                }
                if (!discoverProfileDetails.getPicture_3().isEmpty()) {
                    Glide.with(getActivity())
                            .load(discoverProfileDetails.getPicture_3())
                            .apply(new RequestOptions()
                                    .placeholder(R.mipmap.ic_launcher))
                            .into(picture3);
                }
                if (!discoverProfileDetails.getPicture_4().isEmpty()) {
                    Glide.with(getActivity())
                            .load(discoverProfileDetails.getPicture_4())
                            .apply(new RequestOptions()
                                    .placeholder(R.mipmap.ic_launcher))
                            .into(picture4);
                }
                if (!discoverProfileDetails.getPicture_5().isEmpty()) {
                    Glide.with(getActivity())
                            .load(discoverProfileDetails.getPicture_5())
                            .apply(new RequestOptions()
                                    .placeholder(R.mipmap.ic_launcher))
                            .into(picture5);
                }
                // The slots are checked one by one, so a filled picture can follow an empty slot.
                if (!discoverProfileDetails.getPicture_6().isEmpty()) {
                    Glide.with(getActivity())
                            .load(discoverProfileDetails.getPicture_6())
                            .apply(new RequestOptions()
                                    .placeholder(R.mipmap.ic_launcher))
                            .into(picture6);
                }
            }
        }
    }
}
