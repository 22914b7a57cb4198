package name.mitalin.strutscommons.view;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.conversion.impl.ConversionData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns a formatted model that can be used to display a single-item select box.
 *
 * Child items are grouped. The definition of a group can use any object.
 *
 * @param <K> the internal key. This is used to look-up items.
 *            For example, the database id could be used.
 * @param <T> the internal model class being formatted.
 * @param <G> the object defining the group definition. For example, for formatting Car, non-electric cars may use "Benzine".
 *            This could be an enum, or a string.
 */
public abstract class GroupedSingleSelectBoxDisplay<K, T, G> {
    /**
     * Empty, or the getInitialList result, until setModel replaces it with sorted groups.
     */
    private List<SelectBoxGroupDisplay<K, T, G>> formattedModel;

    /**
     * The formatted model organised by internal key.
     */
    private Map<K, SelectBoxItemDisplay2<K, T>> formattedModelTableByKey;

    /**
     * The formatted model organised by external value.
     */
    private Map<String, SelectBoxItemDisplay2<K, T>> formattedModelTableByValue;

    // Type based on K since it is used to find an item in the model.
    private K selectedKey;
    private String selectedValue;

    /**
     * Class constructor.
     *
     * This will call getInitialList().
     */
    public GroupedSingleSelectBoxDisplay() {
        // getInitialList runs during construction, before subclass fields are initialised. The
        // lookup tables stay null until setModel, so setModel must come before the selection
        // setters.
        formattedModel = getInitialList();
        if (formattedModel == null) {
            formattedModel = new ArrayList<>();
        }
        selectedValue = null;
    }

