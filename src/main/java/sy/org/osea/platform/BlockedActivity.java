/*
 * Builds a blocked-notice screen entirely in code, with no layout file: a centered navy column
 * holding the launcher icon, a bold title, a short gold rule, body text and a faded footer, with
 * all text from string resources. onCreate marks the window secure first, adds the views top to
 * bottom in display order, then installs the column as the content view. Every size goes through
 * dp() so it scales with screen density.
 */
package sy.org.osea.platform;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * شاشة الحجب: عناصر داخلية فقط (لا إنترنت) ونصوص ثابتة من الموارد،
 * مع منع لقطات الشاشة.
 */
public class BlockedActivity extends Activity {

    private static final int NAVY = 0xFF003471;
    private static final int GOLD = 0xFFD3A518;
    private static final int CREAM = 0xFFFFEECA;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE blocks screenshots and display on non-secure screens; it is set before
        // setContentView so the content never appears unprotected.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(NAVY);
        int pad = dp(36);
        root.setPadding(pad, pad, pad, pad);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(96), dp(96));
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        llp.bottomMargin = dp(26);
        root.addView(logo, llp);

        TextView title = new TextView(this);
        title.setText(R.string.blocked_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title, wrap());

        View rule = new View(this);
        rule.setBackgroundColor(GOLD);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(dp(52), dp(4));
        rlp.gravity = Gravity.CENTER_HORIZONTAL;
        rlp.topMargin = dp(16);
        rlp.bottomMargin = dp(16);
        root.addView(rule, rlp);

        TextView body = new TextView(this);
        body.setText(R.string.blocked_body);
        body.setTextColor(CREAM);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        body.setGravity(Gravity.CENTER);
        // No added spacing, just a 1.5 multiplier on line height.
        body.setLineSpacing(0, 1.5f);
        root.addView(body, wrap());

        TextView foot = new TextView(this);
        foot.setText(R.string.blocked_foot);
        // An alpha of 150 out of 255 leaves the footer about 59% opaque.
        foot.setTextColor(Color.argb(150, 255, 255, 255));
        foot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams flp = wrap();
        flp.topMargin = dp(28);
        root.addView(foot, flp);

        setContentView(root);
    }

    /**
     * Full width lets each text view's CENTER gravity center its lines across the screen.
     */
    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int x) {
        // Converts dp to pixels and rounds, so at density 2.75, dp(36) gives 99.
        return Math.round(x * getResources().getDisplayMetrics().density);
    }
}
