/*
 * Runs a food-preference quiz and routes between it and the recipe, daily-cooking and
 * cooking-settings screens, using one string field `screen` that is persisted under "ui.screen".
 * `render()` is the single dispatcher: every navigation method sets `screen` (and often `cursor`
 * or `summary`), saves it, then calls `render()`, which rebuilds the whole content view from
 * scratch. The quiz position `cursor` runs from 0 to `Preferences.total()`; the top value shows
 * the safety page instead of a question, and the position is mirrored into the current
 * `Preferences.Profile`. When the instance is a `PersonalQuizActivity`, it reads a per-account
 * preferences file, shows only the quiz, and its top button finishes the activity. An `epoch`
 * counter, bumped on each render, lets delayed callbacks tell that the screen they belonged to has
 * been replaced.
 */
package ru.zenlalor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity {
  /**
   * ARGB colours; BG is the page background, INK and MUTED are the main and secondary text
   * colours.
   */
  private static final int BG = 0xFFFFF8F1;
  private static final int CORAL = 0xFFFF8D63;
  private static final int PEACH = 0xFFFFE6D4;
  private static final int INK = 0xFF3E271D;
  private static final int MUTED = 0xFF7C6254;
  /**
   * FILLS, INKS and SYMBOLS are indexed by answer value 1..5; index 0 is the neutral style used
   * for plain buttons and for summary rows with no answer.
   */
  private static final int[] FILLS = {0xFFF2E9E2, 0xFFD8EDBA, 0xFFE9F2CB, 0xFFFFE3BC, 0xFFFFD4CC, 0xFFD9EBFF};
  private static final int[] INKS = {INK, 0xFF35691E, 0xFF416820, 0xFF87500B, 0xFFA33020, 0xFF245D93};
  private static final String[] SYMBOLS = {"", "♡", "✓", "♨", "×", "?"};
  /**
   * Posts the delayed quiz advance on the main thread; its queue is cleared in onPause and
   * whenever the cooking or daily screens open.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private SharedPreferences disk;
  private Preferences.Store store;
  private Preferences.Profile profile;
  private CookingSettings cooking;
  private String person;
  /**
   * One of "quiz", "equipment", "habits", "today", "recipes", "recipe", "catalog",
   * "catalogRecipe"; onCreate resets any other stored value to "quiz".
   */
  private String screen = "quiz";
  /**
   * Set only while a recipe list or detail is shown, and cleared at the start of every render.
   */
  private RecipesView offlineRecipesView;
  /**
   * Current question index, 0..Preferences.total(), where the top value means the safety page.
   */
  private int cursor;
  /**
   * Incremented by every render; a callback that captured an older value knows its view is gone.
   */
  private int epoch = 0;
  /**
   * List scroll position captured when a recipe detail was opened, so going back can return to it.
   */
  private int offlineRecipeOrigin;
  /**
   * Scroll position to apply to the next recipe list that is displayed; reset to 0 once it has
   * been used.
   */
  private int offlineListPosition;
  /**
   * elapsedRealtime timestamp in ms before which taps on answer buttons are ignored.
   */
  private long readyAt = 0;
  private boolean personal;
  /**
   * When true, the quiz screen shows the list of all answers instead of the current question.
   */
  private boolean summary = false;
  /**
   * Scrollable column that render rebuilds for each quiz page; showNote, showSafety, showSummary
   * and nav append to it.
   */
  private LinearLayout content;
  private Typeface rounded;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Draws under the system bars; the inset listeners in display and render add the matching
    // padding back.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    rounded = Typeface.create("sans-serif-rounded", Typeface.NORMAL);
    personal = this instanceof PersonalQuizActivity;
    if (personal) {
      // An account that cannot be opened ends the activity before store and profile are set;
      // onResume checks profile for null, so it will not render.
      try { disk = PersonalQuizActivity.preferences(this, getIntent().getStringExtra("account")); }
      catch (RuntimeException badAccount) { finish(); return; }
    } else disk = getSharedPreferences("preferences_v1", MODE_PRIVATE);
    store = PersonalQuizActivity.store(disk);
    cooking = new CookingSettings(store);
    // The personal quiz always starts on "quiz"; otherwise a restored instance state wins over the
    // persisted screen, which wins over the default.
    screen = personal ? "quiz" : (saved == null ? disk.getString("ui.screen", "quiz") : saved.getString("screen", disk.getString("ui.screen", "quiz")));
    if (!screen.equals("equipment") && !screen.equals("habits") && !screen.equals("today") && !screen.equals("recipes") && !screen.equals("recipe") && !screen.equals("catalog") && !screen.equals("catalogRecipe")) screen = "quiz";
    summary = disk.getBoolean("ui.summary", false);
    // Only the two ids "boris" and "wife" are valid; any other stored value falls back to "boris".
    person = personal ? "boris" : disk.getString("person", "boris");
    if (!person.equals("wife")) person = "boris";
    profile = new Preferences.Profile(store, person);
    cursor = profile.cursor();
    // Restored state overrides the persisted summary flag; Bundle getters return false or 0 when a
    // key is missing.
    if (saved != null) {
      summary = saved.getBoolean("summary");
      offlineRecipeOrigin = saved.getInt("offlineRecipeOrigin");
      offlineListPosition = saved.getInt("offlineListPosition");
    } else if (!personal) {
      // On a fresh launch, a finished family quiz shows the catalog underneath and opens
      // FamilyActivity on top of it.
      if (completedFamilyQuiz()) {
        screen = "catalog";
        render();
        openFamily("");
        return;
      }
      if (profile.quizCompleted()) screen = "catalog";
    }
    render();
  }

  /**
   * Any exception while reading family state counts as "not completed", so start-up never fails
   * here.
   */
  private boolean completedFamilyQuiz() {
    FamilyApi api = FamilyApi.get(this);
    try { return api.signedIn() && PersonalQuizActivity.profile(this, api.userId()).quizCompleted(); }
    catch (Exception familyStateIsNotCritical) { return false; }
  }

  /**
   * Rounds dp to pixels; at density 2.75, dp(48) = 132 px.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout col() {
    LinearLayout v = new LinearLayout(this);
    v.setOrientation(LinearLayout.VERTICAL);
    return v;
  }

  /**
   * A line colour of 0 means no stroke; the radius r is in dp.
   */
  private GradientDrawable shape(int fill, int line, int r) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(r));
    if (line != 0) d.setStroke(dp(1.5f), line);
    return d;
  }

  private TextView text(String s, int sp, boolean bold) {
    TextView v = new TextView(this);
    v.setText(s);
    v.setTextColor(INK);
    v.setTextSize(sp);
    v.setTypeface(rounded, bold ? Typeface.BOLD : Typeface.NORMAL);
    return v;
  }

  private void add(LinearLayout parent, View child) {
    parent.addView(child, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
  }

  private void gap(LinearLayout parent, int h) {
    // A 1 px wide spacer of h dp height.
    parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(h)));
  }

  /**
   * The fill argument indexes FILLS, so answer values can be passed straight in.
   */
  private Button button(String label, int fill) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextSize(16);
    b.setTypeface(rounded, Typeface.BOLD);
    b.setTextColor(INK);
    b.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    b.setMinHeight(dp(48));
    b.setMinimumHeight(dp(48));
    b.setPadding(dp(16), dp(10), dp(16), dp(10));
    // Removes the default press-elevation animation so the flat rounded background stays as drawn.
    b.setStateListAnimator(null);
    b.setBackground(shape(FILLS[fill], 0, 18));
    return b;
  }

  /**
   * Clamps and persists the target question; with 40 questions, go(41) lands on 40 (the safety
   * page) and go(-1) on 0. It clears a pending note and blocks answer taps for 300 ms so a tap
   * meant for the old page does not answer the new one.
   */
  private void go(int n) {
    readyAt = SystemClock.elapsedRealtime() + 300;
    hideKeyboard();
    summary = false;
    profile.put("quiz.notePending", "");
    cursor = Math.max(0, Math.min(Preferences.total(), n));
    profile.cursor(cursor);
    render();
  }

  private void hideKeyboard() {
    View view = getCurrentFocus();
    if (view != null) ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
      .hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  private void openCooking() { openCooking("quiz"); }

  /**
   * Records where closeCooking should return and the summary flag, then always opens the equipment
   * section first.
   */
  private void openCooking(String from) {
    cursor = profile.cursor();
    hideKeyboard();
    handler.removeCallbacksAndMessages(null);
    disk.edit().putString("ui.cookingReturn", from).putBoolean("ui.summary", summary).apply();
    settingsPage(0);
  }

  /**
   * Until cooking settings are configured, the daily screen is replaced by the settings flow,
   * which returns to "today" when closed.
   */
  private void openDaily() {
    cursor = profile.cursor();
    hideKeyboard();
    handler.removeCallbacksAndMessages(null);
    if (!cooking.configured()) openCooking("today");
    else {
      screen = "today";
      disk.edit().putString("ui.screen", screen).apply();
      render();
    }
  }

  private void results() {
    screen = "recipes";
    disk.edit().putString("ui.screen", screen).apply();
    render();
  }

  private void showOfflineCatalog() {
    screen = "catalog";
    disk.edit().putString("ui.screen", screen).apply();
    render();
  }

  /**
   * People who finished the quiz, here or in the family account, go to the catalog; everyone else
   * goes back to the quiz.
   */
  private void offlineHome() {
    if (profile.quizCompleted() || completedFamilyQuiz()) showOfflineCatalog();
    else {
      screen = "quiz";
      disk.edit().putString("ui.screen", screen).apply();
      render();
    }
  }

  /**
   * Saves the list scroll position before the detail replaces it; a detail opened from the catalog
   * becomes "catalogRecipe", any other becomes "recipe".
   */
  private void recipe(String id) {
    offlineRecipeOrigin = offlineRecipesView == null ? 0 : offlineRecipesView.scrollPosition();
    store.put("ui.recipe", id);
    screen = screen.equals("catalog") ? "catalogRecipe" : "recipe";
    disk.edit().putString("ui.screen", screen).apply();
    render();
  }

  /**
   * The next list render restores the saved origin through displayOfflineRecipes.
   */
  private void returnToOfflineRecipes() {
    offlineListPosition = offlineRecipeOrigin;
    if (screen.equals("catalogRecipe")) showOfflineCatalog();
    else results();
  }

  /**
   * Switches to the given person and opens their quiz: the summary when RecipeBook.profileGate
   * returns an empty result, otherwise the safety page.
   */
  private void editTastes(String id) {
    person = id;
    disk.edit().putString("person", person).apply();
    profile = new Preferences.Profile(store, person);
    cursor = profile.cursor();
    screen = "quiz";
    disk.edit().putString("ui.screen", screen).apply();
    String owner = id.equals("boris") ? "Борис" : "Жена";
    if (RecipeBook.profileGate(profile, owner).isEmpty()) { summary = true; render(); }
    else go(Preferences.total());
  }

  /**
   * Section 0 selects "equipment"; any other value selects "habits".
   */
  private void settingsPage(int section) {
    screen = section == 0 ? "equipment" : "habits";
    disk.edit().putString("ui.screen", screen).apply();
    render();
  }

  /**
   * Goes back to the daily screen only if it was the origin and settings are now configured.
   */
  private void closeCooking() {
    if (disk.getString("ui.cookingReturn", "quiz").equals("today") && cooking.configured()) openDaily();
    else offlineHome();
  }

  /**
   * An empty recipe id opens the family screen without a recipe extra.
   */
  private void openFamily(String recipeId) {
    hideKeyboard();
    Intent family = new Intent(this, FamilyActivity.class);
    if (!recipeId.isEmpty()) family.putExtra("family.recipe", recipeId);
    startActivity(family);
  }

  /**
   * Wraps a page under the family button; the page gets all remaining height through weight 1.
   */
  private void display(View page) {
    LinearLayout root = col();
    root.setBackgroundColor(BG);
    Button family = button(personal ? "←  Вернуться в семью" : "Семья онлайн ›", 0);
    family.setTextSize(14);
    family.setGravity(Gravity.CENTER);
    family.setBackground(shape(PEACH, 0, 18));
    family.setOnClickListener(v -> {
      if (personal) finish();
      else openFamily("");
    });
    add(root, family);
    root.addView(page, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    // On API 30+ pads the root by the system bars and keyboard and consumes the insets; below
    // that, insets pass through unchanged.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets system = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        view.setPadding(system.left, system.top, system.right, system.bottom);
        return WindowInsets.CONSUMED;
      }
      return insets;
    });
    setContentView(root);
    // Asks for insets again so the new root gets its padding straight away.
    root.requestApplyInsets();
  }


  /**
   * Each branch builds one screen and returns; a screen whose prerequisites are missing is
   * rewritten to a fallback and handled by a later branch.
   */
  private void render() {
    // Captured by the answer buttons' delayed advance built in this pass.
    int token = ++epoch;
    offlineRecipesView = null;
    if (screen.equals("catalog") || screen.equals("catalogRecipe")) {
      boolean openDetail = screen.equals("catalogRecipe");
      // In the catalog, back from the list finishes the activity and back from a detail returns to
      // the list; the final true marks catalog mode.
      RecipesView v = new RecipesView(this, store, cooking.current(), openDetail ? store.get("ui.recipe") : "",
          openDetail ? this::returnToOfflineRecipes : this::finish, this::openDaily, this::recipe, this::editTastes, this::openFamily, true);
      displayOfflineRecipes(v, openDetail);
      v.requestApplyInsets();
      return;
    }
    // The recipe screens need configured cooking settings; otherwise the screen falls through to
    // "today", which in turn becomes "equipment".
    if ((screen.equals("recipes") || screen.equals("recipe")) && cooking.configured()) {
      boolean openDetail = screen.equals("recipe");
      RecipesView v = new RecipesView(this, store, cooking.current(), openDetail ? store.get("ui.recipe") : "",
          openDetail ? this::returnToOfflineRecipes : this::openDaily, this::openDaily, this::recipe, this::editTastes, this::openFamily, false);
      displayOfflineRecipes(v, openDetail);
      v.requestApplyInsets();
      return;
    }
    else if ((screen.equals("recipes") || screen.equals("recipe")) && !cooking.configured()) screen = "today";

    if (screen.equals("today") && cooking.configured()) {
      DailyCookingView v = new DailyCookingView(this, cooking.current(), new DailyCooking(store),
          this::offlineHome, () -> openCooking("today"), this::results);
      display(v);
      v.requestApplyInsets();
      return;
    }
    // Reached only when "today" is not configured; the settings flow is told to return to "today".
    if (screen.equals("today")) {
      screen = "equipment";
      disk.edit().putString("ui.cookingReturn", "today").putString("ui.screen", screen).apply();
    }
    // The remaining non-quiz values are the two settings sections; 0 selects equipment and 1
    // habits.
    if (!screen.equals("quiz")) {
      CookingSettingsView v = new CookingSettingsView(this, cooking, screen.equals("equipment") ? 0 : 1,
          this::closeCooking, this::settingsPage, this::openDaily);
      display(v);
      v.requestApplyInsets();
      return;
    }
    // Persists the summary flag so a cold start can reopen the same quiz view.
    disk.edit().putBoolean("ui.summary", summary).apply();

    LinearLayout root = col();
    root.setBackgroundColor(BG);
    root.setPadding(dp(16), dp(8), dp(16), dp(12));
    display(root);
    // Keeps the base 16/8/16/12 dp padding and adds the bar and keyboard insets to it on API 30+.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets system = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        view.setPadding(dp(16) + system.left, dp(8) + system.top,
          dp(16) + system.right, dp(12) + system.bottom);
      }
      return insets;
    });
    root.requestApplyInsets();

    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = text(personal ? "Мой квиз" : "На двоих", 27, true);
    bar.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // The shared quiz gets daily and settings shortcuts plus a person toggle; the personal quiz
    // gets only the title and, while its profile is empty, an import button.
    if (!personal) {
      Button settings = button("⚙", 0);
      settings.setTextSize(24);
      settings.setGravity(Gravity.CENTER);
      settings.setMinWidth(0);
      settings.setMinimumWidth(0);
      settings.setPadding(0, 0, 0, 0);
      settings.setBackgroundColor(BG);
      settings.setContentDescription("Настройки готовки для семьи");
      Button today = button("🍽", 0);
      today.setTextSize(23);
      today.setMinWidth(0);
      today.setMinimumWidth(0);
      today.setPadding(0, 0, 0, 0);
      today.setGravity(Gravity.CENTER);
      today.setBackgroundColor(BG);
      today.setContentDescription("Что приготовить сегодня");
      today.setOnClickListener(view -> openDaily());
      bar.addView(today, new LinearLayout.LayoutParams(dp(48), dp(48)));
      bar.addView(settings, new LinearLayout.LayoutParams(dp(48), dp(48)));
      settings.setOnClickListener(view -> openCooking());
      add(root, bar);
      gap(root, 12);
      LinearLayout toggle = new LinearLayout(this);
      toggle.setPadding(dp(3), dp(3), dp(3), dp(3));
      toggle.setBackground(shape(PEACH, 0, 24));
      String[] ids = {"boris", "wife"};
      String[] names = {"Борис", "Жена"};
      for (int i = 0; i < ids.length; i++) {
        String id = ids[i];
        Button choose = button(names[i], 0);
        choose.setGravity(Gravity.CENTER);
        choose.setSelected(person.equals(id));
        choose.setContentDescription(names[i] + (choose.isSelected() ? ", выбран" : ""));
        choose.setBackground(shape(choose.isSelected() ? 0xFFFFC8AB : PEACH, 0, 22));
        toggle.addView(choose, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Tapping the already selected person does nothing; otherwise the other person's profile
        // is loaded at its own saved position.
        choose.setOnClickListener(v -> {
          if (person.equals(id)) return;
          hideKeyboard();
          person = id;
          disk.edit().putString("person", id).apply();
          profile = new Preferences.Profile(store, id);
          cursor = profile.cursor();
          summary = false;
          render();
        });
      }
      add(root, toggle);
      gap(root, 12);
    } else {
      add(root, bar);
      // Shown only while no answers are saved and the safety check is not confirmed.
      if (profile.count() == 0 && !profile.safetyReviewed()) {
        Button importAnswers = button("Перенести мои ответы с телефона", 0);
        add(root, importAnswers);
        importAnswers.setOnClickListener(v -> importAnswers());
      }
      gap(root, 12);
    }

    LinearLayout counts = new LinearLayout(this);
    TextView left = text("Ваши предпочтения", 14, true);
    TextView right = text(profile.count() + " из " + Preferences.total(), 14, true);
    counts.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    counts.addView(right);
    add(root, counts);
    gap(root, 6);
    ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(Preferences.total());
    progress.setProgress(profile.count());
    progress.setProgressDrawable(progressDrawable());
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(7)));
    gap(root, 4);
    // Integer division rounds down; 7 of 40 answers shows "17%".
    TextView percent = text("Заполнено " + (profile.count() * 100 / Preferences.total()) + "%", 12, false);
    percent.setTextColor(MUTED);
    add(root, percent);
    gap(root, 10);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(false);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    content = col();
    content.setPadding(0, 0, 0, dp(12));
    scroll.addView(content);

    // The summary takes precedence over the cursor, and a cursor at the total shows the safety
    // page instead of a question.
    if (summary) { showSummary(); return; }
    if (cursor == Preferences.total()) { showSafety(); return; }
    Preferences.Food food = Preferences.at(cursor);
    TextView group = text(Preferences.TITLES[Preferences.groupAt(cursor)], 13, true);
    group.setPadding(dp(12), dp(5), dp(12), dp(5));
    group.setBackground(shape(PEACH, 0, 14));
    content.addView(group, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    gap(content, 8);
    add(content, text(food.label, 28, true));
    gap(content, 2);
    TextView question = text("Вы едите этот продукт?", 14, false);
    question.setTextColor(MUTED);
    add(content, question);
    gap(content, 10);

    ImageView picture = new ImageView(this);
    picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
    picture.setBackground(shape(0xFFFFF1E4, 0, 24));
    picture.setClipToOutline(true);
    picture.setImageBitmap(Illustrations.get(this, "food", cursor));
    picture.setContentDescription("Иллюстрация: " + food.label);
    // Screen height in dp; phones under 760 dp get a 102 dp picture, others 140 dp.
    int screenDp = (int) (getResources().getDisplayMetrics().heightPixels /
        getResources().getDisplayMetrics().density);
    content.addView(picture, new LinearLayout.LayoutParams(MATCH_PARENT, dp(screenDp < 760 ? 102 : 140)));
    gap(content, 10);
    // Answer 3 asks for a cooking note; while that note is pending, the note page replaces the
    // answer buttons.
    if (profile.get("quiz.notePending").equals("yes") && profile.answer(food) == 3) {
      showNote(food);
      return;
    }

    // One button per answer value 1..5; the selected one gets a stroke in its INKS colour.
    for (int value = 1; value <= 5; value++) {
      int answer = value;
      Button b = button(SYMBOLS[value] + "   " + Preferences.ANSWER_LABELS[value], value);
      b.setSelected(profile.answer(food) == value);
      b.setContentDescription(Preferences.ANSWER_LABELS[value] +
          (b.isSelected() ? ", выбран" : ""));
      b.setBackground(shape(FILLS[value], b.isSelected() ? INKS[value] : 0, 18));
      add(content, b);
      gap(content, 6);
      b.setOnClickListener(v -> {
        // Ignores taps inside the lock window and opens a new 350 ms one, so a double tap cannot
        // answer two questions.
        if (SystemClock.elapsedRealtime() < readyAt) return;
        readyAt = SystemClock.elapsedRealtime() + 350;
        profile.answer(food, answer);
        b.setBackground(shape(FILLS[answer], INKS[answer], 18));
        // Answer 3 stays on the same question and re-renders into the note page.
        if (answer == 3) {
          profile.put("quiz.notePending", "yes");
          render();
        } else {
          // The next position is persisted at once, but the in-memory cursor and the view change
          // only after 150 ms, so the tapped button's new colour is visible briefly.
          int next = cursor + 1;
          profile.cursor(next);
          // Skip the delayed advance if the screen was rebuilt in the meantime.
          handler.postDelayed(() -> { if (epoch == token) { cursor = next; render(); } }, 150);
        }
      });
    }
    nav();
    gap(content, 8);
    TextView hint = text("Ответ сохранится — откроется следующий вопрос", 12, false);
    hint.setTextColor(MUTED);
    add(content, hint);
  }

  /**
   * The ids let the ProgressBar clip the coral layer to its progress level over the pale track.
   */
  private Drawable progressDrawable() {
    GradientDrawable bg = shape(0xFFFBE1D2, 0, 8);
    GradientDrawable fg = shape(CORAL, 0, 8);
    ClipDrawable clip = new ClipDrawable(fg, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    LayerDrawable d = new LayerDrawable(new Drawable[] {bg, clip});
    d.setId(0, android.R.id.background);
    d.setId(1, android.R.id.progress);
    return d;
  }

  private void nav() {
    gap(content, 8);
    Button previous = button("←   Предыдущий вопрос", 0);
    previous.setGravity(Gravity.CENTER);
    previous.setBackground(shape(BG, 0xFFDDB29C, 18));
    // Disabled on the first question, so the cursor cannot go below 0.
    previous.setEnabled(cursor > 0);
    add(content, previous);
    previous.setOnClickListener(v -> go(cursor - 1));
  }

  private EditText edit(String hint, String value) {
    EditText field = new EditText(this);
    field.setTextSize(16);
    field.setTextColor(INK);
    field.setHintTextColor(MUTED);
    field.setHint(hint);
    field.setText(value);
    field.setPadding(dp(14), dp(12), dp(14), dp(12));
    field.setMinHeight(dp(64));
    field.setBackground(shape(BG, 0xFFDDB29C, 16));
    // Multi-line text input with sentence capitalisation.
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    return field;
  }

  private interface Change { void accept(String value); }
  /**
   * Reports the full text on every keystroke, so each change is written to the profile
   * immediately.
   */
  private void watch(EditText field, Change change) {
    field.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      public void onTextChanged(CharSequence s, int a, int b, int c) { change.accept(s.toString()); }
      public void afterTextChanged(Editable s) {}
    });
  }

  /**
   * A centred button with a fixed left-to-right orange gradient, used for the main action on a
   * page.
   */
  private Button primary(String label) {
    Button b = button(label, 0);
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] {0xFFFFC66F, 0xFFFF956C});
    gradient.setCornerRadius(dp(18));
    b.setBackground(gradient);
    b.setGravity(Gravity.CENTER);
    return b;
  }

  private void showNote(Preferences.Food food) {
    // Captured so that edits are saved to the profile shown here, even if the profile field is
    // later replaced.
    Preferences.Profile owner = profile;
    add(content, text("Как предпочитаете готовить?", 21, true));
    gap(content, 8);
    // The text is set before watch attaches, so loading the stored note does not trigger a write.
    EditText field = edit("Например: без кожи, только запечённое", owner.get("note." + food.id));
    watch(field, value -> owner.put("note." + food.id, value));
    add(content, field);
    gap(content, 12);
    Button done = primary("Сохранить и продолжить  ›");
    add(content, done);
    done.setOnClickListener(v -> {
      // A blank note blocks moving on; go then clears the pending flag and advances.
      if (field.getText().toString().trim().isEmpty()) {
        field.setError("Уточните способ приготовления");
        field.requestFocus();
        return;
      }
      go(cursor + 1);
    });
    Button change = button("Изменить ответ", 0);
    gap(content, 8);
    add(content, change);
    change.setOnClickListener(v -> {
      // Drops the pending note and shows the answer buttons again, with answer 3 still selected.
      profile.put("quiz.notePending", "");
      render();
    });
    nav();
  }

  /**
   * Copies answers from the shared "preferences_v1" store into the current personal profile, which
   * lets the personal quiz take over answers already given on this phone.
   */
  private void importAnswers() {
    SharedPreferences oldPreferences = getSharedPreferences("preferences_v1", MODE_PRIVATE);
    Preferences.Store oldStore = PersonalQuizActivity.store(oldPreferences);
    ArrayList<String> names = new ArrayList<>();
    ArrayList<Preferences.Profile> profiles = new ArrayList<>();
    String[] ids = {"boris", "wife"};
    for (String id : ids) {
      Preferences.Profile candidate = new Preferences.Profile(oldStore, id);
      // Skips people with no answers and no confirmed safety check, so the dialog lists only
      // people who have data.
      if (candidate.count() == 0 && !candidate.safetyReviewed()) continue;
      profiles.add(candidate);
      names.add(id.equals("boris") ? "Борис" : "Жена");
    }
    if (profiles.isEmpty()) {
      Toast.makeText(this, "На этом телефоне пока нет сохранённых ответов", Toast.LENGTH_SHORT).show();
      return;
    }
    new AlertDialog.Builder(this).setTitle("Чьи ответы перенести в ваш аккаунт?")
      .setItems(names.toArray(new String[0]), (dialog, index) -> {
        Preferences.Profile source = profiles.get(index);
        // Every answer and note key is overwritten, including with empty source values, so the
        // target ends up matching the source.
        for (int q = 0; q < Preferences.total(); q++) {
          String id = Preferences.at(q).id;
          for (String key : new String[] {"answer." + id, "note." + id})
            profile.put(key, source.get(key));
        }
        for (String key : new String[] {"allergies", "exclusions", "safety.reviewed"})
          profile.put(key, source.get(key));
        cursor = source.cursor();
        profile.cursor(cursor);
        // The summary opens only if the source finished all questions and confirmed the safety
        // check.
        summary = cursor == Preferences.total() && profile.safetyReviewed();
        render();
      }).show();
  }

  private void showSafety() {
    Preferences.Profile owner = profile;
    add(content, text("Обязательные исключения", 25, true));
    gap(content, 8);
    TextView hint = text("Отдельно от вкусов. Если ограничений нет, так и напишите.", 14, false);
    hint.setTextColor(MUTED);
    add(content, hint);
    gap(content, 14);
    CheckBox reviewed = new CheckBox(this);
    reviewed.setText("Я проверил(а) аллергии и обязательные исключения");
    reviewed.setTextSize(15);
    reviewed.setTextColor(INK);
    // Set before the change listener is attached, so loading the saved state does not write it
    // back.
    reviewed.setChecked(owner.safetyReviewed());
    String[][] fields = {
      {"allergies", "Пищевые аллергии"},
      {"exclusions", "Другие обязательные исключения"}};
    for (String[] item : fields) {
      add(content, text(item[1], 17, true));
      gap(content, 6);
      EditText field = edit("Укажите ограничения или напишите «нет»", owner.get(item[0]));
      // Any edit to either field unchecks the confirmation and clears the saved flag, so it has to
      // be confirmed again after a change.
      watch(field, value -> {
        owner.put(item[0], value);
        reviewed.setChecked(false);
        owner.put("safety.reviewed", "");
      });
      add(content, field);
      gap(content, 14);
    }
    reviewed.setOnCheckedChangeListener((button, checked) ->
        owner.put("safety.reviewed", checked ? "yes" : ""));
    add(content, reviewed);
    gap(content, 14);

    Button done = primary(personal ? "Сохранить и вернуться" : "К списку рецептов  ›");
    add(content, done);
    // The shared quiz moves on without validation; the personal quiz closes only when both fields
    // are non-blank and the check is confirmed.
    done.setOnClickListener(v -> {
      if (!personal) {
        if (owner.quizCompleted()) offlineHome();
        else openDaily();
      } else if (!owner.safetyReviewed() || owner.get("allergies").trim().isEmpty() ||
          owner.get("exclusions").trim().isEmpty())
        Toast.makeText(this, "Заполните оба поля и подтвердите проверку",
            Toast.LENGTH_LONG).show();
      else finish();
    });
    gap(content, 8);
    Button viewAnswers = button("Посмотреть ответы", 0);
    add(content, viewAnswers);
    viewAnswers.setOnClickListener(v -> {
      hideKeyboard();
      summary = true;
      render();
    });
    nav();
  }

  /**
   * Lists every question, styled by its answer value (0 when unanswered); tapping a row reopens
   * that question through go, which also leaves the summary.
   */
  private void showSummary() {
    add(content, text("Ваши ответы", 26, true));
    gap(content, 8);
    TextView hint = text("Ответы сохранены на этом телефоне.", 14, false);
    hint.setTextColor(MUTED);
    add(content, hint);
    gap(content, 12);
    for (int index = 0; index < Preferences.total(); index++) {
      int i = index;
      Preferences.Food food = Preferences.at(index);
      int answer = profile.answer(food);
      String text = food.label + "\n" + (answer == 0 ? "Пока нет ответа" : Preferences.ANSWER_LABELS[answer]);
      // A note is appended only for answer 3 and only if it is non-blank.
      if (answer == 3 && !profile.get("note." + food.id).trim().isEmpty())
        text += " · " + profile.get("note." + food.id);
      if (answer == 5) text += " · Предлагать попробовать отдельно";
      Button row = button(text, answer);
      row.setTextSize(14);
      row.setOnClickListener(view -> go(i));
      add(content, row);
      gap(content, 6);
    }

    gap(content, 12);
    add(content, text("Аллергии: " + empty(profile.get("allergies")), 15, false));
    gap(content, 6);
    add(content, text("Другие исключения: " + empty(profile.get("exclusions")), 15, false));
    gap(content, 6);
    add(content, text(profile.safetyReviewed() ? "Ограничения проверены" : "Ограничения ещё не проверены", 14, true));
    gap(content, 12);
    Button edit = primary("Изменить ограничения");
    add(content, edit);
    // Jumps to the safety page, whose index equals the question count.
    edit.setOnClickListener(v -> { go(Preferences.total()); });
  }

  /**
   * Only a list restores a scroll position; the stored position is then zeroed so later lists
   * start at the top unless it is set again.
   */
  private void displayOfflineRecipes(RecipesView view, boolean openDetail) {
    offlineRecipesView = view;
    display(view);
    if (!openDetail) {
      view.restorePosition(offlineListPosition);
      offlineListPosition = 0;
    }
  }

  /**
   * On a list screen the live scroll position is saved; on a detail screen the stored position is
   * kept instead.
   */
  private int offlinePosition() {
    return offlineRecipesView != null && (screen.equals("catalog") || screen.equals("recipes"))
      ? offlineRecipesView.scrollPosition() : offlineListPosition;
  }

  /**
   * Blank or whitespace-only values are shown with a fixed placeholder.
   */
  private String empty(String value) { return value.trim().isEmpty() ? "не указаны" : value; }

  /**
   * Drops a pending delayed advance; the next position is already persisted, and onResume reloads
   * it.
   */
  @Override protected void onPause() { super.onPause(); handler.removeCallbacksAndMessages(null); }

  @Override protected void onResume() {
    super.onResume();
    // Rebuilds the quiz and settings screens with the persisted cursor, but leaves a shown recipe
    // view untouched so its state survives.
    if (profile != null && !isFinishing() && offlineRecipesView == null) {
      cursor = profile.cursor();
      render();
    }
  }
  @Override protected void onSaveInstanceState(Bundle state) {
    state.putBoolean("summary", summary);
    state.putString("screen", screen);
    state.putInt("offlineRecipeOrigin", offlineRecipeOrigin);
    state.putInt("offlineListPosition", offlinePosition());
    super.onSaveInstanceState(state);
  }

  /**
   * Back goes one step up the screen hierarchy: detail to list, recipes to daily, daily to home,
   * habits to equipment, equipment out of settings; inside the quiz it leaves the summary, then
   * drops a pending note, then steps to the previous question, and only at question 0 leaves the
   * activity.
   */
  @Override public void onBackPressed() {
    if (screen.equals("catalogRecipe") || screen.equals("recipe")) returnToOfflineRecipes();
    else if (screen.equals("catalog")) super.onBackPressed();
    else if (screen.equals("recipes")) openDaily();
    else if (screen.equals("today")) offlineHome();
    else if (screen.equals("habits")) settingsPage(0);
    else if (screen.equals("equipment")) closeCooking();
    else if (summary) { summary = false; render(); }
    else if (profile.get("quiz.notePending").equals("yes")) {
      profile.put("quiz.notePending", "");
      render();
    } else if (cursor > 0) go(cursor - 1);
    else super.onBackPressed();
  }
}
