/*
 * Shows the location, education and religion of one profile in an animated dialog with a gradient
 * background. The profile travels as a Serializable in the arguments and is read back in
 * onCreateView. Any empty field is shown as the undefined string.
 */
package com.galbeto.jalebi.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.HomeFragmentProfile;

public class HomeFragmentInfoDialog extends DialogFragment {

    /**
     * Filled from the arguments in onCreateView, not by getInstance.
     */
    private HomeFragmentProfile profile;

    // the profile goes in the arguments, which the system keeps when it recreates the dialog
    public static HomeFragmentInfoDialog getInstance(HomeFragmentProfile homeFragmentProfile) {
        HomeFragmentInfoDialog dialog = new HomeFragmentInfoDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("profile", homeFragmentProfile);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, when getDialog already has a window whose animation style
        // can be set.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_info_display_animated, container, false);
        // This assumes getInstance built the arguments; without them, getArguments is null.
        profile = (HomeFragmentProfile) getArguments().getSerializable("profile");

        // Label, a space, then the value, e.g. a label "Location:" with an empty value gives
        // "Location: " plus the undefined string.
        String location =
                getString(R.string.location) + " "
                        + (profile.getLocation().isEmpty() ?
                        getString(R.string.undefined) : profile.getLocation())
                ;

        String education =
                getString(R.string.education) + " "
                        + (profile.getEducation().isEmpty() ?
                        getString(R.string.undefined) : profile.getEducation())
                ;

        String religion =
                getString(R.string.religion) + " "
                        + (profile.getReligion().isEmpty() ?
                        getString(R.string.undefined) : profile.getReligion())
                ;

        ((TextView) v.findViewById(R.id.profileLocationTextView)).setText(location);
        ((TextView) v.findViewById(R.id.profileEducationTextView)).setText(education);
        ((TextView) v.findViewById(R.id.profileReligionTextView)).setText(religion);

        // The window background is replaced so the gradient shows behind the layout.
        getDialog().getWindow().setBackgroundDrawableResource(
                R.drawable.gradient_primary_color);

        return v;
    }
}
