/*
 * Keeps a registry that maps annotation classes to policy entries, and field or item classes to
 * default converter entries, in two layers. The built-in maps are immutable and filled from
 * InterceptorCommonLibrary; the dynamic maps are mutable and filled by optional ClassGraph
 * classpath scanning at construction and by the put and remove methods afterwards. Lookups try the
 * dynamic layer first and fall back to the built-in one, and built-in entries can't be removed.
 * One shared instance is created lazily by getInstance, which reads Struts constants through the
 * ActionContext container unless a Configuration is passed in. To learn which annotation and
 * recipient type a policy class serves, the code climbs the superclass chain to the class that
 * directly implements the policy interface, then traces type variables back down to the concrete
 * type argument, once with reflection and once with ClassGraph signatures.
 */
package name.mitalin.strutscommons.util;

import static name.mitalin.strutscommons.util.InterceptorCommonLibrary.getAnnotationUsageFromPolicyClass;
import static name.mitalin.strutscommons.util.InterceptorCommonLibrary.getBuiltInDefaultCollectionConverters;
import static name.mitalin.strutscommons.util.InterceptorCommonLibrary.getBuiltInDefaultConverters;
import static name.mitalin.strutscommons.util.InterceptorCommonLibrary.getBuiltInPolicies;
import static name.mitalin.strutscommons.util.InterceptorCommonLibrary.isCustomAnnotationClass;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.inject.Container;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ClassRefTypeSignature;
import io.github.classgraph.ClassTypeSignature;
import io.github.classgraph.ScanResult;
import io.github.classgraph.TypeArgument;
import io.github.classgraph.TypeParameter;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import name.mitalin.strutscommons.exception.ConverterNotDefaultException;
import name.mitalin.strutscommons.exception.CustomPolicyNotApplicableException;
import name.mitalin.strutscommons.exception.NotPolicyImplementationException;
import name.mitalin.strutscommons.exception.PolicyLookupRejectionException;
import name.mitalin.strutscommons.policy.AbstractAdjusterSupport;
import name.mitalin.strutscommons.policy.AbstractCollectionConverterSupport;
import name.mitalin.strutscommons.policy.AbstractCollectionPostConversionAdjusterSupport;
import name.mitalin.strutscommons.policy.AbstractCollectionPostConversionValidatorSupport;
import name.mitalin.strutscommons.policy.AbstractConverterSupport;
import name.mitalin.strutscommons.policy.AbstractNonConversionValidatorSupport;
import name.mitalin.strutscommons.policy.AbstractPostConversionAdjusterSupport;
import name.mitalin.strutscommons.policy.AbstractPostConversionValidatorSupport;
import name.mitalin.strutscommons.policy.Adjuster;
import name.mitalin.strutscommons.policy.CollectionConverter;
import name.mitalin.strutscommons.policy.CollectionPostConversionAdjuster;
import name.mitalin.strutscommons.policy.CollectionPostConversionValidator;
import name.mitalin.strutscommons.policy.Converter;
import name.mitalin.strutscommons.policy.DefaultPolicy;
import name.mitalin.strutscommons.policy.NonConversionValidator;
import name.mitalin.strutscommons.policy.Policy;
import name.mitalin.strutscommons.policy.PostConversionAdjuster;
import name.mitalin.strutscommons.policy.PostConversionValidator;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.AnnotationUsage;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.DefaultCollectionConverterEntry;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.DefaultConverterEntry;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.PolicyEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements PolicyLookup over the two map layers below; the constructor fills every map, and
 * afterwards only the dynamic maps change, through the put and remove methods, which take no lock
 * of their own.
 */
public class DefaultPolicyLookup implements PolicyLookup {

	/**
	 * Plain settings bean read by the constructor; the four string settings are comma-separated
	 * lists where null or an empty string means no entries, and both flags default to false, so a
	 * blank Configuration leaves scanning off.
	 */
	public static class Configuration implements Serializable {
		private static final long serialVersionUID = 7574407573480814754L;

		/**
		 * comma-separated list of fully qualified classes to accept when classpath
		 * scanning; requires enableClasspathScanning to be set to true
		 */
		private String acceptClasses = "";
		/**
		 * comma-separated list of packages to accept when classpath scanning;
		 * recursive including sub-packages
		 */
		private String acceptPackages = "";
		// replace built-in policies with ones found by classpath-scanning
		private boolean classpathScanningReplaceBuiltIn = false;
		// set to true for classpath-scanning to occur
		private boolean enableClasspathScanning = false;
		// comma-separated list of fully qualified classes to reject when classpath
		// scanning
		private String rejectClasses = "";
		// comma-separated list of package to reject when classpath scanning;
		// recursive including sub-packages
		private String rejectPackages = "";

		public String getAcceptClasses() {
			return acceptClasses;
		}

		public void setAcceptClasses(String acceptClasses) {
			this.acceptClasses = acceptClasses;
		}

		public String getAcceptPackages() {
			return acceptPackages;
		}

		public void setAcceptPackages(String acceptPackages) {
			this.acceptPackages = acceptPackages;
		}

		public boolean getClasspathScanningReplaceBuiltIn() {
			return classpathScanningReplaceBuiltIn;
		}

		public void setClasspathScanningReplaceBuiltIn(boolean classpathScanningReplaceBuiltIn) {
			this.classpathScanningReplaceBuiltIn = classpathScanningReplaceBuiltIn;
		}

		public boolean getEnableClasspathScanning() {
			return enableClasspathScanning;
		}

		public void setEnableClasspathScanning(boolean enableClasspathScanning) {
			this.enableClasspathScanning = enableClasspathScanning;
		}

		public String getRejectClasses() {
			return rejectClasses;
		}

		public void setRejectClasses(String rejectClasses) {
			this.rejectClasses = rejectClasses;
		}

		public String getRejectPackages() {
			return rejectPackages;
		}

		public void setRejectPackages(String rejectPackages) {
			this.rejectPackages = rejectPackages;
		}
	}

	/**
	 * Records one level of a class hierarchy for the ClassGraph walk in
	 * actualTypeFromClassInfoForInterface: the level's own type parameters and the type arguments
	 * it hands to its superclass, or, at the level that directly implements the policy interface,
	 * the arguments it hands to that interface.
	 */
	public static class GenericTypeDeclarationClassGraph {
		private List<TypeParameter> genericsDeclaration;
		private List<TypeArgument> superclassGenericsDeclaration;

		public List<TypeParameter> getGenericsDeclaration() {
			return genericsDeclaration;
		}

		public void setGenericsDeclaration(List<TypeParameter> genericsDeclaration) {
			this.genericsDeclaration = genericsDeclaration;
		}

		public List<TypeArgument> getSuperclassGenericsDeclaration() {
			return superclassGenericsDeclaration;
		}

		public void setSuperclassGenericsDeclaration(List<TypeArgument> superclassGenericsDeclaration) {
			this.superclassGenericsDeclaration = superclassGenericsDeclaration;
		}

		@Override
		public String toString() {
			return "GenericTypeDeclarationClassGraph [genericsDeclaration=" + genericsDeclaration
					+ ", superclassGenericsDeclaration=" + superclassGenericsDeclaration + "]";
		}
	}

	/**
	 * Reflection counterpart of GenericTypeDeclarationClassGraph, filled by
	 * actualTypeFromClassForInterface; the superclass arguments stay null when the superclass
	 * isn't parameterised, and at the implementing level they are swapped for the interface's
	 * arguments.
	 */
	public static class GenericTypeDeclarationReflection {
		private Type[] genericsDeclaration;
		private Type[] superclassGenericsDeclaration;

		public Type[] getGenericsDeclaration() {
			return genericsDeclaration;
		}

		public void setGenericsDeclaration(Type[] types) {
			genericsDeclaration = types;
		}

		public Type[] getSuperclassGenericsDeclaration() {
			return superclassGenericsDeclaration;
		}

		public void setSuperclassGenericsDeclaration(Type[] types) {
			superclassGenericsDeclaration = types;
		}

		@Override
		public String toString() {
			return "GenericTypeDeclarationReflection [genericsDeclaration=" + genericsDeclaration
					+ ", superclassGenericsDeclaration=" + superclassGenericsDeclaration + "]";
		}
	}

