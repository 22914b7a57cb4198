package example.app;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.opensymphony.xwork2.TextProvider;

import name.mitalin.strutscommons.action.ValidationAware2;
import name.mitalin.strutscommons.annotation.CustomValidation;
import name.mitalin.strutscommons.annotation.DateConversion;
import name.mitalin.strutscommons.annotation.IntegerCSVConversion;
import name.mitalin.strutscommons.annotation.IntegerConversion;
import name.mitalin.strutscommons.annotation.IntegerRange;
import name.mitalin.strutscommons.annotation.ManualParameterConversion;
import name.mitalin.strutscommons.annotation.MaxLength;
import name.mitalin.strutscommons.annotation.MinInteger;
import name.mitalin.strutscommons.annotation.Regex;
import name.mitalin.strutscommons.annotation.Required;
import name.mitalin.strutscommons.annotation.Required.MessageType;
import name.mitalin.strutscommons.annotation.RequiredIntegerEntries;
import name.mitalin.strutscommons.annotation.ToStartOfDay;
import name.mitalin.strutscommons.annotation.ToUpperCase;
import name.mitalin.strutscommons.annotation.Trim;
import name.mitalin.strutscommons.form.AbstractFormattableForm;
import name.mitalin.strutscommons.form.FormatResult;
import name.mitalin.strutscommons.form.ManualParameterConversionResult;

/**
 * The entry of the form page. Each field shows one way of converting and validating a request
 * parameter.
 */
public class EntryForm extends AbstractFormattableForm {
	private static final long serialVersionUID = 1L;

	@Trim
	@ToUpperCase
	@Required(message = "Enter a code")
	@MaxLength(maxLength = 6, message = "The code has at most 6 characters", messageType = MessageType.FIELD)
	@Regex(regex = "[A-Z]*", message = "A code of letters only is easier to read", messageType = MessageType.WARNING)
	private String code;

	// converted by default, as the field's type says
	private Integer quantity;
	private Date deliveredOn;

	@IntegerConversion(message = "The year is a whole number", messageType = MessageType.FIELD)
	@IntegerRange(min = 2000, max = 2099, message = "Years outside 2000-2099 are kept as entered", messageType = MessageType.MESSAGE)
	private Integer year;

	// the formatted text, and its parsed value in parsedAmount
	@IntegerConversion(message = "The amount is a whole number")
	@MinInteger(min = 1, message = "The amount is at least 1", messageType = MessageType.FIELD)
	private String amount;
	private Integer parsedAmount;

	@IntegerCSVConversion
	@RequiredIntegerEntries(message = "Leave no lot number empty", messageType = MessageType.FIELD)
	private List<Integer> lots;

	@DateConversion(format = "yyyy-MM-dd HH:mm")
	@ToStartOfDay
	private Date startsOn;

	// checked by the example's own policies: one named by CustomValidation, one found by scanning
	@CustomValidation(validatorClass = PrefixValidator.class, param1 = "REF-", message = "A reference starts with REF-", messageType = MessageType.FIELD)
	private String reference;
	@MultipleOf(value = 6, message = "Boxes come in sixes", messageType = MessageType.FIELD)
	private Integer boxes;

	// "yes" or "no" in the request, converted by manualParameterConvert2
	@ManualParameterConversion
	private Boolean urgent;

	// offered by select boxes: an enum and Integers converted by default, and a String list that
	// takes every value of its parameter, as a multiple select box posts them
	private Packing packing;
	private Integer customerId;
	private Integer priority;
	private List<String> handling;

	public enum Packing {
		BOX, CRATE, PALLET
	}

	/**
	 * A new entry starts with one of each lot.
	 */
	@Override
	public void resetFields() {
		quantity = 1;
		lots = new ArrayList<>(List.of(1, 2));
	}

	/**
	 * Adds the number of lots, a value of no field, for the page.
	 */
	@Override
	public FormatResult format() {
		FormatResult result = super.format();
		result.getFormattedSingleFieldValues().put("lotCount", (lots == null ? 0 : lots.size()) + " lot(s)");
		return result;
	}

	/**
	 * A new entry starts with the choices of the entry saved before it.
	 */
	public void takeChoicesOf(EntryForm saved) {
		packing = saved.packing;
		customerId = saved.customerId;
		priority = saved.priority;
		handling = saved.handling;
	}

	@Override
	public ManualParameterConversionResult manualParameterConvert2(Map<String, String> unprocessedParameters, ValidationAware2 action,
			TextProvider textProvider) {
		ManualParameterConversionResult result = super.manualParameterConvert2(unprocessedParameters, action, textProvider);
		String text = unprocessedParameters.get("urgent");
		if (text != null) {
			if (text.equals("yes") || text.equals("no")) {
				urgent = text.equals("yes");
				result.getProcessedParameterNames().add("urgent");
			} else {
				result.getFailedParameterNames().add("urgent");
			}
		}
		return result;
	}

	@Override
	public void doValidate2(ValidationAware2 action, TextProvider textProvider) {
		if (quantity != null && parsedAmount != null && quantity > parsedAmount) {
			action.addFieldError("quantity", "The quantity is at most the amount");
		}
	}
}
