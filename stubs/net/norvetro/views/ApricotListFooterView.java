// Stand-in for the Apricot SDK's list footer view (not served by a registry): a view that shows
// nothing and takes no clicks.
package net.norvetro.views;

import android.content.Context;
import android.view.View;

public class ApricotListFooterView extends View {
    public ApricotListFooterView(Context context) {
        super(context);
        setVisibility(GONE);
    }
}
