/*
 * Orders a list of app sections in place according to one of five fixed menu layouts, picked by an
 * integer type. Each private comparator builds its own table in its constructor, mapping a menu
 * tab's name to a rank. It compares two sections by subtracting the ranks of their names. Names
 * missing from a table get rank 0, so they sort ahead of every listed section. Collections.sort is
 * stable, so sections with equal rank keep their incoming order.
 */
package com.ixlevan.android.utils;

import com.ixlevan.android.AppSection;
import com.ixlevan.android.IxleVanMain;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ModuleSorter {
    /**
     * Used for type 4; it ranks Text fifth, right after Ringout, and has no entry for
     * ParkLocations.
     */
    private static class TextOrderComparator implements Comparator {
        /**
         * Keys are the toString values of the menu tab constants, so a lookup matches only when a
         * section's getName returns that same text.
         */
        private HashMap<String, Integer> rankByName = new HashMap();

        @Override
        public int compare(Object lhs, Object rhs) {
            return this.compareSections((AppSection)lhs, (AppSection)rhs);
        }

        TextOrderComparator() {
            this.rankByName.put(IxleVanMain.MenuTab.Messages.toString(), 1);
            this.rankByName.put(IxleVanMain.MenuTab.Calllog.toString(), 2);
            this.rankByName.put(IxleVanMain.MenuTab.Contacts.toString(), 3);
            this.rankByName.put(IxleVanMain.MenuTab.Ringout.toString(), 4);
            this.rankByName.put(IxleVanMain.MenuTab.Text.toString(), 5);
            this.rankByName.put(IxleVanMain.MenuTab.Favorites.toString(), 6);
            this.rankByName.put(IxleVanMain.MenuTab.Fax.toString(), 7);
            this.rankByName.put(IxleVanMain.MenuTab.RCDocuments.toString(), 8);
            this.rankByName.put(IxleVanMain.MenuTab.Calendar.toString(), 9);
            this.rankByName.put(IxleVanMain.MenuTab.Conferencing.toString(), 10);
            this.rankByName.put(IxleVanMain.MenuTab.Meetings.toString(), 11);
            this.rankByName.put(IxleVanMain.MenuTab.Glip.toString(), 12);
        }

        private int rankOf(String sectionName) {
            // 0 is below every assigned rank, which moves unknown sections to the front rather
            // than the end.
            return this.rankByName.containsKey(sectionName) ? this.rankByName.get(sectionName) : 0;
        }

        public int compareSections(AppSection lhs, AppSection rhs) {
            // Ranks stay between 0 and 12, so the subtraction cannot overflow. For example,
            // Messages (1) against Glip (12) gives -11, which places Messages first.
            return this.rankOf(lhs.getName()) - this.rankOf(rhs.getName());
        }
    }

    /**
     * Used for type 1 and for any unmatched type. It omits Text, Favorites and Fax, which
     * therefore get rank 0 and sort first.
     */
    private static class DefaultOrderComparator implements Comparator {
        private HashMap<String, Integer> rankByName = new HashMap();

        @Override
        public int compare(Object lhs, Object rhs) {
            return this.compareSections((AppSection)lhs, (AppSection)rhs);
        }

        DefaultOrderComparator() {
            this.rankByName.put(IxleVanMain.MenuTab.Messages.toString(), 1);
            this.rankByName.put(IxleVanMain.MenuTab.Calllog.toString(), 2);
            this.rankByName.put(IxleVanMain.MenuTab.Contacts.toString(), 3);
            this.rankByName.put(IxleVanMain.MenuTab.Ringout.toString(), 4);

            this.rankByName.put(IxleVanMain.MenuTab.Glip.toString(), 5);
            this.rankByName.put(IxleVanMain.MenuTab.Calendar.toString(), 6);
            this.rankByName.put(IxleVanMain.MenuTab.Conferencing.toString(), 7);
            this.rankByName.put(IxleVanMain.MenuTab.Meetings.toString(), 8);
            this.rankByName.put(IxleVanMain.MenuTab.RCDocuments.toString(), 9);

            this.rankByName.put(IxleVanMain.MenuTab.ParkLocations.toString(), 10);
        }

        private int rankOf(String sectionName) {
            return this.rankByName.containsKey(sectionName) ? this.rankByName.get(sectionName) : 0;
        }

        public int compareSections(AppSection lhs, AppSection rhs) {
            return this.rankOf(lhs.getName()) - this.rankOf(rhs.getName());
        }
    }

    /**
     * Used for type 3. Its table holds the same entries and ranks as the default comparator, so
     * both produce the same order.
     */
    private static class AlternateOrderComparator implements Comparator {
        private HashMap<String, Integer> rankByName = new HashMap();

        @Override
        public int compare(Object lhs, Object rhs) {
            return this.compareSections((AppSection)lhs, (AppSection)rhs);
        }

        AlternateOrderComparator() {
            this.rankByName.put(IxleVanMain.MenuTab.Messages.toString(), 1);
            this.rankByName.put(IxleVanMain.MenuTab.Calllog.toString(), 2);
            this.rankByName.put(IxleVanMain.MenuTab.Contacts.toString(), 3);
            this.rankByName.put(IxleVanMain.MenuTab.Ringout.toString(), 4);

            this.rankByName.put(IxleVanMain.MenuTab.Glip.toString(), 5);
            this.rankByName.put(IxleVanMain.MenuTab.Calendar.toString(), 6);
            this.rankByName.put(IxleVanMain.MenuTab.Conferencing.toString(), 7);
            this.rankByName.put(IxleVanMain.MenuTab.Meetings.toString(), 8);
            this.rankByName.put(IxleVanMain.MenuTab.RCDocuments.toString(), 9);

            this.rankByName.put(IxleVanMain.MenuTab.ParkLocations.toString(), 10);
        }

        private int rankOf(String sectionName) {
            return this.rankByName.containsKey(sectionName) ? this.rankByName.get(sectionName) : 0;
        }

        public int compareSections(AppSection lhs, AppSection rhs) {
            return this.rankOf(lhs.getName()) - this.rankOf(rhs.getName());
        }
    }

    /**
     * Used for type 5; it lists twelve tabs with Calendar fifth and Glip last, and has no entry
     * for ParkLocations.
     */
    private static class FullOrderComparator implements Comparator {
        private HashMap<String, Integer> rankByName = new HashMap();

        @Override
        public int compare(Object lhs, Object rhs) {
            return this.compareSections((AppSection)lhs, (AppSection)rhs);
        }

        FullOrderComparator() {
            this.rankByName.put(IxleVanMain.MenuTab.Messages.toString(), 1);
            this.rankByName.put(IxleVanMain.MenuTab.Calllog.toString(), 2);
            this.rankByName.put(IxleVanMain.MenuTab.Contacts.toString(), 3);
            this.rankByName.put(IxleVanMain.MenuTab.Ringout.toString(), 4);
            this.rankByName.put(IxleVanMain.MenuTab.Calendar.toString(), 5);
            this.rankByName.put(IxleVanMain.MenuTab.Favorites.toString(), 6);
            this.rankByName.put(IxleVanMain.MenuTab.Fax.toString(), 7);
            this.rankByName.put(IxleVanMain.MenuTab.RCDocuments.toString(), 8);

            this.rankByName.put(IxleVanMain.MenuTab.Text.toString(), 9);
            this.rankByName.put(IxleVanMain.MenuTab.Conferencing.toString(), 10);
            this.rankByName.put(IxleVanMain.MenuTab.Meetings.toString(), 11);
            this.rankByName.put(IxleVanMain.MenuTab.Glip.toString(), 12);
        }

        private int rankOf(String sectionName) {
            return this.rankByName.containsKey(sectionName) ? this.rankByName.get(sectionName) : 0;
        }

        public int compareSections(AppSection lhs, AppSection rhs) {
            return this.rankOf(lhs.getName()) - this.rankOf(rhs.getName());
        }
    }

    /**
     * Used for type 2. RCDocuments and Fax move up to fourth and fifth, ahead of Ringout, and it
     * has no entries for Text or Favorites.
     */
    private static class FaxOrderComparator implements Comparator {
        private HashMap<String, Integer> rankByName = new HashMap();

        @Override
        public int compare(Object lhs, Object rhs) {
            return this.compareSections((AppSection)lhs, (AppSection)rhs);
        }

        FaxOrderComparator() {
            this.rankByName.put(IxleVanMain.MenuTab.Messages.toString(), 1);
            this.rankByName.put(IxleVanMain.MenuTab.Calllog.toString(), 2);
            this.rankByName.put(IxleVanMain.MenuTab.Contacts.toString(), 3);
            this.rankByName.put(IxleVanMain.MenuTab.RCDocuments.toString(), 4);
            this.rankByName.put(IxleVanMain.MenuTab.Fax.toString(), 5);

            this.rankByName.put(IxleVanMain.MenuTab.Ringout.toString(), 6);
            this.rankByName.put(IxleVanMain.MenuTab.Calendar.toString(), 7);
            this.rankByName.put(IxleVanMain.MenuTab.Conferencing.toString(), 8);
            this.rankByName.put(IxleVanMain.MenuTab.Meetings.toString(), 9);
            this.rankByName.put(IxleVanMain.MenuTab.ParkLocations.toString(), 10);

            this.rankByName.put(IxleVanMain.MenuTab.Glip.toString(), 11);
        }

        private int rankOf(String sectionName) {
            return this.rankByName.containsKey(sectionName) ? this.rankByName.get(sectionName) : 0;
        }

        public int compareSections(AppSection lhs, AppSection rhs) {
            return this.rankOf(lhs.getName()) - this.rankOf(rhs.getName());
        }
    }

    /**
     * Types 2 to 5 each pick a dedicated comparator; 1 and any other value fall through to the
     * default order. The list is sorted in place, so it must be modifiable.
     */
    public static void sortBySection(int type, List<AppSection> list) {
        Comparator<AppSection> comparator = null;
        switch (type) {
            case 5: {
                comparator = new FullOrderComparator();
                break;
            }
            case 4: {
                comparator = new TextOrderComparator();
                break;
            }
            case 3: {
                comparator = new AlternateOrderComparator();
                break;
            }
            case 2: {
                comparator = new FaxOrderComparator();
                break;
            }
            default:
            case 1: {
                comparator = new DefaultOrderComparator();
            }
        }

        Collections.sort(list, comparator);
    }

}