    /**
     * Called after sorting to add extra items to the list.
     * @param formattedModel the sorted list and other items added.
     */
    protected void addItems(List<SelectBoxGroupDisplay<K, T, G>> formattedModel) {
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
     * Returns the label to use for a group.
     * @param group the group.
     * @return the label to use for the grouping.
     */
    protected abstract String getGroupLabel(G group);

    /**
     * Returns the group of the model representation.
     *
     * @param item  the item to get the group from.
     * @return  the group, or null if there is none.
     */
    protected abstract G getGroup(T item);

    /**
     * Returns the comparable used to sort groups.
     *
     * The default implementation sorts groups by group label.
     *
     * @return the comparator.
     */
    protected Comparator<SelectBoxGroupDisplay<K, T, G>> getGroupSortComparator() {
        return (o1, o2) -> {
            return o1.getText().compareToIgnoreCase(o2.getText());
        };
    }

    /**
     * Returns the initial list of formattedItems.
     *
     * The default implementation returns null, in which case an empty list is used.
     *
     * @return  the initial list, or null.
     */
    protected List<SelectBoxGroupDisplay<K, T, G>> getInitialList() {
        return null;
    }

    /**
     * Returns the ID of the form item for the internal model item.
     *
     * @param item  the item to get the id from.
     * @return  the form item id.
     */
    public abstract K getKey(T item);

    /**
     * Returns the comparable used to sort items in groups.
     *
     * The default implementation sorts child elements by text.
     *
     * @return the comparator.
     */
    protected Comparator<SelectBoxItemDisplay2<K, T>> getSortComparator() {
        return (o1, o2) -> {
            return o1.getText().compareToIgnoreCase(o2.getText());
        };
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
     * Instantiates and returns an object that manages a single display item.
     *
     * The default implementation instantiates and returns a SelectBoxItemDisplay2.
     * Other implementations can add other properties (such as status) to their model formatted items.

     * @param value     The value of the item.
     * @param text      The text of the item.
     * @param key       The internal model key of the item.
     * @param data      The object represented by the item.
     * @return          The formatted display item.
     */
    protected SelectBoxItemDisplay2<K, T> makeSelectBoxItemDisplay(String value, String text, K key, T data) {
        return new SelectBoxItemDisplay2<>(value, text, key, data);
    }

    public void addBlankValue() {
        // Each call inserts another blank group at the top. The group has an empty label and null
        // group data, and its item is not entered in the lookup tables.
        SelectBoxGroupDisplay<K, T, G> groupDisplay = new SelectBoxGroupDisplay<>("", null);
        groupDisplay.getChildren().add(makeSelectBoxItemDisplay("", getBlankText(), null, null));
        formattedModel.add(0, groupDisplay);
    }

    /**
     * Returns the formattedItems
     *
     * @return The list of formattedItems.
     */
    public List<SelectBoxGroupDisplay<K, T, G>> getList() {
        return formattedModel;
    }

    public SelectBoxItemDisplay2<K, T> getSelectedItem() {
        SelectBoxItemDisplay2<K, T> result = null;
        // Returns null when nothing is selected; selectedKey is only set from an item found in the
        // table.
        if (selectedKey != null) {
            result = formattedModelTableByKey.get(selectedKey);
        }
        return result;
    }

    /**
     * Replaces only the displayed list; selection still goes through the tables built by setModel.
     */
    public void setList(List<SelectBoxGroupDisplay<K, T, G>> value) {
        formattedModel = value;
    }

    /**
     * Sets the items to format.
     *
     * @param model The collection of objects to format.
     */
    public void setModel(Collection<T> model) {
        // Groups are keyed by label, not by the group object. Group objects with the same label
        // merge, and the first one met becomes the group's data.
        Map<String, SelectBoxGroupDisplay<K, T, G>> workingGroups = new HashMap<>();

        // Rebuilding the tables also drops the previous selection, along with the old list.
        formattedModelTableByKey   = new HashMap<>();
        formattedModelTableByValue = new HashMap<>();
        selectedKey   = null;
        selectedValue = null;

        if (model != null) {
            for (T item : model) {
                if (isAllowed(item)) {
                    K key = getKey(item);
                    String value = getValue(item);
                    String text = getText(item);
                    // getGroup may return null, so getGroupLabel must accept null.
                    G group = getGroup(item);
                    String groupLabel = getGroupLabel(group);

                    SelectBoxGroupDisplay<K, T, G> groupDisplay = workingGroups.get(groupLabel);
                    if (groupDisplay == null) {
                        groupDisplay = new SelectBoxGroupDisplay<>(groupLabel, group);
                        workingGroups.put(groupLabel, groupDisplay);
                    }

                    SelectBoxItemDisplay2<K, T> formattedItem = makeSelectBoxItemDisplay(value, text, key, item);
                    groupDisplay.getChildren().add(formattedItem);

                    // Repeated keys or values replace earlier entries; the last item wins the
                    // lookup while all stay in the list.
                    formattedModelTableByKey.put(key, formattedItem);
                    formattedModelTableByValue.put(value, formattedItem);
                }
            }
        }

        // A new list replaces any initial list or any list given to setList.
        formattedModel = new ArrayList<>();
        Comparator<SelectBoxItemDisplay2<K, T>> childComparator = getSortComparator();
        Comparator<SelectBoxGroupDisplay<K, T, G>> groupComparator = getGroupSortComparator();

        // HashMap order is unspecified; the group sort below fixes it. The child sort is stable,
        // so equal items keep model order.
        for (Map.Entry<String, SelectBoxGroupDisplay<K, T, G>> groupEntry : workingGroups.entrySet()) {
            Collections.sort(groupEntry.getValue().getChildren(), childComparator);
            formattedModel.add(groupEntry.getValue());
        }

        // By default case-insensitive by label, e.g. "benzine" before "Diesel".
        Collections.sort(formattedModel, groupComparator);

        // Items added here are not in the lookup tables, so the setters cannot select them.
        addItems(this.formattedModel);

        // Added after sorting so the blank group stays first whatever the group comparator.
        if (hasBlankValue()) {
            addBlankValue();
        }
    }

    /**
     * Sets the selected item.
     *
     * @param value The value of the selected item
     * @param conversionErrorName The "name" of a conversion error value to prefer.
     */
    public void setSelectedFormattedValueWithConversionError(String value, String conversionErrorName) {
        // A value rejected by type conversion for this field takes precedence and is matched by
        // value; if it matches no item, nothing is selected. Otherwise the given value is used.
        // The rejected value is a String, or the request's String[], whose first value is used.
        String rejectedValue = null;

        ActionContext actionContext = ActionContext.getContext();
        if (actionContext != null) {
            Map<String, ConversionData> conversionErrors = actionContext.getConversionErrors();
            ConversionData conversionData = conversionErrors.get(conversionErrorName);

            if (conversionData != null) {
                Object conversionValue = conversionData.getValue();
                rejectedValue = (conversionValue instanceof String[]) ? ((String[])conversionValue)[0] : (String)conversionValue;
                setSelectedFormattedValue(rejectedValue);
            }
        }

        if (rejectedValue == null) {
            setSelectedFormattedValue(value);
        }
    }

    /**
     * Sets the selected item.
     *
     * @param key The key (e.g. database id) of the selected item.
     * @param conversionErrorName The "name" of a conversion error value to prefer.
     */
    public void setSelectedValueWithConversionError(K key, String conversionErrorName) {
        // A rejected submitted value wins and is matched by value; only without one is the key
        // used.
        String rejectedValue = null;

        ActionContext actionContext = ActionContext.getContext();
        if (actionContext != null) {
            Map<String, ConversionData> conversionErrors = actionContext.getConversionErrors();
            ConversionData conversionData = conversionErrors.get(conversionErrorName);

            if (conversionData != null) {
                Object conversionValue = conversionData.getValue();
                rejectedValue = (conversionValue instanceof String[]) ? ((String[])conversionValue)[0] : (String)conversionValue;
                setSelectedFormattedValue(rejectedValue);
            }
        }

        if (rejectedValue == null) {
            setSelectedValue(key);
        }
    }

    /**
     * The previous selection is cleared first, so at most one item is flagged. A null, empty or
     * unmatched value leaves nothing selected.
     */
    public void setSelectedFormattedValue(String value) {
        if (selectedValue != null) {
            SelectBoxItemDisplay2<K, T> item = formattedModelTableByKey.get(selectedKey);
            item.setSelected(false);
        }

        selectedKey   = null;
        selectedValue = null;

        if ((value != null) &&
            (value.length() > 0)) {
            SelectBoxItemDisplay2<K, T> item = formattedModelTableByValue.get(value);

            if (item != null) {
                item.setSelected(true);
                selectedKey   = item.getKey();
                selectedValue = item.getValue();
            }
        }
    }

    /**
     * Null or unknown keys leave nothing selected after the previous selection is cleared.
     */
    public void setSelectedValue(K key) {
        if (selectedKey != null) {
            SelectBoxItemDisplay2<K, T> item = formattedModelTableByKey.get(selectedKey);
            item.setSelected(false);
        }

        selectedKey   = null;
        selectedValue = null;

        if (key != null) {
            SelectBoxItemDisplay2<K, T> item  = formattedModelTableByKey.get(key);

            if (item != null) {
                item.setSelected(true);
                selectedKey   = item.getKey();
                selectedValue = item.getValue();
            }
        }
    }
}