	/**
	 * Added to the accepted packages whenever any accept list is set, so the scan still includes
	 * the policy interfaces whose ClassInfo getScannedPoliciesByType looks up.
	 */
	public static final String BASE_POLICY_PACKAGES = "name.mitalin.strutscommons.policy";

	/**
	 * Shared instance, read and written only inside the synchronized static methods, so at most
	 * one is created until deleteInstance clears it.
	 */
	private static DefaultPolicyLookup instance;

	public synchronized static void deleteInstance() {
		// Callers already holding the old instance keep using it; the next getInstance builds a
		// fresh one that reads the configuration and scans again, and dynamic entries put into the
		// old instance are not carried over.
		instance = null;
	}

	/**
	 * Never returns null
	 * 
	 * @return
	 */
	public static synchronized DefaultPolicyLookup getInstance() {
		// Only the first call, or the first after deleteInstance, reads the Struts constants, so
		// that call must run on a thread with an ActionContext whose container is set; later calls
		// return the cached instance without touching the context.
		if (instance == null) {
			Configuration configuration = readConfiguration();
			instance = new DefaultPolicyLookup(configuration);
		}
		return instance;
	}

	/**
	 * Never returns null
	 * 
	 */
	public static synchronized DefaultPolicyLookup getInstance(Configuration configuration) {
		// The configuration is used only when no instance exists yet; otherwise it is ignored and
		// the existing instance, built with whatever configuration came first, is returned.
		if (instance == null) {
			instance = new DefaultPolicyLookup(configuration);
		}
		return instance;
	}

	/**
	 * Necessary so that wildcard compile-time generics can be expressed as runtime
	 * generics; assumes everything typesafe
	 * 
	 * @param <A>                 annotation type
	 * @param <P>                 policy type
	 * @param <T>                 recipient type; must be supplied or else nulls
	 * @param annotationClassName annotation class name
	 * @param policyClassName     policy class name
	 * @param recipientTypeName   recipient class name
	 * @param annotationUsage
	 * @param builtIn
	 * @param defaultPolicy
	 * @return policy entry
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static <A extends Annotation, P extends Policy<A>, T> PolicyEntry<?, ?, ?> makePolicyEntryFromClassNames(
			String annotationClassName, String policyClassName, String recipientTypeName,
			AnnotationUsage annotationUsage, boolean builtIn, boolean defaultPolicy) throws ClassNotFoundException {
		// Turns the names produced by the ClassGraph walk into classes; the casts are unchecked,
		// so nothing here verifies that the loaded classes really are an annotation and a matching
		// policy, and a name that can't be loaded throws ClassNotFoundException, which
		// getScannedPoliciesByType catches and logs.
		Class<A> annotationClass;
		Class<P> policyClass;
		Class<T> recipientTypeClass;
		// Class.forName with one argument also initialises the class, using the loader of this
		// class.
		annotationClass = (Class<A>) Class.forName(annotationClassName);
		policyClass = (Class<P>) Class.forName(policyClassName);
		// Usages without a recipient type pass null, giving an entry whose recipient type is null.
		if (recipientTypeName != null) {
			recipientTypeClass = (Class<T>) Class.forName(recipientTypeName);
		} else {
			recipientTypeClass = null;
		}
		return new PolicyEntry<>(annotationClass, policyClass, recipientTypeClass, annotationUsage, builtIn,
				defaultPolicy);
	}

	/**
	 * Never returns null but can return blank configuration if no settings are
	 * found
	 * 
	 * @return
	 */
	public static Configuration readConfiguration() {
		// Starts from the defaults, so each constant the container doesn't define leaves its
		// setting empty or false.
		Configuration result = new Configuration();
		// ActionContext.getContext() is bound to the current thread, so this works only where
		// Struts has set a context for it.
		Container container = ActionContext.getContext().getContainer();

		String stringValue;

		stringValue = container.getInstance(String.class, InterceptorCommonLibrary.STRUTS_CONSTANT_ACCEPT_CLASSES);
		if (stringValue != null) {
			result.setAcceptClasses(stringValue);
		}

		stringValue = container.getInstance(String.class, InterceptorCommonLibrary.STRUTS_CONSTANT_ACCEPT_PACKAGES);
		if (stringValue != null) {
			result.setAcceptPackages(stringValue);
		}

		stringValue = container.getInstance(String.class,
				InterceptorCommonLibrary.STRUTS_CONSTANT_CLASSPATH_SCANNING_REPLACE_BUILT_IN);
		if (stringValue != null) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
			// such as "yes" or "1", turns the flag off rather than failing.
			result.setClasspathScanningReplaceBuiltIn(Boolean.parseBoolean(stringValue));
		}

		stringValue = container.getInstance(String.class, InterceptorCommonLibrary.STRUTS_CONSTANT_ENABLE_CLASSPATH_SCANNING);
		if (stringValue != null) {
			// Scanning runs only when this flag is true; the accept and reject lists have no
			// effect otherwise.
			result.setEnableClasspathScanning(Boolean.parseBoolean(stringValue));
		}

		stringValue = container.getInstance(String.class, InterceptorCommonLibrary.STRUTS_CONSTANT_REJECT_CLASSES);
		if (stringValue != null) {
			result.setRejectClasses(stringValue);
		}

		stringValue = container.getInstance(String.class, InterceptorCommonLibrary.STRUTS_CONSTANT_REJECT_PACKAGES);
		if (stringValue != null) {
			result.setRejectPackages(stringValue);
		}

