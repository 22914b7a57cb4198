package name.mitalin.strutscommons.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.ListCacheRecordComparator;
import name.mitalin.strutscommons.util.ListFinder;
import name.mitalin.strutscommons.view.FormattedListDisplay;

/**
 * ActionSupport with implementation for viewing, sorting and paging through a
 * list.
 * <p>
 * The implementation relies on methods returning objects that extend
 * ListCache<M, K, T>, ListCache<?, ?, M> and ViewListConfig.
 * 
 * @param <M>
 *            The master object type in cases where there is a list of M object
 *            whose selected item is the master object to the item object list.
 * @param <K>
 *            The ListCache cache key object type.
 * @param <T>
 *            The detail object type.
 * @param <FT>
 *            The display object type.
 */
public abstract class AbstractViewListActionSupport<M extends Serializable, K extends Serializable, T extends Serializable, FT>
		extends AbstractViewActionSupport {
	/**
	 * Configuration object.
	 */
	public static class ViewListConfig {
		/**
		 * When true, execute leaves the displayed list empty with no selection, page 0 and page
		 * size 0. The caches are still consulted for the selected master and item.
		 */
		private boolean ignoreList = false;
		private boolean pageMode = false;
		private int pageSize = 5;
		private boolean reloadDefault;
		/**
		 * Chooses getSelected over getSelectedNoDetail for the master, in the same way as the item
		 * flag below.
		 */
		private boolean requireSelectedMasterDetail = true;
		private boolean requireSelectedItemDetail = true;
		private String errorForwardName = "error";
		private String parameterNameIndexSelect = PARAMETER_NAME_INDEXSELECT;
		private String parameterNameMasterIndexSelect = PARAMETER_NAME_MASTER_INDEXSELECT;
		private String parameterNamePage = PARAMETER_NAME_PAGE;
		private String parameterNameReload = PARAMETER_NAME_RELOAD;
		private String parameterNameSortAscending;
		private String parameterNameSortOption = PARAMETER_NAME_SORT_OPTION;

		/**
		 * Convenience method to create a ViewListConfig for an item list that
		 * isn't viewed. Basically used when there will never be a list of items
		 * that can be viewed but the only actions relate to the master item
		 * selected on a parent page. For example a list of documents attached
		 * to a customer record will have a selected customer record and the
		 * desired functionality might be to allow the user to view, create and
		 * delete customer documents without having to view the list of all
		 * customer documents.
		 * 
		 * @return ViewListConfig
		 */
		public static ViewListConfig makeNoListConfig() {
			var result = new ViewListConfig();
			result.setIgnoreList(true);
			result.setPageMode(false);
			result.setRequireSelectedMasterDetail(false);
			result.setRequireSelectedItemDetail(false);
			return result;
		}

		/**
		 * Convenience method to create a ViewListConfig for a non paged list
		 * that requires the selected master's details but not the selected
		 * item's details.
		 * 
		 * @return ViewListConfig
		 */
		public static ViewListConfig makeNonPagedListConfig() {
			var result = new ViewListConfig();
			result.setPageMode(false);
			result.setRequireSelectedMasterDetail(true);
			result.setRequireSelectedItemDetail(false);
			return result;
		}

		/**
		 * Convenience method to create a ViewListConfig for a paged list that
		 * requires the selected master's details but not the selected item's
		 * details.
		 * 
		 * @param pageSize
		 * @return ViewListConfig
		 */
		public static ViewListConfig makePagedListConfig(int pageSize) {
			var result = new ViewListConfig();
			result.setPageMode(true);
			result.setPageSize(pageSize);
			result.setRequireSelectedMasterDetail(true);
			result.setRequireSelectedItemDetail(false);
			return result;
		}

		/**
		 * Convenience method to create a ViewListConfig for a master/detail
		 * relationship where the detail can only have one record. For example a
		 * master customer record with the detail being the customer's single
		 * billing address. The page size is one as there is never any paging
		 * through customer billing addresses.
		 * 
		 * @return ViewListConfig
		 */
		public static ViewListConfig makeSingleRecordConfig() {
			var result = new ViewListConfig();
			result.setPageMode(true);
			result.setPageSize(1);
			result.setRequireSelectedMasterDetail(true);
			result.setRequireSelectedItemDetail(true);
			return result;
		}

		/**
		 * Defaults: no reload unless requested, five records per page, and both selected details
		 * required.
		 */
		public ViewListConfig() {
			parameterNameSortAscending = PARAMETER_NAME_SORT_ASCENDING;
			reloadDefault = false;
		}

		public boolean getIgnoreList() {
			return ignoreList;
		}

		public void setIgnoreList(boolean ignoreList) {
			this.ignoreList = ignoreList;
		}

		/**
		 * When true the list will be a paged list.
		 * 
		 * @return boolean
		 */
		public boolean getPageMode() {
			return pageMode;
		}

		/**
		 * When true the list will be a paged list.
		 * 
		 * @param value
		 */
		public void setPageMode(boolean value) {
			pageMode = value;
		}

		/**
		 * The number of records to be shown per page.
		 * 
		 * @return int
		 */
		public int getPageSize() {
			return pageSize;
		}

		/**
		 * The number of records to be shown per page.
		 * 
		 * @param value
		 */
		public void setPageSize(int value) {
			// Zero or negative sizes become 1. Page arithmetic divides by the page size, so it can
			// never be zero.
			if (value > 0)
				pageSize = value;
			else
				pageSize = 1;
		}

		/**
		 * Generally this is false on the basis that viewing a list is unlikely
		 * to rely on the list being reloaded from a data source. It will only
		 * be true if the implementing code has a need to reload the list from
		 * the data source.
		 * 
		 * @return boolean
		 */
		public boolean getReloadDefault() {
			return reloadDefault;
		}

		/**
		 * See description for getReloadDefault.
		 * 
		 * @see getReloadDefault
		 * @param value
		 */
		public void setReloadDefault(boolean value) {
			reloadDefault = value;
		}

		public boolean getRequireSelectedMasterDetail() {
			return requireSelectedMasterDetail;
		}

		public void setRequireSelectedMasterDetail(boolean requireSelectedMasterDetail) {
			this.requireSelectedMasterDetail = requireSelectedMasterDetail;
		}

		public boolean getRequireSelectedItemDetail() {
			return requireSelectedItemDetail;
		}

		public void setRequireSelectedItemDetail(boolean requireSelectedItemDetail) {
			this.requireSelectedItemDetail = requireSelectedItemDetail;
		}

		/**
		 * The struts forward to be returned if an error is occurs. Defaults to
		 * "error".
		 * 
		 * @return String
		 */
		public String getErrorForwardName() {
			return errorForwardName;
		}

		/**
		 * The struts forward to be returned if an error is occurs. Defaults to
		 * "error".
		 * 
		 * @param value
		 */
		public void setErrorForwardName(String value) {
			errorForwardName = value;
		}

		/**
		 * The parameter name submitted from the view to tell the controller
		 * which index in the page has been selected. Given that the name might
		 * need to be unique to a page if there are two or more lists on the
		 * same page the name can be overridden.
		 * 
		 * @return String
		 */
		public String getParameterNameIndexSelect() {
			return parameterNameIndexSelect;
		}

		/**
		 * The parameter name submitted from the view to tell the controller
		 * which index in the page has been selected. Given that the name might
		 * need to be unique to a page if there are two or more lists on the
		 * same page the name can be overridden.
		 * 
		 * @param value
		 */
		public void setParameterNameIndexSelect(String value) {
			parameterNameIndexSelect = value;
		}

		/**
		 * The parameter name submitted from the view to tell the controller
		 * which index of a list of master objects has been selected. This is
		 * only relevant in a master/detail scenario and needs to be unique to a
		 * page. The default is PARAMETER_NAME_MASTER_INDEXSELECT.
		 * 
		 * @return String
		 */
		public String getParameterNameMasterIndexSelect() {
			return parameterNameMasterIndexSelect;
		}

		/**
		 * See description for getParameterNameMasterIndexSelect.
		 * 
		 * @see getParameterNameMasterIndexSelect
		 * @param value
		 */
		public void setParameterNameMasterIndexSelect(String value) {
			parameterNameMasterIndexSelect = value;
		}

		/**
		 * The parameter name submitted from the view to tell the controller
		 * which page of data is requested. Given that the name might need to be
		 * unique to a page if there are two or more lists on the same page the
		 * name can be overridden.
		 * 
		 * @return String
		 */
		public String getParameterNamePage() {
			return parameterNamePage;
		}

		/**
		 * The parameter name submitted from the view to tell the controller
		 * which page of data is requested. Given that the name might need to be
		 * unique to a page if there are two or more lists on the same page the
		 * name can be overridden.
		 * 
		 * @param value
		 */
		public void setParameterNamePage(String value) {
			parameterNamePage = value;
		}

		/**
		 * The parameter name submitted with the view to tell the controller to
		 * reload the list from the data source. If its value is "true" the
		 * ListCache is marked for reload. If it's not set in the request then
		 * the value of reloadDefault is used.
		 * 
		 * @return String
		 */
		public String getParameterNameReload() {
			return parameterNameReload;
		}

		/**
		 * The parameter name submitted with the view to tell the controller to
		 * reload the list from the data source. If its value is "true" the
		 * ListCache is marked for reload. If it's not set in the request then
		 * the value of reloadDefault is used.
		 * 
		 * @param value
		 */
		public void setParameterNameReload(String value) {
			parameterNameReload = value;
		}

		public String getParameterNameSortAscending() {
			return parameterNameSortAscending;
		}

		public void setParameterNameSortAscending(String parameterNameSortAscending) {
			this.parameterNameSortAscending = parameterNameSortAscending;
		}

		public String getParameterNameSortOption() {
			return parameterNameSortOption;
		}

		public void setParameterNameSortOption(String parameterNameSortOption) {
			this.parameterNameSortOption = parameterNameSortOption;
		}
	}

	/**
	 * Default request parameter names. ViewListConfig can override each one so that several lists
	 * on one page don't collide.
	 */
	private static final long serialVersionUID = -4166079641325035739L;
	public static final String PARAMETER_NAME_INDEXSELECT = "select";
	public static final String PARAMETER_NAME_PAGE = "page";
	public static final String PARAMETER_NAME_RELOAD = "reload";
	public static final String PARAMETER_VALUE_RELOAD_TRUE = "true";
	public static final String PARAMETER_NAME_SORT_ASCENDING = "ascending";
	public static final String PARAMETER_NAME_SORT_OPTION = "sort";
	public static final String PARAMETER_NAME_MASTER_INDEXSELECT = "masterSelect";

	/**
	 * Called from a field initializer, so it runs during superclass construction, before subclass
	 * fields are initialised. getViewListConfig must not depend on subclass instance fields.
	 */
	private final ViewListConfig config = getViewListConfig();
	private List<T> unformattedList;
	private FormattedListDisplay<FT> formattedList;
	private int formatRecordIndex;

	/**
	 * Returns the page number that the current index would fall into, based on
	 * the page size. If the view is not in page mode the return value is 1.
	 * 
	 * @return int
	 */
	private int calcPageNo(int index) {
		// Integer division is 0-based, and -1 (no selection) truncates to 0, giving page 1.
		// Example: index 7 with page size 5 gives 7 / 5 + 1 = page 2.
		if (config.getPageMode())
			return index / config.getPageSize() + 1;
		else
			return 1;
	}

	/**
	 * Returns currentIndex unless in page mode and it falls outside the given
	 * page, in which case the start index of the page is returned.
	 * 
	 * @param currentIndex
	 * @param pageNo
	 * @return int
	 * @throws Exception
	 */
	private int checkIndexInPage(int currentIndex, int pageNo) throws Exception {
		var pageSize = this.config.getPageSize();
		var workingIndex = currentIndex;
		// -1 (no selection) is left unchanged. Example: page 2 of size 5 spans indexes 5 to 9, so
		// index 12 moves to 5.
		if (currentIndex > -1 && this.config.getPageMode()
				&& (currentIndex < getStartIndex(pageNo, pageSize) || currentIndex > getEndIndex(pageNo, pageSize))) {
			workingIndex = getStartIndex(pageNo, pageSize);
		}
		return workingIndex;
	}

	/**
	 * If pageMode is true then ListCache.getPage is called, otherwise
	 * ListCache.getList is called.
	 * 
	 * @param listCache
	 * @throws Exception
	 */
	private void checkListOrPage(ListCache<M, ?, T> listCache) throws Exception {
		// Loads whichever view will be displayed, the current page or the whole list.
		if (config.getPageMode())
			listCache.getPage();
		else
			listCache.getList();
	};

	/**
	 * If the view is not in page mode it returns 1. Otherwise it returns the
	 * value of page adjusted so that the returned page number is 1 or greater
	 * and not greater than the required page number to display an item of the
	 * last position in the list.
	 * 
	 * @param page
	 * @param listSize
	 * @return int
	 * @throws Exception
	 */
	private int checkPageNo(int page, int listSize) throws Exception {
		int result;
		if (config.getPageMode()) {
			result = page;
			// Clamped again after the upper bound because an empty list has 0 total pages, which
			// would otherwise give page 0.
			result = result < 1 ? 1 : result;
			int totalPages = getTotalPages(listSize);
			result = result > totalPages ? totalPages : result;
			result = result < 1 ? 1 : result;
		} else
			result = 1;
		return result;
	}

	/**
	 * Retrieves the and validates the view page parameter.
	 * 
	 * @param request
	 * @return Integer
	 */
	private Integer checkPageParameter(HttpServletRequest request) {
		// An unparsable value, including one outside int range, is logged and treated as if the
		// parameter were absent.
		var page = request.getParameter(config.getParameterNamePage());
		if (page != null) {
			try {
				return Integer.parseInt(page);
			} catch (NumberFormatException errorDetail) {
				getLogger().warn("Value of page parameter is not a number  select=" + page);
				return null;
			}
		} else
			return null;
	}

	/**
	 * Retrieves the reload parameter from the request and if it is equal to
	 * "true" then the reload flag is set in the ListCache.
	 * 
	 * @param request
	 * @param listCache
	 */
	private void checkReload(HttpServletRequest request, ListCache<M, ?, T> listCache) {
		var reload = request.getParameter(config.getParameterNameReload());
		// Only the exact, case-sensitive value "true" forces a reload. Any other value present,
		// even "TRUE", suppresses reloadDefault, which applies only when the parameter is absent.
		if ((reload != null && reload.equals(PARAMETER_VALUE_RELOAD_TRUE))
				|| (reload == null && config.getReloadDefault()))
			listCache.markReload();
	}

	private int getEndIndex(int page, int pageSize) {
		// Inclusive last index of a page. Example: page 2, size 5 gives 9.
		return page * pageSize - 1;
	}

	/**
	 * Retrieves the view select parameter and performs basic validation.
	 * 
	 * @return Integer
	 */
	private Integer getIndexSelect() {
		// A non-numeric value is logged and treated as absent, so the alternate index or the page
		// parameter is used instead.
		var request = getServletRequest();
		var select = request.getParameter(config.getParameterNameIndexSelect());
		if (select != null) {
			try {
				return Integer.parseInt(select);
			} catch (NumberFormatException errorDetail) {
				getLogger().warn("Value of select parameter is not a number  select=" + select);
				return null;
			}
		} else
			return null;
	}

	/**
	 * Retrieves the view's masterSelect parameter and performs basic
	 * validation.
	 * 
	 * @return Integer
	 */
	private Integer getMasterIndexSelect() {
		var request = this.getServletRequest();
		var masterSelect = request.getParameter(config.getParameterNameMasterIndexSelect());
		if (masterSelect != null) {
			try {
				return Integer.parseInt(masterSelect);
			} catch (NumberFormatException errorDetail) {
				getLogger().warn("Value of masterSelect parameter is not a number  masterSelect=" + masterSelect);
				return null;
			}
		} else
			return null;
	}

	/**
	 * Returns the boolean value of the sortAscending request parameter.
	 * 
	 * @return Boolean
	 */
	private Boolean getSortAscendingParameter(HttpServletRequest request) {
		// Boolean.parseBoolean gives true only for "true", ignoring case. Returns null when absent
		// so getItemSorter can tell "not sent" from false.
		var value = getServletRequest().getParameter(config.getParameterNameSortAscending());
		if (value != null)
			return Boolean.parseBoolean(value);
		else
			return null;
	}

	/**
	 * Returns the value of the sortOption request parameter.
	 * 
	 * @return String
	 */
	private String getSortOptionParameter() {
		return getServletRequest().getParameter(config.getParameterNameSortOption());
	}

	private int getStartIndex(int page, int pageSize) {
		// 0-based first index of a page. Example: page 2, size 5 gives 5.
		return (page - 1) * pageSize;
	}

	private int getTotalPages(int listSize) {
		if (config.getPageMode())
			return (int) Math.ceil((float) listSize / config.getPageSize());
		else
			return 1;
	}

	/**
	 * Checks any business rules that might cause a redirect or forward. A
	 * non-null result is returned as the forward. The default returns null.
	 * 
	 * @return String
	 */
	protected String checkRedirect() {
		return null;
	}

	/**
	 * Called after the last call to formatRecord. Allows a subclass to do any
	 * required tidying up after formatting the actual list records.
	 * <p>
	 * The default action is to do nothing.
	 * 
	 * @throws Exception
	 */
	protected void endRecordFormatting() throws Exception {
	}

	/**
	 * Converts the record to the formatted list type.
	 * 
	 * @param selectedMaster
	 * @param record
	 * @return FT
	 */
	protected abstract FT formatRecord(M selectedMaster, T record);

	/**
	 * Consulted only when the select parameter is absent or unparsable. A non-null result is
	 * clamped like a requested index.
	 */
	protected Integer getAlternateIndex(ListCache<M, K, T> listCache) {
		return null;
	}

	/**
	 * A non-null finder replaces the cache's finder and forces a reload on every request that
	 * returns one.
	 */
	protected ListFinder<M, T> getFindCommand(M selectedMaster) throws Exception {
		return null;
	}

	protected int getFormatRecordIndex() {
		return formatRecordIndex;
	}

	/**
	 * Called only when a sort option is sent. sortAscending is null if that parameter is missing,
	 * and the result is set on the cache even if null.
	 */
	protected ListCacheRecordComparator<T> getItemSorter(String sortOption, Boolean sortAscending) {
		return null;
	}

	/**
	 * A subclass returns the main ListCache based on the details of the
	 * request. If the request is not a master detail request then it is this
	 * cache that is based on.
	 * 
	 * @return ListCache<M, K, T>
	 */
	protected abstract ListCache<M, K, T> getListCache();

	/**
	 * A subclass returns the optional master list cache, or null if there is no
	 * master list, in which case null is used as the selected master.
	 * 
	 * @return ListCache<?, ?, M>
	 */
	protected abstract ListCache<?, ?, M> getMasterListCache();

	/**
	 * Invoked once, during construction. See the config field.
	 */
	protected abstract ViewListConfig getViewListConfig();

	protected String getViewResponse(M selectedMaster, T selectedItem) throws Exception {
		return "success";
	}

	/**
	 * Called before the first call to formatRecord. Allows a subclass to do any
	 * required preparation before formatting the actual list records.
	 * <p>
	 * The default action is to do nothing.
	 * 
	 * @throws Exception
	 */
	protected void startRecordFormatting() throws Exception {
	}

	/**
	 * Applies the requested master selection, reload, sort, item selection and
	 * page to the list caches and formats the resulting list or page for
	 * display. A requested index takes priority over a requested page.
	 * 
	 * @return String
	 * @throws Exception
	 */
	@Override
	public String execute() throws Exception {
		var forward = checkRedirect();
		if (forward != null) {
			return forward;
		}
		var request = getServletRequest();
		var masterListCache = getMasterListCache();
		ListCache<M, K, T> listCache = getListCache();
		M selectedMaster;
		// A master cache that is the same object as the item cache is treated as no master, so
		// selectedMaster is null.
		if (masterListCache != null && masterListCache != listCache) {
			Integer masterIndexSelect = getMasterIndexSelect();
			if (masterIndexSelect != null) {
				int newIndex = masterIndexSelect;
				// Clamped to -1 to size - 1. An empty master list always ends up as -1, meaning no
				// selection.
				if (newIndex >= masterListCache.getListSize())
					newIndex = masterListCache.getListSize() - 1;
				else if (newIndex < 0)
					newIndex = -1;
				masterListCache.setSelectedIndex(newIndex);
			}
			if (config.getRequireSelectedMasterDetail())
				selectedMaster = masterListCache.getSelected();
			else
				selectedMaster = masterListCache.getSelectedNoDetail();
		} else
			selectedMaster = null;
		int listSize;
		int newPage;
		T selectedItem;
		// Every step that changes the cache's finder, reload, sort, page and selection happens
		// while holding the cache's monitor. This keeps other code that synchronizes on the same
		// cache from seeing a half-applied request.
		synchronized (listCache) {
			ListFinder<M, T> newListFinder = getFindCommand(selectedMaster);
			if (newListFinder != null) {
				listCache.setListFinder(newListFinder);
				// refresh
				listCache.markReload();
			}
			checkReload(request, listCache);
			String sortOption = getSortOptionParameter();
			if (sortOption != null) {
				Boolean sortAscending = getSortAscendingParameter(request);
				ListCacheRecordComparator<T> itemSorter = getItemSorter(sortOption, sortAscending);
				listCache.setItemSorter(itemSorter);
				listCache.markReSort();
			}
			// Read after the reload and re-sort marks so the bounds below use the size reported at
			// this point.
			listSize = listCache.getListSize();
			Integer pageSelect = checkPageParameter(request);
			Integer indexSelect = getIndexSelect();
			if (indexSelect == null)
				indexSelect = getAlternateIndex(listCache);
			// Must precede any page calculation or page load in the cache.
			if (config.getPageMode())
				listCache.setPageSize(this.config.getPageSize());
			int newIndex;
			// An explicit index wins over a page request, and its page is derived from it.
			// Out-of-range indexes are clamped to -1 to listSize - 1.
			if (indexSelect != null) {
				newIndex = indexSelect;
				if (newIndex >= listSize)
					newIndex = listSize - 1;
				else if (newIndex < 0)
					newIndex = -1;
				newPage = calcPageNo(newIndex);
			} else if (pageSelect != null) {
				newPage = pageSelect;
				newPage = checkPageNo(newPage, listSize);
				listCache.setPageNo(newPage);
				checkListOrPage(listCache);
				newIndex = listCache.getSelectedIndex();
				newIndex = checkIndexInPage(newIndex, newPage);
			} else {
				newIndex = listCache.getSelectedIndex();
				newPage = calcPageNo(newIndex);
			}
			// Loads the list or page again before selecting, in case the branch above changed the
			// page or nothing was loaded yet.
			checkListOrPage(listCache);
			listCache.setSelectedIndex(newIndex);
			if (config.getRequireSelectedItemDetail())
				selectedItem = listCache.getSelected();
			else
				selectedItem = listCache.getSelectedNoDetail();
		}
		// In non-page mode newPage is 1, so this is 0. It offsets the page-relative selection and
		// the record index during formatting.
		int startIndex = getStartIndex(newPage, config.getPageSize());
		// Format list
		this.formattedList = new FormattedListDisplay<FT>();
		formattedList.setPageMode(config.getPageMode());
		formattedList.setTotalItems(listCache.getListSize());
		if (config.getIgnoreList()) {
			this.unformattedList = new ArrayList<>();
			formattedList.setSelectedIndex(-1);
			formattedList.setPage(0);
			formattedList.setPageSize(0);
			formattedList.setTotalPages(getTotalPages(listSize));
		} else {
			if (config.getPageMode()) {
				this.unformattedList = listCache.getPage();
				// The displayed selection is relative to the page. Example: absolute index 7 on
				// page 2 of size 5 is shown as 2. No selection stays -1.
				formattedList.setSelectedIndex(listCache.getSelectedIndex() > -1 ? listCache.getSelectedIndex() - startIndex : -1);
				formattedList.setPage(newPage);
				formattedList.setPageSize(config.getPageSize());
				formattedList.setTotalPages(getTotalPages(listSize));
			} else {
				this.unformattedList = listCache.getList();
				formattedList.setSelectedIndex(listCache.getSelectedIndex());
				formattedList.setPage(1);
				// Without paging, the single page holds the whole list.
				formattedList.setPageSize(listSize);
				formattedList.setTotalPages(1);
			}
		}
		// The start and end hooks run even when the list is empty or ignored.
		startRecordFormatting();
		List<FT> formattedSublist = new ArrayList<>();
		// Absolute position in the full list for formatRecord to read via getFormatRecordIndex.
		// Example: page 2 of size 5 yields 5 to 9.
		this.formatRecordIndex = startIndex;
		for (T record : unformattedList) {
			// create formatted records for the current page
			formattedSublist.add(formatRecord(selectedMaster, record));
			this.formatRecordIndex++;
		}
		endRecordFormatting();
		formattedList.setList(formattedSublist);
		forward = getViewResponse(selectedMaster, selectedItem);
		return forward;
	}

	/**
	 * The getters below read state built by execute. Until it runs, formattedList is null.
	 */
	public ViewListConfig getConfig() {
		return config;
	}

	public FormattedListDisplay<FT> getFormattedList() {
		return formattedList;
	}

	public FT getFormattedSelectedItem() {
		return formattedList.getSelectedItem();
	}

	/**
	 * -1 is the no-selection marker throughout.
	 */
	public boolean getExistingSelection() {
		return formattedList.getSelectedIndex() > -1;
	}

	public List<T> getUnformattedList() {
		return unformattedList;
	}

	/**
	 * The index is page-relative, matching unformattedList, which holds only the current page in
	 * page mode.
	 */
	public T getUnformattedSelectedItem() {
		if (formattedList.getSelectedIndex() > -1)
			return unformattedList.get(formattedList.getSelectedIndex());
		else
			return null;
	}
}
