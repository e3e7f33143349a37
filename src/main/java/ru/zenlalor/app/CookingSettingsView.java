/*
 * Builds a two-page family cooking settings screen inside a vertical layout: page 0 shows nine
 * equipment tiles and page 1 shows the time, days, portion and repeat choices. Every control edits
 * the single state object taken from model.draft() and writes it straight back with
 * model.draft(state), so choices survive leaving the page. The view never redraws itself for
 * another page: it hands the target page to changePage and leaves the rebuild to the caller. Only
 * the final button on page 1 checks state.error(), then calls model.save(state) and complete.
 */
package ru.zenlalor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/** Two-page cooking preferences: equipment first, then cooking habits. */
public final class CookingSettingsView extends LinearLayout {
    private static final int INK = 0xFF3E271D;
    private static final int MUTED = 0xFF7C6254;
    private static final int BG = 0xFFFFF8F1;
    private static final int LINE = 0xFFE4BEA7;
    private static final int SELECTED = 0xFFFFC9AD;
    private static final int PEACH = 0xFFFFE6D4;
    private final Activity activity;
    private final CookingSettings model;
    private final CookingSettings.State state;
    private final int page;
    private final Runnable close, complete;
    private final IntConsumer changePage;
    private final Typeface font = Typeface.create("sans-serif-rounded", Typeface.NORMAL);
    /**
     * Both fields are filled in render() and habits(); example stays null on page 0, which
     * updateExample() relies on.
     */
    private TextView error, example;
    private final List<LinearLayout> equipmentTiles = new ArrayList<>();

