package name.mitalin.strutscommons.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import name.mitalin.strutscommons.form.AbstractForm;
import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.ListCacheRecordComparator;
import name.mitalin.strutscommons.util.ListFinder;

/**
 * Base class for actions that load a full record list into a ListCache through setListAndFinder,
 * optionally filtered by a master cache's selected record. Otherwise it has the same flow as the
 * base-record variant.
 */
public abstract class AbstractFindListActionSupport<
	M extends Serializable
	, T extends Serializable, F extends AbstractForm> extends AbstractFormDrivenActionSupport<F> {


	private static final long serialVersionUID = 7571697364740160930L;
	
	/**
	 * Plain old java config for FindList behaviour
	 */
	public static class FindListConfig {
		/**
		 * Off by default, so an empty result is stored in the cache.
		 */
		private boolean rejectNoMatch = false;
		private String rejectMessage = "No results found";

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
	
	}
	
	/**
	 * Represents the response from the subclass that
	 * sets up a record list finding operation managed by
	 * the controller. Encapsulates details of the response that
	 * must be processed by the controller to complete the request.
	 */
	public static class FindListResponse<M extends Serializable, T extends Serializable> {
		/**
		 * Shortcut method creates initialized instance
		 * of FindListResponse with rejected = true
		 * and initially adds the passed message to the
		 * errors collection. Setup
		 * for turning this kind of response
		 * into a failure of the controller.
		 * @param message std message to report to portal
		 * @return FindListResponse instance
		 */
		public static <M extends Serializable, T extends Serializable> 
		FindListResponse<M, T> makeFailureResponse(String message) {
			// Rejected by the constructor, so execute uses the failure result name and reports the
			// message as an action error.
			FindListResponse<M, T> result = new FindListResponse<M, T>();
			result.addErrorMessage(message);
			return result;
		}
		
		/**
		 * Shortcut method creates initialized instance
		 * of FindListResponse with rejected = false
		 * and passed {@link name.mitalin.strutscommons.util.ListFinder} instance
		 * and no message entries.
		 * @param finderCommand the {@link name.mitalin.strutscommons.util.ListFinder} initialized object the container
		 * will use to perform the database query
		 * @return FindListResponse instance
		 */
		public static <M extends Serializable, T extends Serializable> 
		FindListResponse<M, T> makeSuccessResponse(ListFinder<M, T> finderCommand) {
			return new FindListResponse<M, T>(finderCommand);
		}
		
		/**
		 * Shortcut method creates initialized instance
		 * of FindListResponse with rejected = false
		 * and passed {@link name.mitalin.strutscommons.util.ListFinder} instance
		 * and passed 'list'
		 * and no message entries.
		 * @param finderCommand the {@link name.mitalin.strutscommons.util.ListFinder} initialized object the container
		 * will use to perform the database query
		 * @param list List of query results
		 * @return FindListResponse instance
		 */
		public static <M extends Serializable, T extends Serializable> 
		FindListResponse<M, T> makeSuccessWithListResponse(ListFinder<M, T> finderCommand,
				List<T> list) {
			// A non-null list is stored directly and the finder is not called. The finder is kept
			// for later reloads.
			FindListResponse<M, T> result = new FindListResponse<M, T>(finderCommand);
			result.setList(list);
			return result;
		}
		
		/**
		 * Defaults: a rejected response goes to "input" and an accepted one to "success".
		 */
		private boolean rejected = true;
		private String failureResultName = "input";
		private String successResultName = "success";
		private ListFinder<M, T> finderCommand;
		private List<T> list = null;
		private Collection<String> errors = new ArrayList<String>();
		private Collection<String> messages = new ArrayList<String>();
		
		/**
		 * Creates a rejected response 
		 */
        public FindListResponse() {
        	this.rejected = true;
        }

		/**
		 * Creates an accepted response using the passed finder 
		 */
        public FindListResponse(ListFinder<M, T> finderCommand) {
        	this.rejected = false;
        	this.finderCommand = finderCommand;
        }
        
		/**
		 * Returns overall status of request rejected or accepted
		 * @return boolean value of rejected
		 */
		public boolean getRejected() { return this.rejected; }
		/**
		 * Returns {@link name.mitalin.strutscommons.util.ListFinder} code-object
		 * for container to execute to perform DBMS query
		 * @return object instance of ListFinder from core container
		 */
		public ListFinder<M, T> getFinderCommand() { return finderCommand; }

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
		 * Returns result list that already has been retrieved before the
		 * finder was returned
		 * @return List<T> value of list
		 */
		public List<T> getList() { return list; }
		/**
		 * Sets result list that already has been retrieved before the
		 * finder was returned
		 * @param value List<T> instance to set as list property
		 */
		public void setList(List<T> value) { list = value; }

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
	 * @param master current master record according to cache; 
	 * if cache returns non-null but controller has no use for
	 * current master record, it can ignore the parameter
	 * @return FindListResponse instance that encapsulates
	 * operation results 
	 */
	protected abstract FindListResponse<M, T> getFindCommand(M master) throws Exception;
    
	/**
	 * Controller method that subclasses must implement to return
	 * an instance of FindListConfig object the controller
	 * will use.
	 * @return FindListConfig
	 */
	protected abstract FindListConfig getFindListConfig();

	/**
	 * Controller method that subclasses must implement to return instance of
	 * ListCache that supports the record list for this use-case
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
	 * Controller may return a mechanical sorter for the item list or may have sorted
	 * them during the database operation. If null is returned, the controller
	 * will not require the framework to sort the items.
	 * @return instance of $ref ListCacheRecordComparator configured for record type T
	 */
	protected ListCacheRecordComparator<T> getItemSorter() { return null; }
	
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
	protected String translateFinderException(ListFinder<M, T> finderCommand, Exception e) { return null; }
	
	/**
	 * execute method handler
	 */
	@Override
	public String execute() throws Exception {
		// These hooks run before the try block, so their exceptions propagate out of execute.
		FindListConfig config = getFindListConfig();
		FindListResponse<M, T> findResponse = null;
		ListFinder<M, T> finderCommand = null;
		String errorMessage = null;
		boolean failed = false;
		ListCache<?, ?, M> masterListCache = getMasterListCache();
		ListCache<M, ?, T> listCache = getListCache();

		try {
			M selectedMaster;
			// Reference comparison. The same cache for both means the master
			// argument is null.
			if(masterListCache != null && masterListCache != listCache) {
				selectedMaster = masterListCache.getSelected();
			}
			else {
				selectedMaster = null;
			}

			// If this throws, findResponse stays null and execute returns "error".
			findResponse = getFindCommand(selectedMaster);
			if(!findResponse.getRejected()) {
				// Set only for an accepted response, so only failures from here on are passed to
				// translateFinderException.
				finderCommand = findResponse.getFinderCommand();
				List<T> list;
				
				// subclass can either pre-populate findResponse.list or
				// let the finder retrieve it here
				if(findResponse.getList() != null)
					list = findResponse.getList();
				else
					list = finderCommand.getList(selectedMaster);
				// A null result is normalised to an empty list before the size check and the cache
				// update.
				if(list == null)
					list = new ArrayList<T>();
				// not successful if we are supposed to reject record lists with no matches found
				if(config.getRejectNoMatch() && list.size() <= 0) {
					// The cache is not updated, so it keeps its previous list.
					this.addActionError(config.getRejectMessage());
					failed = true;
				}
				else {
					// The list is stored first. The sorter, if any, is applied to the cache
					// afterwards.
					listCache.setListAndFinder(list, finderCommand);
					
					// anything to do with the list contents?
					ListCacheRecordComparator<T> itemSorter = getItemSorter();
					if(itemSorter != null) {
						listCache.setItemSorter(itemSorter);
					}
				}
			}
		}

		catch(Exception e) {
			// A failure raised before the finder was obtained gets the generic "System failure"
			// text.
			if(finderCommand != null)
				errorMessage = translateFinderException(finderCommand, e);
			if(errorMessage == null || errorMessage.length() == 0)
				errorMessage = "System failure: " + e.getMessage();
			// The full exception goes to the log, while the user sees only the message.
			getLogger().error(errorMessage, e);
			this.addActionError(errorMessage);
			failed = true;
		}
		
		// Response messages and errors are added after any errors raised above, for accepted and
		// rejected responses alike.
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
	
}		// class AbstractFindListActionSupport
