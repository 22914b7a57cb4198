package name.mitalin.strutscommons.view;

import java.util.List;

/**
 * Formatted display for a list.
 * 
 */
public class FormattedListDisplay<T> {
	/**
	 * The list is null until setList is called. Until then getList returns null, and the methods
	 * that read the list's size or items throw.
	 */
	private List<T> list;
	private boolean pageMode;
	private int page;
	private int pageSize;
	private int totalItems;
	private int totalPages;
	/**
	 * Defaults to 0, so the first item counts as selected until this is set to -1.
	 */
	private int selectedIndex;

	/**
	 * @return The last record index (inclusive) in the current page, 0-index.
	 * If paging turned off it returns the last index of the list.
	 * If list empty it returns -1.
	 * Returns in the master set, not the page set.
	 */
	public int getEndMasterIndex() {
		// Pages are numbered from 1. With pageSize 10, page 2 of 3 gives 19. On the last page with
		// 25 items it gives 24. The last-page check comes before the empty check, so an empty list
		// on the last page still gives totalItems - 1.
		if(this.pageMode && this.page == this.totalPages) {
			return this.totalItems - 1;
		} else if(this.pageMode && this.list.size() > 0) {
			return this.page * this.pageSize - 1;
		} else if(this.list.size() == 0) {
			return -1;
		}

		return this.list.size() - 1;
	}


	public boolean getHasSelectedItem() {
		return this.selectedIndex >= 0;
	}


	public List<T> getList() {
		return this.list;
	}


	public void setList(List<T> value) {
		this.list = value;
	}


	public int getListSize() {
		return this.list.size();
	}


	public boolean getPageMode() {
		return this.pageMode;
	}


	public void setPageMode(boolean value) {
		this.pageMode = value;
	}


	public int getPage() {
		return this.page;
	}


	public void setPage(int value) {
		this.page = value;
	}


	/**
	 * @return The last record index (inclusive) in the current page, 0-index.
	 * If paging turned off it returns the last index of the list.
	 * If list empty it returns -1.
	 */
	public int getPageEndIndex() {
		// Gives the same result as getEndMasterIndex, so in page mode it is an index in the master
		// set.
		if(this.pageMode && this.page == this.totalPages) {
			return this.totalItems - 1;
		} else if(this.pageMode && this.list.size() > 0) {
			return this.page * this.pageSize - 1;
		} else if(this.list.size() == 0) {
			return -1;
		}

		return this.list.size() - 1;
	}


	public int getPageSize() {
		return this.pageSize;
	}


	public void setPageSize(int value) {
		this.pageSize = value;
	}


	/**
	 * @return The first record index (inclusive) in the current page, 0-index.
	 * If paging turned off it returns 0.
	 * If list empty it returns -1.
	 */
	public int getPageStartIndex() {
		if(this.pageMode && this.list.size() > 0) {
			// Pages are numbered from 1. Page 3 with pageSize 10 gives 20. In page mode an empty
			// list gives -1.
			return (this.page - 1) * this.pageSize;
		} else if(this.list.size() == 0) {
			return -1;
		}

		return 0;
	}


	/**
	 * Sets the total number of elements that could be paged through.
	 * @param totalItems
	 */
	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}


	/**
	 * @return The total number of elements that could be paged through.
	 */
	public int getTotalItems() {
		return this.totalItems;
	}


	public int getTotalPages() {
		return this.totalPages;
	}


	public void setTotalPages(int value) {
		this.totalPages = value;
	}


	public int getSelectedIndex() {
		return this.selectedIndex;
	}


	/**
	 * 
	 * @param value - The index of the selected element within the displayed list,
	 *   not the complete display set.
	 */
	public void setSelectedIndex(int value) {
		this.selectedIndex = value;
	}


	/**
	 * @return The Index of the selected item in the master set.
	 */
	public int getSelectedMasterIndex() {
		if(this.pageMode) {
			// Page 2, pageSize 10 and selectedIndex 3 give 13. With selectedIndex -1 the result is
			// not -1, so check getHasSelectedItem first.
			return (this.page - 1) * this.pageSize + this.selectedIndex;
		}

		return this.selectedIndex;
	}


	/**
	 * Get selected item in list.
	 * 
	 * @return The selected item within the displayed list if a valid selectedIndex exists (>=0), otherwise null.
	 */
	public T getSelectedItem() {
		if(this.selectedIndex >= 0) {
			// selectedIndex must be below the list size, or get throws IndexOutOfBoundsException.
			return this.list.get(this.selectedIndex);
		}

		return null;
	}


	/**
	 * @return The first record index (inclusive) in the current page, 0-index.
	 * If paging turned off it returns 0.
	 * If list empty it returns -1.
	 * Returns in the master set, not the page set.
	 */
	public int getStartMasterIndex() {
		if(this.pageMode && this.list.size() > 0) {
			return (this.page - 1) * this.pageSize;
		} else if(this.list.size() == 0) {
			return -1;
		}

		return 0;
	}
}
