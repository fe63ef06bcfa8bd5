/*
 * Picks a random eligible position in a name and swaps it for a different character of the same
 * kind, keeping its case. Letters count only if their lowercase form is in the ASCII vowel or
 * consonant lists, so other letters are never changed. Digits are used only when no such letter
 * exists, and a name with neither gets an underscore appended.
 */
package me.quavotec.blockedrooms.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Misspells a name by replacing one letter, or a digit if it has no letters,
 * with another of the same kind.
 */
public final class Misspell {

    private Misspell() {
    }

    public static String of(String name, Random random) {
        List<Integer> letters = new ArrayList<>();
        List<Integer> digits = new ArrayList<>();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetter(c) && (VOWELS.indexOf(Character.toLowerCase(c)) >= 0
                    || CONSONANTS.indexOf(Character.toLowerCase(c)) >= 0)) {
                letters.add(i);
            } else if (Character.isDigit(c)) {
                digits.add(i);
            }
        }
        List<Integer> options = letters.isEmpty() ? digits : letters;
        if (options.isEmpty()) {
            // E.g. "__" becomes "___".
            return name + "_";
        }
        int index = options.get(random.nextInt(options.size()));
        char original = name.charAt(index);
        char lower = Character.toLowerCase(original);

        String pool = Character.isDigit(original) ? DIGITS
                : VOWELS.indexOf(lower) >= 0 ? VOWELS : CONSONANTS;
        char replacement;
        // Compared in lowercase, so the result always differs from the original letter; e.g. "Bob"
        // at index 0 draws from consonants, and 'k' gives "Kob".
        do {
            replacement = pool.charAt(random.nextInt(pool.length()));
        } while (replacement == lower);
        if (Character.isUpperCase(original)) {
            replacement = Character.toUpperCase(replacement);
        }
        return name.substring(0, index) + replacement + name.substring(index + 1);
    }

    private static final String VOWELS = "aeiou";
    private static final String CONSONANTS = "bcdfghjklmnpqrstvwxyz";
    private static final String DIGITS = "0123456789";
}
