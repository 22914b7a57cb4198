package name.mitalin.strutscommons.action;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;

import com.opensymphony.xwork2.ActionSupport;

/**
 * ActionSupport that keeps action warnings apart from action errors and messages, and gives
 * subclasses the current servlet request and a logger named after the concrete action class.
 */
public abstract class AbstractViewActionSupport extends ActionSupport implements ValidationAware2, LoggingAware {

	private static final long serialVersionUID = 3207459386284163017L;

	private Collection<String> actionWarnings = new ArrayList<String>();

	/**
	 * Warnings do not count as errors, so they do not make hasErrors true.
	 */
	@Override
	public Collection<String> getActionWarnings() {
		return actionWarnings;
	}

	@Override
	public void setActionWarnings(Collection<String> actionWarnings) {
		this.actionWarnings = actionWarnings;
	}

	@Override
	public void addActionWarning(String actionWarning) {
		actionWarnings.add(actionWarning);
	}

	@Override
	public boolean hasActionWarnings() {
		return !actionWarnings.isEmpty();
	}

	/**
	 * Log4j logger named after the concrete action class.
	 */
	@Override
	public Logger getLogger() {
		return LogManager.getLogger(getClass());
	}

	/**
	 * The servlet request of the current action invocation.
	 * @return HttpServletRequest
	 */
	protected HttpServletRequest getServletRequest() {
		return ServletActionContext.getRequest();
	}
}
