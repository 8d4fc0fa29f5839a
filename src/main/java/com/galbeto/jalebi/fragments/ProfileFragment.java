/*
 * Shows the signed-in user's profile from values cached in the app's shared preferences: up to six
 * pictures loaded with Glide, and text fields that show the undefined string when a key is missing
 * or empty. The bio is edited in a dialog, and the new text is sent to the API server as a GET
 * query. Only when the server answers with Success equal to "true" is the bio written back to
 * preferences and shown. One instance is kept in a static field, and the toolbar listener and
 * title are static too; each is set once and reported whenever the page becomes visible.
 */
package com.galbeto.jalebi.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.main.ToolbarTitleInterface;
import com.galbeto.jalebi.model.Constants;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Created lazily by getInstance and never cleared, so every caller of getInstance gets the
     * same fragment.
     */
    private static ProfileFragment mInstance = null;
    /**
     * Cleared in onDestroy, so setListener must be called again after a destroy for titles to be
     * reported.
     */
    private static ToolbarTitleInterface listener;
    /**
     * Set by the first setTitle call only; later calls are ignored.
     */
    private static String title = null;

    private SharedPreferences preferences;
    private TextView bioTextView;

    public static ProfileFragment getInstance() {
        if (mInstance == null) {
            mInstance = new ProfileFragment();
        }
        return mInstance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener = null;
        }
    }

    public static void setListener(ToolbarTitleInterface l) {
        // A listener already set is kept; another listener can only be set after onDestroy clears
        // it.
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
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // If setTitle was never called, the title passed to the listener is null.
        if (isVisibleToUser && listener != null) {
            listener.titleChanged(title);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Kept in a field because valueOf, editBio and updateBio all read it, so none of them may
        // run before onCreateView.
        preferences = getActivity().getSharedPreferences(Constants.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        // Both arrays are matched by index: view i shows the URL stored under key i. A slot with
        // no stored URL is skipped, and its ImageView stays as the layout defines it.
        int[] pictureViews = {R.id.picture1, R.id.picture2, R.id.picture3, R.id.picture4, R.id.picture5, R.id.picture6};
        String[] pictureKeys = {Constants.PICTURE_1, Constants.PICTURE_2, Constants.PICTURE_3,
                Constants.PICTURE_4, Constants.PICTURE_5, Constants.PICTURE_6};
        for (int i = 0; i < pictureViews.length; i++) {
            String picture = preferences.getString(pictureKeys[i], "");
            if (!picture.isEmpty()) {
                Glide.with(this)
                        .load(picture)
                        .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher))
                        .into((ImageView) view.findViewById(pictureViews[i]));
            }
        }

        // Kept so that updateBio can refresh the bio once the server accepts it.
        bioTextView = view.findViewById(R.id.personal_bio_textView);
        bioTextView.setText(valueOf(Constants.ABOUT));
        ((TextView) view.findViewById(R.id.ageRangeTextView)).setText(valueOf(Constants.AGE_MIN) + " - " + valueOf(Constants.AGE_MAX));
        ((TextView) view.findViewById(R.id.locationTextView)).setText(valueOf(Constants.LOCATION));
        ((TextView) view.findViewById(R.id.religionTextView)).setText(valueOf(Constants.RELIGION));
        ((TextView) view.findViewById(R.id.genderTextView)).setText(valueOf(Constants.GENDER));
        ((TextView) view.findViewById(R.id.educationTextView)).setText(valueOf(Constants.EDUCATION));
        ((TextView) view.findViewById(R.id.verifiedTextView)).setText(valueOf(Constants.VERIFIED));
        ((TextView) view.findViewById(R.id.memberSinceTextView)).setText(valueOf(Constants.JOINED_DATE));

        view.findViewById(R.id.personal_bio_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editBio();
            }
        });

        return view;
    }

    /**
     * A missing key and an empty value both become the undefined string. For example, an empty
     * AGE_MIN with an AGE_MAX of "30" shows as the undefined text followed by " - 30".
     */
    private String valueOf(String key) {
        String value = preferences.getString(key, "");
        return value.isEmpty() ? getString(R.string.undefined) : value;
    }

    private void editBio() {
        // Inflated without a parent, because the AlertDialog attaches the view itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_bio, null);
        final EditText editText = view.findViewById(R.id.profileBioEditText);
        // Prefilled with the raw stored bio, which is empty rather than the undefined text when no
        // bio exists.
        editText.setText(preferences.getString(Constants.ABOUT, ""));

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit_bio_title)
                .setView(view)
                .setPositiveButton(R.string.send_button_description, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Trimmed before sending, so a bio made only of spaces goes out as an
                        // empty string.
                        updateBio(editText.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private void updateBio(final String bio) {
        HashMap<String, String> params = new HashMap<>();
        // Sends "0" as the id when no user id is stored.
        params.put(Constants.ID, preferences.getString(Constants.ID, "0"));
        params.put(Constants.ABOUT, bio);

        String mUrl = Constants.API_URL + Constants.API_UPDATE_INFO;
        // If encoding fails, the request still goes out, to the endpoint URL without parameters.
        try {
            mUrl += Utils.formatParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ServerRequest request = new ServerRequest(getActivity(), mUrl, new ServerResponseInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Accepts "true" in any letter case; any other value leaves the old bio. A
                    // missing Success key throws JSONException, which is only printed.
                    if (jsonObject.getString("Success").equalsIgnoreCase("true")) {
                        preferences.edit().putString(Constants.ABOUT, bio).apply();
                        // An empty bio is shown as the undefined text, as valueOf shows it when
                        // the view is created.
                        bioTextView.setText(bio.isEmpty() ? getString(R.string.undefined) : bio);
                        Toast.makeText(getActivity(), R.string.server_received_update, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "** Failure to communicate with server **");
            }
        });
        request.fireRequest();
    }
}
