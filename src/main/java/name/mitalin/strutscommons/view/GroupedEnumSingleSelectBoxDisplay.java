package name.mitalin.strutscommons.view;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.conversion.impl.ConversionData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns a formatted model that can be used to display a single-item select box.
 *
 * The items are the values of an enum, grouped by an integer group order.
 * Sub-groups are formatted, ordered and labeled with protected methods.
 *
 * @param <E> the enum whose values are the items.
 */
public abstract class GroupedEnumSingleSelectBoxDisplay<E extends Enum<E>> {
    /**
     * Groups in ascending group order, each holding its items in comparator order. When a blank
     * item is wanted, it sits alone in the first group.
     */
    private List<SelectBoxGroupDisplay<E, E, Integer>> formattedModel;

    /**
     * The formatted model organised by internal key.
     */
    private Map<E, SelectBoxItemDisplay2<E, E>> formattedModelTableByKey;

    /**
     * The formatted model organised by external value.
     */
    private Map<String, SelectBoxItemDisplay2<E, E>> formattedModelTableByValue;

    private E selectedKey;
    private String selectedValue;

    /**
     * Class constructor.
     */
    public GroupedEnumSingleSelectBoxDisplay() {
        // Every overridable hook runs here, during construction, before a subclass's own fields
        // are initialised, so overrides must not rely on them. The model is fixed for the life of
        // the object.
        Map<Integer, SelectBoxGroupDisplay<E, E, Integer>> workingGroups = new HashMap<>();
        formattedModelTableByKey = new HashMap<>();
        formattedModelTableByValue = new HashMap<>();
        selectedKey = null;
        selectedValue = null;

        for (E item : getEnumValues()) {
            if (isAllowed(item)) {
                String value = getValue(item);
                String text = getText(item);
                int groupOrder = getGroupOrder(item);

                // Groups are keyed by group order, so items with equal orders share one group,
                // labelled once from the first item met.
                SelectBoxGroupDisplay<E, E, Integer> group = workingGroups.get(groupOrder);
                if (group == null) {
                    String groupLabel = getGroupLabel(groupOrder);
                    group = new SelectBoxGroupDisplay<>(groupLabel, groupOrder);
                    workingGroups.put(groupOrder, group);
                }

                SelectBoxItemDisplay2<E, E> formattedItem = makeSelectBoxItemDisplay(value, text, item);

                group.getChildren().add(formattedItem);

                formattedModelTableByKey.put(item, formattedItem);
                // A repeated value replaces the earlier entry, so lookup by value finds the last
                // item with that value while both stay in the list.
                formattedModelTableByValue.put(value, formattedItem);
            }
        }

        formattedModel = new ArrayList<>();
        Comparator<SelectBoxItemDisplay2<E, E>> sortComparator = getSortComparator();

        // HashMap iteration order is unspecified; the sort below is what fixes the group order.
        for (Map.Entry<Integer, SelectBoxGroupDisplay<E, E, Integer>> groupEntry : workingGroups.entrySet()) {
            // Collections.sort is stable, so items the comparator treats as equal keep enum
            // declaration order.
            Collections.sort(groupEntry.getValue().getChildren(), sortComparator);
            formattedModel.add(groupEntry.getValue());
        }

        // Ascending group order, e.g. orders 2, 0, 1 come out as 0, 1, 2.
        Collections.sort(formattedModel, (o1, o2) -> {
            return o1.getData() - o2.getData();
        });

        // addItems sees the sorted groups before any blank group is inserted. Items it adds are
        // not entered in the lookup tables, so the selection setters cannot select them.
        addItems(this.formattedModel);

        // The blank group is added after both sorts because its item has null data, which the
        // default comparator would dereference. Its order of -1 is never compared, since insertion
        // at index 0 already puts it first. It has no lookup entry; an empty value clears the
        // selection instead.
        if (hasBlankValue()) {
            SelectBoxGroupDisplay<E, E, Integer> group = new SelectBoxGroupDisplay<>("", -1);
            group.getChildren().add(makeSelectBoxItemDisplay("", getBlankText(), null));
            formattedModel.add(0, group);
        }
    }

