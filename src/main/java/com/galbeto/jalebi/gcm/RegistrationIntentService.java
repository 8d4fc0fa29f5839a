/*
 * Runs on the IntentService worker thread and asks InstanceID for a GCM token under the app's
 * sender id. It then sends that token, with the stored user id, to the server's GCM endpoint. When
 * the reply's Success is "true", it records in shared preferences that the token was sent. A
 * failed request is only logged and leaves that flag unset.
 */
package com.galbeto.jalebi.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.model.Constants;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a GCM registration token and sends it to the server, once
 */

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences preferences = getSharedPreferences(Constants.PREFERENCE_FILE_NAME, MODE_PRIVATE);

        try {
            // getToken blocks and may throw IOException, which is why it runs off the main thread;
            // if it fails, no request is made.
            String token = InstanceID.getInstance(this)
                    .getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            HashMap<String, String> params = new HashMap<>();
            // Sends "0" as the id when no user id is stored.
            params.put(Constants.ID, preferences.getString(Constants.ID, "0"));
            params.put("token", token);
            // UnsupportedEncodingException from formatParams is an IOException, so the same catch
            // handles it.
            String mUrl = Constants.API_URL + Constants.API_GCM + Utils.formatParams(params);

            ServerRequest request = new ServerRequest(this, mUrl, new ServerResponseInterface() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        if (jsonObject.getString("Success").equalsIgnoreCase("true")) {
                            // Stays false unless the server confirms, so another run of the
                            // service can try again.
                            preferences.edit().putBoolean(Constants.PREF_SENT_TOKEN_TO_SERVER, true).apply();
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
        } catch (IOException e) {
            Log.e(TAG, "Failed to get a GCM token", e);
        }
    }
}
