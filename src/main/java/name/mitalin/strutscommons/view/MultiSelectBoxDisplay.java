package name.mitalin.strutscommons.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns a formatted model that can be used to display a multiple-item select box.
 *
 * @param <K> the internal ID of the item. This is used to look-up items.
 *            For example, the database ID could be used.
 * @param <T> the internal model class being formatted.
 */
public abstract class MultiSelectBoxDisplay<K, T> {
    /**
     * The formatted model.
     */
    private List<SelectBoxItemDisplay2<K, T>> formattedModel;

    /**
     * The formatted model organised by internal key.
     */
    private Map<K, SelectBoxItemDisplay2<K, T>> formattedModelTableByKey;

    /**
     * The formatted model organised by external value.
     */
    private Map<String, SelectBoxItemDisplay2<K, T>> formattedModelTableByValue;

    /**
     * Class constructor.
     */
    public MultiSelectBoxDisplay() {
        // These same list and map objects are reused. setModel clears the list in place, so a list
        // passed to setList is emptied by the next setModel.
        formattedModel =  new ArrayList<>();
        formattedModelTableByKey   = new HashMap<>();
        formattedModelTableByValue = new HashMap<>();
    }

    /**
     * Called after sorting to add extra items to the list.
     * @param formattedModel the sorted list and other items added.
     */
    protected void addItems(List<SelectBoxItemDisplay2<K, T>> formattedModel) {
    }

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
     * Can the item be included in the view.
     *
     * The default implementation returns true.
     *
     * @param item the item.
     * @return true if the item can be included.
     */
    protected boolean isAllowed(T item) {
        return true;
    }

    /**
     * Returns the top list of items.
     *
     * @return The list of formattedItems.
     */
    public List<SelectBoxItemDisplay2<K, T>> getList() {
        return formattedModel;
    }

    /**
     * Selected items in list order, in a new collection on each call.
     */
    public Collection<SelectBoxItemDisplay2<K, T>> getSelectedItems() {
        Collection<SelectBoxItemDisplay2<K, T>> result = new ArrayList<>();

        for (SelectBoxItemDisplay2<K, T> item : formattedModel) {
            if (item.getSelected() == true) {
                result.add(item);
            }
        }

        return result;
    }

    public void setList(List<SelectBoxItemDisplay2<K, T>> value) {
        formattedModel = value;

        // The lookup tables follow the new list, as setModel builds them.
        formattedModelTableByKey.clear();
        formattedModelTableByValue.clear();

        for (SelectBoxItemDisplay2<K, T> formattedItem : formattedModel) {
            formattedModelTableByKey.put(formattedItem.getKey(), formattedItem);
            formattedModelTableByValue.put(formattedItem.getValue(), formattedItem);
        }
    }

    /**
     * Sets the items to format.
     *
     * @param model The collection of objects to format.
     */
    public void setModel(Collection<T> model) {
        formattedModel.clear();

        if (model != null) {
            for (T item : model) {
                if (isAllowed(item)) {
                    K key = getKey(item);
                    String value = getValue(item);
                    String text = getText(item);
                    SelectBoxItemDisplay2<K, T> formattedItem = new SelectBoxItemDisplay2<>(value, text, key, item);
                    formattedModel.add(formattedItem);
                }
            }
        }

        // Collections.sort is stable, so items with equal text keep model order.
        Collections.sort(formattedModel, getSortComparator());
        addItems(formattedModel);

        // The tables are rebuilt after addItems, so extra items it adds can be selected too. A
        // repeated key or value keeps only the last item in the lookup.
        formattedModelTableByKey.clear();
        formattedModelTableByValue.clear();

        for (SelectBoxItemDisplay2<K, T> formattedItem : formattedModel) {
            formattedModelTableByKey.put(formattedItem.getKey(), formattedItem);
            formattedModelTableByValue.put(formattedItem.getValue(), formattedItem);
        }
    }

    /**
     * Sets selected items.
     *
     * @param values The values of the selected items
     */
    public void setSelectedFormattedValues(Collection<String> values) {
        // All flags are cleared first, so items whose values are not given end up unselected.
        // Unknown values are ignored, and a null collection clears every selection.
        for (SelectBoxItemDisplay2<K, T> item : formattedModel) {
            item.setSelected(false);
        }

        if (values != null) {
            for (String value : values) {
                SelectBoxItemDisplay2<K, T> item = formattedModelTableByValue.get(value);

                if (item != null) {
                    item.setSelected(true);
                }
            }
        }
    }

    /**
     * Sets selected items.
     *
     * @param keys The keys of the selected items.
     */
    public void setSelectedValues(Collection<K> keys) {
        // All flags are cleared first. Unknown keys are ignored, and a null collection clears
        // every selection.
        for (SelectBoxItemDisplay2<K, T> item : formattedModel) {
            item.setSelected(false);
        }

        if (keys != null) {
            for (K key : keys) {
                SelectBoxItemDisplay2<K, T> item = formattedModelTableByKey.get(key);

                if (item != null) {
                    item.setSelected(true);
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
