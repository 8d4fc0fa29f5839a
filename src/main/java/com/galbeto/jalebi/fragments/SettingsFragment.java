/*
 * A settings screen, built from a host fragment and a nested preference screen. The host fragment
 * keeps a title and a toolbar listener in static fields: it pushes the title to the listener
 * whenever it becomes visible to the user, and on view creation it places a new
 * UserSettingsFragment in the activity's fragment container. The nested fragment loads its
 * preferences from XML and handles every click and change with one key switch per callback. Value
 * changes are written to the shared preferences taken from MainActivity, and some are also sent to
 * the server. Clicks start longer flows: inviting a contact (permission check, contact picker, a
 * background phone-number query, then an invite request), sharing a download link, resetting
 * passes, reporting a bug, and opening the store page.
 */
package com.galbeto.jalebi.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.main.MainActivity;
import com.galbeto.jalebi.main.ToolbarTitleInterface;
import com.galbeto.jalebi.model.Constants;
import com.facebook.FacebookSdk;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment
{
    /**
     * Static, so every instance shares it. Only the first setTitle call sets it, and nothing in
     * this class resets it; if setTitle was never called, titleChanged receives null.
     */
    private static String title = null;

    /**
     * Static and shared with the nested fragment, whose resetUserPasses uses it to show the store
     * dialog. onDestroy clears it.
     */
    private static ToolbarTitleInterface listener;

    /**
     * Hosts call this when the fragment's visibility to the user changes. The title is pushed only
     * on becoming visible and only while a listener is set.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && listener != null)
        {
            listener.titleChanged(title);
        }
    }

    /**
     * Clearing the listener here lets the next setListener call install a new one, because
     * setListener ignores calls while a listener is still held.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (listener != null)
        {
            listener = null;
        }
    }

    /**
     * While a listener is set, later calls have no effect: the first caller keeps it until
     * onDestroy clears it.
     */
    public static void setListener(ToolbarTitleInterface titleListener)
    {
        if (listener == null)
        {
            listener = titleListener;
        }
    }

    /**
     * First caller wins: once title is non-null, later calls are ignored, including calls that
     * would change it.
     */
    public static void setTitle(String newTitle)
    {
        if (title == null)
        {
            title = newTitle;
        }
    }



    /**
     * Fragments need a public no-argument constructor so the framework can re-create them from
     * saved state.
     */
    public SettingsFragment()
    {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        // attachToRoot is false because the fragment host attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        // The transaction goes through the activity's fragment manager and commits asynchronously,
        // so the container is looked up when the transaction runs, not during this call. Each call
        // to onCreateView replaces whatever is in the container with a fresh preference fragment.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                new UserSettingsFragment()).commit();

        return root;
    }

    /**
     * The fragment is both the change listener and the click listener for its preferences, so all
     * events arrive at two methods that dispatch on the preference key.
     */
    public static class UserSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
    {

        private static final String TAG = "USF";

        /**
         * Each key serves both as the preference key and as the SharedPreferences key written in
         * onPreferenceChange. They are public, so code outside this class can refer to the same
         * keys.
         */
        public static final String PREF_SWIPING = "pref_Swiping";
        public static final String PREF_DISCOVERABLE = "pref_Discoverable";
        public static final String PREF_INTERESTED_IN = "pref_InterestedIn";

        /**
         * Keys of preferences that only react to clicks; this class stores no value under them.
         */
        private static final String PREF_RESET_PASSES = "pref_ResetPasses";
        private static final String PREF_CONTACTS = "pref_Contacts";
        private static final String PREF_FACEBOOK_FRIENDS = "pref_FacebookFriends";
        private static final String PREF_REPORT_PROBLEM = "pref_ReportProblem";
        private static final String PREF_FEEDBACK = "pref_Feedback";

        /**
         * Assigned in onCreatePreferences from MainActivity's static instance. Every listener
         * method reads it, so it stays null until preferences have been created.
         */
        private SharedPreferences sharedPreferences;

        private Preference
                inviteContacts,
                inviteFacebookFriends,
                resetPasses,
                reportProblem,
                feedback;
        private CheckBoxPreference discoverable, swiping;
        private ListPreference interestedIn;


        /**
         * Must run after setPreferencesFromResource, since findPreference looks up preferences
         * inflated there. The interest summary is read from storage with a default of "Both".
         * Stored values are lowercased, so after the screen is rebuilt the summary reads, for
         * example, "both" rather than the "Both" shown right after a change.
         */
        private void setupListeners()
        {
            inviteContacts = findPreference(PREF_CONTACTS);
            inviteContacts.setOnPreferenceClickListener(this);

            inviteFacebookFriends = findPreference(PREF_FACEBOOK_FRIENDS);
            inviteFacebookFriends.setOnPreferenceClickListener(this);

            resetPasses = findPreference(PREF_RESET_PASSES);
            resetPasses.setOnPreferenceClickListener(this);

            interestedIn = (ListPreference) findPreference(PREF_INTERESTED_IN);
            interestedIn.setOnPreferenceChangeListener(this);
            interestedIn.setSummary(sharedPreferences.getString(PREF_INTERESTED_IN, "Both"));

            discoverable = (CheckBoxPreference) findPreference(PREF_DISCOVERABLE);
            discoverable.setOnPreferenceChangeListener(this);

            swiping = (CheckBoxPreference) findPreference(PREF_SWIPING);
            swiping.setOnPreferenceChangeListener(this);

            reportProblem = findPreference(PREF_REPORT_PROBLEM);
            reportProblem.setOnPreferenceClickListener(this);

            feedback = findPreference(PREF_FEEDBACK);
            feedback.setOnPreferenceClickListener(this);

        }

        /**
         * Always returns true, so the framework also accepts and persists the new value; this
         * method writes it a second time into sharedPreferences. For example, choosing "Women"
         * stores "women" and sends interest=women, but keeps "Women" as the summary.
         * Discoverability is sent as "true" or "false" through String.valueOf. Swiping is stored
         * locally only. The Boolean casts assume that check box preferences deliver Boolean
         * values.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            switch (preference.getKey())
            {
                case PREF_INTERESTED_IN:
                    editor.putString(PREF_INTERESTED_IN, String.valueOf(newValue).toLowerCase()).apply();
                    interestedIn.setSummary(String.valueOf(newValue));
                    updateServerOfPreferenceChange("interest", String.valueOf(newValue).toLowerCase());
                    break;
                case PREF_DISCOVERABLE:
                    editor.putBoolean(PREF_DISCOVERABLE, (Boolean) newValue).apply();
                    updateServerOfPreferenceChange("discovery", String.valueOf(newValue));
                    break;
                case PREF_SWIPING:
                    editor.putBoolean(PREF_SWIPING, (Boolean) newValue).apply();
                    break;
            }

            return true;
        }

        /**
         * Returns true to mark the click as handled. Keys not listed here fall through and do
         * nothing.
         */
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            switch (preference.getKey())
            {
                case PREF_CONTACTS:
                    checkPermissions();
                    break;
                case PREF_FACEBOOK_FRIENDS:
                    launchMessenger();
                    break;
                case PREF_RESET_PASSES:
                    resetUserPasses();
                    break;
                case PREF_REPORT_PROBLEM:
                    reportBug(getString(R.string.dialog_report_bug_hint), getString(R.string.dialog_report_bug_title));
                    break;
                case PREF_FEEDBACK:
                    sendUserToStore();
                    break;
            }
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // The order matters: inflate the XML first, then assign sharedPreferences, because
            // setupListeners finds preferences and reads a stored value to build the interest
            // summary.
            setPreferencesFromResource(R.xml.preferences, rootKey);
            sharedPreferences = MainActivity.sharedPreferences;
            setupListeners();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // The theme is set on the host activity before super.onCreate, so it is already in
            // place when the fragment's creation continues.
            getActivity().setTheme(R.style.SettingTheme);
            super.onCreate(savedInstanceState);
        }

        /**
         * Shares a plain-text download link with the one package set on the intent. If that
         * package is not installed, startActivity throws ActivityNotFoundException and a toast
         * asks the user to install it.
         */
        private void launchMessenger()
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "www.dating-app.example/download");
            intent.setType("text/plain");
            intent.setPackage("com.facebook.orca"); //Facebook Messenger Package
            try
            {
                startActivity(intent);
            } catch (ActivityNotFoundException e)
            {
                Toast.makeText(getActivity(), R.string.download_facebook_messenger, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * When the permission is already granted, the picker opens directly. Otherwise the flow
         * continues in onRequestPermissionsResult once the user answers.
         */
        private void checkPermissions()
        {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, Constants.MY_PERMISSIONS_REQUEST_CONTACTS);
            else
                pickContact();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // an empty result means the request was cancelled
            if (requestCode == Constants.MY_PERMISSIONS_REQUEST_CONTACTS && grantResults.length > 0)
            {
                // Only the first result is checked, because the request asks for a single
                // permission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    pickContact();
                else // asking again at once would loop while the user denies
                    Toast.makeText(getActivity(), R.string.contacts_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * A successful pick is handled on a new thread, so the content resolver query stays off
         * the UI thread. Messages from that thread go through UIThreadToast.
         */
        @Override
        public void onActivityResult(int requestCode, final int resultCode, final Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            // check to see which activity has launched
            if (requestCode == Constants.RESULT_CODE_PICK_CONTACT_REQUEST)
            {
                // check if the intent call was successful or not
                if (resultCode == Activity.RESULT_OK)
                {

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // get the attributes for the data retrieved after the main
                            // activity finished
                            Uri contactInfo = data.getData();
                            // The projection is limited to the number column. pickContact
                            // restricts the picker to phone entries, so the returned URI points at
                            // a phone row that has this column.
                            String[] what = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};

                            // query the data and store it in a cursor
                            Cursor cursor = getActivity().getContentResolver().query(contactInfo, what, null, null, null);
                            // The URI names a single row, so the first row is the picked entry.
                            cursor.moveToFirst();

                            // get the index of the number we need specifically
                            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            // get the number string
                            String phoneNumber = cursor.getString(numberIndex);
                            cursor.close();
                            // A null number means no usable number was read, so no invite is sent.
                            if (phoneNumber == null)
                                UIThreadToast(getString(R.string.invalid_contact));
                            else
                                SMSfromServer(phoneNumber);
                        }
                    }).start();

                } else // incase the activity failed to fectch the data
                    UIThreadToast(getString(R.string.error_please_try_again));
            }
        }

        /**
         * Reads the name from a separate private preference file and falls back to "someone" when
         * the key is absent. Only dashes are removed from the number: "555-123-4567" becomes
         * "5551234567", while spaces and parentheses are kept. It is called from the worker thread
         * in onActivityResult, and Volley runs the network call on its own threads.
         */
        private void SMSfromServer(String number)
        {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.jalebi.jalebi.preference_file", Context.MODE_PRIVATE);

            String mUrl;
            HashMap<String, String> params = new HashMap<>();
            String fullName = sharedPreferences.getString("first_name last_name", "someone");
            params.put("name", fullName);
            params.put("number", number.replaceAll("-", ""));
            try
            {
                // The endpoint is followed by whatever Utils.formatParams builds from the name and
                // number.
                mUrl = "https://api.dating-app.example/v1/invite" + Utils.formatParams(params);
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.could_not_format_url, Toast.LENGTH_SHORT).show();
                return;
            }

            JsonObjectRequest request = new JsonObjectRequest
                    (JsonObjectRequest.Method.GET, mUrl, null, new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            // The raw JSON response is shown to the user and logged under TAG.
                            Toast.makeText(getActivity(), response.toString(), Toast.LENGTH_SHORT).show();
                            Log.i(TAG, response.toString());
                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                            error.printStackTrace();
                        }
                    });

            // A new request queue is created for each invite, using the application context
            // returned by FacebookSdk rather than the activity.
            RequestQueue queue = Volley.newRequestQueue(FacebookSdk.getApplicationContext());
            queue.add(request);
        }

        /**
         * Setting the phone content type limits the picker to phone entries. The result comes back
         * to onActivityResult under RESULT_CODE_PICK_CONTACT_REQUEST.
         */
        private void pickContact()
        {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(pickContactIntent, Constants.RESULT_CODE_PICK_CONTACT_REQUEST);
        }

        /**
         * Posts the toast to the activity's UI thread, so the worker thread in onActivityResult
         * can report errors through it.
         */
        private void UIThreadToast(final String message)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }




        /**
         * Sends the user id, defaulting to "0", together with one option named by the caller. For
         * example, ("discovery", "false") produces the parameters user and discovery=false.
         * ServerRequest's callbacks only report the outcome with a toast.
         */
        private void updateServerOfPreferenceChange(String option, String value)
        {
            HashMap<String, String> params = new HashMap<>();
            params.put("user", MainActivity.sharedPreferences.getString("user", "0"));
            params.put(option, value);

            String mUrl = "https://api.dating-app.example/v1/updateInfo";
            try
            {
                mUrl += Utils.formatParams(params);
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            ServerRequest request = new ServerRequest(getActivity(), mUrl, new ServerResponseInterface()
            {
                @Override
                public void onSuccess(JSONObject jsonObject)
                {
                    Toast.makeText(getActivity(), R.string.server_received_update, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure()
                {
                    Toast.makeText(getActivity(), "Preference update not saved by server", Toast.LENGTH_SHORT).show();
                }
            });
            request.fireRequest();
        }

        /**
         * Reuses the bio-editing dialog layout and its edit text for free-form input, with the
         * hint and title supplied by the caller. On Send the text is trimmed: text with content
         * goes to updateServerOfBug, and empty or whitespace-only text only shows a prompt.
         */
        private void reportBug(String hint, String title)
        {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_bio, null);
            final EditText editText = view.findViewById(R.id.profileBioEditText);
            editText.setHint(hint);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setView(view)
                    .setPositiveButton(R.string.send_button_description, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {

                            String bugToReport = editText.getText().toString().trim();
                            if (bugToReport.length() != 0)
                            {
                                dialogInterface.dismiss();
                                updateServerOfBug(bugToReport, sharedPreferences.getString("user", "0"));
                            } else
                            {
                                Toast.makeText(getActivity(), R.string.enter_information_or_cancel, Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null);

            AlertDialog dialog = builder.create();
            // The window exists once create() has run. Requesting a visible soft keyboard makes it
            // appear as soon as the dialog shows.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();

        }

        /**
         * Sends the user id and the issue text. The success toast appears only when the response's
         * "Success" field equals "true", ignoring case. A missing field throws JSONException,
         * which is only logged, so no toast appears.
         */
        private void updateServerOfBug(String bug, String userID)
        {
            HashMap<String, String> params = new HashMap<>();
            params.put("user", userID);
            params.put("issue", bug);

            String mUrl = "https://api.dating-app.example/v1/reportBug";
            try
            {
                mUrl += Utils.formatParams(params);

            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            ServerRequest request = new ServerRequest(getActivity(), mUrl, new ServerResponseInterface()
            {
                @Override
                public void onSuccess(JSONObject jsonObject)
                {
                    try
                    {
                        if (jsonObject.getString("Success").equalsIgnoreCase("true"))
                        {
                            Toast.makeText(getActivity(), R.string.server_received_report, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure()
                {
                    Toast.makeText(getActivity(), "Bug report not saved by server", Toast.LENGTH_SHORT).show();
                }
            });
            request.fireRequest();
        }

        /**
         * MainActivity.canPerformJalebiOperation decides whether the reset's cost can be paid. If
         * it cannot, the outer fragment's static listener opens the store dialog. Otherwise the
         * current premium and count values are sent, with defaults of "false" and "0" for absent
         * values.
         */
        private void resetUserPasses()
        {
            if (!MainActivity.canPerformJalebiOperation(Constants.COST_RESET_PASSES))
                listener.showStoreDialog();
            else
            {

                HashMap<String, String> params = new HashMap<>();
                params.put("user", sharedPreferences.getString("user", "0"));
                params.put("has_premium", sharedPreferences.getString("has_premium", "false"));
                params.put("premium_count", sharedPreferences.getString("premium_count", "0"));
                params.put("count", sharedPreferences.getString("count", "0"));
                String mUrl = "https://api.dating-app.example/v1/resetPasses";
                try
                {
                    mUrl += Utils.formatParams(params);
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                ServerRequest request = new ServerRequest(getActivity(), mUrl, new ServerResponseInterface()
                {
                    @Override
                    public void onSuccess(JSONObject jsonObject)
                    {
                        try
                        {
                            // For example, the response Success "true", has_premium_j "false",
                            // count "10" stores premium_count "0" and count "10". Nothing is
                            // stored unless Success is "true".
                            if (jsonObject.getString("Success").equalsIgnoreCase("true"))
                            {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                if (jsonObject.getString("has_premium_j").equalsIgnoreCase("true"))
                                {
                                    editor.putString("premium_count", jsonObject.getString("premium_count"));
                                } else
                                {
                                    editor.putString("premium_count", "0");
                                }
                                editor.putString("count", jsonObject.getString("count"));
                                // apply() updates the in-memory preferences at once, so
                                // updateJalebiCount below already reads the new counts even though
                                // the disk write finishes later.
                                editor.apply();
                                Toast.makeText(getActivity(), R.string.passes_have_been_reset, Toast.LENGTH_SHORT).show();
                                MainActivity.updateJalebiCount();
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure()
                    {
                        Toast.makeText(getActivity(), "Passes failed to reset", Toast.LENGTH_SHORT).show();
                    }
                });
                request.fireRequest();
            }
        }

        /**
         * The market: URI is tried first. If no app on the device handles it, startActivity throws
         * ActivityNotFoundException and the same store page opens through its web address instead.
         */
        private void sendUserToStore()
        {
            final String appPackageName = getActivity().getPackageName();
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }
}
