/*
 * Fills each row of a matches list with the match's name, date and picture, bolds the name when
 * the match is unread, and gives each row a more icon. The icon opens a two-choice dialog: the
 * positive button unmatches and the negative button reports. Either choice builds query parameters
 * and calls handleUserInteraction, which contacts the server. After a successful unmatch it
 * removes the match from the list and refreshes the view. The list given to the constructor is the
 * same object the base ArrayAdapter holds, so changes made here are what the list view shows.
 */
package com.galbeto.jalebi.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the list of matches
 */

public class JalebiMatchesAdapter extends ArrayAdapter<Match> {

    private final String TAG = JalebiMatchesAdapter.class.getName();
    private Context context;
    private int resID;
    private LayoutInflater inflater;
    /**
     * The same list passed to super, so removing an entry here changes what the base adapter
     * counts and draws.
     */
    private List<Match> matches;

    public JalebiMatchesAdapter(Context context, int resource, List<Match> matches) {
        super(context, resource, matches);
        this.context = context;
        resID = resource;
        this.matches = matches;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered and inflates only when none is given.
        // Inflating with no parent leaves the root's XML layout params unapplied.
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(resID, null);
        }

        final Match match = matches.get(position);
        // A null entry returns the row unchanged, so a recycled row would still show its previous
        // match.
        if (match != null) {
            TextView matchName = v.findViewById(R.id.matches_row_name_textView);
            TextView time = v.findViewById(R.id.matches_row_time_textView);
            ImageView moreIcon = v.findViewById(R.id.match_more_icon);

            SquareImageView picture = v.findViewById(R.id.match_picture);

            matchName.setText(match.getMatchName());
            time.setText(match.getDate());

            Glide.with(context)
                    .load(match.getImageURL())
                    .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher))
                    .into(picture);

            // set up a listener for more info
            moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is set again on every bind, so a recycled row's icon acts on
                    // the match now at this position.
                    promptMore(match);
                }
            });

            // Both branches are needed because a recycled row keeps the typeface of the match it
            // showed before.
            if (match.isUnread()) {
                matchName.setTypeface(null, Typeface.BOLD);
            } else {
                matchName.setTypeface(null, Typeface.NORMAL);
            }
        }

        return v;
    }

    /**
     * Un match a user or report one
     */
    private void promptMore(final Match match) {
        // The current user's id is read from these preferences only when a button is clicked,
        // falling back to "0" if none is stored.
        final SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        MyAlertDialog builder = new MyAlertDialog(context,
                context.getString(R.string.dialog_title_select_action),
                context.getString(R.string.dialog_title_select_action_message),
                context.getString(R.string.un_match),
                context.getString(R.string.report),
                true,
                new AlertDialogInterface() {
                    @Override
                    public void onPositiveClick() {
                        // unmatch the user whom the current user has matched with
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(Constants.ID, preferences.getString(Constants.ID, "0"));
                        // An unmatch sends the current user's id, the match id and the other
                        // user's id.
                        params.put("match", match.getMatchID());
                        params.put("user_2", match.getReceiver_id());
                        handleUserInteraction(match, params, Constants.API_UNMATCH);
                    }

                    @Override
                    public void onNegativeClick() {
                        // report the user whom the current user has matched with
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(Constants.ID, preferences.getString(Constants.ID, "0"));
                        // A report sends only the current user's id and the reported user's id.
                        params.put("reported", match.getReceiver_id());
                        handleUserInteraction(match, params, Constants.API_REPORT_USER);
                    }
                }
        );

        AlertDialog dialog = builder.create();
        // The window animation is set before show so the dialog opens with it.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Operate on the server to either unmatch or report a user
     *
     * @param match
     * @param params
     * @param apiEndpoint
     */
    private void handleUserInteraction(final Match match, HashMap<String, String> params, final String apiEndpoint) {
        // Example: an unmatch URL is API_URL + "unmatch" + the encoded params. If encoding throws,
        // the request still goes out with no parameters.
        String mUrl = Constants.API_URL + apiEndpoint;

        try {
            mUrl += Utils.formatParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ServerRequest request = new ServerRequest(context, mUrl, new ServerResponseInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // The call counts as successful only when the "Success" value reads "true" in
                    // any case. A missing key throws JSONException, which is caught, and then no
                    // toast appears.
                    if (jsonObject.getString("Success").equalsIgnoreCase("true")) {
                        if (apiEndpoint.equals(Constants.API_UNMATCH)) {
                            Toast.makeText(context, R.string.un_match_success, Toast.LENGTH_SHORT).show();
                            // Removing the match by object and then notifying drops its row from
                            // the list view; a report leaves the list unchanged.
                            matches.remove(match); // remove from the list
                            notifyDataSetChanged();
                        } else if (apiEndpoint.equals(Constants.API_REPORT_USER)) {
                            Toast.makeText(context, R.string.reported, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                // Any failure to reach the server shows the same short message for both
                // operations.
                Toast.makeText(context, "Operation failed", Toast.LENGTH_SHORT).show();
            }
        });

        // fire the request
        request.fireRequest();
    }
}
