/*
 * Turns the customer selected in a list cache into display text. The base class is built around
 * that cache, and formatRecord copies the customer's fields into a Text whose annotated fields
 * take the date and comma-separated forms.
 */
package example.app;

import name.mitalin.strutscommons.annotation.DateConversion;
import name.mitalin.strutscommons.annotation.IntegerCSVConversion;
import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.StrutsMiscellaneousLibrary;
import name.mitalin.strutscommons.view.AbstractDetailDisplay;

/**
 * The customer selected in the customer list, formatted by the display formatter.
 */
public class CustomerDetail extends AbstractDetailDisplay<CustomerDetail.Text, Customer> {
	/**
	 * Filled from the customer's fields of the same names.
	 */
	public static class Text {
		private String name;
		private String city;
		@DateConversion(format = "yyyy-MM-dd")
		private String since;
		/**
		 * The order id list is joined with a comma and a space, so customer 2, with orders 201 and
		 * 202, shows "201, 202".
		 */
		@IntegerCSVConversion(separator = ", ")
		private String orderIds;

		public String getName() {
			return name;
		}

		public String getCity() {
			return city;
		}

		public String getSince() {
			return since;
		}

		public String getOrderIds() {
			return orderIds;
		}
	}

	public CustomerDetail(ListCache<?, ?, Customer> listCache) {
		super(listCache);
	}

	@Override
	protected Text formatRecord(Customer record) {
		// A null record gives null rather than a Text with empty fields.
		if (record == null) {
			return null;
		}
		Text result = new Text();
		// Copies the Customer fields into the Text fields of the same names, applying each Text
		// field's conversion annotation on the way.
		StrutsMiscellaneousLibrary.updateDisplay(Customer.class, record, result);
		return result;
	}
}
