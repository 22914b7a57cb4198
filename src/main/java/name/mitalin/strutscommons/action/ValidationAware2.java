package name.mitalin.strutscommons.action;

import com.opensymphony.xwork2.interceptor.ValidationAware;

import java.util.Collection;

/**
 * Provides the getter and setter methods for action warnings associated with an
 * action. This is in addition the the action errors already supported by the
 * ValidationAware interface.
 */
public interface ValidationAware2 extends ValidationAware {
	/**
	 * Warnings are kept separately from the action errors of ValidationAware.
	 */
	Collection<String> getActionWarnings();

	void setActionWarnings(Collection<String> actionWarnings);

	void addActionWarning(String actionWarning);

	/**
	 * True when at least one warning has been added.
	 */
	boolean hasActionWarnings();
}
