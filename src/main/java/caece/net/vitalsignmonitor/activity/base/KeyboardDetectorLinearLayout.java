package caece.net.vitalsignmonitor.activity.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A LinearLayout, used as the root of a resizing window, that tells its listeners when the soft
 * keyboard shows or hides: its height shrinks or grows by more than a threshold.
 */
public class KeyboardDetectorLinearLayout extends LinearLayout {

    public interface IKeyboardChanged {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    // Smaller height changes, such as a bar appearing, are not taken for the keyboard.
    private static final int THRESHOLD_DP = 100;

    private ArrayList<IKeyboardChanged> listeners = new ArrayList<>();

    public KeyboardDetectorLinearLayout(Context context) {
        super(context);
    }

    public KeyboardDetectorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        listeners.add(listener);
    }

    public void removeKeyboardStateChangedListener(IKeyboardChanged listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 on the first layout, which is not a keyboard change.
        if (oldh == 0) {
            return;
        }
        int threshold = (int) (THRESHOLD_DP * getResources().getDisplayMetrics().density);
        if (oldh - h > threshold) {
            // Posted, because listeners may change views while this layout pass is running.
            post(this::notifyKeyboardShown);
        } else if (h - oldh > threshold) {
            post(this::notifyKeyboardHidden);
        }
    }

    private void notifyKeyboardShown() {
        for (IKeyboardChanged listener : listeners) {
            listener.onKeyboardShown();
        }
    }

    private void notifyKeyboardHidden() {
        for (IKeyboardChanged listener : listeners) {
            listener.onKeyboardHidden();
        }
    }
}
