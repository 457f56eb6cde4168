package app.bridenex;

import android.content.Context;
import android.widget.ImageView;

/** The harbour picture on the blocking overlay. */
final class HarborArtwork extends ImageView {
    HarborArtwork(Context context) {
        super(context);
        setImageResource(R.drawable.ic_harbor);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
