// Stand-in for pl.droidsonroids.gif.GifTextView (android-gif-drawable): a TextView for layouts; the app sets its
// GifDrawable background in code.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GifTextView extends TextView {
    public GifTextView(Context context) {
        super(context);
    }

    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
