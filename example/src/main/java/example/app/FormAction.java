package example.app;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpSession;

import name.mitalin.strutscommons.action.AbstractFormDrivenActionSupport;
import name.mitalin.strutscommons.util.StrutsMiscellaneousLibrary;
import name.mitalin.strutscommons.view.EnumSingleSelectBoxDisplay2;
import name.mitalin.strutscommons.view.GroupedSingleSelectBoxDisplay;
import name.mitalin.strutscommons.view.IntegerListSelectBoxDisplay2;
import name.mitalin.strutscommons.view.MultiSelectBoxDisplay;

/**
 * Displays the entry form and saves a posted entry. The form interceptors bind and validate the
 * post; after it the page is shown again by a redirect, with what was entered if the post failed.
 */
public class FormAction extends AbstractFormDrivenActionSupport<EntryForm> {
	private static final long serialVersionUID = 1L;

	public static final String LAST_ENTRY = "lastEntry";
	public static final String WARNINGS = "formWarnings";

	private EntryForm form = new EntryForm();

	@Override
	public EntryForm getModel() {
		return form;
	}

	/**
	 * Displays the form, with the warnings of the post before. Unless a failed post is shown
	 * again, the choices are those of the last saved entry.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String execute() {
		HttpSession session = getServletRequest().getSession();
		if (session.getAttribute(WARNINGS) != null) {
			setActionWarnings((Collection<String>) session.getAttribute(WARNINGS));
			session.removeAttribute(WARNINGS);
		}
		EntryForm saved = (EntryForm) session.getAttribute(LAST_ENTRY);
		if (saved != null && !hasErrors()) {
			form.takeChoicesOf(saved);
		}
		return SUCCESS;
	}

	/**
	 * Warnings are no errors, and Struts' message store keeps only errors and messages across the
	 * redirect, so the post keeps its warnings in the session for the page.
	 */
	@Override
	public void validate() {
		super.validate();
		getServletRequest().getSession().setAttribute(WARNINGS, getActionWarnings());
	}

	/**
	 * Keeps the valid entry as the last saved one.
	 */
	public String save() {
		getServletRequest().getSession().setAttribute(LAST_ENTRY, form);
		addActionMessage("Entry saved");
		return SUCCESS;
	}

	/**
	 * The last saved entry, formatted for display, or null before the first save.
	 */
	public EntryDisplay getLastSaved() {
		EntryForm entry = (EntryForm) getServletRequest().getSession().getAttribute(LAST_ENTRY);
		if (entry == null) {
			return null;
		}
		EntryDisplay result = new EntryDisplay();
		StrutsMiscellaneousLibrary.updateDisplay(EntryForm.class, entry, result);
		return result;
	}

	/**
	 * The text of a field of the formatted form the page shows.
	 */
	private static String shown(String fieldName) {
		return StrutsMiscellaneousLibrary.getFormattedForms().getSingleValueFormField("form", fieldName);
	}

	public EnumSingleSelectBoxDisplay2<EntryForm.Packing> getPackingChoices() {
		EnumSingleSelectBoxDisplay2<EntryForm.Packing> result = new EnumSingleSelectBoxDisplay2<>() {
			@Override
			protected EntryForm.Packing[] getEnumValues() {
				return EntryForm.Packing.values();
			}

			@Override
			protected boolean hasBlankValue() {
				return true;
			}
		};
		result.setSelectedFormattedValue(shown("packing"));
		return result;
	}

	/**
	 * The customers grouped by city.
	 */
	public GroupedSingleSelectBoxDisplay<Integer, Customer, String> getCustomerChoices() {
		GroupedSingleSelectBoxDisplay<Integer, Customer, String> result = new GroupedSingleSelectBoxDisplay<>() {
			@Override
			public Integer getKey(Customer item) {
				return item.getId();
			}

			@Override
			protected String getText(Customer item) {
				return item.getName();
			}

			@Override
			protected String getValue(Customer item) {
				return String.valueOf(item.getId());
			}

			@Override
			protected String getGroup(Customer item) {
				return item.getCity();
			}

			@Override
			protected String getGroupLabel(String group) {
				return group;
			}
		};
		result.setModel(Shop.findLightCustomers(null));
		result.setSelectedFormattedValue(shown("customerId"));
		return result;
	}

	public IntegerListSelectBoxDisplay2 getPriorityChoices() {
		IntegerListSelectBoxDisplay2 result = new IntegerListSelectBoxDisplay2();
		result.setModel(List.of(1, 2, 3));
		result.setSelectedFormattedValue(shown("priority"));
		return result;
	}

	public MultiSelectBoxDisplay<String, String> getHandlingChoices() {
		MultiSelectBoxDisplay<String, String> result = new MultiSelectBoxDisplay<>() {
			@Override
			protected String getKey(String item) {
				return item;
			}

			@Override
			protected String getText(String item) {
				return item;
			}

			@Override
			protected String getValue(String item) {
				return item;
			}
		};
		result.setModel(List.of("Fragile", "Heavy", "Keep cold"));
		result.setSelectedFormattedValues(StrutsMiscellaneousLibrary.getFormattedForms().getMultipleValueFormField("form", "handling"));
		return result;
	}
}
