// Stand-in for the Amobi ad SDK's AmobiAdView (no registry serves it here; an ad service is not
// rebuilt): a plain grey placeholder that loadAd shows and hide hides. No ad is fetched.
package vn.amobi.util.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AmobiAdView extends View {
    public enum WidgetSize {
        SMALL, FULL_SCREEN
    }

    public AmobiAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setVisibility(GONE);
    }

    public void loadAd(WidgetSize size) {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
