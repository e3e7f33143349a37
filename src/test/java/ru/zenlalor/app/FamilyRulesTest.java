package ru.zenlalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The backend rules the family jobs rest on, through FamilyApi and FamilyOutbox. */
@RunWith(RobolectricTestRunner.class)
public class FamilyRulesTest extends FamilyFixture {
  static void fails(String code, Step step) throws Exception {
    try {
      step.run(api());
      fail("expected " + code);
    } catch (FamilyApi.ApiError error) {
      assertEquals(code, error.code);
    }
  }

  static JSONObject item(String ingredient) throws Exception {
    for (JSONObject item : rows(api().snapshot(), "shopping"))
      if (item.getString("ingredient_id").equals(ingredient)) return item;
    return null;
  }

  @Test public void shoppingSumsPlansAndSaucesLessMarks() throws Exception {
    familyOfTwo(true);
    plan("turkey_veg", 2);
    plan("chicken_rice", 3);
    JSONObject oil = item("oil");
    assertEquals("25", oil.getString("required"));
    assertEquals(2, oil.getJSONArray("breakdown").length());
    assertFalse(oil.getBoolean("sauce"));
    JSONObject sourCream = item("sour_cream");
    assertTrue(sourCream.getBoolean("sauce"));
    assertEquals("60", sourCream.getString("required"));
    assertEquals("Сметанный с чесноком", sourCream.getJSONArray("breakdown").getJSONObject(0).getString("sauce"));

    String familyId = api().snapshot().getJSONObject("family").getString("id");
    assertTrue(api().markIngredient(familyId, "oil", "purchased", "15", 0, 0));
    assertTrue(api().markIngredient(familyId, "oil", "at_home", "40", 1, 0));
    oil = item("oil");
    assertEquals("15 10 0", oil.getString("purchased") + " " + oil.getString("at_home") + " " + oil.getString("remaining"));
  }

  @Test public void queuedChangesApplyOnlyToTheRowsTheySaw() throws Exception {
    familyOfTwo(true);
    plan("chicken_rice", 2);
    api().addManual("Хлеб", "");
    JSONObject snapshot = api().snapshot();
    String familyId = snapshot.getJSONObject("family").getString("id");
    JSONObject plan = rows(snapshot, "cooking").get(0), bread = rows(snapshot, "manual").get(0);

    JSONObject rice = FamilyOutbox.fields("type", "ingredient", "key", "rice", "kind", "purchased", "target", "150", "bought", 0, "home", 0);
    assertTrue(FamilyOutbox.send(api(), familyId, rice));
    assertFalse(FamilyOutbox.send(api(), familyId, rice));
    assertTrue(FamilyOutbox.send(api(), familyId, FamilyOutbox.fields("type", "manual", "key", bread.getString("id"), "row", bread, "state", "purchased")));
    assertFalse(FamilyOutbox.send(api(), familyId, FamilyOutbox.fields("type", "manual", "key", bread.getString("id"), "row", bread, "state", "at_home")));
    JSONObject finish = FamilyOutbox.fields("type", "finish", "row", plan);
    assertTrue(FamilyOutbox.send(api(), familyId, finish));
    assertFalse(FamilyOutbox.send(api(), familyId, finish));
    fails("42501", api -> FamilyOutbox.send(api, "another-family", finish));

    FamilyOutbox outbox = new FamilyOutbox(RuntimeEnvironment.getApplication());
    assertTrue(outbox.append("scope", FamilyOutbox.fields("id", "a")) && outbox.append("scope", FamilyOutbox.fields("id", "b")));
    assertTrue(new FamilyOutbox(RuntimeEnvironment.getApplication()).remove("scope", "a"));
    assertEquals("b", new FamilyOutbox(RuntimeEnvironment.getApplication()).pending("scope").get(0).getString("id"));
    assertEquals(1, outbox.pending("scope").size());
  }

  @Test public void invitesAreSingleUseForADayAndFamiliesHoldTwo() throws Exception {
    String code = familyOfTwo(false);
    assertTrue(code.matches("[0-9a-f]{24}"));
    as(WIFE, api -> fails("23505", again -> again.createFamily("Ещё одна")));
    backend.ageInvites(24 * 3600_000L + 60_000);
    fails("22023", api -> api.joinFamily(code));
    String fresh = invite();
    api().joinFamily(fresh.substring(0, 12) + "-" + fresh.substring(12));
    as(GUEST, api -> fails("22023", again -> again.joinFamily(fresh)));
    as(WIFE, api -> fails("23514", FamilyApi::createInvite));
  }

  static String invite() throws Exception {
    String[] code = new String[1];
    as(WIFE, api -> code[0] = api.createInvite());
    return code[0];
  }

  @Test public void expiredAccessIsRefreshedOnceAndALostSessionEnds() throws Exception {
    fails("invalid_credentials", api -> api.signIn(BORIS, "wrong"));
    api().signIn(BORIS, password(BORIS));
    backend.expireTokens(false);
    assertTrue(api().snapshot().has("family"));
    backend.expireTokens(true);
    fails("session_expired", FamilyApi::snapshot);
    assertFalse(api().signedIn());
  }
}
