// Part of the small working replacement for the PlaceHolderView library (see SwipePlaceHolderView).
package com.mindorks.placeholderview;

public class SwipeDecor {
    int paddingTop;
    float relativeScale;

    public SwipeDecor setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
        return this;
    }

    public SwipeDecor setRelativeScale(float relativeScale) {
        this.relativeScale = relativeScale;
        return this;
    }
}
