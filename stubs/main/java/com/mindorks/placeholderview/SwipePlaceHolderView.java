// Small working replacement for the PlaceHolderView library's swipe view, which no registry
// serves: a stack of cards, each an object whose class names its layout with @Layout, its views
// with @View and its callbacks with @Resolve, @SwipeIn, @SwipeOut and @SwipeCancelState.
package com.mindorks.placeholderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.View;
import com.mindorks.placeholderview.annotations.swipe.SwipeCancelState;
import com.mindorks.placeholderview.annotations.swipe.SwipeIn;
import com.mindorks.placeholderview.annotations.swipe.SwipeOut;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SwipePlaceHolderView extends FrameLayout {

    // index 0 is the top card
    private final List<Object> cards = new ArrayList<>();
    private final List<android.view.View> cardViews = new ArrayList<>();
    private int displayViewCount = Integer.MAX_VALUE;
    private SwipeDecor decor = new SwipeDecor();
    private boolean touchSwipe = true;
    private boolean putBack = false;
    private float downX;

    public SwipePlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipePlaceHolderView getBuilder() {
        return this;
    }

    public SwipePlaceHolderView setDisplayViewCount(int displayViewCount) {
        this.displayViewCount = displayViewCount;
        stackCards();
        return this;
    }

    public SwipePlaceHolderView setSwipeDecor(SwipeDecor decor) {
        this.decor = decor;
        stackCards();
        return this;
    }

    public void enableTouchSwipe() {
        touchSwipe = true;
    }

    public void disableTouchSwipe() {
        touchSwipe = false;
    }

    public void activatePutBack() {
        putBack = true;
    }

    public void deactivatePutBack() {
        putBack = false;
    }

    public <T> SwipePlaceHolderView addView(T card) {
        Class<?> type = card.getClass();
        android.view.View view = LayoutInflater.from(getContext())
                .inflate(type.getAnnotation(Layout.class).value(), this, false);
        try {
            for (Field field : type.getDeclaredFields()) {
                View binding = field.getAnnotation(View.class);
                if (binding != null) {
                    field.setAccessible(true);
                    field.set(card, view.findViewById(binding.value()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        call(card, Resolve.class);
        cards.add(card);
        cardViews.add(view);
        super.addView(view, 0);
        stackCards();
        return this;
    }

    @Override
    public void removeAllViews() {
        cards.clear();
        cardViews.clear();
        super.removeAllViews();
    }

    public void doSwipe(boolean swipeIn) {
        if (cards.isEmpty()) {
            return;
        }
        putBack = false;
        call(cards.get(0), swipeIn ? SwipeIn.class : SwipeOut.class);
        if (!putBack) {
            // The card leaves at once with no animation, whereas the library animates the swipe
            // off the stack.
            cards.remove(0);
            removeView(cardViews.remove(0));
            stackCards();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchSwipe || cards.isEmpty()) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging only shifts the top card: this replacement never calls @SwipeInState or
                // @SwipeOutState methods, which the library calls as a card is dragged toward
                // either side.
                cardViews.get(0).setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
                cardViews.get(0).setTranslationX(0);
                if (Math.abs(dx) > getWidth() / 4f) {
                    doSwipe(dx > 0);
                } else {
                    call(cards.get(0), SwipeCancelState.class);
                }
                break;
        }
        return true;
    }

    private void stackCards() {
        for (int i = 0; i < cardViews.size(); i++) {
            android.view.View view = cardViews.get(i);
            float scale = 1 - i * decor.relativeScale;
            view.setVisibility(i < displayViewCount ? VISIBLE : INVISIBLE);
            view.setTranslationY(i * decor.paddingTop);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    private static void call(Object card, Class<? extends Annotation> callback) {
        for (Method method : card.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(callback)) {
                method.setAccessible(true);
                try {
                    method.invoke(card);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