    public CookingSettingsView(Activity activity, CookingSettings model, int page,
            Runnable close, IntConsumer changePage, Runnable complete) {
        super(activity);
        // The draft is read once; all handlers below mutate this same object rather than copies.
        this.activity = activity; this.model = model; this.state = model.draft();
        this.page = page; this.close = close; this.changePage = changePage;
        this.complete = complete;
        setOrientation(VERTICAL);
        setBackgroundColor(BG);
        setPadding(dp(16), dp(8), dp(16), dp(12));
        // From API 30 the padding grows by the system bar and keyboard insets so content avoids
        // them; older versions keep the fixed padding set above. Returning the insets unchanged
        // lets child views still receive them.
        setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                v.setPadding(dp(16) + bars.left, dp(8) + bars.top,
                        dp(16) + bars.right, dp(12) + bars.bottom);
            }
            return insets;
        });
        render();
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest whole pixel, e.g.
     * dp(16) at density 2.75 gives round(44.0) = 44 and dp(1.5f) gives round(4.125) = 4.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout col() { LinearLayout v = new LinearLayout(activity); v.setOrientation(VERTICAL); return v; }
    /**
     * A stroke colour of 0 is treated as "no border", so a fully transparent border colour cannot
     * be requested through this helper.
     */
    private GradientDrawable shape(int color, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(20)); if (stroke != 0) d.setStroke(dp(1.5f), stroke); return d; }
    private TextView text(String value, int sp, boolean bold) { TextView t = new TextView(activity); t.setText(value); t.setTextSize(sp); t.setTextColor(INK); t.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL); return t; }
    private void add(LinearLayout parent, View view) { parent.addView(view, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
    /**
     * Spacer one pixel wide; only its height matters in the vertical parents it is used in.
     */
    private void gap(LinearLayout parent, int dp) { parent.addView(new View(activity), new LayoutParams(1, dp(dp))); }
    private Button button(String label) {
        Button b = new Button(activity); b.setText(label); b.setAllCaps(false); b.setTextSize(15);
        b.setTextColor(INK); b.setTypeface(font, Typeface.BOLD); b.setMinWidth(0);
        b.setMinimumWidth(0); b.setMinimumHeight(dp(48)); b.setMinHeight(dp(48));
        b.setPadding(dp(10), dp(10), dp(10), dp(10)); b.setGravity(Gravity.CENTER);
        b.setBackground(shape(BG, LINE)); b.setStateListAnimator(null);
        return b;
    }

    /**
     * Lays out a fixed header and banner, a scrolling body for the current page, then the error
     * line and main button below the scroll.
     */
    private void render() {
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("←"); back.setBackgroundColor(BG);
        back.setContentDescription(page == 0 ? "Вернуться к опроснику" : "Назад к технике");
        header.addView(back, new LayoutParams(dp(48), dp(48)));
        // On page 0 back leaves the settings entirely; on page 1 it returns to the equipment page.
        back.setOnClickListener(v -> { if (page == 0) close.run(); else changePage.accept(0); });
        header.addView(text("На двоих", 26, true), new LayoutParams(0, WRAP_CONTENT, 1));
        add(this, header); gap(this, 10);
        TextView shared = text("Квиз 2 · Ваша кухня", 15, true);
        shared.setPadding(dp(14), dp(12), dp(14), dp(12)); shared.setBackground(shape(PEACH, 0));
        add(this, shared); gap(this, 12);
        ScrollView scroll = new ScrollView(activity);
        // Height 0 with weight 1 makes the scroll take only the space left over, keeping the error
        // text and button pinned at the bottom.
        addView(scroll, new LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout body = col(); body.setPadding(0, 0, 0, dp(12)); scroll.addView(body);
        add(body, text("Один раз для всей семьи · Шаг " + (page + 1) + " из 2", 14, true));
        gap(body, 12);
        if (page == 0) equipment(body); else habits(body);
        // The error line starts hidden and sits outside the scroll so a message is always visible
        // next to the button; the polite live region lets screen readers pick up changes.
        error = text("", 14, true); error.setTextColor(0xFF9D3021);
        error.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE); error.setVisibility(GONE); add(this, error); gap(this, 8);
        Button next = button(page == 0 ? "Продолжить  ›" : "Завершить квиз 2");
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFC66F, 0xFFFF956C});
        grad.setCornerRadius(dp(20)); next.setBackground(grad); add(this, next);
        next.setOnClickListener(v -> {
            // Leaving the equipment page stores the draft and moves on without validation, since
            // an empty equipment list is allowed.
            if (page == 0) { model.draft(state); changePage.accept(1); return; }
            String message = state.error();
            // An empty message means the state passed validation; otherwise the text is shown and
            // announced, and nothing is saved.
            if (!message.isEmpty()) { error.setText(message); error.setVisibility(VISIBLE); error.announceForAccessibility(message); return; }
            model.save(state);
            Toast.makeText(activity, "Настройки семьи сохранены на телефоне", Toast.LENGTH_SHORT).show();
            complete.run();
        });
    }

    private void equipment(LinearLayout body) {
        add(body, text("Какая техника у вас есть?", 27, true));
        gap(body, 8);
        TextView hint = text("Отметьте технику, которой пользуетесь", 15, false);
        hint.setTextColor(MUTED); add(body, hint); gap(body, 16);
        // Four rows of two tiles cover indices 0 to 7 (row 2, column 1 gives 2 * 2 + 1 = 5); index
        // 8 follows as one full-width tile, so the labels and state arrays need at least nine
        // entries.
        for (int row = 0; row < 4; row++) {
            LinearLayout pair = new LinearLayout(activity); pair.setBaselineAligned(false);
            for (int col = 0; col < 2; col++) {
                int index = row * 2 + col;
                LinearLayout tile = tile(index, false);
                LayoutParams lp = new LayoutParams(0, MATCH_PARENT, 1);
                // Only the right-hand tile gets a left margin, leaving a gap between the pair
                // without an outer indent.
                if (col == 1) lp.leftMargin = dp(10);
                pair.addView(tile, lp);
            }
            add(body, pair); gap(body, 10);
        }
        add(body, tile(8, true)); gap(body, 10);
        TextView hint2 = text("Можно выбрать несколько вариантов или оставить список пустым.", 12, false);
        hint2.setTextColor(MUTED); add(body, hint2);
    }

    /**
     * Builds one selectable equipment card whose look, check mark and accessibility text all
     * follow state.equipment[index].
     */
    private LinearLayout tile(int index, boolean wide) {
        LinearLayout tile = col(); tile.setPadding(dp(10), dp(8), dp(10), dp(10)); tile.setGravity(Gravity.CENTER);
        tile.setBackground(shape(state.equipment[index] ? PEACH : BG, state.equipment[index] ? 0xFFE67C55 : LINE));
        TextView check = text(state.equipment[index] ? "✓" : "", 18, true); check.setGravity(Gravity.RIGHT);
        add(tile, check);
        ImageView picture = new ImageView(activity); picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture.setContentDescription(null); picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        picture.setImageBitmap(Illustrations.get(activity, "equipment", index));
        tile.addView(picture, new LayoutParams(MATCH_PARENT, dp(wide ? 82 : 90)));
        TextView name = text(CookingSettings.EQUIPMENT_LABELS[index], 16, true); name.setGravity(Gravity.CENTER); add(tile, name);
        tile.setFocusable(true); tile.setClickable(true); tile.setSelected(state.equipment[index]);
        tile.setContentDescription(CookingSettings.EQUIPMENT_LABELS[index] + (state.equipment[index] ? ", выбрано" : ", не выбрано"));
        // A tap flips the flag, saves the draft at once and restyles this tile in place instead of
        // rebuilding the page.
        tile.setOnClickListener(v -> {
            state.equipment[index] = !state.equipment[index]; model.draft(state);
            check.setText(state.equipment[index] ? "✓" : ""); tile.setSelected(state.equipment[index]);
            tile.setContentDescription(CookingSettings.EQUIPMENT_LABELS[index] + (state.equipment[index] ? ", выбрано" : ", не выбрано"));
            tile.setBackground(shape(state.equipment[index] ? PEACH : BG,
                    state.equipment[index] ? 0xFFE67C55 : LINE));
        });
        equipmentTiles.add(tile); return tile;
    }

    private void heading(LinearLayout body, String value) {
        gap(body, 18); TextView h = text(value, 18, true); h.setPadding(dp(10), dp(6), dp(10), dp(6));
        h.setBackground(shape(PEACH, 0)); add(body, h); gap(body, 10);
    }

    private void habits(LinearLayout body) {
        add(body, text("Как вам удобно готовить?", 27, true));
        heading(body, "Время на готовку"); String[] times = {"15 мин", "30 мин", "45 мин", "60 мин"};
        // A stored minutes of 0 maps to -1 so no button is highlighted; a value the search does
        // not find also gives a negative index, which matches no button.
        choices(body, times, state.minutes == 0 ? -1 : Arrays.binarySearch(CookingSettings.TIMES, state.minutes), value -> {
            state.minutes = CookingSettings.TIMES[value]; model.draft(state);
        });
        gap(body, 8); TextView hint = text("Можно менять при подборе меню", 12, false); hint.setTextColor(MUTED); add(body, hint);
        heading(body, "Готовим сразу на");
        // Button index i stands for i + 1 days, so days 0 becomes -1 and nothing starts selected;
        // picking refreshes the example text.
        choices(body, new String[]{"1 день", "2 дня", "3 дня"}, state.days - 1, value -> {
            state.days = value + 1; model.draft(state); updateExample();
        });
        heading(body, "Порции на один приём пищи");
        portion(body, "Борис", true); gap(body, 8); portion(body, "Жена", false); gap(body, 8);
        example = text("", 12, false); example.setTextColor(MUTED); example.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        add(body, example); updateExample();
        heading(body, "Повторять блюда");
        Button[] options = new Button[3];
        // The three repeat buttons act as one exclusive group: a tap stores the index in
        // state.repeat and restyles all three.
        for (int i = 0; i < 3; i++) {
            final int index = i; options[i] = button(CookingSettings.REPEAT_LABELS[i]);
            options[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); selection(options[i], state.repeat == i);
            add(body, options[i]); gap(body, 6);
            options[i].setOnClickListener(v -> {
                state.repeat = index; model.draft(state); for (int j = 0; j < 3; j++) selection(options[j], j == index);
            });
        }
    }

    /**
     * The selected look uses a fill with no border, the unselected look a light fill with a line
     * border.
     */
    private void selection(Button b, boolean on) { b.setSelected(on);
        b.setBackground(shape(on ? SELECTED : BG, on ? 0 : LINE));
        b.setContentDescription(b.getText() + (on ? ", выбрано" : ", не выбрано")); }
    /**
     * Builds a row of equal-width exclusive buttons; a tap first runs action with the button
     * index, then restyles every button so exactly the tapped one is selected.
     */
    private void choices(LinearLayout body, String[] labels, int selected, Choice action) {
        LinearLayout row = new LinearLayout(activity); row.setBaselineAligned(false);
        Button[] buttons = new Button[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int index = i; buttons[i] = button(labels[i]); buttons[i].setTextSize(14);
            LayoutParams lp = new LayoutParams(0, WRAP_CONTENT, 1); if (i > 0) lp.leftMargin = dp(6); row.addView(buttons[i], lp);
            selection(buttons[i], i == selected);
            buttons[i].setOnClickListener(v -> { action.select(index);
                for (int j = 0; j < buttons.length; j++) selection(buttons[j], j == index); });
        }
        add(body, row);
    }
    private interface Choice { void select(int index); }

    /**
     * The flag picks which field the row edits: true for state.anton, false for state.wife.
     */
    private void portion(LinearLayout body, String label, boolean anton) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(8), dp(8), dp(8)); row.setBackground(shape(BG, LINE));
        row.addView(text(label, 17, true), new LayoutParams(0, WRAP_CONTENT, 1));
        Button minus = button("−"), plus = button("+"); TextView value = text("", 17, true); value.setGravity(Gravity.CENTER);
        row.addView(minus, new LayoutParams(dp(44), dp(48))); row.addView(value, new LayoutParams(dp(38), WRAP_CONTENT));
        row.addView(plus, new LayoutParams(dp(44), dp(48)));
        minus.setContentDescription(label + ": уменьшить порции"); plus.setContentDescription(label + ": увеличить порции");
        value.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        // Reads the current count and disables minus at 0 and plus at 6, matching the clamps in
        // the click handlers.
        Runnable refresh = () -> { int n = anton ? state.anton : state.wife; value.setText(Integer.toString(n));
            value.setContentDescription(label + ": " + n + " порций"); minus.setEnabled(n > 0); plus.setEnabled(n < 6); };
        // Math.max and Math.min keep the count within 0 to 6 even if a click arrives at a bound;
        // the draft is saved before the display and the example are refreshed.
        minus.setOnClickListener(v -> { if (anton) state.anton = Math.max(0, state.anton - 1);
            else state.wife = Math.max(0, state.wife - 1); model.draft(state); refresh.run(); updateExample(); });
        plus.setOnClickListener(v -> { if (anton) state.anton = Math.min(6, state.anton + 1);
            else state.wife = Math.min(6, state.wife + 1); model.draft(state); refresh.run(); updateExample(); });
        // Runs once at build time so the row shows the stored count and the correct button states
        // before any tap.
        refresh.run();
        add(body, row);
    }
    /**
     * Rewrites the sample sentence from the current portions and days, e.g. counts 2 and 1 over 3
     * days show "3 × 3 = " followed by state.examplePortions(); with days 0 it asks for a day
     * count instead.
     */
    private void updateExample() {
        if (example == null) return;
        example.setText(state.days == 0 ? "Выберите количество дней. Порции рассчитываются отдельно для каждого блюда." :
            "Если есть одно блюдо каждый день: " + (state.anton + state.wife) + " × " + state.days +
            " = " + state.examplePortions() + " порций. Это пример, не сумма всего меню.");
    }
}
