/*
 * Builds the daily cooking screen in code: a header, a scrolling form for cooking time, today's
 * equipment and portions, and a submit bar pinned below the scroll area. Every control edits the
 * shared `state` loaded in the constructor, and each edit goes through `changed()`, which stores a
 * draft and refreshes the portion summary. Submitting validates `state`; if it passes, the view
 * saves it with the kitchen and runs the `results` callback. `render()` must run once, after the
 * fields are set, because the listeners close over views it creates.
 */
package ru.zenlalor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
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

import java.time.LocalDate;

public final class DailyCookingView extends LinearLayout {
  private static final int BG = 0xFFFFF8F1;
  private static final int PEACH = 0xFFFFE6D4;
  private static final int LINE = 0xFFE4BEA7;
  private static final int INK = 0xFF3E271D;
  private static final int MUTED = 0xFF7C6254;
  private static final int SELECTED = 0xFFFFC9AD;
  private final Activity activity;
  /**
   * Kitchen settings from which the equipment choices are derived; they are passed back when
   * saving.
   */
  private final CookingSettings.State kitchen;
  private final DailyCooking model;
  /**
   * Today's editable choices; every button mutates this object directly, and `changed()` writes it
   * out as a draft.
   */
  private final DailyCooking.State state;
  private final Runnable back;
  private final Runnable editKitchen;
  private final Runnable results;
  private final Typeface font = Typeface.create("sans-serif-rounded", Typeface.NORMAL);
  /**
   * Created by `render()`; until then `changed()` skips it.
   */
  private TextView feedback;
  private Button portionSummary;
  /**
   * Starts false to match the details block, which is hidden when it is created.
   */
  private boolean portionsExpanded;

