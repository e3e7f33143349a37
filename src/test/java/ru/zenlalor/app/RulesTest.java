/*
 * Plain JUnit checks of the offline rules: quiz profiles, kitchen and daily settings, recipe
 * scaling and matching, the saved menu and sprite isolation. All of them use a HashMap-backed
 * Preferences.Store. JUnit creates a new test object per method, so each test starts with empty
 * values.
 */
package ru.zenlalor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The offline app's rules: quiz profiles, kitchen and daily settings, recipe checks, sprites. */
public class RulesTest {
  private final Map<String, String> values = new HashMap<>();
  private final Preferences.Store store = new Preferences.Store() {
    public String get(String key) { return values.getOrDefault(key, ""); }
    public void put(String key, String value) { values.put(key, value); }
  };

  @Test public void profilesArePerPersonAndResumeAtTheFirstGap() {
    assertEquals("potato", Preferences.at(18).id);
    assertEquals(Preferences.GROUPS.length - 1, Preferences.groupAt(Preferences.total()));
    // Profiles accept only known person ids.
    assertThrows(IllegalArgumentException.class, () -> new Preferences.Profile(store, "igor"));
    Preferences.Profile boris = new Preferences.Profile(store, "boris");
    boris.answer(Preferences.at(0), 1);
    boris.answer(Preferences.at(1), 3);
    // Foods 0 and 1 are answered, so the cursor resumes at 2, the first gap.
    assertEquals(2, boris.cursor());
    assertEquals(0, new Preferences.Profile(store, "wife").count());
    // A cursor past the end is clamped to total().
    boris.cursor(500);
    assertEquals(Preferences.total(), boris.cursor());
    assertFalse(boris.mainMenuAllowed(Preferences.at(1)));
  }

  @Test public void kitchenAndDaySettingsRejectMalformedState() {
    // Encodings of the wrong shape decode to a state with minutes 0 rather than throwing.
    assertEquals(0, CookingSettings.decode("1|30|2|1|1|0|10000000").minutes);
    assertEquals(0, CookingSettings.decode("1|20|2|1|1|0|100000000").minutes);
    CookingSettings settings = new CookingSettings(store);
    CookingSettings.State kitchen = CookingSettings.decode("1|30|2|1|1|0|101000000");
    // A default, unset state is refused by save.
    assertThrows(IllegalArgumentException.class, () -> settings.save(new CookingSettings.State()));
    settings.save(kitchen);
    assertTrue(settings.configured());
    assertEquals(kitchen.encode(), settings.draft().encode());

    DailyCooking daily = new DailyCooking(store);
    DailyCooking.State today = daily.load(kitchen, "2026-12-16");
    today.equipment[1] = true;
    today.minutes = 15;
    // The day's draft is stored under its date. Another date starts again from the kitchen's 30
    // minutes.
    daily.draft(today);
    assertEquals("1|2026-12-16|15|1|1|101000000", daily.load(kitchen, "2026-12-16").encode());
    assertEquals(30, daily.load(kitchen, "2026-12-17").minutes);
    // The kitchen's set equipment indices, here 0 and 2.
    assertArrayEquals(new int[] {0, 2}, DailyCooking.available(kitchen));
  }

  @Test public void recipesScaleAndAreCheckedForEachEater() {
    RecipeBook.Recipe omelette = RecipeBook.find("tomato_omelette");
    // Amounts scale with portions. 5 g becomes "2,5 г" for 1 portion, with a comma decimal.
    assertEquals("6 шт", omelette.ingredients[0].amount(3));
    assertEquals("2,5 г", new RecipeBook.Ingredient("", "", 5, "г").amount(1));
    assertEquals(25, omelette.time(6));
    CookingSettings.State kitchen = CookingSettings.decode("1|60|1|1|0|0|100000000");
    DailyCooking.State request = new DailyCooking(store).load(kitchen, "2026-12-16");
    OfflineAppTest.quiz(store, "boris", 1, "нет");
    assertEquals("", RecipeBook.reason(omelette, request, kitchen, store, 1));
    // Portions outside 1 to 12 give this reason. An empty string means the recipe fits.
    assertEquals("Выберите от 1 до 12 порций", RecipeBook.reason(omelette, request, kitchen, store, 13));
    assertEquals("Нужная техника не выбрана на сегодня", RecipeBook.reason(RecipeBook.find("cod_potato"), request, kitchen, store, 1));
    new Preferences.Profile(store, "boris").answer(RecipeBook.food("omelette_only"), 5);
    assertEquals("Не подтверждён тип блюда: Омлеты", RecipeBook.reason(omelette, request, kitchen, store, 1));
    request.wife = 1;
    assertTrue(RecipeBook.gate(store, request).startsWith("Жена: укажите аллергии"));
    // The text "Нет." is accepted as "none" for allergies, which lets matching run and find 7
    // recipes.
    new Preferences.Profile(store, "boris").put("allergies", "Нет.");
    request.wife = 0;
    assertEquals(7, RecipeBook.matches(store, request, kitchen).size());
  }

  @Test public void menuKeepsOrderAndDropsWhatNoLongerParses() {
    // Unknown ids, 13 portions and a non-number are dropped on load. The later milk_oats:4
    // survives.
    store.put("menu.v1.d", "lentil_soup:2;unknown:3;milk_oats:13;chicken_rice:x;milk_oats:4");
    RecipeBook.Menu menu = new RecipeBook.Menu(store, "d");
    // Updating an existing entry keeps its place in the order.
    menu.put("lentil_soup", 5);
    assertEquals("lentil_soup:5;milk_oats:4", store.get("menu.v1.d"));
    // Zero portions are refused.
    assertThrows(IllegalArgumentException.class, () -> menu.put("milk_oats", 0));
    menu.remove("lentil_soup");
    assertEquals("{milk_oats=4}", menu.entries().toString());
  }

  @Test public void spriteMaskKeepsTheSeedsShapeAndItsFaintEdge() {
    int solid = 0xFF112233, faint = 0x40112233;
    int[] pixels = {
      solid, solid, faint, 0, 0, 0,
      solid, solid, 0, 0, faint, solid};
    // From seed (0,0), the result keeps the connected non-zero pixels, including the faint one.
    // The separate group at the right end becomes 0.
    int[] cut = SpriteMask.isolate(pixels, 6, 2, 0, 0);
    assertArrayEquals(new int[] {solid, solid, faint, 0, 0, 0, solid, solid, 0, 0, 0, 0}, cut);
    // A seed on a transparent pixel, (3,0), is refused.
    assertThrows(IllegalArgumentException.class, () -> SpriteMask.isolate(pixels, 6, 2, 3, 0));
  }
}
