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
 * <p>This template class can be used to generate a List and a selected item.
 * The declared class can be specified by a subclass.</p>
 *
 * <p>For example, a subclass can select non-electric cars by making a method that calls the Car.isElectric method.
 * For a dropdown display, the method Car.toString, or some other method, is used to map the type to the display value.</p>
 *
 * <p>By default, the display is sorted by the HTML text value.</p>
 */

@Deprecated
public abstract class SingleSelectBoxDisplay<T> {
    private static Logger LOG = LogManager.getLogger(SingleSelectBoxDisplay.class);

    /**
     * List of items and text to display.
     */
    private List<SelectBoxItemDisplay<T>> formattedModel;
    /**
     * Position of the selected item in formattedModel, or -1 for none. Because it is a position,
     * inserting into or reordering the list moves it onto another item.
     */
    private int selectedIndex;

    /**
     * Class constructor.
     *
     * This will call getInitialList().
     */
    public SingleSelectBoxDisplay() {
        // getInitialList runs during construction, before subclass fields are set.
        formattedModel = getInitialList();
        if (formattedModel == null) {
            formattedModel = new ArrayList<>();
        }
        selectedIndex = -1;
    }

    /**
     * Called after sorting to add extra items to the list.
     * @param formattedModel the sorted list and other items added.
     */
    protected void addItems(List<SelectBoxItemDisplay<T>> formattedModel) {
    }

    /**
     * Returns the text for the blank value.
     *
     * The default implementation is an empty string.
     *
     * @return blank value label.
     */
    protected String getBlankText() {
        return "";
    }

    /**
     * Returns the initial list of formattedItems.
     *
     * The default implementation returns null, in which case an empty list is used.
     *
     * @return  the initial list, or null.
     */
    protected List<SelectBoxItemDisplay<T>> getInitialList() {
        return null;
    }

    /**
     * Returns the logger.
     *
     * The default implementation returns the static logger of this class.
     * Implementing subclasses can choose to instantiate their own logger to distinguish messages.
     *
     * @return the logger.
     */
    protected Logger getLogger() {
        return SingleSelectBoxDisplay.LOG;
    }

    /**
     * Returns the comparator used to sort the items.
     *
     * The default implementation sorts by display text.
     *
     * @return the comparator.
     */
    protected Comparator<SelectBoxItemDisplay<T>> getSortComparator() {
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
     * Is a blank item included in those returned by the view.
     *
     * The default implementation returns false.
     *
     * @return true if a blank item is to be included.
     */
    protected boolean hasBlankValue() {
        return false;
    }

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
     * Inserting at index 0 shifts every other item down by one, so call this before selecting.
     */
    public void addBlankValue() {
        SelectBoxItemDisplay<T> formattedItem = new SelectBoxItemDisplay<>("", getBlankText(), null);
        formattedModel.add(0, formattedItem);
    }

    /**
     * Returns the top list of formattedItems
     *
     * @return The list of formattedItems.
     */
    public List<SelectBoxItemDisplay<T>> getList() {
        return formattedModel;
    }

    public SelectBoxItemDisplay<T> getSelectedItem() {
        SelectBoxItemDisplay<T> result = null;
        if (selectedIndex > -1) {
            result = formattedModel.get(selectedIndex);
        }
        return result;
    }

    public void setList(List<SelectBoxItemDisplay<T>> value) {
        formattedModel = value;
        selectedIndex = -1;
    }

    /**
     * Sets the items to format.
     *
     * @param model The collection of objects to format.
     */
    public void setModel(Collection<T> model) {
        try {
            // Cleared in place, so a list given by getInitialList or setList is emptied and
            // refilled. The previous selection is dropped with the previous items.
            formattedModel.clear();
            selectedIndex = -1;

            if (model != null) {
                for (T item : model) {
                    if (isAllowed(item)) {
                        String value = getValue(item);
                        String text = getText(item);
                        SelectBoxItemDisplay<T> formattedItem = new SelectBoxItemDisplay<>(value, text, item);
                        formattedModel.add(formattedItem);
                    }
                }
            }

            // Sorted before the blank is inserted so the blank stays first whatever the
            // comparator. The sort is stable, so equal items keep model order.
            Collections.sort(formattedModel, getSortComparator());
            addItems(formattedModel);

            if (hasBlankValue()) {
                formattedModel.add(0, new SelectBoxItemDisplay<>("", getBlankText(), null));
            }
        } catch (Exception e) {
            // Any failure, including one from a subclass hook, is logged and not rethrown. The
            // list then holds whatever was built before the failure.
            LOG.error("Setup of JSP view helper failed", e);
        }
    }

    /**
     * Linear search by value; the first matching item in list order is selected. A null or empty
     * value selects nothing, so the blank item is never selected this way.
     */
    public void setSelectedValue(String value) {
        if (selectedIndex > -1) {
            SelectBoxItemDisplay<T> item = formattedModel.get(selectedIndex);
            item.setSelected(false);
        }

        selectedIndex = -1;

        if ((value != null) &&
            (value.length() > 0)) {
            ListIterator<SelectBoxItemDisplay<T>> iter = formattedModel.listIterator();

            boolean found = false;

            while (iter.hasNext() && ! found) {
                SelectBoxItemDisplay<T> item = iter.next();

                if (item.getValue().equals(value)) {
                    // After next(), previousIndex() is the index of the item just returned, e.g. 0
                    // for the first item.
                    selectedIndex = iter.previousIndex();
                    item.setSelected(true);

                    found = true;
                }
            }
        }
    }

    public class TextComparator
            implements Comparator<SelectBoxItemDisplay<T>> {
        @Override
        public int compare(SelectBoxItemDisplay<T> o1, SelectBoxItemDisplay<T> o2) {
            // Case-insensitive, e.g. "apple" sorts before "Banana".
            return o1.getText().compareToIgnoreCase(o2.getText());
        }
    }
}
