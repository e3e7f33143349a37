/*
 * Unit checks of PersonalTaste.score on an in-memory profile where every food is answered 2, then
 * single answers are changed. A score of -1 drops the recipe. Otherwise the score counts distinct
 * loved foods (answer 1) among the ingredients and the dish type.
 */
package ru.zenlalor.app;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** PersonalTaste.score: RecipeBook.reason's rule per food, loved foods counted. */
public class PersonalTasteTest {
  private static Preferences.Profile eatsEverything() {
    Map<String, String> values = new HashMap<>();
    Preferences.Profile profile = new Preferences.Profile(new Preferences.Store() {
      // Missing keys read as "", like unanswered entries.
      public String get(String key) { return values.getOrDefault(key, ""); }
      public void put(String key, String value) { values.put(key, value); }
    }, "boris");
    for (int i = 0; i < Preferences.total(); i++) profile.answer(Preferences.at(i), 2);
    return profile;
  }

  @Test public void lovedFoodsAndDishTypesRankHigherAndCountOnce() {
    Preferences.Profile profile = eatsEverything();
    profile.answer(RecipeBook.food("rice"), 1);
    profile.answer(RecipeBook.food("soup"), 1);
    assertEquals(0, PersonalTaste.score(profile, List.of("chicken", "oil", "salt"), "", "mains"));
    // Rice listed twice still adds 1.
    assertEquals(1, PersonalTaste.score(profile, List.of("chicken", "rice", "rice"), "", "mains"));
    // Loved rice plus a loved soup dish type gives 2.
    assertEquals(2, PersonalTaste.score(profile, List.of("rice"), "soup", "soups"));
  }

  @Test public void anyFoodOrTypeNotEatenDropsTheRecipe() {
    // Answers 0, 3, 4 and 5 each drop the recipe. Answer 2 keeps it with no bonus.
    for (int answer : new int[] {0, 3, 4, 5}) {
      Preferences.Profile profile = eatsEverything();
      profile.answer(RecipeBook.food("carrot"), answer);
      assertEquals(-1, PersonalTaste.score(profile, List.of("chicken", "carrot"), "", "mains"));
    }
    Preferences.Profile profile = eatsEverything();
    profile.answer(RecipeBook.food("salad"), 4);
    // A blocked salad drops the recipe whether it is named as the dish type or as the "salads"
    // category; other categories are unaffected.
    assertEquals(-1, PersonalTaste.score(profile, List.of("tomato"), "salad", "mains"));
    assertEquals(-1, PersonalTaste.score(profile, List.of("tomato"), "", "salads"));
    assertEquals(0, PersonalTaste.score(profile, List.of("tomato"), "", "desserts"));
  }
}
