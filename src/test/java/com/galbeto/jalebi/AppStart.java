package com.galbeto.jalebi;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galbeto.jalebi.main.MainActivity;

import org.junit.Test;

/**
 * Starts the app on Robolectric, its host here, against the API server from stubs/, and prints what
 * the screen shows once the Home feed has loaded. Not a test: the README runs it by name.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        ViewGroup cards = activity.findViewById(R.id.swipeView);
        waitFor("the Home feed", () -> cards.getChildCount() > 0);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Toolbar:    " + text(screen, R.id.toolbar_title));
        System.out.println("Tabs:       " + ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabCount());
        System.out.println("Jalebi:     " + text(screen, R.id.storeIconCountTextView));
        for (int i = cards.getChildCount() - 1; i >= 0; i--) {
            System.out.println("Card:       " + ((TextView) cards.getChildAt(i).findViewById(R.id.nameAgeTxt)).getText());
        }
    }
}
