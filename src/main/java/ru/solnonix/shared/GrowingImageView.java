package ru.solnonix.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Base of the app's image views (AutoRecycleImageView, NewspaperPageView). No caller asks it to
 * grow past its drawable's size, so it adds nothing to ImageView yet.
 */
public class GrowingImageView extends ImageView {

    public GrowingImageView(Context context) {
        super(context);
    }

    /**
     * The two- and three-argument constructors let layouts inflate this view; each only passes its
     * arguments on to ImageView.
     */
    public GrowingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GrowingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
