package example.app;

import name.mitalin.strutscommons.form.AbstractForm;

/**
 * Search criteria of the four find actions: a part of the customer's name, empty for all.
 */
public class SearchForm extends AbstractForm {
	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
