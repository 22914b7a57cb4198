package name.mitalin.strutscommons.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Format single select box from an enumeration type E where data = E so one can match on the affixed enum value associated with the SelectBoxItemDisplay instance.
 *
 * This base class assumes you have an enumeration type to represent the list values and can produce a blank item at the top of the list.
 * 
 */
@Deprecated
public abstract class EnumSingleSelectBoxDisplay<E extends Enum<E>> {
	private List<SelectBoxItemDisplay<E>> formattedModel = new ArrayList<>();
	/**
	 * -1 means nothing is selected. Otherwise it is the index in formattedModel of the one item
	 * whose selected flag is set.
	 */
	private int selectedIndex = -1;


	/**
	 * Comparator for default enumeration comparison item is compareTo'ed.
	 *
	 */
	public class EnumComparator implements Comparator<SelectBoxItemDisplay<E>> {
		@Override
		public int compare(SelectBoxItemDisplay<E> item1, SelectBoxItemDisplay<E> item2) {
			final E enum1 = item1.getData();
			final E enum2 = item2.getData();

			// Sorts in enum declaration order. Both data values must be non-null, and the blank
			// item's data is null.
			return enum1.compareTo(enum2);
		}
	}


	/**
	 * Behavior can be modified by inherited classes. The methods called in the constructor are (in this order):
	 *   - getEnumValues
	 *   - isAllowed
	 *   - getValue
	 *   - getText
	 *   - makeSelectBoxItemDisplay
	 *   - getSortComparator
	 *   - addItems
	 *   - hasBlankValue
	 *   - getBlankText
	 */
	public EnumSingleSelectBoxDisplay() {

		// These overridable methods run inside the base constructor, before a subclass's own
		// fields are initialised. Overrides must not rely on subclass instance state.
		for(final E item : getEnumValues()) {
			if(isAllowed(item)) {
				final String value = getValue(item);
				final String text = getText(item);
				final SelectBoxItemDisplay<E> formattedItem = makeSelectBoxItemDisplay(value, text, item);

				this.formattedModel.add(formattedItem);
			}
		}

		Collections.sort(this.formattedModel, getSortComparator());
		// Runs after sorting, so items added here stay in their given order at the end.
		addItems(this.formattedModel);

		if(hasBlankValue()) {
			// Inserted after sorting because its null data would make the comparator throw.
			this.formattedModel.add(0, makeSelectBoxItemDisplay("", getBlankText(), null));
		}
	}


	/**
	 * Override to add items at end of list.
	 * 
	 * @param formattedModel
	 */
	protected void addItems(List<SelectBoxItemDisplay<E>> formattedModel) {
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


	protected Comparator<SelectBoxItemDisplay<E>> getSortComparator() {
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
	 * Can be overridden to turn on addition of a blank value.
	 * @return true if blank value is to be included.
	 */
	protected boolean hasBlankValue() {
		return false;
	}


	/**
	 * Override this to supply a subset of values.
	 */
	protected boolean isAllowed(E item) {
		return true;
	}


	protected SelectBoxItemDisplay<E> makeSelectBoxItemDisplay(final String value, final String text, final E data) {
		return new SelectBoxItemDisplay<>(value, text, data);
	}


	/**
	 * Add a blank value to the top of the existing items.
	 */
	public void addBlankValue() {
		// Inserting at 0 shifts every item by one, and selectedIndex is not adjusted. Call this
		// before selecting a value.
		final SelectBoxItemDisplay<E> formattedItem = makeSelectBoxItemDisplay("", getBlankText(), null);
		this.formattedModel.add(0, formattedItem);
	}


	public List<SelectBoxItemDisplay<E>> getList() {
		return this.formattedModel;
	}


	public void setList(List<SelectBoxItemDisplay<E>> value) {
		// The selection of the old list is dropped with it.
		this.formattedModel = value;
		this.selectedIndex = -1;
	}


	/**
	 *  We match using string equality of the item's value.
	 *  However, if no value is passed in we set to -1.
	 *  
	 * @param value
	 */
	public void setSelectedValue(final String value) {
		// The previous item's flag is cleared first, so at most one item is ever flagged.
		if(this.selectedIndex > -1) {
			final SelectBoxItemDisplay<E> item = this.formattedModel.get(this.selectedIndex);
			item.setSelected(false);
		}


		this.selectedIndex = -1;

		// A null or empty value selects nothing, so this never selects the blank item, whose value
		// is "".
		if(value != null && value.length() > 0) {
			final ListIterator<SelectBoxItemDisplay<E>> iter = this.formattedModel.listIterator();
			boolean found = false;
			SelectBoxItemDisplay<E> item;

			while(iter.hasNext() && !found) {
				item = iter.next();

				// The first item with an equal value wins.
				if(item.getValue().equals(value)) {
					// After next(), previousIndex() is the index of the item just returned.
					this.selectedIndex = iter.previousIndex();
					item.setSelected(true);
					found = true;
				}
			}
		}
	}
}
