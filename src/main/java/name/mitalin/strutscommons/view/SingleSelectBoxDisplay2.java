package name.mitalin.strutscommons.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Returns a formatted list that can be used to display a single-item select box.
 *
 * <p>Each item is looked up either by its internal key or by its formatted value.</p>
 *
 * <p>By default, the display is sorted by the HTML text value.</p>
 *
 * @param <K> the internal key of the item. This is used to look-up items.
 *            For example, the database ID could be used.
 * @param <T> the internal model class being formatted.
 */
public abstract class SingleSelectBoxDisplay2<K, T> {
    private static Logger LOG = LogManager.getLogger(SingleSelectBoxDisplay2.class);

    /**
     * List of items and text to display.
     */
    private List<SelectBoxItemDisplay2<K, T>> formattedModel = new ArrayList<>();
    /**
     * Position of the selected item in formattedModel, or -1 for none.
     */
    private int selectedIndex = -1;

    /**
     * Returns the ID of the form item for the internal model item.
     *
     * @param item  the item to get the id from.
     * @return  the form item id.
     */
    protected abstract K getKey(T item);

    /**
     * Returns the comparator used to sort the items.
     *
     * The default implementation sorts by display text.
     *
     * @return the comparator.
     */
    protected Comparator<SelectBoxItemDisplay2<K, T>> getSortComparator() {
        return new TextComparator();
    }

    /**
     * Returns the text value of the form item for the internal model item.
     *
     * @param item the internal model item.
     * @return the text of the form item.
     */
    protected abstract String getText(T item);

    /**
     * Returns the data value of the form item for the internal model item.
     *
     * @param item the internal model item.
     * @return the value of the form item.
     */
    protected abstract String getValue(T item);

    /**
     * Returns the top list of formattedItems
     *
     * @return The list of formattedItems.
     */
    public List<SelectBoxItemDisplay2<K, T>> getList() {
        return formattedModel;
    }

    public SelectBoxItemDisplay2<K, T> getSelectedItem() {
        SelectBoxItemDisplay2<K, T> result = null;
        if (selectedIndex > -1) {
            result = formattedModel.get(selectedIndex);
        }
        return result;
    }

    /**
     * Sets the items to format. The previous selection is dropped with the previous items.
     *
     * @param model The collection of objects to format.
     */
    public void setModel(Collection<T> model) {
        try {
            formattedModel.clear();
            selectedIndex = -1;

            if (model != null) {
                for (T item : model) {
                    K key = getKey(item);
                    String value = getValue(item);
                    String text = getText(item);
                    SelectBoxItemDisplay2<K, T> formattedItem = new SelectBoxItemDisplay2<>(value, text, key, item);
                    formattedModel.add(formattedItem);
                }
            }

            // The sort is stable, so equal items keep model order.
            Collections.sort(formattedModel, getSortComparator());
        } catch (Exception e) {
            // Any failure, including one from a subclass hook, is logged and not rethrown. The
            // list then holds whatever was built before the failure.
            LOG.error("Setup of JSP view helper failed", e);
        }
    }

    /**
     * Linear search by formatted value; the first matching item in list order is selected. A null,
     * empty or unmatched value selects nothing.
     */
    public void setSelectedFormattedValue(String value) {
        if (selectedIndex > -1) {
            SelectBoxItemDisplay2<K, T> item = formattedModel.get(selectedIndex);
            item.setSelected(false);
        }

        selectedIndex = -1;

        if ((value != null) &&
            (value.length() > 0)) {
            ListIterator<SelectBoxItemDisplay2<K, T>> iter = formattedModel.listIterator();

            boolean found = false;

            while (iter.hasNext() && ! found) {
                SelectBoxItemDisplay2<K, T> item = iter.next();

                if (item.getValue().equals(value)) {
                    selectedIndex = iter.previousIndex();
                    item.setSelected(true);

                    found = true;
                }
            }
        }
    }

    /**
     * Linear search by key; the first matching item in list order is selected. A null or unmatched
     * key selects nothing.
     */
    public void setSelectedValue(K key) {
        if (selectedIndex > -1) {
            SelectBoxItemDisplay2<K, T> item = formattedModel.get(selectedIndex);
            item.setSelected(false);
        }

        selectedIndex = -1;

        if (key != null) {
            ListIterator<SelectBoxItemDisplay2<K, T>> iter = formattedModel.listIterator();

            boolean found = false;

            while (iter.hasNext() && ! found) {
                SelectBoxItemDisplay2<K, T> item = iter.next();

                if (key.equals(item.getKey())) {
                    selectedIndex = iter.previousIndex();
                    item.setSelected(true);

                    found = true;
                }
            }
        }
    }

    public class TextComparator
            implements Comparator<SelectBoxItemDisplay2<K, T>> {
        @Override
        public int compare(SelectBoxItemDisplay2<K, T> o1, SelectBoxItemDisplay2<K, T> o2) {
            // Case-insensitive, e.g. "apple" sorts before "Banana".
            return o1.getText().compareToIgnoreCase(o2.getText());
        }
    }
}
