package name.mitalin.strutscommons.view;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.conversion.impl.ConversionData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Format single select box from an enumeration type E where:
 *  - key = E
 *  - value = E.toString()
 *  - data = E
 * 
 * So one can match on the enum value or the string value associated with the SelectBoxItemDisplay2 instance.
 * 
 * This base class assumes you have an enumeration type to represent the list values and can produce a blank item at the top of the list keyed on null.
 * 
 */
public abstract class EnumSingleSelectBoxDisplay2<E extends Enum<E>> {
	private List<SelectBoxItemDisplay2<E, E>> formattedModel = new ArrayList<>();
	/**
	 * -1 means nothing is selected. Otherwise it is the index of the one item whose selected flag
	 * is set.
	 */
	private int selectedIndex = -1;


	/**
	 * Comparator for default enumeration comparison item is compareTo'ed.
	 *
	 */
	public class EnumComparator implements Comparator<SelectBoxItemDisplay2<E, E>> {
		@Override
		public int compare(SelectBoxItemDisplay2<E, E> item1, SelectBoxItemDisplay2<E, E> item2) {
			final E enum1 = item1.getData();
			final E enum2 = item2.getData();

			// Sorts in enum declaration order. It throws on null data, and the blank item's data
			// is null.
			return enum1.compareTo(enum2);
		}
	}


	/**
	 * Behavior can be modified by inherited classes. The methods called in the constructor are (in this order):
	 * 
	 *  - for item in getEnumValues()
	 *    - isAllowed(item)
	 *      - getValue(item)
	 *      - getText(item)
	 *      - makeSelectBoxItemDisplay
	 *  - getSortComparator()
	 *  - addItems(formattedModel)
	 *  - if hasBlankValue():
	 *    - makeSelectBoxItemDisplay("", getBlankText(), null)
	 */
	public EnumSingleSelectBoxDisplay2() {
		// These overridable methods run inside the base constructor, before a subclass's own
		// fields are initialised. Overrides must not rely on subclass instance state.
		for(final E item : getEnumValues()) {
			if(isAllowed(item)) {
				final String value = getValue(item);
				final String text = getText(item);
				final SelectBoxItemDisplay2<E, E> formattedItem = makeSelectBoxItemDisplay(value, text, item);

				this.formattedModel.add(formattedItem);
			}
		}

		Collections.sort(this.formattedModel, getSortComparator());
		// Runs after sorting, so items added here keep their order at the end.
		addItems(this.formattedModel);

		if(hasBlankValue()) {
			// Added after sorting, since its null key and data would make the comparator throw.
			this.formattedModel.add(0, makeSelectBoxItemDisplay("", getBlankText(), null));
		}
	}


	/**
	 * Override to add items at end of list.
	 * 
	 * @param formattedModel
	 */
	protected void addItems(List<SelectBoxItemDisplay2<E, E>> formattedModel) {
	}


	/**
	 * Override this to change the display text at top for the empty selection of the list.
	 * 
	 * @return The display text for the blank item that is added.
	 */	
	protected String getBlankText() {
		return "";
	}


	/**
	 * Inherited classes can return subset of values of the enumeration.
	 */
	protected abstract E[] getEnumValues();


	protected Comparator<SelectBoxItemDisplay2<E, E>> getSortComparator() {
		return new EnumComparator();
	}


	/**
	 * Override this to supply the text in the enumeration that will be the display text in the list. The default just returns the string of the enumeration name (i.e. VAL1, VAL2, etc...).
	 * 
	 * @param item - The enumeration in the list of values.
	 * @return The text displayed in the list.
	 */	
	protected String getText(E item) {
		return item.toString();
	}


	/**
	 * Override this to supply the value in the enumeration that will be returned as the value of the select box item. The default just returns the string of the enumeration name (i.e. VAL1, VAL2, etc...).
	 * 
	 * @param item - The enumeration in the list of values.
	 * @return The value of the select box item that is returned.
	 */
	protected String getValue(E item) {
		return item.toString();
	}


	/**
	 * Can be overridden to turn on/off addition of a blank value.
	 * @return true if blank value is to be included at position 0.
	 */
	protected boolean hasBlankValue() {
		return false;
	}


	/**
	 * Can be overridden to supply a subset of values.
	 */
	protected boolean isAllowed(E item) {
		return true;
	}


	protected SelectBoxItemDisplay2<E, E> makeSelectBoxItemDisplay(final String value, final String text, final E data) {
		// The enum is both key and data, so the blank item has both null.
		return new SelectBoxItemDisplay2<E, E>(value, text, data, data);
	}


	/**
	 * Add a blank value to the top of the existing items.
	 */
	public void addBlankValue() {
		final SelectBoxItemDisplay2<E, E> formattedItem = makeSelectBoxItemDisplay("", getBlankText(), null);
		// Inserting shifts every item by one and selectedIndex is not adjusted. Call this before
		// selecting a value.
		this.formattedModel.add(0, formattedItem);
	}


