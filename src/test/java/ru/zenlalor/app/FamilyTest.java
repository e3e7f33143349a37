package ru.zenlalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** «Семья онлайн» from MainActivity's button, against the Supabase stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest extends FamilyFixture {
  @Test public void signInChecksFieldsAndSignsOutAgain() {
    open();
    assertTrue(Ui.has(family, "Готовьте вместе"));
    signIn("boris@", "x");
    assertEquals("Введите адрес электронной почты", String.valueOf(Ui.field(family, "Введите почту", 0).getError()));
    signIn(BORIS, "");
    assertEquals("Введите пароль", String.valueOf(Ui.field(family, "Введите пароль", 0).getError()));
    signIn(BORIS, "wrong");
    assertTrue(Ui.has(family, "Проверьте почту, пароль и подтверждение аккаунта."));
    signIn(BORIS, password(BORIS));
    assertTrue(Ui.has(family, "Создайте семью или присоединитесь по коду."));
    Ui.tap(family, "Выйти из аккаунта");
    Ui.tap(family, "Выйти");
    assertTrue(Ui.has(family, "Готовьте вместе") && !api().signedIn());

    signIn(BORIS, password(BORIS));
    backend.expireTokens(true);
    Ui.tap(family, "↻");
    assertTrue(Ui.has(family, "Войдите снова. Срок сеанса истёк.") && Ui.has(family, "Войти"));
  }

  @Test public void familyIsCreatedAndJoinedByInviteCode() {
    open();
    signIn(WIFE, password(WIFE));
    Ui.field(family, "Как вас показать в списке", 0).setText("Оля");
    Ui.field(family, "Наша семья", 0).setText("Мы");
    Ui.tap(family, "Создать семью");
    Ui.tap(family, "♧\nСемья");
    assertTrue(Ui.has(family, "Участников: 1 из 2"));
    Ui.tap(family, "Получить код");
    String first = shownCode();
    assertNotNull(Ui.screen(family), first);
    Ui.tap(family, "Скопировать код");
    ClipboardManager clipboard = (ClipboardManager) family.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(first, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    Ui.tap(family, "Выпустить новый код");
    String second = shownCode();
    assertFalse(first.equals(second));
    Ui.tap(family, "Выйти из аккаунта");
    Ui.tap(family, "Выйти");

    signIn(BORIS, password(BORIS));
    Ui.field(family, "Как вас показать в списке", 0).setText("Борис");
    EditText code = Ui.field(family, "Вставьте код", 0);
    code.setText("12345");
    Ui.tap(family, "Присоединиться");
    assertEquals("Проверьте код из раздела «Семья»", String.valueOf(code.getError()));
    code.setText("aaaaaa-bbbbbb-cccccc-dddddd");
    Ui.tap(family, "Присоединиться");
    assertTrue(Ui.has(family, "Этот код приглашения не действует"));
    code.setText(second.toUpperCase());
    Ui.tap(family, "Присоединиться");
    Ui.tap(family, "♧\nСемья");
    assertTrue(Ui.has(family, "Участников: 2 из 2") && Ui.has(family, "Семья подключена"));
    Ui.tap(family, "Выйти из аккаунта");
    Ui.tap(family, "Выйти");

    signIn(GUEST, password(GUEST));
    Ui.field(family, "Как вас показать в списке", 0).setText("Гость");
    Ui.field(family, "Вставьте код", 0).setText(first);
    Ui.tap(family, "Присоединиться");
    assertTrue(Ui.has(family, "сколько участников уже в семье"));
  }

  @Test public void familyTabLeadsBackToTheKitchen() throws Exception {
    familyOfTwo(true);
    open();
    Ui.tap(family, "♧\nСемья");
    assertTrue(Ui.has(family, "Мы") && Ui.has(family, "Участников: 2 из 2") && Ui.has(family, BORIS));
    Ui.tap(family, "Настройки кухни");
    assertTrue(family.isFinishing());
  }
  @Test public void recipesTabFiltersFavouritesAndReturnsToItsPlace() throws Exception {
    familyOfTwo(true);
    api().favorite("old_casserole", true);
    open();
    Ui.tap(family, "▤\nРецепты");
    assertTrue(Ui.screen(family), Ui.has(family, "Рецепты семьи") && Ui.has(family, "Курица с рисом") && !Ui.has(family, "Творожная запеканка"));
    Ui.tap(family, "Супы");
    assertTrue(Ui.has(family, "Борщ") && Ui.has(family, "Чечевичный суп") && !Ui.has(family, "Курица с рисом"));
    Ui.tap(family, "☆ Избранное");
    assertTrue(Ui.has(family, "Избранное") && Ui.has(family, "Творожная запеканка") && !Ui.has(family, "Борщ"));
    Ui.tap(family, "Творожная запеканка");
    assertTrue(Ui.has(family, "Рецепт из архива") && Ui.has(family, "Как приготовить"));
    family.onBackPressed();
    Ui.settle();
    assertTrue(Ui.has(family, "Показать все рецепты"));

    Ui.tap(family, "♡\nЖелания");
    Ui.tap(family, "＋ Добавить блюдо");
    Ui.tap(family, "Пироги");
    Ui.tap(family, "Пирог с капустой");
    assertTrue(Ui.has(family, "Ингредиенты") && Ui.has(family, "Мука"));
    family.onBackPressed();
    Ui.settle();
    assertTrue(ShadowDialog.getLatestDialog().isShowing() && Ui.has(family, "Пирог с капустой") && !Ui.has(family, "Борщ"));
  }

  @Test public void recipeDetailPlansWithSauceAndPortions() throws Exception {
    familyOfTwo(true);
    open("turkey_veg");
    assertTrue(Ui.has(family, "Индейка с овощами") && Ui.has(family, "Соус · Сметанный с чесноком"));
    Ui.tap(family, "☆ В избранное");
    Ui.tap(family, "★ В избранном");
    assertTrue(Ui.has(family, "☆ В избранное"));
    Ui.tap(family, "Соус · Сметанный с чесноком");
    Ui.tap(family, "Томатный");
    assertTrue(Ui.screen(family), Ui.has(family, "Соус · Томатный") && Ui.has(family, "Для соуса · Томатный") && Ui.has(family, "Как подготовить соус"));
    Ui.tap(family, "♡ Хочу поесть");
    Ui.tap(family, "Будем готовить");
    Ui.tap(family, "Сохранить");
    JSONObject planned = rows(api().snapshot(), "cooking").get(0);
    assertEquals("tomato", planned.getString("sauce_key"));
    Ui.tap(family, "+");
    assertTrue(Ui.has(family, "В плане: 2 порции") && Ui.has(family, "450 г") && Ui.has(family, "180 г"));
    Ui.tap(family, "Применить к плану · 3 порции");
    assertEquals(3, rows(api().snapshot(), "cooking").get(0).getInt("portions"));
    Ui.tap(family, "Соус · Томатный");
    Ui.tap(family, "Сметанный с чесноком");
    assertEquals("sour_cream_garlic", rows(api().snapshot(), "cooking").get(0).getString("sauce_key"));

    family.onBackPressed();
    Ui.tap(family, "▤\nРецепты");
    Ui.tap(family, "Готовые сладости");
    Ui.tap(family, "Пастила яблочная");
    Ui.tap(family, "В покупки · 1 упаковка");
    JSONObject bought = rows(api().snapshot(), "manual").get(0);
    assertEquals("Пастила яблочная 1 упаковка", bought.getString("title") + " " + bought.getString("quantity"));
  }

  @Test public void wishesAreListedRemovedAndAdded() throws Exception {
    familyOfTwo(true);
    api().addWishes(java.util.List.of("borscht", "milk_oats"));
    open();
    assertTrue(Ui.has(family, "Мои пожелания") && Ui.has(family, "Борщ") && Ui.has(family, "Овсяная каша на молоке"));
    Ui.tap(family, "Убрать из желаний");
    assertFalse(Ui.has(family, "Борщ"));
    Ui.tap(family, "＋ Добавить блюдо");
    assertTrue(Ui.has(family, "Рецепты семьи"));
  }

  @Test public void cookingPlanIsChangedFinishedAndRemoved() throws Exception {
    familyOfTwo(true);
    as(WIFE, api -> api.addWishes(java.util.List.of("turkey_veg", "pastila", "borscht")));
    open();
    Ui.tap(family, "♨\nГотовим");
    assertTrue(Ui.has(family, "Запланированные блюда появятся здесь.") && Ui.has(family, "♡ Оля"));
    Ui.tap(family, "Индейка с овощами");
    Ui.tap(family, "Будем готовить");
    Ui.tap(family, "Сохранить");
    assertTrue(Ui.has(family, "2 порции · Сметанный с чесноком"));
    Ui.tap(family, "Индейка с овощами");
    Ui.tap(family, "Изменить порции и соус");
    Ui.view(family, android.widget.NumberPicker.class).setValue(4);
    Ui.tap(family, "Сохранить");
    assertTrue(Ui.has(family, "4 порции · Сметанный с чесноком"));
    Ui.tap(family, "Убрать из готовки");
    assertTrue(Ui.has(family, "Запланированные блюда появятся здесь."));
    Ui.tap(family, "Индейка с овощами");
    Ui.tap(family, "Пастила яблочная");
    Ui.tap(family, "В покупки");
    assertEquals("Пастила яблочная", rows(api().snapshot(), "manual").get(0).getString("title"));
    Ui.tap(family, "Борщ");
    Ui.tap(family, "Будем готовить");
    Ui.tap(family, "Сохранить");
    Ui.tap(family, "Борщ");
    Ui.tap(family, "✓ Готово");
    assertTrue(Ui.has(family, "ждёт отправки: 1"));
    Ui.tap(family, "Отменить «Готово»");
    assertFalse(Ui.has(family, "ждёт отправки"));
    Ui.tap(family, "✓ Готово");
    Thread.sleep(8_100);
    Ui.idle(8_100);
    Ui.settle();
    assertTrue(Ui.has(family, "Запланированные блюда появятся здесь."));
    assertTrue(rows(api().snapshot(), "cooking").stream().anyMatch(row -> row.optBoolean("completed")));
  }
  @Test public void shoppingListMarksIngredientsAndManualPurchases() throws Exception {
    familyOfTwo(true);
    plan("turkey_veg", 2);
    plan("chicken_rice", 2);
    String familyId = api().snapshot().getJSONObject("family").getString("id");
    open();
    Ui.tap(family, "✓\nПокупки");
    assertTrue(Ui.has(family, "Выбрано блюд: 2") && Ui.has(family, "Нужно купить") && Ui.has(family, "Для соусов"));
    Ui.tap(family, "20 мл\n10 + 10 мл");
    assertTrue(Ui.has(family, "Индейка с овощами — 10 мл") && Ui.has(family, "Курица с рисом — 10 мл"));
    Ui.tap(family, "Филе индейки, отметить купленным");
    assertTrue(Ui.has(family, "Куплено") && Ui.has(family, "Филе индейки, снять отметку"));
    Ui.tap(family, "Отметки для Морковь");
    Ui.tap(family, "Остаток есть дома");
    assertTrue(Ui.has(family, "Есть дома") && Ui.has(family, "Морковь, снять отметку"));
    as(WIFE, api -> api.markIngredient(familyId, "rice", "purchased", "150", 0, 0));
    Ui.tap(family, "Рис, отметить купленным");
    assertTrue(Ui.has(family, "Изменение для «Рис» не применено"));

    Ui.tap(family, "＋ Добавить покупку");
    Ui.tap(family, "Добавить");
    assertEquals("Введите продукт", String.valueOf(Ui.field(family, "Например, хлеб", 0).getError()));
    Ui.field(family, "Например, хлеб", 0).setText("Хлеб");
    Ui.field(family, "Например, 1 буханка", 0).setText("1 буханка");
    Ui.tap(family, "Добавить");
    assertTrue(Ui.has(family, "Хлеб, отметить купленным") && Ui.has(family, "1 буханка"));
    Ui.tap(family, "Хлеб, отметить купленным");
    assertTrue(Ui.has(family, "Хлеб, снять отметку"));
    Ui.tap(family, "Отметки для Хлеб");
    Ui.tap(family, "Удалить из списка");
    Ui.tap(family, "Удалить");
    assertFalse(Ui.has(family, "Хлеб"));
  }

  @Test public void membersSeeChangesOnThePollAndQueuedChangesSurviveRestart() throws Exception {
    familyOfTwo(true);
    plan("borscht", 2);
    open();
    Ui.tap(family, "♨\nГотовим");
    as(WIFE, api -> api.addWishes(java.util.List.of("milk_oats")));
    assertFalse(Ui.has(family, "Овсяная каша на молоке"));
    Ui.idle(8_000);
    Ui.settle();
    assertTrue(Ui.has(family, "Овсяная каша на молоке") && Ui.has(family, "♡ Оля"));
    Ui.tap(family, "Борщ");
    Ui.tap(family, "✓ Готово");
    controller.pause().stop().destroy();

    backend.stop();
    open();
    Ui.tap(family, "♨\nГотовим");
    Ui.tap(family, "Борщ");
    assertTrue(Ui.has(family, "Нет связи с сервером") && Ui.has(family, "ждёт отправки: 1") && Ui.has(family, "Отменить «Готово»"));
  }

  @Test public void updateCheckOffersANewerReleaseAndSaysWhenThereIsNone() throws Exception {
    backend.release(new JSONObject().put("version", "1.3").put("versionCode", 4).put("file", "zenlalor-1.3.apk"));
    familyOfTwo(true);
    open();
    Ui.idle(700);
    Ui.settle();
    assertTrue(Ui.has(family, "Доступно обновление 1.3"));
    Ui.tap(family, "Скачать");
    Intent download = shadowOf(family).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertEquals("YOUR_PROJECT_REF.supabase.co", download.getData().getHost());
    assertTrue(download.getData().getPath().startsWith("/storage/v1/object/sign/zenlalor-releases/"));

    backend.release(new JSONObject().put("version", "1.2").put("versionCode", 3).put("file", "zenlalor-1.2.apk"));
    Ui.tap(family, "♧\nСемья");
    Ui.tap(family, "Проверить обновления");
    assertTrue(Ui.has(family, "У вас актуальная версия") && Ui.has(family, "Установлена версия 1.2"));
    Ui.tap(family, "Закрыть");
    backend.stop();
    Ui.tap(family, "Проверить обновления");
    assertEquals("Не удалось проверить обновления. Попробуйте позже.", ShadowToast.getTextOfLatestToast());
    api().signOut();
    ((ReleaseUpdates) family.getApplication()).check(true);
    Ui.settle();
    assertEquals("Войдите в семейный аккаунт, чтобы проверить обновления.", ShadowToast.getTextOfLatestToast());
  }
}
