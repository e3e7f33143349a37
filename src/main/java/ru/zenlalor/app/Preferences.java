/*
 * Holds the food catalogue and stores one person's answers about each food. Foods sit in titled
 * groups, but callers address them by a single flat index that runs across all groups in order; at
 * and groupAt turn that index back into a food or a group number. Profile keeps answers as ids in
 * a shared key-value Store under a per-person key prefix and reads them back as positions in
 * ANSWER_IDS. Position 0 means no answer, which drives the answered count, the quiz cursor
 * fallback and the completion check.
 */
package ru.zenlalor.app;

/** Food catalogue and family preference rules. */
public final class Preferences {
    /**
     * Position 0 is the empty id, read everywhere as unanswered; ANSWER_LABELS gives the text for
     * the answer at the same position.
     */
    public static final String[] ANSWER_IDS = {"", "love", "eat", "depends", "avoid", "untried"};
    public static final String[] ANSWER_LABELS = {"Выберите ответ", "Люблю", "Ем", "Зависит от приготовления", "Не ем", "Не пробовал"};

    public static final class Food {
        public final String id;
        public final String label;
        public final String icon;
        Food(String id, String label, String icon) { this.id = id; this.label = label; this.icon = icon; }
    }

    /**
     * TITLES[i] names GROUPS[i]; the last group is empty, so it has a title but adds nothing to
     * the flat index range.
     */
    public static final String[] TITLES = {"Мясо и рыба", "Овощи и грибы", "Гарниры и бобовые", "Яйца и молочное", "Фрукты и добавки", "Блюда и приготовление", "Обязательные исключения"};
    public static final Food[][] GROUPS = {
        {f("chicken", "Курица", "🍗"), f("turkey", "Индейка", "🍗"), f("pork", "Свинина", "🥩"), f("beef", "Говядина", "🥩"), f("lamb", "Баранина", "🥩"), f("liver", "Печень", "🍽"), f("hearts", "Сердечки", "🍽"), f("gizzards", "Желудочки", "🍽"), f("salmon", "Лосось", "🐟"), f("trout", "Форель", "🐟"), f("cod", "Треска", "🐟"), f("pollock", "Минтай", "🐟"), f("hake", "Хек", "🐟"), f("herring", "Сельдь", "🐟"), f("mackerel", "Скумбрия", "🐟"), f("shrimp", "Креветки", "🦐"), f("squid", "Кальмары", "🦑"), f("mussels", "Мидии", "🦪")},
        {f("potato", "Картофель", "🥔"), f("carrot", "Морковь", "🥕"), f("onion", "Лук", "🧅"), f("garlic", "Чеснок", "🧄"), f("tomato", "Помидоры", "🍅"), f("cucumber", "Огурцы", "🥒"), f("pepper", "Сладкий перец", "🫑"), f("cabbage", "Капуста", "🥬"), f("broccoli_only", "Брокколи", "🥦"), f("cauliflower", "Цветная капуста", "🥦"), f("zucchini", "Кабачки", "🥒"), f("eggplant", "Баклажаны", "🍆"), f("mushroom", "Грибы", "🍄")},
        {f("rice", "Рис", "🍚"), f("buckwheat", "Гречка", "🥣"), f("pasta", "Макароны", "🍝"), f("oats", "Овсянка", "🥣"), f("millet", "Пшено", "🥣"), f("barley", "Перловка", "🥣"), f("bulgur_only", "Булгур", "🥣"), f("couscous", "Кускус", "🥣"), f("beans", "Фасоль", "🫘"), f("peas", "Горох", "🫛"), f("lentils", "Чечевица", "🥣"), f("chickpea", "Нут", "🥣")},
        {f("eggs", "Яйца", "🥚"), f("milk", "Молоко", "🥛"), f("curd", "Творог", "🥣"), f("cheese", "Сыр", "🧀"), f("sour_cream", "Сметана", "🥣"), f("yogurt", "Йогурт без добавок", "🥣"), f("kefir", "Кефир", "🥛")},
        {f("apples", "Яблоки", "🍎"), f("pears", "Груши", "🍐"), f("banana", "Бананы", "🍌"), f("citrus", "Цитрусовые", "🍊"), f("berries", "Ягоды", "🍓"), f("dried_fruit", "Сухофрукты", "🍇"), f("nuts", "Орехи", "🥜"), f("herbs", "Зелень", "🌿"), f("green_olives", "Оливки", "🫒"), f("black_olives", "Маслины", "🫒")},
        {f("porridge", "Каши на завтрак", "🥣"), f("omelette_only", "Омлеты", "🍳"), f("fried_eggs", "Яичницы", "🍳"), f("syrniki_only", "Сырники", "🥞"), f("casserole", "Творожные запеканки", "🥞"), f("sandwich", "Бутерброды", "🥪"), f("soup", "Супы", "🍲"), f("salad", "Салаты", "🥗"), f("stew", "Тушёные блюда", "🍲"), f("baked", "Запечённые блюда", "🥘"), f("spicy", "Острые блюда", "🌶"), f("sweet_breakfast", "Сладкие завтраки", "🥞")},
        new Food[0]
    };

