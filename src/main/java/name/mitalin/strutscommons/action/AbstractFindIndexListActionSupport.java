package name.mitalin.strutscommons.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import name.mitalin.strutscommons.form.AbstractForm;
import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.ListSizeFinder;
import name.mitalin.strutscommons.util.PageByIndexRangeFinder;

/**
 * Base class for actions that set up a paged list in a ListCache: a size finder gives the total
 * count, and a page finder fetches index ranges on demand.
 */
public abstract class AbstractFindIndexListActionSupport<
	M extends Serializable
	, T extends Serializable, F extends AbstractForm> extends  AbstractFormDrivenActionSupport<F> {


	private static final long serialVersionUID = -5096119843738470346L;
	
	/**
	 * Plain old java config for FindIndexList behaviour
	 */
	public static class FindIndexListConfig {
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
	 * sets up an index list finding operation managed by
	 * the controller. Encapsulates details of the response that
	 * must be processed by the controller to complete the request.
	 */
	public static class FindIndexListResponse<M extends Serializable, T extends Serializable> {
		/**
		 * Shortcut method creates initialized instance
		 * of FindIndexListResponse with rejected = true
		 * and initially adds the passed message to the
		 * errors collection. Setup
		 * for turning this kind of response
		 * into a failure of the controller.
		 * @param message std message to report to portal
		 * @return FindIndexListResponse instance
		 */
		public static <M extends Serializable, T extends Serializable> 
		FindIndexListResponse<M, T> makeFailureResponse(String message) {
			// Rejected by the constructor, so execute uses the failure result name and reports the
			// message.
			FindIndexListResponse<M, T> result = new FindIndexListResponse<M, T>();
			result.addErrorMessage(message);
			return result;
		}
		
		/**
		 * Shortcut method creates initialized instance
		 * of FindIndexListResponse with rejected = false
		 * and passed {@link name.mitalin.strutscommons.util.ListSizeFinder} and
		 * {@link name.mitalin.strutscommons.util.PageByIndexRangeFinder} instances
		 * and no message entries.
		 * @param sizeFinderCommand finder the container will use to query the list size
		 * @param pageFinderCommand finder the container will use to query pages of the list
		 * @return FindIndexListResponse instance
		 */
		public static <M extends Serializable, T extends Serializable> 
		FindIndexListResponse<M, T> makeSuccessResponse(ListSizeFinder<M> sizeFinderCommand, PageByIndexRangeFinder<M, T> pageFinderCommand) {
			// Both finders are stored. Only the size finder runs during execute; the page finder
			// goes into the cache unused here.
			return new FindIndexListResponse<M, T>(sizeFinderCommand, pageFinderCommand);
		}
		
		/**
		 * Shortcut method creates initialized instance
		 * of FindIndexListResponse with rejected = false
		 * and passed {@link name.mitalin.strutscommons.util.ListSizeFinder} and
		 * {@link name.mitalin.strutscommons.util.PageByIndexRangeFinder} instances
		 * and passed 'listSize'
		 * and no message entries.
		 * @param sizeFinderCommand finder the container will use to query the list size
		 * @param pageFinderCommand finder the container will use to query pages of the list
		 * @param listSize already retrieved size of the list
		 * @return FindIndexListResponse instance
		 */
		public static <M extends Serializable, T extends Serializable> 
		FindIndexListResponse<M, T> makeSuccessWithListSizeResponse(ListSizeFinder<M> sizeFinderCommand, 
				PageByIndexRangeFinder<M, T> pageFinderCommand, int listSize) {
			// A preset size is used instead of calling the size finder.
			FindIndexListResponse<M, T> result = new FindIndexListResponse<M, T>(sizeFinderCommand, pageFinderCommand);
			result.setListSize(listSize);
			return result;
		}
		
		private boolean rejected = true;
		private String failureResultName = "input";
		private String successResultName = "success";
		private ListSizeFinder<M> sizeFinderCommand;
		private PageByIndexRangeFinder<M, T> pageFinderCommand;
		/**
		 * Null means the size has not been retrieved yet. Boxed so that null can be told apart
		 * from a real count of 0.
		 */
		private Integer listSize = null;
		private Collection<String> errors = new ArrayList<String>();
		private Collection<String> messages = new ArrayList<String>();
		
		/**
		 * Creates a rejected response 
		 */
        public FindIndexListResponse() {
        	this.rejected = true;
        }

		/**
		 * Creates an accepted response using the passed finders 
		 */
        public FindIndexListResponse(ListSizeFinder<M> sizeFinderCommand, PageByIndexRangeFinder<M, T> pageFinderCommand) {
        	this.rejected = false;
        	this.sizeFinderCommand = sizeFinderCommand;
        	this.pageFinderCommand = pageFinderCommand;
        }
        
		/**
		 * Returns overall status of request rejected or accepted
		 * @return boolean value of rejected
		 */
		public boolean getRejected() { return this.rejected; }
		/**
		 * Returns {@link name.mitalin.strutscommons.util.ListSizeFinder} code-object
		 * for container to execute to perform DBMS query
		 * @return object instance of ListSizeFinder from core container
		 */
		public ListSizeFinder<M> getSizeFinderCommand() { return sizeFinderCommand; }
		/**
		 * Returns {@link name.mitalin.strutscommons.util.PageByIndexRangeFinder} code-object
		 * for container to execute to perform DBMS query
		 * @return object instance of PageByIndexRangeFinder from core container
		 */
		public PageByIndexRangeFinder<M, T> getPageFinderCommand() { return pageFinderCommand; }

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
		 * Returns list size already retrieved before the
		 * finders were returned
		 * @return Integer value of listSize
		 */
		public Integer getListSize() { return listSize; }
		/**
		 * Sets list size already retrieved before the
		 * finders were returned
		 * @param listSize Integer value to set as listSize var
		 */
		public void setListSize(Integer listSize) { this.listSize = listSize; }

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
	 * the finders whose results are stored in the list cache.
	 * @param master current master record according to cache
	 * @return FindIndexListResponse instance that encapsulates
	 * operation results 
	 */
	protected abstract FindIndexListResponse<M, T> getFindCommand(M master) throws Exception;
    
	/**
	 * Controller method that subclasses must implement to return
	 * an instance of FindIndexListConfig object the controller
	 * uses.
	 * @return FindIndexListConfig
	 */
	protected abstract FindIndexListConfig getFindIndexListConfig();

	/**
	 * Controller method that subclasses must implement to return instance of
	 * ListCache that supports the index list for this use-case
	 * @return instance of $ref ListCache
	 */
	protected abstract ListCache<M, ?, T> getListCache();
	
	/**
	 * Subclass must return ListCache instance holding the master record list,
	 * whose selected item is passed to the finder method. If no appropriate
	 * list cache exists, return null. If the same cache as the one returned by
	 * getListCache is returned, no master record is passed.
	 * @return instance of $ref ListCache
	 */
	protected abstract ListCache<?, ?, M> getMasterListCache();
	
	/**
	 * This method is a site where subclasses can implement domain-specific
	 * translation of the finder exception to give a message that among other
	 * things does not display the technical details that a programmer can
	 * see in stack traces or log files. If it returns null or zero-length
	 * string, the controller displays some generic exception message.
	 * @param sizeFinderCommand
	 * @param e
	 * @return raw message that can be displayed to user
	 */
	protected String translateFinderException(ListSizeFinder<M> sizeFinderCommand, Exception e) { return null; }
	
	/**
	 * execute method handler
	 */
	@Override
	public String execute() throws Exception {
		// The config and cache hooks run outside the try block, so their exceptions escape
		// execute.
		FindIndexListConfig config = getFindIndexListConfig();
		FindIndexListResponse<M, T> findResponse = null;
		ListSizeFinder<M> sizeFinderCommand = null;
		String errorMessage = null;
		boolean failed = false;
		ListCache<?, ?, M> masterListCache = getMasterListCache();
		ListCache<M, ?, T> listCache = getListCache();

		try {
			M selectedMaster;
			// Reference comparison. The same cache for both means no master record
			// is passed.
			if(masterListCache != null && masterListCache != listCache) {
				selectedMaster = masterListCache.getSelected();
			}
			else {
				selectedMaster = null;
			}

			// If this throws, findResponse stays null and the result is "error".
			findResponse = getFindCommand(selectedMaster);
			if(!findResponse.getRejected()) {
				// Set only for an accepted response. Earlier failures skip translation and get the
				// fallback text.
				sizeFinderCommand = findResponse.getSizeFinderCommand();
				int size;
				
				// subclass can either pre-populate findResponse.listSize or
				// let the size finder retrieve it here
				if(findResponse.getListSize() != null)
					size = findResponse.getListSize();
				else
					size = sizeFinderCommand.getSize(selectedMaster);
				// not successful if we are supposed to reject record lists with no matches found
					if(config.getRejectNoMatch() && size <= 0) {
						// A size of zero, or a negative size, counts as no match. The cache keeps
						// its previous size and finders.
						this.addActionError(config.getRejectMessage());
						failed = true;
					}
				else {
					// The size and both finders are stored together. The page finder is taken
					// straight from the response and is not checked here.
					listCache.setListSizeAndFinder(size, sizeFinderCommand, findResponse.getPageFinderCommand());
				}
			}
		}

		catch(Exception e) {
			// Only the size finder is handed to the translator, since it is the only finder
			// invoked in execute.
			if(sizeFinderCommand != null)
				errorMessage = translateFinderException(sizeFinderCommand, e);
			// The exception is logged with its stack trace, while the user sees only the message
			// text.
			if(errorMessage == null || errorMessage.length() == 0)
				errorMessage = "System failure: " + e.getMessage();
			getLogger().error(errorMessage, e);
			this.addActionError(errorMessage);
			failed = true;
		}
		
		// Response messages and errors are relayed whether or not the response was accepted.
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
	
}		// class AbstractFindIndexListActionSupport