  public DailyCookingView(
      Activity activity,
      CookingSettings.State kitchen,
      DailyCooking model,
      Runnable back,
      Runnable editKitchen,
      Runnable results) {
    super(activity);
    this.activity = activity;
    this.kitchen = kitchen;
    this.model = model;
    // Loads state keyed by today's ISO date string, for example "2024-05-01" in the form
    // yyyy-MM-dd, so the saved day depends on the device clock.
    this.state = model.load(kitchen, LocalDate.now().toString());
    this.back = back;
    this.editKitchen = editKitchen;
    this.results = results;
    setOrientation(VERTICAL);
    setBackgroundColor(BG);
    setPadding(dp(16), dp(8), dp(16), dp(12));
    // On API 30 and above, the system bar and keyboard insets are added to the base padding so the
    // pinned submit button stays above the keyboard. Below that level the base padding set just
    // above stays unchanged.
    setOnApplyWindowInsetsListener(
        (view, insets) -> {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var safe =
                insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(
                dp(16) + safe.left, dp(8) + safe.top, dp(16) + safe.right, dp(12) + safe.bottom);
          }
          // The insets are returned unconsumed, so child views still receive them.
          return insets;
        });
    render();
  }

  /**
   * Converts density-independent units to pixels and rounds them; at density 2.0, dp(16) gives 32
   * and dp(1.5f) gives 3.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout col() {
    LinearLayout view = new LinearLayout(activity);
    view.setOrientation(VERTICAL);
    return view;
  }

  /**
   * A stroke colour of 0 means no border, which is how the heading and date panels get a plain
   * fill.
   */
  private GradientDrawable shape(int fill, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(20));
    if (stroke != 0) drawable.setStroke(dp(1.5f), stroke);
    return drawable;
  }

  private TextView text(String value, int sizeSp, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sizeSp);
    view.setTextColor(INK);
    view.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL);
    return view;
  }

  private void add(LinearLayout parent, View child) {
    // Full width, natural height.
    parent.addView(child, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
  }

  /**
   * A one-pixel-wide empty view used purely as vertical spacing inside vertical columns.
   */
  private void gap(LinearLayout parent, int dp) {
    parent.addView(new View(activity), new LayoutParams(1, dp(dp)));
  }

  private Button button(String value) {
    Button button = new Button(activity);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextColor(INK);
    button.setTextSize(15);
    button.setTypeface(font, Typeface.BOLD);
    // Both minimum-size setters are called because Button and View track separate minimums;
    // clearing only one would keep the default width.
    button.setMinimumWidth(0);
    button.setMinWidth(0);
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setPadding(dp(10), dp(10), dp(10), dp(10));
    // Removing the state animator drops the default press elevation, so the flat rounded
    // background stays as drawn.
    button.setStateListAnimator(null);
    button.setBackground(shape(BG, LINE));
    return button;
  }

  /**
   * Keeps the selected flag, the highlight colours and the spoken description in step, so screen
   * readers announce the same state that is shown.
   */
  private void choose(Button button, boolean selected) {
    button.setSelected(selected);
    button.setBackground(shape(selected ? SELECTED : BG, selected ? 0xFFE67C55 : LINE));
    button.setContentDescription(
        button.getText() + (selected ? ", выбрано" : ", не выбрано"));
  }

  private void heading(LinearLayout body, String label) {
    gap(body, 18);
    TextView title = text(label, 20, true);
    title.setPadding(dp(10), dp(6), dp(10), dp(6));
    title.setBackground(shape(PEACH, 0));
    add(body, title);
    gap(body, 10);
  }

  // Stores the edited draft and hides feedback that no longer matches it.
  private void changed() {
    model.draft(state);
    if (feedback != null) feedback.setVisibility(GONE);
    if (portionSummary != null) {
      portionSummary.setText(
          "Всего " + (state.anton + state.wife) + " порций · "
              + (portionsExpanded ? "Свернуть" : "Изменить"));
    }
  }

  /**
   * Builds the whole tree once, in order: the header, then a weighted scroll area, then feedback
   * and submit attached to this view so they stay outside the scroll.
   */
  private void render() {
    LinearLayout top = new LinearLayout(activity);
    top.setGravity(Gravity.CENTER_VERTICAL);
    Button backButton = button("←");
    backButton.setBackgroundColor(BG);
    backButton.setContentDescription("Вернуться к вкусам");
    top.addView(backButton, new LayoutParams(dp(48), dp(48)));
    backButton.setOnClickListener(view -> back.run());
    top.addView(text("На двоих", 26, true), new LayoutParams(0, WRAP_CONTENT, 1));
    add(this, top);
    gap(this, 10);

    TextView date = text("Готовим сегодня", 15, true);
    date.setPadding(dp(14), dp(12), dp(14), dp(12));
    date.setBackground(shape(PEACH, 0));
    add(this, date);
    gap(this, 14);

    ScrollView scroll = new ScrollView(activity);
    // Zero height with weight 1 makes the scroll area take whatever space the header and the
    // bottom bar leave.
    addView(scroll, new LayoutParams(MATCH_PARENT, 0, 1));
    LinearLayout body = col();
    scroll.addView(body);
    add(body, text("Что приготовить сегодня?", 28, true));

    heading(body, "Через сколько еда должна быть готова?");
    LinearLayout times = new LinearLayout(activity);
    // A fixed count of four, so CookingSettings.TIMES must have at least four entries or this loop
    // throws.
    Button[] timeButtons = new Button[4];
    for (int i = 0; i < timeButtons.length; i++) {
      // Copied into an effectively final local so each click handler keeps its own index.
      int position = i;
      timeButtons[i] = button(CookingSettings.TIMES[i] + " мин");
      timeButtons[i].setTextSize(14);
      LayoutParams parameters = new LayoutParams(0, WRAP_CONTENT, 1);
      if (i > 0) parameters.leftMargin = dp(6);
      times.addView(timeButtons[i], parameters);
      choose(timeButtons[i], state.minutes == CookingSettings.TIMES[i]);
      timeButtons[i].setOnClickListener(
          view -> {
            state.minutes = CookingSettings.TIMES[position];
            changed();
            // Re-marks all four buttons on each click, so only the tapped one is shown as
            // selected.
            for (int j = 0; j < timeButtons.length; j += 1) {
              choose(timeButtons[j], j == position);
            }
          });
    }
    add(body, times);

    // Holds indices into the equipment arrays, not the flags themselves; each index reads and
    // writes `state.equipment`.
    int[] equipment = DailyCooking.available(kitchen);
    if (equipment.length > 1) {
      heading(body, "На чём готовим сегодня?");
      TextView subtitle = text("Техника из вашей кухни", 14, false);
      subtitle.setTextColor(MUTED);
      add(body, subtitle);
      gap(body, 12);
      // Lays out the tiles two per row; with three indices the rows are [0,1] and [2], and the
      // lone tile fills its row because of its weight.
      for (int start = 0; start < equipment.length; start += 2) {
        LinearLayout pair = new LinearLayout(activity);
        // Baseline alignment is turned off so tiles of different content heights are not shifted
        // against each other.
        pair.setBaselineAligned(false);
        for (int slot = 0; slot < 2 && start + slot < equipment.length; slot += 1) {
          int index = equipment[start + slot];
          LinearLayout card = tile(index);
          LayoutParams parameters = new LayoutParams(0, MATCH_PARENT, 1);
          if (slot == 1) parameters.leftMargin = dp(10);
          pair.addView(card, parameters);
        }
        add(body, pair);
        gap(body, 10);
      }
    } else {
      gap(body, 20);
      String message;
      // With no equipment or a single item, no tiles are shown. A single item is reported as used
      // or not from its stored flag and cannot be toggled here.
      if (equipment.length == 0) {
        message = "В вашей кухне не отмечена техника.";
      } else if (state.equipment[equipment[0]]) {
        message = "Сегодня используем: " + CookingSettings.EQUIPMENT_LABELS[equipment[0]];
      } else {
        message = "Сегодня — без выбранной техники";
      }
      add(body, text(message, 16, true));
    }

    Button settings = button("Изменить состав кухни");
    add(body, settings);
    settings.setOnClickListener(view -> editKitchen.run());

    gap(body, 20);
    // Starts with the "Изменить" wording to match the collapsed details; `changed()` and the
    // toggle below rebuild the same text.
    portionSummary =
        button("Всего " + (state.anton + state.wife) + " порций · Изменить");
    add(body, portionSummary);
    LinearLayout details = col();
    gap(details, 10);
    portion(details, "Борис", true);
    gap(details, 8);
    portion(details, "Жена", false);
    add(body, details);
    details.setVisibility(GONE);
    // Toggles the per-person rows and rewrites the summary so its action word matches the new
    // state.
    portionSummary.setOnClickListener(
        view -> {
          portionsExpanded = !portionsExpanded;
          details.setVisibility(portionsExpanded ? VISIBLE : GONE);
          portionSummary.setText(
              "Всего " + (state.anton + state.wife) + " порций · "
                  + (portionsExpanded ? "Свернуть" : "Изменить"));
        });

    gap(body, 14);
    TextView note =
        text(
            "Учитываем подтверждённые вкусы участников, время и доступную технику.",
            13,
            false);
    note.setTextColor(MUTED);
    add(body, note);

    gap(body, 12);
    feedback = text("", 14, true);
    // A polite live region makes screen readers read out validation messages when they appear.
    feedback.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    feedback.setVisibility(GONE);
    // Added to the outer view rather than the scroll body, so messages show next to the submit
    // button.
    add(this, feedback);
    gap(this, 8);
    Button submit = button("Подобрать блюда  ›");
    GradientDrawable action =
        new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFFFC66F, 0xFFFF956C});
    action.setCornerRadius(dp(20));
    submit.setBackground(action);
    add(this, submit);
    submit.setOnClickListener(
        view -> {
          // An empty string from `error()` means the state is valid; anything else is shown as the
          // message.
          String validation = state.error();
          feedback.setVisibility(VISIBLE);
          if (!validation.isEmpty()) {
            feedback.setTextColor(0xFF9D3021);
            feedback.setText(validation);
          } else {
            // Saves before the callback runs, so the results screen reads the updated state.
            model.save(state, kitchen);
            feedback.setTextColor(0xFF35691E);
            feedback.setText("");
            results.run();
          }
        });
  }

  /**
   * Builds one selectable equipment card for the given index; the `refresh` closure recomputes its
   * look from `state` alone.
   */
  private LinearLayout tile(int index) {
    LinearLayout card = col();
    card.setPadding(dp(10), dp(8), dp(10), dp(12));
    card.setGravity(Gravity.CENTER);
    TextView checkmark = text(state.equipment[index] ? "✓" : "○", 20, true);
    checkmark.setGravity(Gravity.RIGHT);
    add(card, checkmark);
    ImageView picture = new ImageView(activity);
    picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
    picture.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    // Picks the illustration by the same equipment index used for the label and the state flag.
    picture.setImageBitmap(Illustrations.get(activity, "equipment", index));
    card.addView(picture, new LayoutParams(MATCH_PARENT, dp(100)));
    TextView label = text(CookingSettings.EQUIPMENT_LABELS[index], 16, true);
    label.setGravity(Gravity.CENTER);
    add(card, label);
    Runnable refresh =
        () -> {
          card.setSelected(state.equipment[index]);
          card.setBackground(
              shape(
                  state.equipment[index] ? PEACH : BG,
                  state.equipment[index] ? 0xFFE67C55 : LINE));
          card.setContentDescription(
              CookingSettings.EQUIPMENT_LABELS[index]
                  + (state.equipment[index]
                      ? ", выбрано на сегодня"
                      : ", не выбрано на сегодня"));
          checkmark.setText(state.equipment[index] ? "✓" : "○");
        };
    card.setClickable(true);
    card.setFocusable(true);
    // Flips the flag, stores the draft, then redraws just this card; other tiles are unaffected.
    card.setOnClickListener(
        view -> {
          state.equipment[index] = !state.equipment[index];
          changed();
          refresh.run();
        });
    // Run once here so the card shows the loaded state before any tap.
    refresh.run();
    return card;
  }

  /**
   * Adds a counter row for one of the two portion fields; `anton` chooses whether it edits
   * `state.anton` or `state.wife`.
   */
  private void portion(LinearLayout parent, String label, boolean anton) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(text(label, 17, true), new LayoutParams(0, WRAP_CONTENT, 1));
    Button minus = button("−");
    Button plus = button("+");
    TextView value = text("", 17, true);
    value.setGravity(Gravity.CENTER);
    row.addView(minus, new LayoutParams(dp(44), dp(48)));
    row.addView(value, new LayoutParams(dp(38), WRAP_CONTENT));
    row.addView(plus, new LayoutParams(dp(44), dp(48)));
    value.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    minus.setContentDescription(label + ": уменьшить порции на сегодня");
    plus.setContentDescription(label + ": увеличить порции на сегодня");
    Runnable refresh =
        () -> {
          int count = anton ? state.anton : state.wife;
          value.setText(Integer.toString(count));
          // Counts stay within 0 to 6: at 6 the plus button is disabled, at 0 the minus button,
          // and the clamps in the handlers enforce the same range.
          minus.setEnabled(count > 0);
          plus.setEnabled(count < 6);
        };
    minus.setOnClickListener(
        view -> {
          // Math.max keeps the count at zero even if a click arrives on the lower edge.
          if (anton) state.anton = Math.max(0, state.anton - 1);
          else state.wife = Math.max(0, state.wife - 1);
          changed();
          refresh.run();
        });
    plus.setOnClickListener(
        view -> {
          if (anton) state.anton = Math.min(6, state.anton + 1);
          else state.wife = Math.min(6, state.wife + 1);
          // `changed()` updates the total in the summary; `refresh` then updates this row's number
          // and button states.
          changed();
          refresh.run();
        });
    refresh.run();
    add(parent, row);
  }
}
