package name.mitalin.strutscommons.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import name.mitalin.strutscommons.form.AbstractForm;
import name.mitalin.strutscommons.util.IdListFinder;
import name.mitalin.strutscommons.util.ListCache;

/**
 * Base class for actions that load a list of ids into a ListCache, optionally filtered by the
 * record selected in a master list cache. The caches are looked up from the HTTP session.
 */
public abstract class AbstractFindIdListActionSupport<
	M extends Serializable
	, K extends Serializable, F extends AbstractForm> extends
		AbstractFormDrivenActionSupport<F> {

	private static final long serialVersionUID = -5096119843738470346L;
	
	/**
	 * Plain old java config for FindIdList behaviour
	 */
	public static class FindIdListConfig {
		private boolean rejectNoMatch = false;
		private String rejectMessage = "No results found";
		/**
		 * Held in the config, but execute returns the literal "error" when no response is
		 * produced.
		 */
		private String errorForwardName = "error";

		/**
		 * Determines if an error should be reported if no matches found
		 * @return boolean value of rejectNoMatch
		 */
		public boolean getRejectNoMatch() { return rejectNoMatch; }
		/**
		 * Report an error if no matches found?
		 * @param value true/false determines if an error should be reported if no matches found
		 */
		public void setRejectNoMatch(boolean value) { this.rejectNoMatch = value; }

		/**
		 * Returns std text message to display if results not found
		 * @return String value of rejectMessage
		 */
		public String getRejectMessage() { return rejectMessage; }
		/**
		 * Sets std text message to display if results not found
		 * @param value display message if results not found
		 */
		public void setRejectMessage(String value) { this.rejectMessage = value; }

		/**
		 * Returns name of error result
		 * @return String value of errorForwardName
		 */
		public String getErrorForwardName() { return errorForwardName; }
		/**
		 * Sets name of error result
		 * @param value String value to set as errorForwardName
		 */
		public void setErrorForwardName(String value) { errorForwardName = value; }

	}

	/**
	 * Represents the response from the subclass that
	 * sets up an id list finding operation managed by
	 * the controller. Encapsulates details of the response that
	 * must be processed by the controller to complete the request.
	 */
	public static class FindIdListResponse<M extends Serializable, K extends Serializable> {
		/**
		 * Shortcut method creates initialized instance
		 * of FindIdListResponse with rejected = true
		 * and initially adds the passed message to the
		 * errors collection. Setup
		 * for turning this kind of response
		 * into a failure of the controller.
		 * @param message std message to report to portal
		 * @return FindIdListResponse instance
		 */
		public static <M extends Serializable, K extends Serializable> 
		FindIdListResponse<M, K> makeFailureResponse(String message) {
			// Rejected by the constructor, so execute returns the failure result name and reports
			// this message.
			FindIdListResponse<M, K> result = new FindIdListResponse<M, K>();
			result.addErrorMessage(message);
			return result;
		}
		
		/**
		 * Shortcut method creates initialized instance
		 * of FindIdListResponse with rejected = false
		 * and passed {@link name.mitalin.strutscommons.util.IdListFinder} instance
		 * and no message entries.
		 * @param finderCommand the {@link name.mitalin.strutscommons.util.IdListFinder} 
		 * initialized object the container
		 * will use to perform the database query
		 * @return FindIdListResponse instance
		 */
		public static <M extends Serializable, K extends Serializable> 
		FindIdListResponse<M, K> makeSuccessResponse(IdListFinder<M, K> finderCommand) {
			return new FindIdListResponse<M, K>(finderCommand);
		}
		
		/**
		 * Shortcut method creates initialized instance
		 * of FindIdListResponse with rejected = false
		 * and passed {@link name.mitalin.strutscommons.util.IdListFinder} instance
		 * and passed 'ids' list
		 * and no message entries.
		 * @param finderCommand the {@link name.mitalin.strutscommons.util.IdListFinder} 
		 * initialized object the container
		 * will use to perform the database query
		 * @param ids List of query results
		 * @return FindIdListResponse instance
		 */
		public static <M extends Serializable, K extends Serializable> 
		FindIdListResponse<M, K> makeSuccessWithIdsResponse(IdListFinder<M, K> finderCommand,
				List<K> ids) {
			// Non-null ids are stored as-is and the finder is not called for them.
			FindIdListResponse<M, K> result = new FindIdListResponse<M, K>(finderCommand);
			result.setIds(ids);
			return result;
		}
		
		/**
		 * Defaults: a rejected response goes to "input" and an accepted one to "success".
		 */
		private boolean rejected = true;
		private String failureResultName = "input";
		private String successResultName = "success";
		private IdListFinder<M, K> finderCommand;
		private List<K> ids = null;
		private Collection<String> errors = new ArrayList<String>();
		private Collection<String> messages = new ArrayList<String>();
		
		/**
		 * Creates a rejected response 
		 */
        public FindIdListResponse() {
        	this.rejected = true;
        }

		/**
		 * Creates an accepted response using the passed finder 
		 */
        public FindIdListResponse(IdListFinder<M, K> finderCommand) {
        	this.rejected = false;
        	this.finderCommand = finderCommand;
        }
        
		/**
		 * Returns overall status of request rejected or accepted
		 * @return boolean value of rejected
		 */
		public boolean getRejected() { return this.rejected; }
		/**
		 * Returns {@link name.mitalin.strutscommons.util.IdListFinder} code-object
		 * for container to execute to perform DBMS query
		 * @return object instance of IdListFinder from core container
		 */
		public IdListFinder<M, K> getFinderCommand() { return finderCommand; }

		/**
		 * Returns name of result for container to navigate to if
		 * the finding operation was rejected.
		 * @return String value of failureResultName
		 */
		public String getFailureResultName() { return failureResultName; }
		/**
		 * Sets name of result for container to navigate to if
		 * the finding operation was rejected.
		 * @param value String value to set as failureResultName
		 */
		public void setFailureResultName(String value) { failureResultName = value; }
		/**
		 * Returns name of result for container to navigate to if
		 * the finding operation was accepted.
		 * @return String value of successResultName
		 */
		public String getSuccessResultName() { return successResultName; }
		/**
		 * Sets name of result for container to navigate to if
		 * the finding operation was accepted.
		 * @param value String value to set as successResultName
		 */
		public void setSuccessResultName(String value) { successResultName = value; }
		/**
		 * Returns id result list that already has been retrieved before the
		 * finder was returned
		 * @return List<K> value of ids
		 */
		public List<K> getIds() { return ids; }
		/**
		 * Sets id result list that already has been retrieved before the
		 * finder was returned
		 * @param value List<K> instance to set as ids property
		 */
		public void setIds(List<K> value) { ids = value; }

		/**
		 * Returns collection of error messages that
		 * core container should report to portal using
		 * portal error mechanisms.
		 * @return value of errors
		 */
		public Collection<String> getErrors() { return errors; }
		/**
		 * Returns collection of info messages that
		 * core container should report to portal using
		 * portal message mechanisms.
		 * @return value of messages
		 */
		public Collection<String> getMessages() { return messages; }
		/**
		 * Add message to errors collection.
		 * @param text error message to be added to errors
		 */
		public void addErrorMessage(String text) { errors.add(text); }
		/**
		 * Add message to messages collection.
		 * @param text info message to be added to messages
		 */
		public void addInfoMessage(String text) { messages.add(text); }
		
	}

	/**
	 * Controller method that subclasses must implement
	 * to use attribute setters and form data to set up
	 * the finder whose results are stored in the list cache.
	 * @param master current master record according to cache
	 * @return FindIdListResponse instance that encapsulates
	 * operation results 
	 */
	protected abstract FindIdListResponse<M, K> getFindCommand(M master) throws Exception;
    
	/**
	 * Controller method that subclasses must implement to return
	 * an instance of FindIdListConfig object the controller
	 * will use.
	 * @return FindIdListConfig
	 */
	protected abstract FindIdListConfig getFindIdListConfig();

	/**
	 * Controller method that subclasses must implement to return instance of
	 * ListCache that supports the id list for this use-case
	 * @return instance of $ref ListCache
	 */
	protected abstract ListCache<M, K, ?> getListCache(HttpSession session);
	
	/**
	 * Subclass must return ListCache instance holding the master record list,
	 * whose selected item is passed to the finder method. If no appropriate
	 * list cache exists, return null. If the same cache as the one returned by
	 * getListCache is returned, no master record is passed.
	 * @return instance of $ref ListCache
	 */
	protected abstract ListCache<?, ?, M> getMasterListCache(HttpSession session);
	
	/**
	 * This method is a site where subclasses can implement domain-specific
	 * translation of the finder exception to give a message that among other
	 * things does not display the technical details that a programmer can
	 * see in stack traces or log files. If it returns null or zero-length
	 * string, the controller displays some generic exception message.
	 * @param finderCommand
	 * @param e
	 * @return raw message that can be displayed to user
	 */
	protected String translateFinderException(IdListFinder<M, K> finderCommand, Exception e) { return null; }
	
	/**
	 * execute method handler
	 */
	@Override
	public String execute() throws Exception {
		// These calls run outside the try block, so a failure in the config, the session or the
		// cache lookups propagates out of execute.
		FindIdListConfig config = getFindIdListConfig();
		FindIdListResponse<M, K> findResponse = null;
		IdListFinder<M, K> finderCommand = null;
		String errorMessage = null;
		boolean failed = false;
		HttpServletRequest request = this.getServletRequest();
		// Without an argument, getSession creates a session if none exists, so the caches always
		// have a session to live in.
		HttpSession session = request.getSession();
		ListCache<?, ?, M> masterListCache = getMasterListCache(session);
		ListCache<M, K, ?> listCache = getListCache(session);

		try {
			session = request.getSession();
			M selectedMaster;
			// Reference comparison. The same cache for both means no master record
			// is passed.
			if(masterListCache != null && masterListCache != listCache) {
				selectedMaster = masterListCache.getSelected();
			}
			else {
				selectedMaster = null;
			}

			// If this throws, findResponse stays null and execute falls through to the literal
			// "error" result.
			findResponse = getFindCommand(selectedMaster);
			if(!findResponse.getRejected()) {
				// Set only for an accepted response, so only failures after this point reach
				// translateFinderException.
				finderCommand = findResponse.getFinderCommand();
				List<K> ids;
				
				// subclass can either pre-populate findResponse.ids or
				// let the finder retrieve them here
				if(findResponse.getIds() != null)
					ids = findResponse.getIds();
				else
					ids = finderCommand.getIds(selectedMaster);
				// A null id list counts as an empty one.
				if(ids == null)
					ids = new ArrayList<K>();
				// not successful if we are supposed to reject id lists with no matches found
					if(config.getRejectNoMatch() && ids.size() <= 0) {
						// On this path the cache keeps its previous id list and finder.
						this.addActionError(config.getRejectMessage());
						failed = true;
					}
				else {
					// The finder is stored with the ids so the cache can use it again later.
					listCache.setIdListAndFinder(ids, finderCommand);
				}
			}
		}

		catch(Exception e) {
			// As in the record-list variants, the exception is logged with its stack trace, while
			// the user sees only the message text.
			if(finderCommand != null)
				errorMessage = translateFinderException(finderCommand, e);
			if(errorMessage == null || errorMessage.length() == 0)
				errorMessage = "System failure: " + e.getMessage();
			getLogger().error(errorMessage, e);
			this.addActionError(errorMessage);
			failed = true;
		}
		
		// Response messages and errors are relayed for accepted and rejected responses alike.
		if(findResponse != null) {
			// may be filled or empty, depending on whether findResponse.getRejected() == false
			for(String message : findResponse.getMessages()) {
				this.addActionMessage(message);
			}

			for(String responseError : findResponse.getErrors()) {
				this.addActionError(responseError);
			}
			
			if(!findResponse.getRejected() && !failed) 
				return findResponse.getSuccessResultName();
			else
				return findResponse.getFailureResultName();
		}
		
		else
			return "error";

	}		// execute
	
}		// class AbstractFindIdListActionSupport
