/*
 * Checks the account-bound personal quiz that FamilyActivity starts, and the taste-ranked recipe
 * list, using state and helpers inherited from FamilyFixture. quiz() launches whatever
 * PersonalQuizActivity intent FamilyActivity last fired. mine() reads the signed-in account's
 * profile. press() long-presses a list entry to select it. The phone's offline quiz is seeded
 * through OfflineAppTest's helpers, so importing from it and keeping it separate can be checked.
 */
package ru.zenlalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The personal quiz and «Рецепты по моему вкусу», against the Supabase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonalQuizTest extends FamilyFixture {
  /**
   * Builds a new profile each call, so each read sees what is saved at that moment for the current
   * account id.
   */
  Preferences.Profile mine() { return PersonalQuizActivity.profile(family, api().userId()); }

  /** Opens the quiz FamilyActivity asked for, as Android would. */
  PersonalQuizActivity quiz() {
    // Consumes the recorded intent, so each call needs a fresh start from FamilyActivity.
    Intent intent = shadowOf(family).getNextStartedActivity();
    assertEquals(PersonalQuizActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(PersonalQuizActivity.class, intent).setup().get();
  }

  static void press(Activity activity, String text) {
    View view = Ui.find(activity, text);
    while (!view.isLongClickable()) view = (View) view.getParent();
    view.performLongClick();
  }

  @Test public void personalQuizIsKeptPerAccountAndImportsThePhonesAnswers() throws Exception {
    familyOfTwo(true);
    open();
    Ui.tap(family, "Пройти квиз");
    PersonalQuizActivity quiz = quiz();
    assertTrue(Ui.has(quiz, "Мой квиз") && Ui.has(quiz, "←  Вернуться в семью") && !Ui.has(quiz, "Жена"));
    Ui.tap(quiz, "Перенести мои ответы с телефона");
    // With no offline answers saved, the import only shows a toast.
    assertEquals("На этом телефоне пока нет сохранённых ответов", ShadowToast.getTextOfLatestToast());
    OfflineAppTest.quiz(OfflineAppTest.store(), "boris", 1, "нет");
    Ui.tap(quiz, "Перенести мои ответы с телефона");
    // The import asks which person's answers to take. Choosing Борис copies a finished quiz into
    // the account.
    Ui.tap(quiz, "Борис");
    assertTrue(Ui.has(quiz, "72 из 72") && Ui.has(quiz, "Ваши ответы") && mine().quizCompleted());
    Ui.tap(quiz, "Изменить ограничения");
    Ui.field(quiz, "Укажите ограничения или напишите «нет»", 1).setText(" ");
    // Blanking the account's field leaves the phone profile's "нет", so the import made a separate
    // copy.
    assertEquals("нет", new Preferences.Profile(OfflineAppTest.store(), "boris").get("exclusions"));
    Ui.tap(quiz, "Сохранить и вернуться");
    // Saving with a blank field is refused with a toast and the quiz stays open.
    assertEquals("Заполните оба поля и подтвердите проверку", ShadowToast.getTextOfLatestToast());
    assertFalse(quiz.isFinishing());
    Ui.field(quiz, "Укажите ограничения или напишите «нет»", 1).setText("нет");
    Ui.tap(quiz, "Я проверил(а)");
    Ui.tap(quiz, "Сохранить и вернуться");
    assertTrue(quiz.isFinishing());
    // Runs with the other member's account: that account's quiz is still empty, so answers are
    // kept per account.
    as(WIFE, api -> assertEquals(0, PersonalQuizActivity.profile(family, api.userId()).count()));

    // Hands the quiz result back to FamilyActivity, which then shows the family recipes.
    shadowOf(family).receiveResult(new Intent(family, PersonalQuizActivity.class), Activity.RESULT_OK, null);
    Ui.settle();
    assertTrue(Ui.has(family, "Рецепты семьи"));
    Ui.tap(family, "♧\nСемья");
    Ui.tap(family, "Мой квиз");
    assertTrue(Ui.has(quiz(), "Мой квиз"));

    // An intent that names an account other than the signed-in one makes the quiz close at once.
    Intent stranger = new Intent(family, PersonalQuizActivity.class).putExtra("account", "boris");
    assertTrue(Robolectric.buildActivity(PersonalQuizActivity.class, stranger).setup().get().isFinishing());
  }

  @Test public void myTasteCatalogueRanksSuitingRecipesAndAddsSeveralWishes() throws Exception {
    familyOfTwo(true);
    open();
    Ui.tap(family, "Рецепты по моему вкусу");
    assertTrue(Ui.has(family, "Сначала заполните свой квиз о продуктах."));
    Ui.tap(family, "Закрыть");
    // Restrictions recorded as "орехи" block the taste list with a notice instead of ranking.
    OfflineAppTest.quiz(PersonalQuizActivity.store(PersonalQuizActivity.preferences(family, api().userId())), "boris", 2, "орехи");
    Ui.tap(family, "Рецепты по моему вкусу");
    assertTrue(Ui.has(family, "Мой квиз: записаны обязательные ограничения"));
    Ui.tap(family, "Закрыть");
    mine().put("allergies", "нет");
    mine().put("exclusions", "нет");
    // Code 4 for cod drops the cod dish. Loved rice and chicken rank chicken dishes above the
    // turkey one.
    mine().answer(RecipeBook.food("cod"), 4);
    mine().answer(RecipeBook.food("rice"), 1);
    mine().answer(RecipeBook.food("chicken"), 1);

    Ui.tap(family, "Рецепты по моему вкусу");
    String screen = Ui.screen(family);
    assertTrue(screen, screen.startsWith("По моему вкусу") && !screen.contains("Треска с картофелем"));
    assertTrue(screen, screen.indexOf("Курица с рисом") < screen.indexOf("Индейка с овощами")
        && screen.indexOf("Курица с брокколи") < screen.indexOf("Индейка с овощами"));
    // Each long press adds to the selection, and the button shows the count: 2 here.
    press(family, "Курица с рисом");
    press(family, "Борщ");
    Ui.tap(family, "Добавить в желания · 2");
    Ui.tap(family, "♡\nЖелания");
    assertTrue(Ui.has(family, "Курица с рисом") && Ui.has(family, "Борщ"));

    Ui.tap(family, "Рецепты по моему вкусу");
    press(family, "Салат с нутом");
    // With the backend stopped, sending fails but keeps the one pick, offering a retry for 1.
    backend.stop();
    Ui.tap(family, "Добавить в желания · 1");
    assertTrue(Ui.has(family, "Не удалось отправить. Выбор сохранён.") && Ui.has(family, "Повторить · 1"));
  }

  @Test public void appStartsOnTheFamilyRecipesOnceThePersonalQuizIsComplete() throws Exception {
    familyOfTwo(true);
    open();
    assertTrue(Ui.has(family, "Мои пожелания"));
    OfflineAppTest.quiz(PersonalQuizActivity.store(PersonalQuizActivity.preferences(family, api().userId())), "boris", 2, "нет");
    // Once the personal quiz is complete, MainActivity starts FamilyActivity. The test builds it
    // from that intent.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(Ui.has(main, "Подобрать блюда на сегодня"));
    family = Robolectric.buildActivity(FamilyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    Ui.settle();
    assertTrue(Ui.has(family, "Рецепты семьи") && Ui.has(family, "☆ Избранное"));
  }
}
