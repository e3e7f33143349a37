/*
 * Builds the recipe screen's views into a LinearLayout the caller supplies: section headings,
 * ingredient rows of name and amount, and step cards. Every view uses the two fonts loaded from
 * assets in the constructor and sizes converted from dp. A step whose text starts with the
 * readiness-check prefix is drawn as a titled, differently coloured card without a number badge.
 * Other steps show a numbered badge beside the body. Step bodies use a minimum line height taken
 * from STEP_LINE_SP.
 */
package ru.zenlalor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Typography for numbered recipe steps and ingredient rows. */
final class RecipeReadingLayout {
    private static final int STEP_TEXT_SP = 17;
    private static final int STEP_LINE_SP = 26;
    private static final int STEP_PADDING_DP = 12;
    /**
     * Matched exactly, trailing space included, and cut from the body text once the card shows its
     * own title.
     */
    private static final String SAFETY_PREFIX = "Проверка готовности. ";

    private final Context context;
    private final Typeface regular;
    private final Typeface bold;

    RecipeReadingLayout(Context context) {
        this.context = context;
        regular = Typeface.createFromAsset(context.getAssets(), "fonts/pt_sans_regular.ttf");
        bold = Typeface.createFromAsset(context.getAssets(), "fonts/pt_sans_bold.ttf");
    }

    /**
     * On API 28 and later the view is marked as an accessibility heading so screen readers can
     * jump between headings; older versions skip the call because the method does not exist there.
     */
    TextView heading(String text, int sp) {
        TextView view = text(text, sp, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        return view;
    }

    void section(LinearLayout parent, String title) {
        TextView view = heading(title, 23);
        view.setPadding(0, dp(16), 0, dp(8));
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * The name gets zero width and weight 1, so it takes the leftover space and wraps. The bold
     * amount keeps its natural width at the end, with 12dp of start padding separating it from the
     * name.
     */
    void ingredient(LinearLayout parent, String name, String amount) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, dp(6), 0, dp(6));
        row.addView(text(name, STEP_TEXT_SP, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView amountView = text(amount, STEP_TEXT_SP, true);
        amountView.setGravity(Gravity.END);
        amountView.setPaddingRelative(dp(12), 0, 0, 0);
        row.addView(amountView, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    void step(LinearLayout parent, int number, String text) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.TOP);
        // Turns off baseline alignment so the badge and the body line up by their tops rather than
        // by their first text baselines.
        row.setBaselineAligned(false);
        row.setPadding(dp(STEP_PADDING_DP), dp(STEP_PADDING_DP), dp(STEP_PADDING_DP), dp(STEP_PADDING_DP));
        boolean safety = text.startsWith(SAFETY_PREFIX);
        GradientDrawable background = shape(safety ? 0xfffff4dc : 0xffffffff, 15);
        background.setStroke(dp(1), safety ? 0xffead5a7 : 0xffe5e0da);
        row.setBackground(background);

        // A readiness-check card stacks a title above a full-width body and ignores number.
        if (safety) {
            row.setOrientation(LinearLayout.VERTICAL);
            TextView title = heading("Проверка готовности", STEP_TEXT_SP);
            title.setPadding(0, 0, 0, dp(4));
            row.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            text = text.substring(SAFETY_PREFIX.length());
        } else {
            // The badge is at least 30dp square with centred digits; its content description lets
            // screen readers announce the step number.
            TextView badge = text(Integer.toString(number), 16, true);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(shape(0xffff9b7f, 7));
            badge.setMinWidth(dp(30));
            badge.setMinHeight(dp(30));
            badge.setPadding(dp(5), dp(2), dp(5), dp(2));
            badge.setContentDescription("Шаг " + number);
            row.addView(badge, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }

        TextView body = text(text, STEP_TEXT_SP, false);
        body.setIncludeFontPadding(true);
        body.setPadding(0, 0, 0, dp(2));
        // The line height is the larger of 26sp in pixels and the font's own spacing, so lines
        // never get tighter than the font. With a 2.0 scale, 26sp is 52px; if the font spacing is
        // 45px, the result is 52.
        float minimumLayoutHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, STEP_LINE_SP, context.getResources().getDisplayMetrics());
        int lineHeight = Math.round(Math.max(minimumLayoutHeight, body.getPaint().getFontSpacing()));
        // Before API 28 the difference is added as extra spacing with multiplier 1, which gives
        // the same line pitch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) body.setLineHeight(lineHeight);
        else body.setLineSpacing(lineHeight - body.getPaint().getFontSpacing(), 1);
        // A normal step body shares the row with the badge by weight, 10dp after it.
        LinearLayout.LayoutParams params = safety
                ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (!safety) params.setMarginStart(dp(10));
        row.addView(body, params);

        LinearLayout.LayoutParams container = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        container.bottomMargin = dp(8);
        parent.addView(row, container);
    }

    private TextView text(String value, int sp, boolean emphasized) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(0xff141414);
        view.setTextSize(sp);
        view.setTypeface(emphasized ? bold : regular);
        return view;
    }

    private GradientDrawable shape(int color, int rounding) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(rounding));
        return d;
    }

    /**
     * Rounds to whole pixels; 12dp at density 2.75 gives 33.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
