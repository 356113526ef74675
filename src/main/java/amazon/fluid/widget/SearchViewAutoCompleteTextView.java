/*
 * Extends the support SearchView's text field so that keys reaching it before the input method are
 * first offered to an optional listener. Only keys the listener doesn't handle go on to the
 * field's own pre-IME handling.
 */
package amazon.fluid.widget;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The search field of a SearchView, which tells a listener of keys before the input method
 * handles them, such as the back key that hides the keyboard.
 */
public class SearchViewAutoCompleteTextView extends SearchView.SearchAutoComplete {

    public interface OnKeyPreImeListener {
        /** @return true when the key was handled */
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    /**
     * Null until set; passing null to the setter turns the listener off again.
     */
    private OnKeyPreImeListener mOnKeyPreImeListener;

    public SearchViewAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        mOnKeyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Short-circuits: when the listener returns true, super is never called and the key counts
        // as handled; with no listener, or a false answer, the superclass decides.
        return (mOnKeyPreImeListener != null && mOnKeyPreImeListener.onKeyPreIme(keyCode, event))
                || super.onKeyPreIme(keyCode, event);
    }
}
