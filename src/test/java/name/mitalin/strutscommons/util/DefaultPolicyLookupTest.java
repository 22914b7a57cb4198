/*
 * Tests DefaultPolicyLookup as a registry that maps annotations to policy classes and value types
 * to default converters. The nested types supply the policies each case needs. Each test builds
 * its own lookup from a Configuration, so a put or remove in one test does not reach another.
 */
package name.mitalin.strutscommons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.junit.Test;

import name.mitalin.strutscommons.annotation.CustomValidation;
import name.mitalin.strutscommons.annotation.EnumConversion;
import name.mitalin.strutscommons.annotation.IntegerConversion;
import name.mitalin.strutscommons.annotation.Required;
import name.mitalin.strutscommons.exception.ConverterNotDefaultException;
import name.mitalin.strutscommons.exception.CustomPolicyNotApplicableException;
import name.mitalin.strutscommons.exception.NotPolicyImplementationException;
import name.mitalin.strutscommons.policy.AbstractConverterSupport;
import name.mitalin.strutscommons.policy.AbstractNonConversionValidatorSupport;
import name.mitalin.strutscommons.policy.AbstractPostConversionValidatorSupport;
import name.mitalin.strutscommons.policy.ConversionResult;
import name.mitalin.strutscommons.policy.DefaultPolicy;
import name.mitalin.strutscommons.policy.EnumConverter;
import name.mitalin.strutscommons.policy.ValidationResult;

public class DefaultPolicyLookupTest {
	/**
	 * Runtime retention keeps the annotation visible to reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Even {
	}

	/**
	 * Carries the Even and Integer type arguments that the scan must resolve for EvenValidator.
	 */
	public abstract static class EvenSupport extends AbstractPostConversionValidatorSupport<Even, Integer> {
		@Override
		public Class<Integer> getRecipientClass() {
			return Integer.class;
		}
	}

	/**
	 * Declares no generics of its own, so it has no type signature for the scan.
	 */
	public static class EvenValidator extends EvenSupport {
		@Override
		public ValidationResult validate(Integer convertedValue) {
			return ValidationResult.makeSuccessResult();
		}
	}

	/**
	 * Its annotation is CustomValidation, which putPolicy is expected to refuse.
	 */
	public static class CustomPolicy extends AbstractNonConversionValidatorSupport<CustomValidation> {
		@Override
		public ValidationResult validate(String formValue) {
			return ValidationResult.makeSuccessResult();
		}
	}

	/**
	 * Not a DefaultPolicy, so putDefaultConverter refuses it; its methods just return fixed
	 * values.
	 */
	public static class NotDefaultConverter extends AbstractConverterSupport<IntegerConversion, Integer> {
		@Override
		public ConversionResult<Integer> convert(String formValue, Class<? extends Integer> recipientClass) {
			return ConversionResult.makeSkippedResult();
		}

		@Override
		public String format(Integer value) {
			return "";
		}

		@Override
		public Class<Integer> getRecipientClass() {
			return Integer.class;
		}
	}

	public enum Colour {
		RED
	}

	/**
	 * Implements DefaultPolicy and targets Colour, so it may be registered as the default
	 * converter for that one enum.
	 */
	public static class ColourConverter extends AbstractConverterSupport<EnumConversion, Colour> implements DefaultPolicy {
		@Override
		public ConversionResult<Colour> convert(String formValue, Class<? extends Colour> recipientClass) {
			return ConversionResult.makeSkippedResult();
		}

		@Override
		public String format(Colour value) {
			return "";
		}

		@Override
		public Class<Colour> getRecipientClass() {
			return Colour.class;
		}
	}

	/**
	 * Scanning resolves the annotation and recipient type of a policy through a superclass when
	 * the policy class itself declares no generics.
	 */
	@Test
	public void scanningFindsAPolicyWithoutGenericsOfItsOwn() {
		DefaultPolicyLookup.Configuration configuration = new DefaultPolicyLookup.Configuration();
		configuration.setEnableClasspathScanning(true);
		// Limits scanning to this test's package, which holds EvenValidator.
		configuration.setAcceptPackages("name.mitalin.strutscommons.util");
		InterceptorCommonLibrary.PolicyEntry<?, ?, ?> entry = new DefaultPolicyLookup(configuration).getPolicyEntry(Even.class);
		assertEquals(EvenValidator.class, entry.getPolicyClass());
		// Integer comes from EvenSupport's type argument, since EvenValidator declares none.
		assertEquals(Integer.class, entry.getRecipientType());
	}

	/**
	 * The registry refuses a class that is no policy, a policy of a Custom* annotation and, as a
	 * default converter, a converter that is not a DefaultPolicy; a put policy can be removed, a
	 * built-in one cannot.
	 */
	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void registryRules() throws Exception {
		DefaultPolicyLookup lookup = new DefaultPolicyLookup(new DefaultPolicyLookup.Configuration());
		// The raw cast gets String past the generic bound, so the check made when the program runs
		// is what rejects it.
		assertThrows(NotPolicyImplementationException.class, () -> lookup.putPolicy((Class) String.class));
		assertThrows(CustomPolicyNotApplicableException.class, () -> lookup.putPolicy(CustomPolicy.class));
		assertThrows(ConverterNotDefaultException.class, () -> lookup.putDefaultConverter(NotDefaultConverter.class));

		// The first put for Even returns null.
		assertNull(lookup.putPolicy(EvenValidator.class));
		assertEquals(EvenValidator.class, lookup.getPolicyEntry(Even.class).getPolicyClass());
		assertEquals(EvenValidator.class, lookup.removePolicy(Even.class).getPolicyClass());
		assertNull(lookup.getPolicyEntry(Even.class));
		// Required maps to a built-in policy, and removePolicy refuses it with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> lookup.removePolicy(Required.class));
	}

	/**
	 * A default converter put for one enum type is found for that type; other enums keep the
	 * built-in one.
	 */
	@Test
	public void aDefaultConverterForOneEnumTypeIsFoundForIt() throws Exception {
		DefaultPolicyLookup lookup = new DefaultPolicyLookup(new DefaultPolicyLookup.Configuration());
		lookup.putDefaultConverter(ColourConverter.class);
		assertEquals(ColourConverter.class, lookup.getDefaultConverterEntry(Colour.class).getConverterClass());
		// Thread.State is a platform enum with no converter put for it, so it keeps the built-in
		// EnumConverter.
		assertEquals(EnumConverter.class, lookup.getDefaultConverterEntry(Thread.State.class).getConverterClass());
	}
}
