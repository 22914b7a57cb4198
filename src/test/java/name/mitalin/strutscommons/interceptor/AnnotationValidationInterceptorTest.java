/*
 * Checks that a collection post-conversion adjuster runs on a List recipient field and that its
 * result is returned. The adjuster is configured by hand from a form field's annotation and
 * wrapped in an AnnotationEntry. The interceptor method is then called directly with a mock
 * invocation.
 */
package name.mitalin.strutscommons.interceptor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.mock.MockActionInvocation;

import name.mitalin.strutscommons.annotation.CustomCollectionPostConversionAdjuster;
import name.mitalin.strutscommons.interceptor.AnnotationValidationInterceptor.AnnotationEntry;
import name.mitalin.strutscommons.policy.AbstractCollectionPostConversionAdjusterSupport;
import name.mitalin.strutscommons.policy.ConversionResult;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.ConfiguredPolicy;

public class AnnotationValidationInterceptorTest {
	public static class ReverseAdjuster extends AbstractCollectionPostConversionAdjusterSupport<CustomCollectionPostConversionAdjuster, Integer> {
		@Override
		public Class<Integer> getRecipientClass() {
			return Integer.class;
		}

		@Override
		public Collection<Integer> adjust(Collection<Integer> convertedValue) {
			// Copies the input before reversing: the test passes List.of(1, 2, 3), which is
			// unmodifiable, so Collections.reverse on it directly would throw
			// UnsupportedOperationException.
			List<Integer> result = new ArrayList<>(convertedValue);
			Collections.reverse(result);
			return result;
		}
	}

	/**
	 * The fields are only reached through reflection, which is why they look unused.
	 */
	@SuppressWarnings("unused")
	private static class ListForm {
		@CustomCollectionPostConversionAdjuster(adjusterClass = ReverseAdjuster.class)
		private String ids;
		private List<Integer> parsedIds;
	}

	/**
	 * A collection adjuster's item class is checked against the recipient's item class, not the
	 * collection field itself.
	 */
	@Test
	public void collectionAdjusterRunsOnCollectionRecipient() throws Exception {
		var formField = ListForm.class.getDeclaredField("ids");
		var adjuster = new ReverseAdjuster();
		// The adjuster is given the same annotation instance that the entry is built from, so both
		// describe the same field.
		adjuster.setAnnotation(formField.getAnnotation(CustomCollectionPostConversionAdjuster.class));
		var entry = new AnnotationEntry<Integer>(adjuster.getAnnotation(),
				ConfiguredPolicy.makeCollectionPostConversionAdjusterResult(adjuster));
		var invocation = new MockActionInvocation();
		invocation.setAction(new ActionSupport());
		List<Integer> parsed = List.of(1, 2, 3);

		Collection<Integer> adjusted = new AnnotationValidationInterceptor().collectionPostConvertAdjust(invocation,
				new ListForm(), formField, ListForm.class.getDeclaredField("parsedIds"),
				ConversionResult.makeSuccessCollectionResult(parsed), parsed, entry, false);

		// [1, 2, 3] comes back as [3, 2, 1], showing the adjuster's output is what the method
		// returns.
		assertEquals(List.of(3, 2, 1), adjusted);
	}
}
