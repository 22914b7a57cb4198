/*
 * Presents Integer values in a single-select box where each number is its own lookup key, its
 * decimal string serves as both value and text, and items are ordered by numeric value.
 */
package name.mitalin.strutscommons.view;

import java.util.Comparator;

/**
 * Wraps Integers in a SingleSelectBoxDisplay2.
 */
public class IntegerListSelectBoxDisplay2
        extends SingleSelectBoxDisplay2<Integer, Integer> {

    public class NumberComparator
            implements Comparator<SelectBoxItemDisplay2<Integer, Integer>> {
        @Override
        public int compare(SelectBoxItemDisplay2<Integer, Integer> o1, SelectBoxItemDisplay2<Integer, Integer> o2) {
            Integer item1 = o1.getData();
            Integer item2 = o2.getData();

            // Comparing the numbers puts 2 before 10, where a text comparison would put "10"
            // first.
            return item1.compareTo(item2);
        }
    }

    @Override
    protected Comparator<SelectBoxItemDisplay2<Integer, Integer>> getSortComparator() {
        return new NumberComparator();
    }

    @Override
    protected Integer getKey(Integer item) {
        return item;
    }

    @Override
    protected String getValue(Integer item) {
        return item.toString();
    }

    @Override
    protected String getText(Integer item) {
        return item.toString();
    }
}
