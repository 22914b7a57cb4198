/*
 * Defines a registry of three kinds of entries: default collection converters keyed by item type,
 * default converters keyed by type, and policies keyed by annotation type. Each kind has a getter
 * for all entries, a lookup by key, a put that takes the implementing class, and a remove by key.
 * Put and remove may throw PolicyLookupRejectionException, so callers must handle a refusal.
 */
package name.mitalin.strutscommons.util;

import java.lang.annotation.Annotation;
import java.util.Collection;

import name.mitalin.strutscommons.exception.PolicyLookupRejectionException;
import name.mitalin.strutscommons.policy.CollectionConverter;
import name.mitalin.strutscommons.policy.Converter;
import name.mitalin.strutscommons.policy.Policy;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.DefaultCollectionConverterEntry;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.DefaultConverterEntry;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.PolicyEntry;

public interface PolicyLookup {

	public Collection<DefaultCollectionConverterEntry<?, ?>> getDefaultCollectionConverterEntries();

	public <C extends CollectionConverter<?, T>, T>DefaultCollectionConverterEntry<T, C> getDefaultCollectionConverterEntry(Class<? extends T> itemType);

	public Collection<DefaultConverterEntry<?, ?>> getDefaultConverterEntries();

	public <C extends Converter<?, T>, T>DefaultConverterEntry<T, C> getDefaultConverterEntry(Class<? extends T> type);

	public Collection<PolicyEntry<?, ?, ?>> getPolicyEntries();

	public <A extends Annotation, P extends Policy<A>, T>PolicyEntry<A, P, T> getPolicyEntry(Class<? extends A> annotationType);

	/**
	 * This registers by converter class; T is inferred from the converter's second type argument,
	 * and the returned entry's converter type is a wildcard.
	 */
	public <C extends CollectionConverter<?, T>, T>DefaultCollectionConverterEntry<T, ?> putDefaultCollectionConverter(Class<C> converterType)
			throws PolicyLookupRejectionException;

	public <C extends Converter<?, T>, T>DefaultConverterEntry<T, ?> putDefaultConverter(Class<C> converterType) throws PolicyLookupRejectionException;

	/**
	 * A policy is put by its class, but looked up and removed by its annotation type.
	 */
	public <A extends Annotation, P extends Policy<A>, T>PolicyEntry<A, ?, ?> putPolicy(Class<P> policyType) throws PolicyLookupRejectionException;

	/**
	 * Removal is by item type, the same key getDefaultCollectionConverterEntry uses, not by
	 * converter class.
	 */
	public <C extends CollectionConverter<?, T>, T>DefaultCollectionConverterEntry<T, C> removeDefaultCollectionConverter(Class<? extends T> itemType)
			throws PolicyLookupRejectionException;

	public <C extends Converter<?, T>, T>DefaultConverterEntry<T, C> removeDefaultConverter(Class<? extends T> type) throws PolicyLookupRejectionException;

	public <A extends Annotation, P extends Policy<A>, T>PolicyEntry<A, P, T> removePolicy(Class<? extends A> annotationType)
			throws PolicyLookupRejectionException;
}
