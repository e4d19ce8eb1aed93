// Stand-in for the support library's DrawerLayout (v4), written from the app's callers.
// The child with a layout_gravity is the drawer: hidden when closed, shown over the content when open.
// Opening and closing are immediate; a tap beside the open drawer closes it. The listener hears slide, open and close.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private View drawer;
    private DrawerListener listener;
    private boolean open;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (((LayoutParams) getChildAt(i).getLayoutParams()).gravity != LayoutParams.UNSPECIFIED_GRAVITY) {
                drawer = getChildAt(i);
            }
        }
        drawer.setVisibility(INVISIBLE);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public boolean isDrawerOpen() {
        return open;
    }

    public void openDrawer() {
        if (open) {
            return;
        }
        open = true;
        drawer.setVisibility(VISIBLE);
        if (listener != null) {
            // Sends only the final offset 1, where the support library reports offsets step by
            // step as the drawer slides.
            listener.onDrawerSlide(drawer, 1f);
            listener.onDrawerOpened(drawer);
        }
    }

    public void closeDrawers() {
        if (!open) {
            return;
        }
        open = false;
        drawer.setVisibility(INVISIBLE);
        if (listener != null) {
            listener.onDrawerSlide(drawer, 0f);
            listener.onDrawerClosed(drawer);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return open && ev.getX() > drawer.getRight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (open && ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getX() > drawer.getRight()) {
            closeDrawers();
        }
        return open || super.onTouchEvent(ev);
    }
}
