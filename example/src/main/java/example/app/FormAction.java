package example.app;

import java.util.Collection;

import javax.servlet.http.HttpSession;

import name.mitalin.strutscommons.action.AbstractFormDrivenActionSupport;
import name.mitalin.strutscommons.util.StrutsMiscellaneousLibrary;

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
	 * Displays the form, with the warnings of the post before.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String execute() {
		HttpSession session = getServletRequest().getSession();
		if (session.getAttribute(WARNINGS) != null) {
			setActionWarnings((Collection<String>) session.getAttribute(WARNINGS));
			session.removeAttribute(WARNINGS);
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
}