    /**
     * Called after sorting to add extra items to the list.
     * @param formattedModel the sorted list and other items added.
     */
    protected void addItems(List<SelectBoxGroupDisplay<E, E, Integer>> formattedModel) {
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
     * Returns all values of the enum that the items are based on.
     *
     * The implementation would typically return enumClass.values().
     *
     * @return all values of the enum.
     */
    protected abstract E[] getEnumValues();

    /**
     * Returns the label to use for a group.
     * @param groupOrder the group order.
     * @return the label to use for the grouping.
     */
    protected abstract String getGroupLabel(int groupOrder);

    /**
     * Returns the order of a group of items. These will be relative.
     *
     * @param item  the item to get the group order from.
     * @return  the group order value, as an integer.
     */
    protected abstract int getGroupOrder(E item);

    /**
     * Returns the comparable used to sort items in groups.
     *
     * The default implementation sorts child elements by enum order.
     *
     * @return the comparator.
     */
    protected Comparator<SelectBoxItemDisplay2<E, E>> getSortComparator() {
        return (o1, o2) -> {
            // Enum compareTo follows declaration order.
            return o1.getData().compareTo(o2.getData());
        };
    }

    /**
     * Returns the text value of the form item for the internal model item.
     *
     * The default implementation calls Enum::toString().
     *
     * @param item the internal model item.
     * @return the text of the form item.
     */
    protected String getText(E item) {
        return item.toString();
    }

    /**
     * Returns the data value of the form item for the internal model item.
     *
     * The default implementation calls Enum::toString().
     *
     * @param item the internal model item.
     * @return the value of the form item.
     */
    protected String getValue(E item) {
        return item.toString();
    }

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
    protected boolean isAllowed(E item) {
        return true;
    }

    /**
     * Instantiates and returns an object that manages a single display item.
     *
     * The default implementation instantiates and returns a SelectBoxItemDisplay2.
     *
     * @param value     The value of the item.
     * @param text      The text of the item.
     * @param data      The object represented by the item.
     * @return          The formatted display item.
     */
    protected SelectBoxItemDisplay2<E, E> makeSelectBoxItemDisplay(String value, String text, E data) {
        return new SelectBoxItemDisplay2<>(value, text, data, data);
    }

    /**
     * Returns the top list of formattedItems
     *
     * @return The list of formattedItems.
     */
    public List<SelectBoxGroupDisplay<E, E, Integer>> getList() {
        return formattedModel;
    }

    /**
     * Sets the List of formattedItems.
     */
    public void setList(List<SelectBoxGroupDisplay<E, E, Integer>> value) {
        formattedModel = value;
    }

    /**
     * Sets the selected item.
     *
     * @param value The value of the selected item
     * @param conversionErrorName The "name" of a conversion error value to prefer.
     */
    public void setSelectedFormattedValueWithConversionError(String value, String conversionErrorName) {
        // A value rejected by type conversion for this field takes precedence, so the form shows
        // what was submitted; if it matches no item, nothing is selected. Without an action
        // context, an error entry or a non-null rejected value, the given value is used.
        String rejectedValue = null;

        ActionContext actionContext = ActionContext.getContext();
        if (actionContext != null) {
            Map<String, ConversionData> conversionErrors = actionContext.getConversionErrors();
            ConversionData conversionData = conversionErrors.get(conversionErrorName);

            if (conversionData != null) {
                // The rejected value is a String, or the request's String[], whose first value is used.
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
     * @param key The enum value of the selected item.
     * @param conversionErrorName The "name" of a conversion error value to prefer.
     */
    public void setSelectedValueWithConversionError(E key, String conversionErrorName) {
        // As with the formatted-value variant, a rejected submitted value wins and is matched by
        // value; only without one is the key used.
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
            SelectBoxItemDisplay2<E, E> item = formattedModelTableByKey.get(selectedKey);
            item.setSelected(false);
        }

        selectedKey   = null;
        selectedValue = null;

        if ((value != null) &&
            (value.length() > 0)) {
            SelectBoxItemDisplay2<E, E> item  = formattedModelTableByValue.get(value);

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
    public void setSelectedValue(E key) {
        if (selectedKey != null) {
            SelectBoxItemDisplay2<E, E> item = formattedModelTableByKey.get(selectedKey);
            item.setSelected(false);
        }

        selectedKey   = null;
        selectedValue = null;

        if (key != null) {
            SelectBoxItemDisplay2<E, E> item  = formattedModelTableByKey.get(key);

            if (item != null) {
                item.setSelected(true);
                selectedKey   = item.getKey();
                selectedValue = item.getValue();
            }
        }
    }
}
