/*
 * Tests categoriseFormFields, which sorts a form class's properties into pair, manual,
 * default-converted and ignored fields using the default policy lookup. The last argument asks it
 * to ignore fields without annotations. The first test checks which text fields pair with a typed
 * partner. The second checks that a post-conversion adjuster alone keeps a field from being
 * ignored.
 */
package name.mitalin.strutscommons.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import name.mitalin.strutscommons.annotation.IntegerCSVConversion;
import name.mitalin.strutscommons.annotation.IntegerConversion;
import name.mitalin.strutscommons.annotation.MinInteger;
import name.mitalin.strutscommons.annotation.RequiredIntegerEntries;
import name.mitalin.strutscommons.annotation.ToStartOfDay;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.CategoriseFieldResult;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.FieldUsage;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.PairFieldUsage;

public class InterceptorCommonLibraryTest {
	@SuppressWarnings("unused")
	private static class PairForm {
		@IntegerConversion
		@MinInteger(min = 1)
		private String amount;
		private Integer parsedAmount;
		@IntegerCSVConversion
		@RequiredIntegerEntries
		private String ids;
		/**
		 * The partner is a List, so it is checked by its item class, Integer.
		 */
		private List<Integer> parsedIds;
		@IntegerConversion
		private String count;
		/**
		 * Primitive int is accepted as Integer would be.
		 */
		private int parsedCount;
		@IntegerConversion
		private String code;
		private Long parsedCode;
	}

	/**
	 * The formatted field's converter and validators are checked against the partner's value
	 * class: the item class for a collection, with primitives accepted as for other fields.
	 */
	@Test
	public void pairsOnlyPartnersThatFitTheFormattedFieldsPolicies() {
		CategoriseFieldResult result = InterceptorCommonLibrary.categoriseFormFields(
				InterceptorCommonLibrary.getProperties(PairForm.class),
				DefaultPolicyLookup.getInstance(new DefaultPolicyLookup.Configuration()), false);
		Set<String> paired = new TreeSet<>();
		for (PairFieldUsage<?> pairFieldUsage : result.getPairConversionFields()) {
			paired.add(pairFieldUsage.getFormattedName() + "/" + pairFieldUsage.getUnformattedName());
		}
		assertEquals(Set.of("amount/parsedAmount", "count/parsedCount", "ids/parsedIds"), paired);
		Set<String> manual = new TreeSet<>();
		for (FieldUsage<?> fieldUsage : result.getManualParameterConversionFields()) {
			manual.add(fieldUsage.getName());
		}
		// The pair that did not form goes to manual conversion as two separate fields.
		assertEquals(Set.of("code", "parsedCode"), manual);
	}

	@SuppressWarnings("unused")
	private static class AdjusterForm {
		@ToStartOfDay
		private Date startsOn;
		private String note;
	}

	/**
	 * With non-annotated fields ignored, a field whose only annotation is a post-conversion
	 * adjuster is still converted.
	 */
	@Test
	public void aFieldWithOnlyAPostConversionAdjusterIsNotIgnored() {
		CategoriseFieldResult result = InterceptorCommonLibrary.categoriseFormFields(
				InterceptorCommonLibrary.getProperties(AdjusterForm.class),
				DefaultPolicyLookup.getInstance(new DefaultPolicyLookup.Configuration()), true);
		// Only note, which has no annotation, is ignored.
		assertEquals(1, result.getIgnoreFields().size());
		assertEquals("note", result.getIgnoreFields().iterator().next().getName());
		assertEquals("startsOn", result.getDefaultParameterConversionFields().iterator().next().getName());
	}
}
