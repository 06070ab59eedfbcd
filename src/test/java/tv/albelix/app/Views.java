/*
 * Walks a view tree depth-first, each parent before its children, collecting the views of a given
 * type, so the tests can find TextViews by their text and custom views by class.
 */
package tv.albelix.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads the texts of a screen built in code, in layout order. */
public final class Views {
    private Views() {}

    public static List<TextView> texts(View view) {
        return all(view, TextView.class);
    }

    public static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    /**
     * Matches by prefix, so labels with a changing tail still match. It returns the first match in
     * depth-first order, or null if none matches.
     */
    public static TextView withText(View root, String prefix) {
        for (TextView view : texts(root)) {
            if (view.getText().toString().startsWith(prefix)) return view;
        }
        return null;
    }

    /**
     * The view is tested before its children, so a root of the wanted type is listed first.
     */
    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), type, found);
        }
    }
}
