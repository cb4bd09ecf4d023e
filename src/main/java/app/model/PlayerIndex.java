/*
 * Keeps home and guest players and staff in four maps keyed by string, each sorted so that
 * all-digit keys order by number and all other keys by text. flattenNames turns one map into a
 * display list, with the caller's fixed entries first and then each player's display name in key
 * order.
 */
package app.model;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

public class PlayerIndex {
    public TreeMap<String, RosterPlayer> homePlayers = new TreeMap<String, RosterPlayer>(new NumericAwareComparator());
    public TreeMap<String, RosterPlayer> guestPlayers = new TreeMap<String, RosterPlayer>(new NumericAwareComparator());
    public TreeMap<String, RosterPlayer> homeStaff = new TreeMap<String, RosterPlayer>(new NumericAwareComparator());
    public TreeMap<String, RosterPlayer> guestStaff = new TreeMap<String, RosterPlayer>(new NumericAwareComparator());

    private static class NumericAwareComparator implements Comparator<String> {
        @Override
        public int compare(String left, String right) {
            // isDigitsOnly is true for an empty string, so the emptiness checks keep parseInt off
            // empty keys. For example, "9" sorts before "10" by number, while "10" against "A"
            // falls back to text order.
            if (TextUtils.isDigitsOnly(left) && !TextUtils.isEmpty(left) &&
                    TextUtils.isDigitsOnly(right) && !TextUtils.isEmpty(right)) {
                return Integer.parseInt(left) - Integer.parseInt(right);
            }
            return left.compareTo(right);
        }
    }

    public static String[] flattenNames(TreeMap<String, RosterPlayer> tree, String [] initialItems) {
        // A null map gives null, not an array holding only the fixed entries.
        if (tree == null) {
            return null;
        }

        int length = tree.size();
        // The array has room for the fixed entries plus one slot per player. For initial {"-"} and
        // keys "7" and "12", the result is ["-", "7 (name)", "12 (name)"].
        String [] result = new String [length + initialItems.length];

        int index = 0;

        Iterator<RosterPlayer> iterator = tree.values().iterator();

        for (String initialItem : initialItems){
            result[index] = initialItem;
            index ++;
        }

        while (iterator.hasNext()) {
            RosterPlayer player = iterator.next();
            result[index] = player.displayName();
            index += 1;
        }
        return result;
    }
}