	public List<SelectBoxItemDisplay2<E, E>> getList() {
		return this.formattedModel;
	}


	public void setList(List<SelectBoxItemDisplay2<E, E>> value) {
		// The selection of the old list is dropped with it.
		this.formattedModel = value;
		this.selectedIndex = -1;
	}


	/**
	 * Use a formatted select value as the selected value in the select box, unless a conversion error
	 * exists, in which case the rejected value is selected.
	 * 
	 * @param value formatted value.
	 * @param conversionErrorName the name of the select box that may have had a conversion error.
	 */
	public void setSelectedFormattedValueWithConversionError(final String value, final String conversionErrorName) {
		// A conversion error recorded under conversionErrorName takes priority. The string the
		// user submitted is reselected, so the form shows what was entered rather than value.
		final ActionContext actionContext;
		String rejectedValue = null;
		ConversionData conversionData;
		Map<String, ConversionData> conversionErrors;

	    actionContext = ActionContext.getContext();

		if(actionContext != null) {
			// Get all conversion errors so we can test whether this field is one of them.
			conversionErrors = actionContext.getConversionErrors();
			conversionData = conversionErrors.get(conversionErrorName);

			if(conversionData != null) {
				// The rejected value is a String, or the request's String[], whose first value is
				// used. If it matches no item's value, nothing ends up selected.
				final Object conversionValue = conversionData.getValue();
				rejectedValue = (conversionValue instanceof String[]) ? ((String[])conversionValue)[0] : (String)conversionValue;
				setSelectedFormattedValue(rejectedValue);
			}
		}

		// Also reached when there is no action context, or the error holds a null value.
		if(rejectedValue == null) {
    		setSelectedFormattedValue(value);
		}
	}


	/**
	 * Set selected value from enumeration, unless a conversion error exists, in which case the
	 * rejected value is selected.
	 * 
	 * @param key is the enumeration to select.
	 * @param conversionErrorName the name of the select box that may have had a conversion error.
	 */
	public void setSelectedValueWithConversionError(final E key, final String conversionErrorName) {
		// A conversion error for this name takes priority over key. The submitted string is
		// matched against item values, because it did not convert to an enum.
		final ActionContext actionContext;
		String rejectedValue = null;
		ConversionData conversionData;
		Map<String, ConversionData> conversionErrors;

	    actionContext = ActionContext.getContext();

		if(actionContext != null) {
			// Get all conversion errors so we can test whether this field is one of them.
			conversionErrors = actionContext.getConversionErrors();
			conversionData = conversionErrors.get(conversionErrorName);

			if(conversionData != null) {
				final Object conversionValue = conversionData.getValue();
				rejectedValue = (conversionValue instanceof String[]) ? ((String[])conversionValue)[0] : (String)conversionValue;
				setSelectedFormattedValue(rejectedValue);
			}
		}

		if(rejectedValue == null) {
    		// Without a usable rejected value, the enum key is matched instead.
    		setSelectedValue(key);
		}
	}


	/**
	 *  We match using string equality of the formatted item's value.
	 *  However, if no value is passed in we set to -1.
	 *  
	 * @param value
	 */
	public void setSelectedFormattedValue(final String value) {
		// The previous flag is cleared first, so at most one item is flagged.
		if(this.selectedIndex > -1) {
			final SelectBoxItemDisplay2<E, E> item = this.formattedModel.get(this.selectedIndex);
			item.setSelected(false);
		}


		this.selectedIndex = -1;

		// A null or empty value selects nothing, so the blank item is never chosen here.
		if(value != null && value.length() > 0) {
			final ListIterator<SelectBoxItemDisplay2<E, E>> iter = this.formattedModel.listIterator();
			boolean found = false;
			SelectBoxItemDisplay2<E, E> item;

			while(iter.hasNext() && !found) {
				item = iter.next();

				// The first item with an equal value wins.
				if(item.getValue().equals(value)) {
					this.selectedIndex = iter.previousIndex();
					item.setSelected(true);
					found = true;
				}
			}
		}
	}
	

	/**
	 *  We match on enumeration value of the item.
	 *  However, if null value is passed in we set to -1.
	 *  
	 * @param key
	 */
	public void setSelectedValue(final E key) {
		if(this.selectedIndex > -1) {
			final SelectBoxItemDisplay2<E, E> item = this.formattedModel.get(this.selectedIndex);
			item.setSelected(false);
		}


		this.selectedIndex = -1;

		// A null key selects nothing. The call key.equals(item.getKey()) is ordered so the
		// blank item's null key cannot cause a NullPointerException.
		if(key != null) {
			final ListIterator<SelectBoxItemDisplay2<E, E>> iter = this.formattedModel.listIterator();
			boolean found = false;
			SelectBoxItemDisplay2<E, E> item;

			while(iter.hasNext() && !found) {
				item = iter.next();

				// The blank item is keyed on null
				if(key.equals(item.getKey())) {
					this.selectedIndex = iter.previousIndex();
					item.setSelected(true);
					found = true;
				}
			}
		}
	}
}
