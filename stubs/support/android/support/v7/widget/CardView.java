// Stand-in for the support library's CardView (v7), written from the app's callers.
// A FrameLayout whose card elevation is the view's elevation; the maximum elevation is kept as given.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    private float maxCardElevation;

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }

    public float getCardElevation() {
        return getElevation();
    }

    public void setMaxCardElevation(float elevation) {
        // Only stored; the library can also size the card's shadow padding from it.
        maxCardElevation = elevation;
    }

    public float getMaxCardElevation() {
        return maxCardElevation;
    }
}
