/*
 * Maps a programme's category, sub-category and title to one of seven fixed theme ids, each
 * carrying the "program:" prefix, and looks up a display label for an id. classify first
 * normalizes the combined text, stripping accents, lower-casing and collapsing hyphens and
 * whitespace. It then tests keyword groups in a fixed order and returns the first match, or an
 * empty string when nothing matches. label scans DEFINITIONS and falls back to a generic label for
 * any other id.
 */
package tv.albelix.app.model;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * Translates EPG metadata into one local channel theme.
 */
public final class ProgramTheme {
    public static final String PREFIX = "program:";

    public static final List<Definition> DEFINITIONS = List.of(
        new Definition(PREFIX + "news", "Infos maintenant"),
        new Definition(PREFIX + "film", "Films maintenant"),
        new Definition(PREFIX + "series", "Séries maintenant"),
        new Definition(PREFIX + "entertainment", "Divertissements maintenant"),
        new Definition(PREFIX + "sport", "Sports maintenant"),
        new Definition(PREFIX + "kids", "Jeunesse maintenant"),
        new Definition(PREFIX + "documentary", "Documentaires maintenant")
    );

    private ProgramTheme() {}

    public static String classify(ProgramInfo program) {
        if (program == null) return "";
        // A null field becomes the text "null" through concatenation, and that text matches none
        // of the keywords.
        String value = normalize(program.category + " " + program.subCategory + " " + program.title);
        // Order decides the result because the first matching group wins. A title holding both
        // "journal" and "sport" is news, and "film d'animation" is kids rather than film. The
        // short needle "jeu" matches inside longer words, but "jeunesse" is caught by the kids
        // group before it reaches that check.
        if (containsAny(value, "journal", "actualit", "information", "politique", "economie", "meteo")) {
            return PREFIX + "news";
        }
        if (containsAny(value, "sport", "football", "rugby", "tennis", "cyclisme", "formule 1", "basket")) {
            return PREFIX + "sport";
        }
        if (containsAny(value, "jeunesse", "enfant", "dessin anime", "animation", "manga")) {
            return PREFIX + "kids";
        }
        if (containsAny(value, "film", "telefilm", "cinema")) {
            return PREFIX + "film";
        }
        if (containsAny(value, "serie", "feuilleton", "sitcom")) {
            return PREFIX + "series";
        }
        if (containsAny(value, "documentaire")) {
            return PREFIX + "documentary";
        }
        if (containsAny(value, "divertissement", "jeu", "talk show", "variete", "spectacle", "concert", "telerealite", "humour")) {
            return PREFIX + "entertainment";
        }
        return "";
    }

    /**
     * Unknown ids, including the empty string that classify returns, get the generic label.
     */
    public static String label(String id) {
        for (Definition definition : DEFINITIONS) {
            if (definition.id.equals(id)) return definition.label;
        }
        return "Programme en cours";
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    private static String normalize(String value) {
        // NFD splits accented letters into a base letter plus combining marks, which \p{M}+ then
        // removes. As a result "Séries" becomes "series" and "Actualité" contains the needle
        // "actualit".
        String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.FRENCH)
            .replace('-', ' ')
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * Pairs a theme id with its label. The private constructor limits creation to code inside
     * ProgramTheme.
     */
    public static final class Definition {
        public final String id;
        public final String label;

        private Definition(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }
}
