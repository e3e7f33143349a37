/*
 * Keeps one day's cooking choices in a Preferences.Store as a pipe-separated text line, under a
 * draft key and a saved key. load() starts from the kitchen settings and uses the stored draft
 * only when it is for the given day and passes format and range checks. save() validates the
 * state, keeps only equipment the kitchen has, and writes both keys.
 */
package ru.zenlalor.app;

/** Per-day cooking setup, seeded from the kitchen settings. */
public final class DailyCooking {
    private static final String DRAFT = "family.daily.v1.draft";
    private static final String SAVED = "family.daily.v1.saved";
    private final Preferences.Store store;

    public DailyCooking(Preferences.Store store) { this.store = store; }

    public static final class State {
        public String date;
        public int minutes, anton, wife;
        public final boolean[] equipment = new boolean[9];

        /**
         * Minutes must equal one of CookingSettings.TIMES, each portion count must lie in 0 to 6,
         * and their sum must be at least 1.
         */
        public String error() {
            boolean validTime = false;
            for (int value : CookingSettings.TIMES) if (minutes == value) validTime = true;
            if (!validTime) return "Выберите время до готовности блюда";
            if (anton < 0 || anton > 6 || wife < 0 || wife > 6 || (anton + wife) == 0)
                return "Укажите хотя бы одну порцию";
            return "";
        }

        /**
         * Layout is version "1", date, minutes, two portion counts and nine 0/1 characters, e.g.
         * minutes 30 with counts 2 and 1 ends in "|30|2|1|110000000".
         */
        public String encode() {
            StringBuilder equipmentText = new StringBuilder();
            for (boolean value : equipment) equipmentText.append(value ? '1' : '0');
            return "1|" + date + '|' + minutes + '|' + anton + '|' + wife + '|' + equipmentText;
        }
    }

    public State load(CookingSettings.State kitchen, String today) {
        State fallback = new State();
        fallback.date = today; fallback.minutes = kitchen.minutes;
        fallback.anton = kitchen.anton; fallback.wife = kitchen.wife;
        System.arraycopy(kitchen.equipment, 0, fallback.equipment, 0, 9);
        // The -1 limit keeps trailing empty fields, so the length check of six fields stays exact.
        String[] p = store.get(DRAFT).split("\\|", -1);
        try {
            if (p.length != 6 || !p[0].equals("1") || !p[1].equals(today)
                    || !p[5].matches("[01]{9}")) return fallback;
            State restored = new State();
            restored.date = today;
            restored.minutes = Integer.parseInt(p[2]);
            restored.anton = Integer.parseInt(p[3]);
            restored.wife = Integer.parseInt(p[4]);
            // Unlike error(), minutes 0 is accepted here so an unfinished draft can still be
            // restored.
            if ((restored.minutes != 0 && restored.minutes != 15 && restored.minutes != 30 && restored.minutes != 45 && restored.minutes != 60)
                    || restored.anton < 0 || restored.anton > 6 || restored.wife < 0 || restored.wife > 6)
                return fallback;
            for (int i = 0; i < 9; i++)
                restored.equipment[i] = p[5].charAt(i) == '1' && kitchen.equipment[i];
            return restored;
        } catch (NumberFormatException malformed) { return fallback; }
    }

    /**
     * Returns owned equipment indices in order, e.g. flags set at 0, 3 and 8 give [0, 3, 8]; the
     * fill loop assumes nine flags.
     */
    public static int[] available(CookingSettings.State kitchen) {
        int count = 0;
        for (boolean value : kitchen.equipment) if (value) count++;
        int[] out = new int[count]; int next = 0;
        for (int i = 0; i < 9; i++) if (kitchen.equipment[i]) out[next++] = i;
        return out;
    }

    public void draft(State state) { store.put(DRAFT, state.encode()); }

    /** Validates and saves the state, keeping only equipment the kitchen has. */
    public void save(State state, CookingSettings.State kitchen) {
        String error = state.error();
        // Invalid input throws before any write, so neither key changes; the draft is also
        // overwritten so the next load restores the saved values.
        if (!error.isEmpty()) throw new IllegalArgumentException(error);
        for (int i = 0; i < 9; i++) state.equipment[i] &= kitchen.equipment[i];
        store.put(SAVED, state.encode()); draft(state);
    }
}