		return result;
	}

	private Logger LOG = LogManager.getLogger(DefaultPolicyLookup.class);

	/**
	 * Unmodifiable lists built by the constructor from the comma-separated settings and passed to
	 * ClassGraph by initDynamicPolicyMap; a blank setting gives an empty list.
	 */
	private Collection<String> acceptClasses;
	private Collection<String> acceptPackages;
	private boolean classpathScanningReplaceBuiltIn;
	private boolean enableClasspathScanning;
	private Collection<String> rejectClasses;
	private Collection<String> rejectPackages;

	/**
	 * Keyed by annotation class; the built-in map is unmodifiable and filled once from
	 * getBuiltInPolicies, while the dynamic map is a plain HashMap filled by scanning and by
	 * putPolicy, and lookups check it first so its entries shadow built-in ones.
	 */
	protected Map<Class<? extends Annotation>, PolicyEntry<?, ?, ?>> builtInPolicyMap;
	protected Map<Class<? extends Annotation>, PolicyEntry<?, ?, ?>> dynamicPolicyMap;
	/**
	 * Keyed by the field class a default converter serves; the dynamic map's keys are the exact
	 * recipient types found, while getDefaultConverterEntry searches the built-in map only by the
	 * translated class.
	 */
	protected Map<Class<?>, DefaultConverterEntry<?, ?>> builtInDefaultConverterMap;
	protected Map<Class<?>, DefaultConverterEntry<?, ?>> dynamicDefaultConverterMap;
	/**
	 * Same two layers as the converter maps, keyed by the collection item class.
	 */
	protected Map<Class<?>, DefaultCollectionConverterEntry<?, ?>> builtInDefaultCollectionConverterMap;
	protected Map<Class<?>, DefaultCollectionConverterEntry<?, ?>> dynamicDefaultCollectionConverterMap;
	/**
	 * Every policy or converter class named by a built-in entry; addDynamicPolicyInternalAutomatic
	 * uses the policy set to recognise built-in classes found again by scanning, since the base
	 * policy package is scanned too.
	 */
	protected Set<Class<?>> builtInPolicyClasses;
	protected Set<Class<?>> builtInDefaultConverterClasses;
	protected Set<Class<?>> builtInDefaultCollectionConverterClasses;

	/**
	 * Singleton constructor
	 */
	protected DefaultPolicyLookup(Configuration configuration) {
		// A null or empty setting gives an empty list; otherwise the value is split on commas with
		// no trimming, so "a.B, c.D" yields "a.B" and " c.D" with its leading space.
		if ((configuration.getAcceptClasses() != null) && (configuration.getAcceptClasses().length() > 0)) {
			acceptClasses = Collections.unmodifiableCollection(Arrays.asList(configuration.getAcceptClasses().split(",")));
		} else {
			acceptClasses = Collections.emptyList();
		}

		if ((configuration.getAcceptPackages() != null) && (configuration.getAcceptPackages().length() > 0)) {
			acceptPackages = Collections.unmodifiableCollection(Arrays.asList(configuration.getAcceptPackages().split(",")));
		} else {
			acceptPackages = Collections.emptyList();
		}

		classpathScanningReplaceBuiltIn = configuration.getClasspathScanningReplaceBuiltIn();

		enableClasspathScanning = configuration.getEnableClasspathScanning();

		if ((configuration.getRejectClasses() != null) && (configuration.getRejectClasses().length() > 0)) {
			rejectClasses = Collections.unmodifiableCollection(Arrays.asList(configuration.getRejectClasses().split(",")));
		} else {
			rejectClasses = Collections.emptyList();
		}

		if ((configuration.getRejectPackages() != null) && (configuration.getRejectPackages().length() > 0)) {
			rejectPackages = Collections.unmodifiableCollection(Arrays.asList(configuration.getRejectPackages().split(",")));
		} else {
			rejectPackages = Collections.emptyList();
		}

		// Built-in maps come first because the dynamic steps read them: initDynamicPolicyMap
		// checks scanned entries against builtInPolicyMap and builtInPolicyClasses, and both
		// dynamic converter steps check the built-in converter keys.
		initBuiltInPolicyMap();
		initBuiltInDefaultConverterMap();
		initBuiltInDefaultCollectionConverterMap();

		if (enableClasspathScanning) {
			// The policy map must be filled before the two default converter maps, which are
			// derived from its entries.
			initDynamicPolicyMap();
			initDynamicDefaultConverterMap();
			initDynamicDefaultCollectionConverterMap();
		} else {
			// Without scanning, the dynamic maps still exist as empty mutable maps, so the put,
			// get and remove methods work without null checks.
			dynamicPolicyMap = new HashMap<>();
			dynamicDefaultConverterMap = new HashMap<>();
			dynamicDefaultCollectionConverterMap = new HashMap<>();
		}
	}

	/**
	 * Follows inheritance and the inheritance interface for the direct recipient
	 * generic so that the true type can be seen; noting that type parameters can be
	 * supplied from further up and different levels of the hierarchy then the
	 * supplying class
	 * 
	 * @param candidateClass
	 * @param interfaceClass
	 * @param genericTypeIndex
	 * @return
	 */
	protected Class<?> actualTypeFromClassForInterface(Class<?> candidateClass, Class<?> interfaceClass,
			int genericTypeIndex) {
		// Walks up from candidateClass through getSuperclass, recording at each level its type
		// variables and its superclass's actual type arguments, until a level lists
		// interfaceClass, parameterised, among its direct generic interfaces. It then walks back
		// down, following the argument at genericTypeIndex: while that argument names a type
		// variable of the level, the index moves to that variable's position and the level below
		// supplies it. Example: Mid<F> implements I<Ann, F> and Leaf extends Mid<Integer>; for
		// index 1, F is Mid's parameter 0 and Leaf passes Integer at 0, so Integer is returned;
		// for index 0, Ann is returned.
		Class<?> workingClass;
		boolean interfaceFound;
		Class<?> result;
		ParameterizedType workingSuperType;
		Type[] directInterfaceTypes;
		List<GenericTypeDeclarationReflection> genericTypeDeclarations;
		int workingTypeIndex;
		Type genericType;

		interfaceFound = false;
		result = null;
		genericTypeDeclarations = new ArrayList<>();
		workingTypeIndex = -1;
		genericType = null;

		workingClass = candidateClass;
		while ((workingClass != null) && (!interfaceFound)) {
			// A plain superclass, including Object, isn't a ParameterizedType, so this level
			// records null superclass arguments.
			if (workingClass.getGenericSuperclass() instanceof ParameterizedType) {
				workingSuperType = (ParameterizedType) workingClass.getGenericSuperclass();
			} else {
				workingSuperType = null;
			}

			GenericTypeDeclarationReflection genericTypeDeclaration = new GenericTypeDeclarationReflection();
			genericTypeDeclaration.setGenericsDeclaration(workingClass.getTypeParameters());
			genericTypeDeclaration
					.setSuperclassGenericsDeclaration(workingSuperType != null ? workingSuperType.getActualTypeArguments() : null);
			genericTypeDeclarations.add(genericTypeDeclaration);

			directInterfaceTypes = workingClass.getGenericInterfaces();
			for (Type directInterfaceType : directInterfaceTypes) {
				// Only a parameterised reference whose raw type is exactly interfaceClass counts;
				// an interface reached only through a superinterface, or implemented raw, is not
				// matched at this level.
				if ((directInterfaceType instanceof ParameterizedType)
						&& (((ParameterizedType) directInterfaceType).getRawType().equals(interfaceClass))) {
					Type[] genericTypes = ((ParameterizedType) directInterfaceType).getActualTypeArguments();
					String workingGenericName = genericTypes[genericTypeIndex].getTypeName();

					interfaceFound = true;

					for (int i = 0; i < genericTypes.length; i++) {
						genericType = genericTypes[i];
						if (workingGenericName.equals(genericType.getTypeName())) {
							workingTypeIndex = genericTypeIndex;
							break;
						}
					}

					if (workingTypeIndex < 0) {
						return (Class<?>) genericType;
					}

					if (interfaceFound) {
						// At the implementing level the interface's arguments replace the
						// superclass ones, so the walk back starts from the argument the interface
						// receives.
						genericTypeDeclaration.setSuperclassGenericsDeclaration(genericTypes);
						break;
					}
				}
			}

			// Moves on even after a match, but the while condition then stops, so the recorded
			// list always ends with the implementing level.
			workingClass = workingClass.getSuperclass();
		}

		// we are going to have to start looking through the generic declaration
		// and working our way back in order to find the true genericType

		if ((interfaceFound) && (genericTypeDeclarations.size() > 0)) {
			// Restarts from the requested index, which is the argument's position among the
			// interface arguments recorded for the last level.
			workingTypeIndex = genericTypeIndex;
			int declarationIndex;
			for (declarationIndex = genericTypeDeclarations.size() - 1; declarationIndex >= 0; declarationIndex--) {
				// Index into the arguments this level hands upward; at the last level these are
				// the interface's arguments.
				Type typeArgument = genericTypeDeclarations.get(declarationIndex).getSuperclassGenericsDeclaration()[workingTypeIndex];
				// it is possible the reflection will always return non-null here because of
				// inference (?)
				if (typeArgument == null) {
					break;
				} else {
					String workingGenericName = typeArgument.getTypeName();

					int j = 0;
					boolean genericTypeFound = false;
					// A type variable reports its own name, such as "F", as its type name, and so
					// does a type-variable argument, so a name match means the argument is this
					// level's parameter j.
					for (Type declaredType : genericTypeDeclarations.get(declarationIndex).getGenericsDeclaration()) {
						if (declaredType.getTypeName().equals(workingGenericName)) {
							workingTypeIndex = j;
							genericTypeFound = true;
							break;
						}
						j++;
					}

					// The argument isn't one of this level's variables, so it is the concrete
					// type, and declarationIndex marks the level that holds it.
					if (!genericTypeFound) {
						break;
					}
				}
			}

			// declarationIndex reaches -1 only when even candidateClass passes the argument on as
			// its own type variable, leaving it unbound; the result then stays null.
			if (declarationIndex >= 0) {
				result = (Class<?>) genericTypeDeclarations.get(declarationIndex).getSuperclassGenericsDeclaration()[workingTypeIndex];
			}

			return result;
		} else {
			// No level implements interfaceClass directly as a parameterised type, so null is
			// returned.
			return result;
		}
	}

	/**
	 * Classpath scanning equivalent of actualTypeFromClassForInterface; returns the
	 * name of the true type rather than the class
	 * 
	 * @param candidateClassInfo
	 * @param interfaceClass
	 * @param genericTypeIndex
	 * @return
	 */
	protected String actualTypeFromClassInfoForInterface(ClassInfo candidateClassInfo, Class<?> interfaceClass,
			int genericTypeIndex) {
		// Runs the same two-pass walk as actualTypeFromClassForInterface over ClassGraph
		// signatures, so classes need not be loaded; it returns the resolved type as a string,
		// which getScannedPoliciesByType loads with Class.forName. It differs at the implementing
		// level: if the requested interface argument isn't a type parameter of that class, its
		// name is returned at once.
		ClassInfo workingClassInfo;
		boolean interfaceFound;
		String result;
		ClassRefTypeSignature workingSignature;
		ClassTypeSignature workingTypeSignature;
		List<ClassRefTypeSignature> directInterfaceSignatures;
		List<GenericTypeDeclarationClassGraph> genericTypeDeclarations;
		int workingTypeIndex;

		interfaceFound = false;
		result = null;
		genericTypeDeclarations = new ArrayList<>();
		workingTypeIndex = -1;

		workingClassInfo = candidateClassInfo;
		while ((workingClassInfo != null) && (!interfaceFound)) {
			// A class compiled without generics has no type signature, so its type descriptor
			// stands in for it.
			workingSignature = workingClassInfo.getTypeSignatureOrTypeDescriptor().getSuperclassSignature();

			GenericTypeDeclarationClassGraph genericTypeDeclaration = new GenericTypeDeclarationClassGraph();
			genericTypeDeclaration.setGenericsDeclaration(workingClassInfo.getTypeSignatureOrTypeDescriptor().getTypeParameters());
			// Records the arguments the superclass reference carries; they are replaced below if
			// this level directly implements interfaceClass.
			genericTypeDeclaration.setSuperclassGenericsDeclaration(workingSignature.getTypeArguments());
			genericTypeDeclarations.add(genericTypeDeclaration);

			workingTypeSignature = workingClassInfo.getTypeSignatureOrTypeDescriptor();
			directInterfaceSignatures = workingTypeSignature.getSuperinterfaceSignatures();
			for (ClassRefTypeSignature directInterfaceSignature : directInterfaceSignatures) {
				// Matches by fully qualified class name, since ClassGraph refers to the interface
				// by name rather than by Class.
				if (directInterfaceSignature.getBaseClassName().equals(interfaceClass.getName())) {
					List<TypeArgument> typeArguments = directInterfaceSignature.getTypeArguments();
					String workingGenericName = typeArguments.get(genericTypeIndex).getTypeSignature().toString();

					interfaceFound = true;

					// Checks the requested argument's name against this class's own type
					// parameters; a match sends the walk back through the recorded levels starting
					// from genericTypeIndex.
					for (int i = 0; i < genericTypeDeclaration.getGenericsDeclaration().size(); i++) {
						TypeParameter typeParameter = genericTypeDeclaration.getGenericsDeclaration().get(i);
						if (workingGenericName.equals(typeParameter.getName())) {
							workingTypeIndex = genericTypeIndex;
							break;
						}
					}

					// not a type parameter of this class, so it's the actual type
					if (workingTypeIndex < 0) {
						return workingGenericName;
					}

					if (interfaceFound) {
						// Swaps in the interface's arguments so the walk back starts from what the
						// interface receives at this level.
						genericTypeDeclaration.setSuperclassGenericsDeclaration(typeArguments);
						break;
					}
				}
			}

			workingClassInfo = workingClassInfo.getSuperclass();
		}

		// work back through the generic declarations to find the true type

		if ((interfaceFound) && (genericTypeDeclarations.size() > 0)) {
			// Reaching this point with a match means workingTypeIndex already equals
			// genericTypeIndex, set when the argument was found to be a type parameter.
			int declarationIndex;
			for (declarationIndex = genericTypeDeclarations.size() - 1; declarationIndex >= 0; declarationIndex--) {
				TypeArgument typeArgument = genericTypeDeclarations.get(declarationIndex).getSuperclassGenericsDeclaration()
						.get(workingTypeIndex);
				// An argument with no type signature stops the walk at this level, and that
				// argument's string form becomes the result.
				if (typeArgument.getTypeSignature() == null) {
					break;
				} else {
					String workingGenericName = typeArgument.getTypeSignature().toString();

					int j = 0;
					boolean genericTypeFound = false;
					for (TypeParameter declaredType : genericTypeDeclarations.get(declarationIndex).getGenericsDeclaration()) {
						// ClassGraph prints a type-variable argument as its bare name, so it
						// equals the parameter name when the argument is this level's parameter j.
						if (declaredType.getName().equals(workingGenericName)) {
							workingTypeIndex = j;
							genericTypeFound = true;
							break;
						}
						j++;
					}

					if (!genericTypeFound) {
						break;
					}
				}
			}

			// As in the reflection walk, -1 means the candidate class leaves the type unbound, so
			// null is returned.
			if (declarationIndex >= 0) {
				result = genericTypeDeclarations.get(declarationIndex).getSuperclassGenericsDeclaration()
						.get(workingTypeIndex).toString();
			}

			return result;
		} else {
			// No scanned level implements interfaceClass directly, so null is returned and
			// getScannedPoliciesByType logs the class and skips it.
			return result;
		}
	}

	/**
	 * Adds a policy found by classpath scanning unless it's custom; clashes with
	 * built-in or previously found policies are logged and ignored
	 * 
	 * @param <A>
	 * @param <P>
	 * @param <T>
	 * @param policyEntry
	 */
	protected <A extends Annotation, P extends Policy<A>, T> void addDynamicPolicyInternalAutomatic(
			PolicyEntry<A, P, T> policyEntry) {
		// Called once per scanned entry, in the order initDynamicPolicyMap produces them. Entries
		// are only ever added here, never replaced: a built-in annotation keeps its built-in
		// entry, and the first scanned class for an annotation keeps it. The
		// classpathScanningReplaceBuiltIn flag plays no part for policies; it affects only the
		// default converter maps.
		if (isCustomAnnotationClass(policyEntry.getAnnotationClass())) {
			// Silently ignore custom policies when classpath scanning for them
		} else {
			// Scanning the base policy package finds the built-in policy classes again; those
			// match builtInPolicyClasses and are dropped without logging, while any other class
			// claiming a built-in annotation is logged.
			PolicyEntry<?, ?, ?> builtInPolicyEntry = builtInPolicyMap.get(policyEntry.getAnnotationClass());
			if (builtInPolicyEntry == null) {
				PolicyEntry<?, ?, ?> existingPolicyEntry = dynamicPolicyMap.get(policyEntry.getAnnotationClass());
				// Finding the same class again leaves the map as it is; a different class for an
				// already-claimed annotation is logged and dropped.
				if (existingPolicyEntry == null) {
					dynamicPolicyMap.put(policyEntry.getAnnotationClass(), policyEntry);
				} else {
					if (policyEntry.getPolicyClass() != existingPolicyEntry.getPolicyClass()) {
						// bespoke policies cannot clash since each annotation must have exactly one
						// policy
						LOG.error(
								"Classpath scanning found bespoke policies with clashing annotation "
								+ " first policy class=" + policyEntry.getPolicyClass()
								+ "  second policy class=" + existingPolicyEntry.getPolicyClass()
								+ "  annotation=" + policyEntry.getAnnotationClass()
						);
					}
				}
			} else {
				if (!builtInPolicyClasses.contains(policyEntry.getPolicyClass())) {
					// bespoke policies cannot clash with built-in annotations
					LOG.error(
							"Classpath scanning found bespoke policy using built-in annotation "
							+ " policy class=" + policyEntry.getPolicyClass()
							+ "  built-in annotation=" + policyEntry.getAnnotationClass()
					);
				}
			}
		}
	}

	/**
	 * Throws exception if annotation is custom and therefore doesn't need a manual
	 * policy rather than an automatic one
	 * 
	 * @param <A>
	 * @param <P>
	 * @param <T>
	 * @param policyEntry
	 */
	@SuppressWarnings("unchecked")
	protected <A extends Annotation, P extends Policy<A>, T> PolicyEntry<A, ?, ?> addDynamicPolicyInternalManual(
			PolicyEntry<A, P, T> policyEntry) throws PolicyLookupRejectionException {
		// Unlike the automatic path, this replaces any dynamic entry for the annotation and
		// reports a custom annotation by throwing rather than ignoring it.
		if (isCustomAnnotationClass(policyEntry.getAnnotationClass())) {
			String message = "Adding validation policy rejected as it's custom and doesn't need to be added "
					+ " policy class=" + policyEntry.getPolicyClass()
					+ "  built-in annotation=" + policyEntry.getAnnotationClass();
			LOG.error(message);
			throw new CustomPolicyNotApplicableException(policyEntry.getPolicyClass());
		} else {
			// put returns the dynamic entry it displaced, if any; the built-in map is never
			// changed, and the new entry only shadows it in getPolicyEntry.
			PolicyEntry<A, ?, ?> result = (PolicyEntry<A, ?, ?>) dynamicPolicyMap.put(policyEntry.getAnnotationClass(),
					policyEntry);
			// no dynamic policy was replaced, so report any built-in one
			if (result == null) {
				result = (PolicyEntry<A, ?, ?>) builtInPolicyMap.get(policyEntry.getAnnotationClass());
			}
			return result;
		}
	}

	/**
	 * True when the class or any superclass implements the DefaultPolicy marker; putPolicy stores
	 * this as the entry's defaultPolicy flag.
	 */
	protected boolean defaultPolicyFromClass(Class<?> candidateClass) {
		return DefaultPolicy.class.isAssignableFrom(candidateClass);
	}

	/**
	 * Scanned counterpart of defaultPolicyFromClass, answered from ClassGraph's class graph
	 * without loading the class.
	 */
	protected boolean defaultPolicyFromClassInfo(ClassInfo candidateClassInfo) {
		return candidateClassInfo.implementsInterface(DefaultPolicy.class);
	}

	@SuppressWarnings("unchecked")
	protected List<PolicyEntry<?, ?, ?>> getScannedPoliciesByType(ScanResult scanResult, Class<?> interfaceClass,
			Class<?> supportClass, AnnotationUsage annotationUsage) {
		// Turns each concrete class that implements interfaceClass into a policy entry. The
		// annotation comes from the interface argument at the usage's annotation index and, when
		// the usage defines a recipient index, the recipient type comes from that index too.
		// Classes that can't be resolved or loaded are logged and skipped, so the list holds only
		// entries that loaded, and none is marked built-in.
		ClassInfo interfaceInfo;
		ClassInfoList candidateInfoList;
		List<ClassInfo> candidateClassInfos;
		List<PolicyEntry<?, ?, ?>> result;
		String recipientTypeName;
		boolean recipientTypeNeeded;
		boolean defaultPolicy;
		String annotationName;

		interfaceInfo = scanResult.getClassInfo(interfaceClass.getName());
		// ClassGraph includes classes that implement the interface only through a superclass,
		// which is why the generic walk is needed to find the arguments.
		candidateInfoList = interfaceInfo.getClassesImplementing();
		candidateClassInfos = new ArrayList<>();
		result = new ArrayList<>();

		for (ClassInfo candidateInfo : candidateInfoList) {
			// Abstract classes are dropped here, just as putPolicy rejects them.
			if (!candidateInfo.isAbstract()) {
				candidateClassInfos.add(candidateInfo);
			}
		}

		for (ClassInfo candidateClassInfo : candidateClassInfos) {
			recipientTypeName = null;
			// A null recipient index means the usage has no recipient type, so none is resolved
			// and null goes into the entry.
			recipientTypeNeeded = annotationUsage.getDirectInterfaceRecipientTypeIndex() != null;
			if (recipientTypeNeeded) {
				recipientTypeName = actualTypeFromClassInfoForInterface(candidateClassInfo, interfaceClass,
						annotationUsage.getDirectInterfaceRecipientTypeIndex());
			}

			defaultPolicy = defaultPolicyFromClassInfo(candidateClassInfo);

			annotationName = null;

			annotationName = actualTypeFromClassInfoForInterface(candidateClassInfo, interfaceClass,
					annotationUsage.getDirectInterfaceAnnotationIndex());

			// An entry needs its annotation and, where the usage has one, its recipient; a
			// candidate missing either is logged and skipped.
			if ((annotationName == null) || (recipientTypeNeeded && (recipientTypeName == null))) {
				String message = "Policy cannot be added as its recipient type cannot be found; it must directly implement "
						+ annotationUsage.getDirectInterface() + " or inherit from " + annotationUsage.getSupportClass()
						+ "  policy=" + candidateClassInfo;
				LOG.error(message);
			} else {
				try {
					PolicyEntry<?, ?, ?> policyEntry = makePolicyEntryFromClassNames(annotationName,
							candidateClassInfo.getName(), recipientTypeName, annotationUsage, false, defaultPolicy);
					result.add(policyEntry);
				} catch (ClassNotFoundException e) {
					LOG.error("getScannedPoliciesByType: " + annotationName + " or " + candidateClassInfo.getName()
							+ " found by class scanner but cannot be loaded");
				}
			}
		}

		return result;
	}

	protected void initBuiltInDefaultCollectionConverterMap() {
		Map<Class<?>, DefaultCollectionConverterEntry<?, ?>> working;
		Set<Class<?>> converterClasses;
		List<DefaultCollectionConverterEntry<?, ?>> converterEntries;

		// Runs only while the map is null, so a repeat call changes nothing; two built-in entries
		// with the same item class leave the later one in the map, but both converter classes in
		// the set.
		if (builtInDefaultCollectionConverterMap == null) {
			working = new HashMap<>();
			converterClasses = new HashSet<>();
			converterEntries = getBuiltInDefaultCollectionConverters();
			for (DefaultCollectionConverterEntry<?, ?> converterEntry : converterEntries) {
				working.put(converterEntry.getItemClass(), converterEntry);
				converterClasses.add(converterEntry.getCollectionConverterClass());
			}
			builtInDefaultCollectionConverterMap = Collections.unmodifiableMap(working);
			builtInDefaultCollectionConverterClasses = Collections.unmodifiableSet(converterClasses);
		}
	}

	protected void initBuiltInDefaultConverterMap() {
		Map<Class<?>, DefaultConverterEntry<?, ?>> working;
		Set<Class<?>> converterClasses;
		List<DefaultConverterEntry<?, ?>> converterEntries;

		// Keyed by field class; like the collection version, it fills the map only once and
		// freezes both the map and the converter class set.
		if (builtInDefaultConverterMap == null) {
			working = new HashMap<>();
			converterClasses = new HashSet<>();
			converterEntries = getBuiltInDefaultConverters();
			for (DefaultConverterEntry<?, ?> converterEntry : converterEntries) {
				working.put(converterEntry.getFieldClass(), converterEntry);
				converterClasses.add(converterEntry.getConverterClass());
			}
			builtInDefaultConverterMap = Collections.unmodifiableMap(working);
			builtInDefaultConverterClasses = Collections.unmodifiableSet(converterClasses);
		}
	}

	protected void initBuiltInPolicyMap() {
		Map<Class<? extends Annotation>, PolicyEntry<?, ?, ?>> working;
		Set<Class<?>> policyClasses;
		List<PolicyEntry<?, ?, ?>> policyEntries;

		// Keyed by annotation class, so one annotation has one built-in entry; the policy class
		// set feeds the clash check in addDynamicPolicyInternalAutomatic.
		if (builtInPolicyMap == null) {
			working = new HashMap<>();
			policyClasses = new HashSet<>();
			policyEntries = getBuiltInPolicies();
			for (PolicyEntry<?, ?, ?> policyEntry : policyEntries) {
				working.put(policyEntry.getAnnotationClass(), policyEntry);
				policyClasses.add(policyEntry.getPolicyClass());
			}
			builtInPolicyMap = Collections.unmodifiableMap(working);
			builtInPolicyClasses = Collections.unmodifiableSet(policyClasses);
		}
	}

	/**
	 * Assumes that built-in converters have been fully initialised
	 */
	@SuppressWarnings("unchecked")
	protected void initDynamicDefaultCollectionConverterMap() {
		// Picks default collection converters out of the scanned policies. An entry qualifies when
		// its usage is COLLECTION_CONVERT, it carries the DefaultPolicy marker, and either
		// classpathScanningReplaceBuiltIn is set or no built-in entry exists for its item class.
		// Example: a scanned default converter for Integer items is skipped when Integer has a
		// built-in entry and the flag is false; when the flag is true it is added, and lookups
		// then prefer it.
		DefaultCollectionConverterEntry<?, ?> defaultCollectionConverterEntry;

		dynamicDefaultCollectionConverterMap = new HashMap<>();

		for (PolicyEntry<?, ?, ?> policyEntry : dynamicPolicyMap.values()) {
			if ((policyEntry.getAnnotationUsage() == AnnotationUsage.COLLECTION_CONVERT) && policyEntry.getDefaultPolicy()
					&& (classpathScanningReplaceBuiltIn
							|| !builtInDefaultCollectionConverterMap.containsKey(policyEntry.getRecipientType()))) {
				// The raw constructor call accepts the wildcard recipient and policy classes; the
				// entry is keyed by the untranslated recipient type.
				defaultCollectionConverterEntry = new DefaultCollectionConverterEntry(
						policyEntry.getRecipientType(), policyEntry.getPolicyClass(),
						false);
				dynamicDefaultCollectionConverterMap.put(policyEntry.getRecipientType(), defaultCollectionConverterEntry);
			}
		}
	}

	/**
	 * Assumes that built-in converters have been fully initialised
	 */
	@SuppressWarnings("unchecked")
	protected void initDynamicDefaultConverterMap() {
		// Same selection as the collection version, for CONVERT usage and checked against built-in
		// field-class keys; two scanned default converters for one field class leave whichever the
		// map iteration reaches last.
		DefaultConverterEntry<?, ?> defaultConverterEntry;

		dynamicDefaultConverterMap = new HashMap<>();

		for (PolicyEntry<?, ?, ?> policyEntry : dynamicPolicyMap.values()) {
			if ((policyEntry.getAnnotationUsage() == AnnotationUsage.CONVERT) && policyEntry.getDefaultPolicy()
					&& (classpathScanningReplaceBuiltIn
							|| !builtInDefaultConverterMap.containsKey(policyEntry.getRecipientType()))) {
				defaultConverterEntry = new DefaultConverterEntry(policyEntry.getRecipientType(),
						policyEntry.getPolicyClass(), false);
				dynamicDefaultConverterMap.put(policyEntry.getRecipientType(), defaultConverterEntry);
			}
		}
	}

	/**
	 * Cycle through the differents types so that the order is catered for
	 */
	protected void initDynamicPolicyMap() {
		// Scans once, then feeds each policy kind's entries through
		// addDynamicPolicyInternalAutomatic in a fixed order. Since that method keeps the first
		// entry for an annotation, an annotation claimed by policies of two kinds goes to the kind
		// handled earlier, for example an adjuster over a converter.
		List<PolicyEntry<?, ?, ?>> policyEntries;
		Collection<String> workingAcceptPackages;

		dynamicPolicyMap = new HashMap<>();

		workingAcceptPackages = new ArrayList<>();

		// When no accept lists are set, no accept filters are given, so ClassGraph scans the whole
		// classpath, limited only by the reject lists.
		if (acceptPackages.size() > 0 || acceptClasses.size() > 0) {
			workingAcceptPackages.add(BASE_POLICY_PACKAGES);
			workingAcceptPackages.addAll(acceptPackages);
		}

		ClassGraph classGraph = new ClassGraph();
		classGraph.enableClassInfo();
		classGraph.acceptClasses(acceptClasses.toArray(new String[0]));
		classGraph.acceptPackages(workingAcceptPackages.toArray(new String[0]));
		classGraph.rejectClasses(rejectClasses.toArray(new String[0]));
		classGraph.rejectPackages(rejectPackages.toArray(new String[0]));

		// try-with-resources closes the ScanResult at the end, so every ClassInfo has to be used
		// inside this block; only the loaded classes held in PolicyEntry objects outlive it.
		try (ScanResult scanResult = classGraph.scan()) {
			// adjuster

			policyEntries = getScannedPoliciesByType(scanResult, Adjuster.class, AbstractAdjusterSupport.class,
					AnnotationUsage.ADJUSTER);
			for (PolicyEntry<?, ?, ?> policyEntry : policyEntries) {
				addDynamicPolicyInternalAutomatic(policyEntry);
			}

			// collection converter

			policyEntries = getScannedPoliciesByType(scanResult, CollectionConverter.class,
					AbstractCollectionConverterSupport.class, AnnotationUsage.COLLECTION_CONVERT);
			for (PolicyEntry<?, ?, ?> policyEntry : policyEntries) {
				addDynamicPolicyInternalAutomatic(policyEntry);
			}

			// collection post-conversion adjuster

			policyEntries = getScannedPoliciesByType(scanResult, CollectionPostConversionAdjuster.class,
					AbstractCollectionPostConversionAdjusterSupport.class, AnnotationUsage.COLLECTION_POST_ADJUSTER);
			for (PolicyEntry<?, ?, ?> policyEntry : policyEntries) {
				addDynamicPolicyInternalAutomatic(policyEntry);
			}

			// collection post-conversion validator

			policyEntries = getScannedPoliciesByType(scanResult, CollectionPostConversionValidator.class,
					AbstractCollectionPostConversionValidatorSupport.class, AnnotationUsage.COLLECTION_POST_VALIDATION);
			for (PolicyEntry<?, ?, ?> policyEntry : policyEntries) {
				addDynamicPolicyInternalAutomatic(policyEntry);
			}

			// converter

			policyEntries = getScannedPoliciesByType(scanResult, Converter.class, AbstractConverterSupport.class,
					AnnotationUsage.CONVERT);
			for (PolicyEntry<?, ?, ?> policyEntry : policyEntries) {
				addDynamicPolicyInternalAutomatic(policyEntry);
			}

			// non-conversion validator

			policyEntries = getScannedPoliciesByType(scanResult, NonConversionValidator.class,
					AbstractNonConversionValidatorSupport.class, AnnotationUsage.NON_CONVERT_VALIDATION);
			for (PolicyEntry<?, ?, ?> policyEntry : policyEntries) {
				addDynamicPolicyInternalAutomatic(policyEntry);
			}

			// post-conversion adjuster

			policyEntries = getScannedPoliciesByType(scanResult, PostConversionAdjuster.class,
					AbstractPostConversionAdjusterSupport.class, AnnotationUsage.POST_ADJUSTER);
			for (PolicyEntry<?, ?, ?> policyEntry : policyEntries) {
				addDynamicPolicyInternalAutomatic(policyEntry);
			}

			// post-conversion validator

			policyEntries = getScannedPoliciesByType(scanResult, PostConversionValidator.class,
					AbstractPostConversionValidatorSupport.class, AnnotationUsage.POST_VALIDATION);
			for (PolicyEntry<?, ?, ?> policyEntry : policyEntries) {
				addDynamicPolicyInternalAutomatic(policyEntry);
			}
		}
	}

	/**
	 * Every enum type maps to Enum.class, so one default converter serves all enums; any other
	 * class goes through InterceptorCommonLibrary's form field mapping.
	 */
	protected Class<?> translateDefaultConverterRecipientClass(Class<?> recipientClass) {
		if (Enum.class.isAssignableFrom(recipientClass)) {
			return Enum.class;
		} else {
			return InterceptorCommonLibrary.getConverterClassLookupFromFormFieldClass(recipientClass);
		}
	}

	/**
	 * Returns the parsed, unmodifiable list rather than the raw comma-separated setting.
	 */
	public Collection<String> getAcceptClasses() {
		return acceptClasses;
	}

	public Collection<String> getAcceptPackages() {
		return acceptPackages;
	}

	public boolean getClasspathScanningReplaceBuiltIn() {
		return classpathScanningReplaceBuiltIn;
	}

	@Override
	public Collection<DefaultCollectionConverterEntry<?, ?>> getDefaultCollectionConverterEntries() {
		// Builds a fresh list with the dynamic entries first, then the built-in entries whose item
		// class has no dynamic entry; the order within each group follows HashMap iteration.
		Set<Class<?>> dynamicClassesInUse;
		Collection<DefaultCollectionConverterEntry<?, ?>> result;

		dynamicClassesInUse = dynamicDefaultCollectionConverterMap.keySet();

		result = new ArrayList<>();
		result.addAll(dynamicDefaultCollectionConverterMap.values());

		// Dynamic always has highest priority
		for (DefaultCollectionConverterEntry<?, ?> builtInEntry : builtInDefaultCollectionConverterMap.values()) {
			if (!dynamicClassesInUse.contains(builtInEntry.getItemClass())) {
				result.add(builtInEntry);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C extends CollectionConverter<?, T>, T> DefaultCollectionConverterEntry<T, C> getDefaultCollectionConverterEntry(
			Class<? extends T> itemClass) {
		Class<? extends T> workingItemClass;
		DefaultCollectionConverterEntry<T, C> result;

		// A dynamic entry for the exact item class comes first. Otherwise the translated class is
		// looked up, so that, for example, every enum type finds the Enum entry.
		workingItemClass = (Class<? extends T>) translateDefaultConverterRecipientClass(itemClass);
		// getOrDefault evaluates the translated dynamic lookup eagerly, and its value is used only
		// when the exact class has no key. Example: for an enum Color the order is a dynamic Color
		// entry, then a dynamic Enum entry, then the built-in Enum entry.
		result = (DefaultCollectionConverterEntry<T, C>) dynamicDefaultCollectionConverterMap.getOrDefault(itemClass,
				dynamicDefaultCollectionConverterMap.get(workingItemClass));

		if (result == null) {
			// The built-in map is searched only with the translated class, never the exact one.
			result = (DefaultCollectionConverterEntry<T, C>) builtInDefaultCollectionConverterMap.get(workingItemClass);
		}

		return result;
	}

	/**
	 * Dynamic always overrides built-in if there is a clash of the field class
	 */
	@Override
	public Collection<DefaultConverterEntry<?, ?>> getDefaultConverterEntries() {
		Set<Class<?>> dynamicClassesInUse;
		Collection<DefaultConverterEntry<?, ?>> result;

		// Same dynamic-first merge as getDefaultCollectionConverterEntries, compared by field
		// class; each call returns a new list, so changing it leaves the maps as they are.
		dynamicClassesInUse = dynamicDefaultConverterMap.keySet();

		result = new ArrayList<>();
		result.addAll(dynamicDefaultConverterMap.values());

		// Dynamic always has highest priority
		for (DefaultConverterEntry<?, ?> builtInEntry : builtInDefaultConverterMap.values()) {
			if (!dynamicClassesInUse.contains(builtInEntry.getFieldClass())) {
				result.add(builtInEntry);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C extends Converter<?, T>, T> DefaultConverterEntry<T, C> getDefaultConverterEntry(Class<? extends T> fieldClass) {
		Class<? extends T> workingFieldClass;
		DefaultConverterEntry<T, C> result;

		workingFieldClass = (Class<? extends T>) translateDefaultConverterRecipientClass(fieldClass);
		// A dynamic entry for the exact field class, such as one enum type, comes before the
		// translated class.
		result = (DefaultConverterEntry<T, C>) dynamicDefaultConverterMap.getOrDefault(fieldClass,
				dynamicDefaultConverterMap.get(workingFieldClass));

		if (result == null) {
			result = (DefaultConverterEntry<T, C>) builtInDefaultConverterMap.get(workingFieldClass);
		}

		return result;
	}

	public boolean getEnableClasspathScanning() {
		return enableClasspathScanning;
	}

	/**
	 * Never returns null
	 * 
	 * @return collection of policy entries
	 */
	@Override
	public Collection<PolicyEntry<?, ?, ?>> getPolicyEntries() {
		// Built-in entries come first here, unlike in the converter lists, but each annotation
		// still appears only once, with its dynamic entry where one exists.
		Collection<PolicyEntry<?, ?, ?>> result;

		result = new ArrayList<>();
		// As in the converter lists, a dynamic entry hides the built-in one for its annotation.
		for (PolicyEntry<?, ?, ?> builtInEntry : builtInPolicyMap.values()) {
			if (!dynamicPolicyMap.containsKey(builtInEntry.getAnnotationClass())) {
				result.add(builtInEntry);
			}
		}
		result.addAll(dynamicPolicyMap.values());

		return result;
	}

	/**
	 * Dynamic always overrides built-in
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <A extends Annotation, P extends Policy<A>, T> PolicyEntry<A, P, T> getPolicyEntry(
			Class<? extends A> annotationClass) {
		// Returns null when neither map has the annotation; no translation is applied, so the
		// exact annotation class must match.
		PolicyEntry<A, P, T> result;

		result = (PolicyEntry<A, P, T>) dynamicPolicyMap.get(annotationClass);
		if (result == null) {
			result = (PolicyEntry<A, P, T>) builtInPolicyMap.get(annotationClass);
		}
		return result;
	}

	public Collection<String> getRejectClasses() {
		return rejectClasses;
	}

	public Collection<String> getRejectPackages() {
		return rejectPackages;
	}

	/**
	 * Follows inheritance for the direct recipient generic
	 * 
	 * @param <C>
	 * @param <T>
	 * @param collectionConverterClass
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <C extends CollectionConverter<?, T>, T> DefaultCollectionConverterEntry<T, ?> putDefaultCollectionConverter(
			Class<C> collectionConverterClass) throws PolicyLookupRejectionException {
		// The checks run in order: a concrete class, an annotation that isn't custom, the
		// DefaultPolicy marker, then an item type that resolves; each failure throws. Only the
		// default collection converter map changes; no policy entry is added for the annotation,
		// which is what putPolicy does. The return value is the displaced dynamic entry, else the
		// built-in entry for the exact item class, else null.
		Class<? extends Annotation> annotationClass = null;
		Class<T> recipientItemType;
		DefaultCollectionConverterEntry<T, C> defaultCollectionConverterEntry;
		DefaultCollectionConverterEntry<T, ?> result;

		if (collectionConverterClass.isInterface() || Modifier.isAbstract(collectionConverterClass.getModifiers())) {
			throw new NotPolicyImplementationException(collectionConverterClass);
		}

		annotationClass = (Class<? extends Annotation>) actualTypeFromClassForInterface(collectionConverterClass,
				AnnotationUsage.COLLECTION_CONVERT.getDirectInterface(),
				AnnotationUsage.COLLECTION_CONVERT.getDirectInterfaceAnnotationIndex());
		// The annotation comes from the same reflection walk putPolicy uses, at the
		// COLLECTION_CONVERT annotation index.
		if (isCustomAnnotationClass(annotationClass)) {
			throw new CustomPolicyNotApplicableException(collectionConverterClass);
		}

		if (!(DefaultPolicy.class.isAssignableFrom(collectionConverterClass))) {
			throw new ConverterNotDefaultException(collectionConverterClass);
		}

		recipientItemType = null;
		// Null here means no class in the hierarchy directly implements the interface with
		// arguments, or the item type remains a type variable of the class.
		recipientItemType = (Class<T>) actualTypeFromClassForInterface(collectionConverterClass,
				AnnotationUsage.COLLECTION_CONVERT.getDirectInterface(),
				AnnotationUsage.COLLECTION_CONVERT.getDirectInterfaceRecipientTypeIndex());
		if (recipientItemType != null) {
			defaultCollectionConverterEntry = new DefaultCollectionConverterEntry<>(recipientItemType, collectionConverterClass,
					false);
			// Keyed by the untranslated item class, which getDefaultCollectionConverterEntry tries
			// before the translated one.
			result = (DefaultCollectionConverterEntry<T, ?>) dynamicDefaultCollectionConverterMap //
					.put(recipientItemType, defaultCollectionConverterEntry);
			if (result == null) {
				result = (DefaultCollectionConverterEntry<T, ?>) builtInDefaultCollectionConverterMap.get(recipientItemType);
			}
			return result;
		} else {
			String message = "Collection converter class cannot be added as default collection converter as it does not directly implement "
					+ AnnotationUsage.COLLECTION_CONVERT.getDirectInterface() + " nor inherit from "
					+ AnnotationUsage.COLLECTION_CONVERT.getSupportClass();
			LOG.error(message);
			throw new PolicyLookupRejectionException(message, collectionConverterClass);
		}
	}

	/**
	 * Follows inheritance for the direct recipient form field generic
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <C extends Converter<?, T>, T> DefaultConverterEntry<T, ?> putDefaultConverter(Class<C> converterClass)
			throws PolicyLookupRejectionException {
		// Same checks and return rule as putDefaultCollectionConverter, for single-value
		// converters keyed by field class.
		Class<? extends Annotation> annotationClass = null;
		Class<T> recipientType;
		DefaultConverterEntry<T, C> defaultConverterEntry;
		DefaultConverterEntry<T, ?> result;

		if (converterClass.isInterface() || Modifier.isAbstract(converterClass.getModifiers())) {
			throw new NotPolicyImplementationException(converterClass);
		}

		annotationClass = (Class<? extends Annotation>) actualTypeFromClassForInterface(converterClass,
				AnnotationUsage.CONVERT.getDirectInterface(), AnnotationUsage.CONVERT.getDirectInterfaceAnnotationIndex());
		if (isCustomAnnotationClass(annotationClass)) {
			throw new CustomPolicyNotApplicableException(converterClass);
		}

		if (!(DefaultPolicy.class.isAssignableFrom(converterClass))) {
			throw new ConverterNotDefaultException(converterClass);
		}

		recipientType = null;
		recipientType = (Class<T>) actualTypeFromClassForInterface(converterClass, AnnotationUsage.CONVERT.getDirectInterface(),
				AnnotationUsage.CONVERT.getDirectInterfaceRecipientTypeIndex());
		if (recipientType != null) {
			defaultConverterEntry = new DefaultConverterEntry<>(recipientType, converterClass, false);
			// Keyed by the untranslated recipient type, which getDefaultConverterEntry tries before
			// the translated one.
			result = (DefaultConverterEntry<T, ?>) dynamicDefaultConverterMap.put(recipientType, defaultConverterEntry);
			if (result == null) {
				// Looked up by the exact recipient type; a built-in entry found this way is
				// returned but stays in its map.
				result = (DefaultConverterEntry<T, ?>) builtInDefaultConverterMap.get(recipientType);
			}
			return result;
		} else {
			String message = "Converter class cannot be added as default converter as it does not directly implement "
					+ AnnotationUsage.CONVERT.getDirectInterface() + " nor inherit from " + AnnotationUsage.CONVERT.getSupportClass();
			LOG.error(message);
			throw new PolicyLookupRejectionException(message, converterClass);
		}
	}

	/**
	 * Follows inheritance for the annotation and direct interface generic
	 * 
	 * @param policyClass class of policy to be added
	 * @return old policy entry if replaced, otherwise built-in policy entry if
	 *         present, otherwise null
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <A extends Annotation, P extends Policy<A>, T> PolicyEntry<A, ?, ?> putPolicy(Class<P> policyClass) throws PolicyLookupRejectionException {
		// Finds the usage for the policy class, resolves its annotation and, where the usage has a
		// recipient index, its recipient type, then registers the entry through
		// addDynamicPolicyInternalManual, which replaces any dynamic entry for the annotation.
		Class<?> directInterfaceClass;
		Class<A> annotationClass;
		PolicyEntry<A, ?, ?> result;
		boolean defaultPolicy;
		Class<T> recipientType;

		result = null;

		if (policyClass.isInterface() || Modifier.isAbstract(policyClass.getModifiers())) {
			throw new NotPolicyImplementationException(policyClass);
		}

		AnnotationUsage annotationUsage = getAnnotationUsageFromPolicyClass(policyClass);

		directInterfaceClass = annotationUsage.getDirectInterface();
		// A usage without a direct interface gives the generic walk nothing to follow, so the
		// class is rejected.
		if (directInterfaceClass == null) {
			throw new NotPolicyImplementationException(policyClass);
		}

		annotationClass = null;
		annotationClass = (Class<A>) actualTypeFromClassForInterface(policyClass, directInterfaceClass,
				annotationUsage.getDirectInterfaceAnnotationIndex());
		if ((annotationClass != null) && isCustomAnnotationClass(annotationClass)) {
			throw new CustomPolicyNotApplicableException(policyClass);
		}

		defaultPolicy = defaultPolicyFromClass(policyClass);

		recipientType = null;

		if (annotationUsage.getDirectInterfaceRecipientTypeIndex() != null) {
			recipientType = (Class<T>) actualTypeFromClassForInterface(policyClass, directInterfaceClass,
					annotationUsage.getDirectInterfaceRecipientTypeIndex());
		}

		// An annotation that can't be resolved adds nothing and returns null, the same value as a
		// first registration with no built-in entry.
		if (annotationClass != null) {
			PolicyEntry<A, P, T> policyEntry = new PolicyEntry<>(annotationClass, policyClass, recipientType, annotationUsage,
					false, defaultPolicy);
			result = addDynamicPolicyInternalManual(policyEntry);
		}

		return result;
	}

	/**
	 * Removes a dynamically added default collection converter; built-in ones
	 * cannot be removed
	 * 
	 * @param <C>
	 * @param <T>
	 * @param itemClass
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <C extends CollectionConverter<?, T>, T> DefaultCollectionConverterEntry<T, C> removeDefaultCollectionConverter(
			Class<? extends T> itemClass) throws IllegalArgumentException {
		// The built-in check comes first and uses the exact item class, so a dynamic entry stored
		// under a class that also has a built-in entry can't be removed here; otherwise remove
		// returns the dynamic entry, or null when there is none.
		DefaultCollectionConverterEntry<T, C> defaultCollectionConverterEntry;

		defaultCollectionConverterEntry = (DefaultCollectionConverterEntry<T, C>) builtInDefaultCollectionConverterMap
				.get(itemClass);
		if (defaultCollectionConverterEntry != null) {
			String message = "Built-in converters cannot be removed as default converters "
					+ " itemClass=" + itemClass;
			LOG.error(message);
			throw new IllegalArgumentException(message);
		} else {
			defaultCollectionConverterEntry = (DefaultCollectionConverterEntry<T, C>) dynamicDefaultCollectionConverterMap
					.remove(itemClass);
			return defaultCollectionConverterEntry;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C extends Converter<?, T>, T> DefaultConverterEntry<T, C> removeDefaultConverter(Class<? extends T> fieldClass)
			throws IllegalArgumentException {
		DefaultConverterEntry<T, C> defaultConverterEntry;

		// Same rule as removeDefaultCollectionConverter, keyed by field class.
		defaultConverterEntry = (DefaultConverterEntry<T, C>) builtInDefaultConverterMap.get(fieldClass);
		if (defaultConverterEntry != null) {
			String message = "Built-in converters cannot be removed as default converters "
					+ " fieldClass=" + fieldClass;
			LOG.error(message);
			throw new IllegalArgumentException(message);
		} else {
			defaultConverterEntry = (DefaultConverterEntry<T, C>) dynamicDefaultConverterMap.remove(fieldClass);
			return defaultConverterEntry;
		}
	}

	/**
	 * 
	 * @return removed policy entry if one was added dynamically, otherwise null
	 * @throws IllegalArgumentException if annotation is built-in
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <A extends Annotation, P extends Policy<A>, T> PolicyEntry<A, P, T> removePolicy(
			Class<? extends A> annotationClass) throws IllegalArgumentException {
		PolicyEntry<A, P, T> policyEntry;
		policyEntry = (PolicyEntry<A, P, T>) builtInPolicyMap.get(annotationClass);
		if (policyEntry != null) {
			String message = "Built-in policies cannot be removed "
					+ " annotation=" + annotationClass;
			LOG.error(message);
			throw new IllegalArgumentException(message);
		} else {
			// Only annotations with no built-in entry reach here, so after removal getPolicyEntry
			// returns null for the annotation until it is put again.
			policyEntry = (PolicyEntry<A, P, T>) dynamicPolicyMap.remove(annotationClass);
			return policyEntry;
		}
	}
}
