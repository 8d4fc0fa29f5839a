/*
 * Builds and shows three modal dialogs from inflated layouts. The first is a store dialog with
 * three image tiles, each of which closes the dialog and calls one InAppPurchasesInterface method.
 * The second is a match dialog that loads two pictures with Glide and can switch a ViewPager page.
 * The third is a first-visit dialog that shows a given image. The store and match dialogs hand a
 * view to animate, which chains four color fades into one AnimatorSet. The class-level Handler
 * restarts that set for as long as the dialog stays showing and the view stays on screen.
 */
package com.galbeto.jalebi.main;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.jalebi.R;

/**
 * Utilities class helper for user interface stuff
 */

public class UIUtils {

    /**
     * Holds the most recent store dialog. The three click listeners read this field at click time,
     * so a later call to showStoreDialog replaces the dialog they dismiss.
     */
    static private AlertDialog storeDialog;
    /**
     * Created when the class is first loaded, so it posts to the Looper of that thread; every
     * animate loop in this class shares it.
     */
    static private Handler handler = new Handler();

    /**
     * Shows the dialog layout for store for user to make in-app purchases
     * @param context
     * @param title
     * @param message
     * @param icon
     * @param cancellable
     * @param listener
     */
    static void showStoreDialog(Context context, String title, String message, int icon, boolean cancellable, final InAppPurchasesInterface listener) {
        // The inflated layout is both the dialog content and the source of the three tiles and the
        // animated frame looked up below.
        View storeLayout = getStoreDialogView(context);

        ImageView jalebi30 = storeLayout.findViewById(R.id.jalebi_30_imageView);
        ImageView jalebi100 = storeLayout.findViewById(R.id.jalebi_100_imageView);
        ImageView jalebi300 = storeLayout.findViewById(R.id.jalebi_300_imageView);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // The caller's cancellable flag decides whether the user can close the dialog without
        // picking a tile.
        dialog.setView(storeLayout).setCancelable(cancellable);
        storeDialog = dialog.create();

        // add the animation
        storeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // The window animation style set just above takes effect on this first show.
        storeDialog.show();

        FrameLayout animatedLayout = storeLayout.findViewById(R.id.storeFrameLayout);
        // Called after show because the color loop only starts, and only keeps going, while the
        // dialog reports isShowing and the frame is shown.
        animate(context, animatedLayout, storeDialog);

        jalebi30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first also ends the background color loop, because its next tick
                // finds the dialog no longer showing; the matching listener callback runs after
                // that.
                storeDialog.dismiss();
                listener.jalebi30();
            }
        });

        jalebi100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the first tile: dismiss, then notify the listener.
                storeDialog.dismiss();
                listener.jalebi100();
            }
        });

        jalebi300.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the other tiles: dismiss, then notify the listener.
                storeDialog.dismiss();
                listener.jalebi300();
            }
        });
    }

    private static View getStoreDialogView(Context context) {
        // Inflates without a parent, so the layout is attached nowhere until the dialog takes it
        // through setView.
        return LayoutInflater.from(context).inflate(R.layout.dialog_store, null);
    }

    /**
     * Animates the background of a view using the colors
     *
     * @param context
     * @param view
     * @param dialog
     */
    public static void animate(Context context, final View view, final AlertDialog dialog) {
        // The four colors form a cycle: primary, then secondary, then primary complement, then
        // secondary complement, and back to primary. Because the last fade ends on the first
        // color, the loop shows no jump when it restarts.
        int colorPrimary = context.getResources().getColor(R.color.colorPrimary);
        int colorHalfPrimary = context.getResources().getColor(R.color.colorSecondary);
        int colorPrimaryComplement = context.getResources().getColor(R.color.colorPrimaryComplement);
        int colorSecondaryComplement = context.getResources().getColor(R.color.colorSecondaryComplement);

        // animate from primary to half primary
        final ValueAnimator animator1 = ValueAnimator.ofObject(new ArgbEvaluator(), colorPrimary, colorHalfPrimary);
        // Each fade lasts 3500 ms, and the repost delay below relies on every child using this
        // same duration.
        animator1.setDuration(3500);
        // ArgbEvaluator blends each channel, alpha included, and the blended int becomes the
        // view's background on every frame.
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });

        // animate from half primary to complement primary
        final ValueAnimator animator2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorHalfPrimary, colorPrimaryComplement);
        animator2.setDuration(3500);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });

        // animate from primary complement to secondary complement
        final ValueAnimator animator3 = ValueAnimator.ofObject(new ArgbEvaluator(), colorPrimaryComplement, colorSecondaryComplement);
        animator3.setDuration(3500);
        animator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });

        // animate from secondary complement to primary
        final ValueAnimator animator4 = ValueAnimator.ofObject(new ArgbEvaluator(), colorSecondaryComplement, colorPrimary);
        animator4.setDuration(3500);
        animator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });

        // arrange the playing sequence
        final AnimatorSet colorChanger = new AnimatorSet();
        colorChanger.play(animator1);
        // after() queues each fade behind the previous one, so the set plays them one by one
        // instead of all at once.
        colorChanger.play(animator2).after(animator1);
        colorChanger.play(animator3).after(animator2);
        colorChanger.play(animator4).after(animator3);

        // start the animator playback after each defined millisecond interval, while the dialog
        // is on screen: once it is dismissed or its screen is gone, the playback stops
        handler.post(new Runnable() {
            // Runs first on the next pass of the handler's Looper, then reschedules itself.
            @Override
            public void run() {
                // Once the dialog is dismissed or the view leaves the screen, the runnable neither
                // restarts the set nor reposts, which ends the loop. A run already in progress
                // plays to its end.
                if (dialog.isShowing() && view.isShown()) {
                    colorChanger.start();
                    // The delay is one whole cycle: 4 child animations × 3500 ms = 14000 ms, so
                    // the next start lands when the previous run finishes.
                    handler.postDelayed(this, colorChanger.getChildAnimations().size() * 3500);
                }
            }
        });
    }

    /**
     * Shows a dialog box of matched user and match
     *
     * @param context
     * @param userURL
     * @param matchURL
     * @param viewPager
     */
    static void showMatchDialog(Context context, String userURL, String matchURL, final ViewPager viewPager) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Inflated with no parent and handed to the builder, so the buttons and images looked up
        // below belong to this dialog's content.
        final View view = layoutInflater.inflate(R.layout.dialog_home_match, null);
        builder.setView(view);

        // create the dialog
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Shown before the animation is attached, so the first tick of animate finds the dialog
        // showing.
        dialog.show();

        // get components
        Button chatNow = view.findViewById(R.id.match_dialog_chat_now_button);
        Button keepSwiping = view.findViewById(R.id.match_dialog_keep_swiping_button);
        ImageView userImage = view.findViewById(R.id.match_dialog_user_imageView);
        ImageView matchImage = view.findViewById(R.id.match_dialog_matcher_imageView);

        chatNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Index 2 of the caller's ViewPager is selected after the dialog closes.
                viewPager.setCurrentItem(2);
            }
        });

        keepSwiping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; the pager stays on its current page.
                dialog.dismiss();
            }
        });

        // set images
        Glide.with(context)
                .load(userURL)
                .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher))
                .into(userImage);

        // Both pictures show the launcher icon until Glide finishes loading the caller's URLs. The
        // call after this cycles the chat button's background colors until the dialog is closed.
        Glide.with(context)
                .load(matchURL)
                .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher))
                .into(matchImage);

        // animate the button
        animate(context, chatNow, dialog);
    }

    /**
     * First user visit on fragment screen
     * @param context
     * @param resource
     */
    public static void showFirstVisitDialog(Context context, int resource) {
        // Unlike the store dialog, this one is not kept in a field; the click listener closes over
        // the local dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        final View view = layoutInflater.inflate(R.layout.dialog_first_screen_visit, null);
        builder.setView(view);

        // create the dialog
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();

        // set image content
        ImageView imageView = view.findViewById(R.id.dialog_first_screen_visit_imageView);
        // resource is a drawable id chosen by the caller, so one layout serves every screen's
        // first visit.
        imageView.setImageResource(resource);

        // button click listener
        Button button = view.findViewById(R.id.dialog_first_screen_visit_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is the only action; nothing is reported back to the caller.
                dialog.dismiss();
            }
        });
    }
}
