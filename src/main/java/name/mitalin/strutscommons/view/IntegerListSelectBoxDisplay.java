/*
 * Presents Integer values in a single-select box, using each number's decimal string as both
 * submitted value and shown text, and ordering items by numeric value rather than by the inherited
 * text order.
 */
package name.mitalin.strutscommons.view;

import java.util.Comparator;

/**
 * Wraps Integers in a SingleSelectBoxDisplay.
 */
public class IntegerListSelectBoxDisplay
        extends SingleSelectBoxDisplay<Integer> {

    public class NumberComparator
            implements Comparator<SelectBoxItemDisplay<Integer>> {
        @Override
        public int compare(SelectBoxItemDisplay<Integer> o1, SelectBoxItemDisplay<Integer> o2) {
            Integer item1 = o1.getData();
            Integer item2 = o2.getData();

            // Comparing the numbers keeps 9 before 10, where the inherited text sort would put
            // "10" first.
            return item1.compareTo(item2);
        }
    }

    @Override
    protected Comparator<SelectBoxItemDisplay<Integer>> getSortComparator() {
        return new NumberComparator();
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
