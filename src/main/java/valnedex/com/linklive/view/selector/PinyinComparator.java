/*
 * Orders entries by their sortLetters string and places entries with null letters after all
 * others.
 */
package valnedex.com.linklive.view.selector;

import java.util.Comparator;

/**
 * 按首字母排序，没有首字母的排在最后
 */
public class PinyinComparator implements Comparator<CitySortModel> {

    @Override
    public int compare(CitySortModel o1, CitySortModel o2) {
        String l1 = o1.getSortLetters();
        String l2 = o2.getSortLetters();
        if (l1 == null || l2 == null) {
            // Two nulls compare equal, a null first entry gives 1, and a null second entry gives
            // -1.
            return l1 == null ? (l2 == null ? 0 : 1) : -1;
        }
        return l1.compareTo(l2);
    }
}