    private static Food f(String id, String label, String icon) { return new Food(id, label, icon); }
    /**
     * Subtracts each group's size until the index fits; for index 20 the first group holds 18,
     * leaving 2, so the result is the third food of the second group.
     */
    public static Food at(int index) {
        for (Food[] g : GROUPS) {
            if (index < g.length) return g[index];
            index -= g.length;
        }
        throw new IndexOutOfBoundsException();
    }
    /**
     * Uses the same walk as at, but an index past the end returns the last group instead of
     * throwing.
     */
    public static int groupAt(int index) {
        for (int g = 0; g < GROUPS.length; g++) {
            if (index < GROUPS[g].length) return g;
            index -= GROUPS[g].length;
        }
        return GROUPS.length - 1;
    }
    /**
     * An unknown or null id finds no match and maps to 0, the same as no answer.
     */
    public static int index(String id) {
        for (int i = 0; i < ANSWER_IDS.length; i++) if (ANSWER_IDS[i].equals(id)) return i;
        return 0;
    }
    /**
     * Recomputed on every call; the groups shown add up to 18+13+12+7+10+12+0 = 72.
     */
    public static int total() {
        int n = 0; for (Food[] g : GROUPS) n += g.length; return n;
    }

    /**
     * Holds raw keys and values; Profile adds its own prefix to every key.
     */
    public interface Store { String get(String key); void put(String key, String value); }

    public static final class Profile {
        private final Store store; private final String prefix;
        /**
         * Only two person names are accepted; the prefix keeps each person's keys apart in one
         * Store.
         */
        public Profile(Store store, String person) {
            if (!person.equals("boris") && !person.equals("wife")) throw new IllegalArgumentException("Unknown profile");
            this.store = store; this.prefix = "v1." + person + ".";
        }
        public String get(String key) { return store.get(prefix + key); }
        public void put(String key, String value) { store.put(prefix + key, value); }
        /**
         * Converts the stored id back to its position, so a missing or unrecognised value reads as
         * 0.
         */
        public int answer(Food food) { return index(get("answer." + food.id)); }
        /**
         * Saves the id string rather than the position, so stored data does not depend on the
         * order of ANSWER_IDS.
         */
        public void answer(Food food, int index) {
            if (index < 0 || index >= ANSWER_IDS.length) throw new IllegalArgumentException("Unknown answer");
            put("answer." + food.id, ANSWER_IDS[index]);
        }
        /**
         * Counts foods with a non-zero answer and makes one store read per food.
         */
        public int count() { int n = 0; for (Food[] g : GROUPS) for (Food food : g) if (answer(food) > 0) n++; return n; }
        /**
         * Clamps a stored cursor to 0..total(), so "99" gives 72. If the value cannot be parsed,
         * including when it is absent, it falls back to the first unanswered food, or to total()
         * when every food is answered.
         */
        public int cursor() {
            try { return Math.max(0, Math.min(total(), Integer.parseInt(get("quiz.cursor")))); }
            catch (NumberFormatException ignored) { for (int i = 0; i < total(); i++) if (answer(at(i)) == 0) return i; return total(); }
        }
        public void cursor(int index) { put("quiz.cursor", Integer.toString(Math.max(0, Math.min(total(), index)))); }
        /**
         * Positions 1 and 2 are love and eat.
         */
        public boolean mainMenuAllowed(Food food) { int a = answer(food); return a == 1 || a == 2; }
        public boolean needsPreparationCheck(Food food) { return answer(food) == 3; }
        public boolean trySeparately(Food food) { return answer(food) == 5; }
        public boolean safetyReviewed() { return get("safety.reviewed").equals("yes"); }
        /**
         * Complete only when every food is answered, the safety flag is exactly "yes", and both
         * the allergies and exclusions texts are non-blank.
         */
        public boolean quizCompleted() {
            return count() == total() && safetyReviewed() && !get("allergies").trim().isEmpty() && !get("exclusions").trim().isEmpty();
        }
    }
    private Preferences() {}
}
