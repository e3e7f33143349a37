package ru.zenlalor.app;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Ranks a family recipe by one person's quiz, with RecipeBook.reason's rule for each food. */
public final class PersonalTaste {
    /** Catalogue categories that name a quiz dish type. */
    private static final String[][] CATEGORY_TYPES = {{"soups", "soup"}, {"salads", "salad"}, {"porridge", "porridge"}};

    private PersonalTaste() {}

    /**
     * -1 when a food or dish type is not answered «Люблю» or «Ем»; otherwise the number of loved
     * ones. Ids that are no Preferences food are not scored.
     */
    public static int score(Preferences.Profile profile, List<String> ingredientIds, String tag, String category) {
        Set<String> ids = new LinkedHashSet<>(ingredientIds);
        if (tag != null && !tag.isEmpty()) ids.add(tag);
        for (String[] pair : CATEGORY_TYPES) if (pair[0].equals(category)) ids.add(pair[1]);
        int loved = 0;
        for (String id : ids) {
            Preferences.Food food = RecipeBook.food(id);
            if (food == null) continue;
            if (!profile.mainMenuAllowed(food)) return -1;
            if (profile.answer(food) == 1) loved++;
        }
        return loved;
    }
}
