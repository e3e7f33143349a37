/*
 * Drives MainActivity under Robolectric through the offline app's flows: the per-person food quiz,
 * the restrictions page and answer summary, kitchen settings, the day's request, matching recipes,
 * recipe detail and the catalogue. The static helpers seed state directly. store() opens the same
 * "preferences_v1" shared preferences the activity reads, quiz() writes a finished profile and
 * kitchen() saves cooking settings, so a test can begin mid-flow. Screens are read and tapped
 * through Ui by their visible text. recreate() or a fresh start() then checks what survives an
 * activity restart.
 */
package ru.zenlalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The offline app's jobs, each from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAppTest {
  static Preferences.Store store() {
    // Mode 0 is private mode. The assertions in later tests show that values written through this
    // store are the ones the activity under test reads.
    return PersonalQuizActivity.store(RuntimeEnvironment.getApplication().getSharedPreferences("preferences_v1", 0));
  }

  /** A finished quiz: every food with one answer and both restriction fields reviewed. */
  static void quiz(Preferences.Store store, String person, int answer, String restrictions) {
    Preferences.Profile profile = new Preferences.Profile(store, person);
    // Gives every food, index 0 to total()-1, the same answer code. For example, quiz(store,
    // "boris", 1, "нет") leaves all 72 foods answered 1.
    for (int i = 0; i < Preferences.total(); i++) profile.answer(Preferences.at(i), answer);
    profile.put("allergies", restrictions);
    profile.put("exclusions", restrictions);
    // Marks the restriction check as done. The exclusions test clears this key again, so the quiz
    // stops on that page instead.
    profile.put("safety.reviewed", "yes");
    // Moves the cursor past the last question, so the profile counts as finished rather than
    // resuming at a question.
    profile.cursor(Preferences.total());
  }

  /** Kitchen settings with the given equipment, 60 minutes, one portion each. */
  static void kitchen(int... equipment) {
    CookingSettings.State state = new CookingSettings.State();
    // Equipment flags are set by index below. Callers pass only indices, for example kitchen(0, 1,
    // 2, 3) sets four flags and kitchen(0) sets one.
    state.minutes = 60; state.days = 1; state.repeat = 0;
    for (int index : equipment) state.equipment[index] = true;
    new CookingSettings(store()).save(state);
  }

  /**
   * setup() runs the activity through create, start, resume and visible, so its first screen is
   * laid out when this returns.
   */
  static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  @Test public void quizAnswersFoodsWithNotesAndKeepsThemPerPerson() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity app = controller.get();
    assertTrue(Ui.has(app, "0 из 72") && Ui.has(app, "Курица"));
    Ui.tap(app, "Люблю");
    // One answered food out of 72 is about 1.4%, which the screen shows as 1%.
    assertTrue(Ui.has(app, "1 из 72") && Ui.has(app, "Заполнено 1%") && Ui.has(app, "Индейка"));
    Ui.tap(app, "Зависит от приготовления");
    // The "depends" answer needs a note, so saving with the note field empty sets an error on it
    // and stays on the question.
    Ui.tap(app, "Сохранить и продолжить");
    assertEquals("Уточните способ приготовления", String.valueOf(Ui.field(app, "Например: без кожи, только запечённое", 0).getError()));
    Ui.field(app, "Например: без кожи, только запечённое", 0).setText("только запечённая");
    Ui.tap(app, "Сохранить и продолжить");
    assertTrue(Ui.has(app, "Свинина") && Ui.has(app, "2 из 72"));
    Ui.tap(app, "Предыдущий вопрос");
    assertTrue(Ui.has(app, "Индейка"));
    // Switching person shows that person's own count and first food; switching back restores Борис
    // at 2 of 72.
    Ui.tap(app, "Жена");
    assertTrue(Ui.has(app, "0 из 72") && Ui.has(app, "Курица"));
    Ui.tap(app, "Борис");
    assertTrue(Ui.has(app, "2 из 72"));

    // Destroys the activity and starts a new one. The new activity comes back to Борис on Индейка,
    // the question last shown, with the count still 2.
    controller.pause().stop().destroy();
    MainActivity again = start();
    assertTrue(Ui.has(again, "2 из 72") && Ui.has(again, "Индейка"));
    Ui.tap(again, "Предыдущий вопрос");
    assertTrue(Ui.has(again, "Курица"));
  }

  @Test public void exclusionsPageReviewSummaryAndJumpBack() {
    Preferences.Store store = store();
    quiz(store, "boris", 2, "");
    // Clears only the check flag, so the otherwise finished quiz opens on the exclusions page with
    // 72 of 72 answered.
    store.put("v1.boris.safety.reviewed", "");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity app = controller.get();
    assertTrue(Ui.has(app, "Обязательные исключения") && Ui.has(app, "72 из 72"));
    CheckBox reviewed = (CheckBox) Ui.find(app, "Я проверил(а)");
    Ui.field(app, "Укажите ограничения или напишите «нет»", 0).setText("нет");
    // Checking the box saves the flag once both fields are filled.
    reviewed.performClick();
    assertTrue(new Preferences.Profile(store, "boris").safetyReviewed());
    // Editing either field after checking unticks the box and clears the saved flag, so the check
    // must be repeated.
    Ui.field(app, "Укажите ограничения или напишите «нет»", 1).setText("нет");
    assertFalse(reviewed.isChecked());
    assertFalse(new Preferences.Profile(store, "boris").safetyReviewed());
    reviewed.performClick();
    Ui.tap(app, "Посмотреть ответы");
    // Recreating the activity shows that the summary page and the saved restrictions survive.
    app = recreate(controller);
    assertTrue(Ui.has(app, "Ваши ответы") && Ui.has(app, "Ограничения проверены") && Ui.has(app, "Аллергии: нет"));
    Ui.tap(app, "Изменить ограничения");
    assertTrue(Ui.has(app, "Пищевые аллергии"));
    Ui.tap(app, "Посмотреть ответы");
    // Tapping a summary row opens that food's question. Back then returns to the question screen.
    Ui.tap(app, "Индейка\nЕм");
    assertTrue(Ui.has(app, "Вы едите этот продукт?") && Ui.has(app, "Индейка"));
    app.onBackPressed();
    Ui.idle(400);
    assertTrue(Ui.has(app, "Курица"));
    // With the quiz complete, a fresh start lands on the recipe screen.
    assertTrue(Ui.has(start(), "Подобрать блюда на сегодня"));
  }

  @Test public void kitchenSettingsAreChosenAndSaved() {
    MainActivity app = start();
    Ui.tap(app, "⚙");
    assertTrue(Ui.has(app, "Какая техника у вас есть?"));
    Ui.tap(app, "Плита");
    Ui.tap(app, "Духовка");
    Ui.tap(app, "Продолжить");
    assertTrue(Ui.has(app, "Как вам удобно готовить?"));
    // Finishing before a time is chosen does not save; it asks for the missing choice, and later
    // for the repeat mode.
    Ui.tap(app, "Завершить квиз 2");
    assertTrue(Ui.has(app, "Выберите время на готовку"));
    Ui.tap(app, "30 мин");
    Ui.tap(app, "2 дня");
    Ui.tap(app, "Завершить квиз 2");
    assertTrue(Ui.has(app, "Выберите, как повторять блюда"));
    Ui.tap(app, "Чередовать через день");
    Ui.tap(app, "Завершить квиз 2");
    assertEquals("Настройки семьи сохранены на телефоне", ShadowToast.getTextOfLatestToast());
    assertTrue(Ui.has(app, "Что приготовить сегодня?"));
    CookingSettings.State saved = new CookingSettings(store()).current();
    // Pins the encoded form of the saved state, so any change to the choices or to the encoding
    // fails here.
    assertEquals("1|30|2|1|1|1|110000000", saved.encode());
    Ui.tap(app, "Изменить состав кухни");
    Ui.tap(app, "Продолжить");
    // Each back arrow steps one page back, ending on the day's screen.
    Ui.tap(app, "←");
    assertTrue(Ui.has(app, "Какая техника у вас есть?"));
    Ui.tap(app, "←");
    assertTrue(Ui.has(app, "Что приготовить сегодня?"));
  }

  @Test public void todayOpensKitchenFirstThenChoosesTheDay() {
    MainActivity app = start();
    // With no kitchen saved, the day's screen first opens kitchen setup.
    Ui.tap(app, "🍽");
    assertTrue(Ui.has(app, "Какая техника у вас есть?"));
    Ui.tap(app, "Плита");
    Ui.tap(app, "Микроволновка");
    Ui.tap(app, "Продолжить");
    Ui.tap(app, "45 мин");
    Ui.tap(app, "1 день");
    Ui.tap(app, "Можно несколько дней подряд");
    Ui.tap(app, "Завершить квиз 2");
    assertTrue(Ui.has(app, "Что приготовить сегодня?") && Ui.has(app, "На чём готовим сегодня?"));
    // The total starts at 2 portions. Lowering both eaters to zero is refused, and raising one to
    // 1 gives "1 порций" in the summary line.
    Ui.tap(app, "Всего 2 порций");
    Ui.tap(app, "Борис: уменьшить");
    Ui.tap(app, "Жена: уменьшить");
    Ui.tap(app, "Подобрать блюда");
    assertTrue(Ui.has(app, "Укажите хотя бы одну порцию"));
    Ui.tap(app, "Жена: увеличить");
    Ui.tap(app, "Подобрать блюда");
    assertTrue(Ui.has(app, "Что приготовим?") && Ui.has(app, "До 45 мин · Плита, Микроволновка · 1 порций"));
  }

  @Test public void matchesWaitForReviewedRestrictionsThenCycleAndKeepTheMenu() {
    Preferences.Store store = store();
    kitchen(0, 1, 2, 3);
    quiz(store, "wife", 1, "нет");
    // Борис has a single answer, so matching is blocked with a prompt about his allergies, and its
    // link opens his quiz at 1 of 72.
    new Preferences.Profile(store, "boris").answer(Preferences.at(0), 1);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity app = controller.get();
    Ui.tap(app, "🍽");
    Ui.tap(app, "Подобрать блюда");
    assertTrue(Ui.has(app, "Борис: укажите аллергии"));
    Ui.tap(app, "Изменить ответы Бориса");
    assertTrue(Ui.has(app, "Обязательные исключения") && Ui.has(app, "1 из 72"));

    // Once both quizzes are finished, 10 options are found. Asking for others replaces the shown
    // ones.
    quiz(store, "boris", 1, "нет");
    Ui.tap(app, "🍽");
    Ui.tap(app, "Подобрать блюда");
    assertTrue(Ui.screen(app), Ui.has(app, "Найдено вариантов: 10") && Ui.has(app, "Курица с рисом"));
    Ui.tap(app, "Предложить другие блюда");
    assertTrue(Ui.has(app, "Омлет с помидорами") && !Ui.has(app, "Курица с рисом"));
    openSeen(app, "Треска с картофелем");
    Ui.tap(app, "Добавить в меню");
    app.onBackPressed();
    Ui.idle(400);
    assertTrue(Ui.has(app, "Выбрано на сегодня"));
    // Shrinking the kitchen to one piece of equipment makes the saved dish no longer fit, which
    // the recreated screen reports.
    kitchen(0);
    app = recreate(controller);
    assertTrue(Ui.has(app, "Параметры изменились"));
    Ui.tap(app, "Убрать из меню");
    assertFalse(Ui.has(app, "Выбрано на сегодня"));

    // The wife now answers 4 to every food, leaving no recipe that suits her.
    quiz(store, "wife", 4, "нет");
    app = recreate(controller);
    assertTrue(Ui.has(app, "Пока нет подходящих рецептов") && Ui.has(app, "Изменить ответы жены"));
  }

  @Test public void recipeDetailScalesSavesAndLinksOut() {
    Preferences.Store store = store();
    kitchen(0);
    quiz(store, "boris", 1, "нет");
    quiz(store, "wife", 1, "нет");
    MainActivity app = start();
    // With one piece of equipment and both people answering 1, the first card opens the chicken
    // and rice recipe.
    Ui.tap(app, "Открыть рецепт");
    assertTrue(Ui.has(app, "300 г") && Ui.has(app, "Проверка готовности"));
    Ui.tap(app, "+");
    // One more portion scales 300 g to 450 g, which is consistent with the 300 g shown for 2
    // portions, so 150 g per portion.
    assertTrue(Ui.has(app, "450 г"));
    Ui.tap(app, "Добавить в меню");
    assertTrue(Ui.has(app, "Сохранено в меню на сегодня · 3 порций") && Ui.has(app, "Обновить порции в меню"));
    // The menu is stored under a key ending in today's date as "id:portions".
    assertEquals("chicken_rice:3", store.get("menu.v1." + java.time.LocalDate.now()));
    Ui.tap(app, "FoodSafety.gov");
    // getNextStartedActivity returns the intent recorded by the tap and consumes it, so the next
    // call sees the following start.
    Intent link = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    Ui.tap(app, "Хочу поесть · Семья онлайн");
    Intent family = shadowOf(app).getNextStartedActivity();
    assertEquals(FamilyActivity.class.getName(), family.getComponent().getClassName());
    assertEquals("chicken_rice", family.getStringExtra("family.recipe"));
  }

  @Test public void catalogOpensOnCompleteQuizAndKeepsItsPlace() {
    Preferences.Store store = store();
    quiz(store, "boris", 2, "нет");
    kitchen(0);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity app = controller.get();
    assertTrue(Ui.has(app, "Рецепты") && Ui.has(app, "Подобрать блюда на сегодня"));
    int cards = 0;
    // Counts the visible catalogue cards by their open button's text.
    for (android.widget.TextView view : Ui.texts(Ui.root(app))) if (view.getText().toString().startsWith("Открыть рецепт")) cards++;
    assertEquals(10, cards);
    ScrollView list = scroll(app);
    // Scrolls the catalogue list, then opens a card that needs equipment the kitchen lacks.
    list.scrollTo(0, 900);
    Ui.idle(100);
    openSeen(app, "Треска с картофелем");
    assertTrue(Ui.has(app, "Сейчас не подходит") && Ui.has(app, "Изменить параметры готовки"));
    app = recreate(controller);
    assertTrue(Ui.has(app, "Сейчас не подходит"));
    app.onBackPressed();
    Ui.idle(400);
    // The scroll offset of 900 is kept both after returning from the recipe and after a recreate.
    assertEquals(900, scroll(app).getScrollY());
    app = recreate(controller);
    assertEquals(900, scroll(app).getScrollY());
  }

  static <T extends android.app.Activity> T recreate(ActivityController<T> controller) {
    // After recreate the controller holds the new instance. Idling 400 ms runs the delayed work
    // the new screen posts before it is read.
    controller.recreate();
    Ui.idle(400);
    return controller.get();
  }

  /** Opens the catalog card whose title is shown. */
  private static void openSeen(MainActivity app, String title) {
    // Assumes the title and its open button share one parent. If no text in that parent starts
    // with the button's label, nothing is clicked.
    android.view.ViewGroup card = (android.view.ViewGroup) Ui.find(app, title).getParent();
    for (android.widget.TextView view : Ui.texts(card))
      if (view.getText().toString().startsWith("Открыть рецепт")) { view.performClick(); Ui.idle(400); return; }
  }

  private static ScrollView scroll(MainActivity app) {
    // Climbs from the catalogue's pick-dishes button through its ancestors to the first
    // ScrollView, and fails the test if there is none.
    for (android.view.View view = Ui.find(app, "Подобрать блюда на сегодня"); view != null; view = (android.view.View) view.getParent())
      if (view instanceof ScrollView) return (ScrollView) view;
    throw new AssertionError("no list");
  }
}
