package com.galbeto.jalebi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.galbeto.jalebi.main.MainActivity;
import com.mindorks.placeholderview.SwipePlaceHolderView;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsToolbarTabsCountAndFeed() {
        signIn("30", "0");
        MainActivity activity = launch(new Intent());
        SwipePlaceHolderView swipeView = activity.findViewById(R.id.swipeView);
        waitFor("feed", () -> swipeView.getChildCount() == 3);
        assertEquals("Home", text(activity.getWindow().getDecorView(), R.id.toolbar_title));
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabCount());
        assertEquals("30", text(activity.getWindow().getDecorView(), R.id.storeIconCountTextView));
    }
}
