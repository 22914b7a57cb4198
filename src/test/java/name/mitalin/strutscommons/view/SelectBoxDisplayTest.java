/*
 * Checks flat select-box displays: integer, string and enum single-selects, an older integer
 * single-select, and a multi-select. Each test sets a model, then reads back item values in list
 * order, either all of them or only the selected ones. The expected lists show sort order, blank
 * entries, and how selecting by key or by formatted value replaces or drops a selection.
 */
package name.mitalin.strutscommons.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SelectBoxDisplayTest {
    enum Size { SMALL, MEDIUM, LARGE }

    /**
     * Returns the values of flagged items in list order, so an empty result means nothing is
     * selected.
     */
    private static List<String> selectedValues(List<? extends SelectBoxItemDisplay2<?, ?>> items) {
        List<String> result = new ArrayList<>();
        for (SelectBoxItemDisplay2<?, ?> item : items) {
            if (item.getSelected()) {
                result.add(item.getValue());
            }
        }
        return result;
    }

    private static List<String> values(List<? extends SelectBoxItemDisplay2<?, ?>> items) {
        List<String> result = new ArrayList<>();
        for (SelectBoxItemDisplay2<?, ?> item : items) {
            result.add(item.getValue());
        }
        return result;
    }

    @Test
    public void singleSelectSortsAndSelectsByKeyOrValue() {
        IntegerListSelectBoxDisplay2 display = new IntegerListSelectBoxDisplay2();
        display.setModel(Arrays.asList(10, 9, 100));
        // The expected order is numeric; as strings, "10" and "100" would sort before "9".
        assertEquals(Arrays.asList("9", "10", "100"), values(display.getList()));

        display.setSelectedValue(10);
        assertEquals(Integer.valueOf(10), display.getSelectedItem().getData());
        display.setSelectedFormattedValue("100");
        assertEquals(Arrays.asList("100"), selectedValues(display.getList()));
        assertEquals(Integer.valueOf(100), display.getSelectedItem().getKey());

        // "7" matches no item, so the earlier selection of 100 is cleared.
        display.setSelectedFormattedValue("7");
        assertNull(display.getSelectedItem());
        assertEquals(Arrays.asList(), selectedValues(display.getList()));

        display.setSelectedValue(9);
        // The new model lacks 9, so no item remains selected afterwards.
        display.setModel(Arrays.asList(1, 2));
        assertNull(display.getSelectedItem());
    }

    @Test
    public void olderSingleSelectDropsTheSelectionWithTheModel() {
        IntegerListSelectBoxDisplay display = new IntegerListSelectBoxDisplay();
        display.setModel(Arrays.asList(1, 2, 3));
        // This older display takes the selection as the string "3" rather than an Integer.
        display.setSelectedValue("3");
        display.setModel(Arrays.asList(1, 2));
        assertNull(display.getSelectedItem());
    }

    @Test
    public void singleSelectSortsByTextIgnoringCaseByDefault() {
        SingleSelectBoxDisplay2<String, String> display = new SingleSelectBoxDisplay2<String, String>() {
            @Override
            protected String getKey(String item) {
                return item;
            }

            @Override
            protected String getText(String item) {
                return item;
            }

            @Override
            protected String getValue(String item) {
                return item;
            }
        };
        display.setModel(Arrays.asList("cherry", "Banana", "apple"));
        // Case-sensitive string order would put "Banana" first, since upper-case letters sort
        // before lower-case ones.
        assertEquals(Arrays.asList("apple", "Banana", "cherry"), values(display.getList()));
    }

    @Test
    public void enumSelectPutsBlankFirstAndSelectsByKeyOrValue() {
        EnumSingleSelectBoxDisplay2<Size> display = new EnumSingleSelectBoxDisplay2<Size>() {
            @Override
            protected Size[] getEnumValues() {
                return Size.values();
            }

            @Override
            protected boolean hasBlankValue() {
                return true;
            }
        };
        // The blank "" entry comes first, then the constants in declaration order; alphabetical
        // order would put LARGE before MEDIUM.
        assertEquals(Arrays.asList("", "SMALL", "MEDIUM", "LARGE"), values(display.getList()));

        display.setSelectedValue(Size.MEDIUM);
        assertEquals(Arrays.asList("MEDIUM"), selectedValues(display.getList()));
        display.setSelectedFormattedValue("LARGE");
        assertEquals(Arrays.asList("LARGE"), selectedValues(display.getList()));
        display.setSelectedFormattedValue("HUGE");
        assertEquals(Arrays.asList(), selectedValues(display.getList()));
    }

    @Test
    public void multiSelectFlagsKnownKeysOrValuesOnly() {
        MultiSelectBoxDisplay<Integer, Integer> display = new MultiSelectBoxDisplay<Integer, Integer>() {
            @Override
            protected Integer getKey(Integer item) {
                return item;
            }

            @Override
            protected String getText(Integer item) {
                return "n" + item;
            }

            @Override
            protected String getValue(Integer item) {
                return item.toString();
            }
        };
        display.setModel(Arrays.asList(3, 1, 2));
        assertEquals(Arrays.asList("1", "2", "3"), values(display.getList()));

        // 7 is not in the model and is ignored. The result lists 1 then 3 in model order, not in
        // the requested order 3, 1.
        display.setSelectedValues(Arrays.asList(3, 1, 7));
        assertEquals(Arrays.asList("1", "3"), selectedValues(display.getList()));
        // Setting formatted values replaces the earlier selection: 1 and 3 are unflagged, "9" is
        // ignored, and only 2 remains.
        display.setSelectedFormattedValues(Arrays.asList("2", "9"));
        assertEquals(Arrays.asList("2"), selectedValues(new ArrayList<>(display.getSelectedItems())));
    }
}
