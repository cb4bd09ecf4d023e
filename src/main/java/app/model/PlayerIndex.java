package app.model;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

public class PlayerIndex {
    public TreeMap<String, Player2> byNumber = new TreeMap<String, Player2>(new NumericAwareComparator());
    public TreeMap<String, Player2> byLastName = new TreeMap<String, Player2>(new NumericAwareComparator());
    public TreeMap<String, Player2> byPosition = new TreeMap<String, Player2>(new NumericAwareComparator());
    public TreeMap<String, Player2> byRole = new TreeMap<String, Player2>(new NumericAwareComparator());

    /**
     * Keys made only of digits sort by value, all others by plain string order; a null key throws.
     */
    private static class NumericAwareComparator implements Comparator<String> {
        @Override
        public int compare(String left, String right) {
            if (TextUtils.isDigitsOnly(left) && !TextUtils.isEmpty(left) &&
                    TextUtils.isDigitsOnly(right) && !TextUtils.isEmpty(right)) {
                return Integer.parseInt(left) - Integer.parseInt(right);
            }
            return left.compareTo(right);
        }
    }

    /**
     * Returns initialItems followed by each player's display name in the tree's key order; a null
     * tree gives null.
     */
    public static String[] flattenNames(TreeMap<String, Player2> tree, String [] initialItems) {
        if (tree == null) {
            return null;
        }

        int length = tree.size();
        String [] result = new String [length + initialItems.length];

        int index = 0;

        Iterator<Player2> iterator = tree.values().iterator();

        for (String initialItem : initialItems){
            // index equals the loop position here because it starts at 0.
            result[index] = initialItems[index];
            index ++;
        }

        while (iterator.hasNext()) {
            Player2 player = iterator.next();
            result[index] = player.displayName();
            index += 1;
        }
        return result;
    }
}
