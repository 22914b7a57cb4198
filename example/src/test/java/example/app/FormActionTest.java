/*
 * Tests FormAction by post, redirect and get: post sends the form to formSave.action and checks
 * the redirect, then visiting form.action renders what the save left behind. Every request of a
 * test shares one session, which is what carries a posted form over to the next page. The helpers
 * value and selected pull input values and selected options out of the rendered HTML.
 */
package example.app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import org.junit.Test;

public class FormActionTest extends ExampleTestSupport<FormAction> {
	/**
	 * Each value here fails a different check, and badPostShowsEachMessageWhereItsTypeSendsIt maps
	 * each one to its message. For example, "x" fails to convert for quantity, and "maybe" is left
	 * for the generic conversion error on urgent.
	 */
	private static final Map<String, String> BAD_POST = Map.of("code", " abc123x ", "quantity", "x", "year", "1999", "amount", "0",
			"lots", "1,,3", "startsOn", "2024-05-01 14:30", "urgent", "maybe");

	/**
	 * Posts the form, which answers with a redirect to the form page.
	 */
	private void post(Map<String, ?> parameters) throws Exception {
		try {
			visit("/formSave.action", parameters);
		} catch (ServletException e) {
			// executeAction reports any status but 200 this way
		}
		// The redirect is checked for every post, failed or good, so the helper also proves that
		// the save reached its result.
		assertEquals("/form.action", response.getRedirectedUrl());
	}

	/**
	 * Returns the value attribute of the named input.
	 */
	private static String value(String html, String name) {
		// The 7 skips the text value=" itself. The value must come after the name attribute in the
		// tag, so name="code" value="ABC" gives ABC.
		int start = html.indexOf("value=\"", html.indexOf("name=\"" + name + "\"")) + 7;
		return html.substring(start, html.indexOf('"', start));
	}

	/**
	 * Returns the values of the selected options in the page, in page order.
	 */
	private static List<String> selected(String html) {
		List<String> result = new ArrayList<>();
		// The pattern matches every select box in the page at once, so the list mixes packing,
		// customer, priority and handling choices in page order.
		Matcher matcher = Pattern.compile("value=\"([^\"]*)\" selected").matcher(html);
		while (matcher.find()) {
			result.add(matcher.group(1));
		}
		return result;
	}

	@Test
	public void selectBoxesShowTheSavedChoicesThenThoseOfAFailedPost() throws Exception {
		post(Map.of("code", "abc", "packing", "CRATE", "customerId", "7", "priority", "2", "handling", new String[] { "Fragile", "Keep cold" }));
		assertEquals(List.of("CRATE", "7", "2", "Fragile", "Keep cold"), selected(visit("/form.action", Map.of())));
		// An eight-character code breaks the six-character limit, so the page shows this failed
		// post's choices and no longer the first post's.
		post(Map.of("code", "abcdefgh", "packing", "PALLET", "customerId", "3", "priority", "3", "handling", "Heavy"));
		assertEquals(List.of("PALLET", "3", "3", "Heavy"), selected(visit("/form.action", Map.of())));
	}

	@Test
	public void badPostShowsEachMessageWhereItsTypeSendsIt() throws Exception {
		post(BAD_POST);
		String page = visit("/form.action", Map.of());
		assertEquals("Value for quantity is invalid", text(page, "actionErrors"));
		assertEquals("The code has at most 6 characters", text(page, "codeError"));
		assertEquals("A code of letters only is easier to read", text(page, "actionWarnings"));
		assertEquals("Years outside 2000-2099 are kept as entered", text(page, "actionMessages"));
		assertEquals("Leave no lot number empty", text(page, "lotsError"));
		assertEquals("The amount is at least 1", text(page, "amountError"));
		// the leftover parameter that manualParameterConvert2 could not convert
		assertEquals("Invalid field value for field &quot;urgent&quot;.", text(page, "urgentError"));
	}

	@Test
	public void failedPostIsShownAsEnteredOnce() throws Exception {
		post(BAD_POST);
		String page = visit("/form.action", Map.of());
		// The code comes back trimmed and upper-cased, so " abc123x " becomes "ABC123X", while
		// quantity keeps the unconvertible "x" as entered.
		assertEquals("ABC123X", value(page, "code"));
		assertEquals("x", value(page, "quantity"));
		assertEquals("maybe", value(page, "urgent"));
		// A second visit shows an empty code, because the stored form is shown only once.
		assertEquals("", value(visit("/form.action", Map.of()), "code"));
	}

	@Test
	public void pageShowsTheFormattedForm() throws Exception {
		// With no post yet, the page shows the form's starting values, lots "1,2" counted as 2.
		String page = visit("/form.action", Map.of());
		assertEquals("1,2", value(page, "lots"));
		assertEquals("2 lot(s)", text(page, "lotCount"));
		post(BAD_POST);
		page = visit("/form.action", Map.of());
		// The posted time 14:30 is shown as 00:00, with only the date kept.
		assertEquals("2024-05-01 00:00", value(page, "startsOn"));
		assertEquals("0", value(page, "amount"));
		assertEquals("1,,3", value(page, "lots"));
		// The empty entry in "1,,3" still counts, giving 3 lots.
		assertEquals("3 lot(s)", text(page, "lotCount"));
	}

	@Test
	public void goodPostIsSavedAndShownThroughItsDisplay() throws Exception {
		// a blank lot list passes RequiredIntegerEntries as an empty list
		post(Map.of("code", "abc", "quantity", "2", "amount", "3", "lots", "", "startsOn", "2024-05-01 14:30"));
		String page = visit("/form.action", Map.of());
		assertEquals("Entry saved", text(page, "actionMessages"));
		// After a good post the code input is empty, while the saved entry shows its code
		// upper-cased through savedCode.
		assertEquals("", value(page, "code"));
		assertEquals("ABC", text(page, "savedCode"));
		assertEquals("1 May 2024", text(page, "savedStartsOn"));
		post(Map.of("code", "abc", "lots", "4,5"));
		assertEquals("4 / 5", text(visit("/form.action", Map.of()), "savedLots"));
	}

	@Test
	public void customValidationPolicyRejectsAndAccepts() throws Exception {
		// "X-1" lacks the REF- prefix and is rejected, while "REF-1" saves.
		post(Map.of("code", "abc", "reference", "X-1"));
		assertEquals("A reference starts with REF-", text(visit("/form.action", Map.of()), "referenceError"));
		post(Map.of("code", "abc", "reference", "REF-1"));
		assertEquals("Entry saved", text(visit("/form.action", Map.of()), "actionMessages"));
	}

	/**
	 * MultipleOf's policy is known only through the scanning that struts.xml switches on.
	 */
	@Test
	public void scannedPolicyRejectsAndAccepts() throws Exception {
		// 7 boxes are rejected and 12 are accepted.
		post(Map.of("code", "abc", "boxes", "7"));
		assertEquals("Boxes come in sixes", text(visit("/form.action", Map.of()), "boxesError"));
		post(Map.of("code", "abc", "boxes", "12"));
		assertEquals("Entry saved", text(visit("/form.action", Map.of()), "actionMessages"));
	}
}
