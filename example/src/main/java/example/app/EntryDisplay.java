package example.app;

import name.mitalin.strutscommons.annotation.DateConversion;
import name.mitalin.strutscommons.annotation.IntegerCSVConversion;

/**
 * A saved entry as text, filled from the entry's fields of the same names.
 */
public class EntryDisplay {
	private String code;
	private String quantity;
	private String parsedAmount;
	@DateConversion(format = "d MMM yyyy")
	private String startsOn;
	@IntegerCSVConversion(separator = " / ")
	private String lots;

	public String getCode() {
		return code;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getParsedAmount() {
		return parsedAmount;
	}

	public String getStartsOn() {
		return startsOn;
	}

	public String getLots() {
		return lots;
	}
}
