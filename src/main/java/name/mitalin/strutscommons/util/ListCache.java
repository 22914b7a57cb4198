/*
 * Caches a list of items that pluggable finder callbacks load, in one of four modes: the whole
 * list at once, a base record list whose page extensions are assembled later, an id list whose
 * items are fetched page by page, or just a size whose rows are fetched by index range. Each row
 * sits in an ItemData wrapper whose flags say whether its item, details or page extension still
 * need fetching. Public getters first call checkReloadState to load the list when it is flagged
 * for reload, then fill only the rows they return. A cache can follow a master cache: the master's
 * selected item is passed to every finder, and a listener on the master clears this cache for
 * reload whenever the master notifies. Internal work records changes through markChanged, and
 * listeners run only when a public method then calls notifyChanged.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * M is the type of the master cache's selected item that is handed to finders, K is the row key
 * type and T is the cached item type.
 */
public class ListCache<M extends Serializable, K extends Serializable, T extends Serializable>
		implements Serializable {
	private static final long serialVersionUID = -8481658486616110929L;


	/**
	 * NONE means no change is pending and NOTIFY means a change was marked. NOTIFYING means
	 * listeners are running; in that state markChanged does nothing, so changes that listeners
	 * make do not start another round of notification.
	 */
	public enum NotifyMode { NONE, NOTIFY, NOTIFYING }
	/**
	 * Used by loadList: FULL_LIST loads all items through listFinder, BASE_RECORD_LIST loads items
	 * and assembles page extensions later, PAGE_BY_IDS loads ids and fetches items per page, and
	 * PAGE_BY_INDEX_RANGE loads only a size and fetches rows by index.
	 */
	public enum PaginationMode { BASE_RECORD_LIST, FULL_LIST, PAGE_BY_IDS, PAGE_BY_INDEX_RANGE }


	/**
	 * Lets the wrapper list be sorted in place, so each row's id and flags move together with its
	 * item.
	 */
	private static class ItemDataComparator<K, T> implements Comparator<ItemData<K, T>> {
		private Comparator<T> itemComparator = null;

		public ItemDataComparator(Comparator<T> itemComparator) {
			this.itemComparator = itemComparator;
		}

		@Override
		public int compare(ItemData<K, T> o1, ItemData<K, T> o2) {
			return itemComparator.compare(o1.getItem(), o2.getItem());
		}
	}


	/**
	 * Registered on the master cache by both constructors. Any master notification empties this
	 * cache and flags it for reload, so the next access reloads using the master's new selection;
	 * this cache's own listeners hear of it only when one of its public methods later calls
	 * notifyChanged.
	 */
	private class SlaveListListener implements ListCacheListener<M> {
		private static final long serialVersionUID = -1080730371566520579L;

		public SlaveListListener() {
		}

		@Override
		public void notifyChanged(ListCache<?, ?, M> listCache) {
			markReloadInternal();
		}
	}


	/**
	 * Per-row state. detailsReload starts true, reload means the item must still be fetched by id
	 * or index, and pageExtensionReload means page extension data must still be assembled for the
	 * item.
	 */
	private static class ItemData<K, T> implements Serializable {
		private static final long serialVersionUID = 2092750648185163932L;

		private boolean detailsReload = true;
		private K id = null;
		private T item = null;
		private boolean pageExtensionReload = false;
		private boolean reload = false;

		public ItemData() {
		}

		/**
		 * When a copier is set, it is applied to every row, including rows whose item is still
		 * null because they have not been fetched. Without a copier, both caches share the same
		 * item objects.
		 */
		public ItemData(ItemData<K, T> other, UnaryOperator<T> itemDeepCopier) {
			detailsReload = other.detailsReload;
			id = other.id;
			if (itemDeepCopier != null) {
				item = itemDeepCopier.apply(other.item);
			} else {
				item = other.item;
			}
			pageExtensionReload = other.pageExtensionReload;
			reload = other.reload;
		}

		public boolean getDetailsReload() {
			return detailsReload;
		}

		public void setDetailsReload(boolean value) {
			detailsReload = value;
		}

		public K getId() {
			return id;
		}

		public void setId(K value) {
			id = value;
		}

		public T getItem() {
			return item;
		}

		public void setItem(T value) {
			item = value;
		}

		public boolean getPageExtensionReload() {
			return pageExtensionReload;
		}

		public void setPageExtensionReload(boolean pageExtensionReload) {
			this.pageExtensionReload = pageExtensionReload;
		}

		public boolean getReload() {
			return reload;
		}

		public void setReload(boolean value) {
			reload = value;
		}


	}

	/**
	 * Carries the settings that the first constructor copies field by field; changing a config
	 * afterwards does not affect caches already built from it. By default pages hold 10 rows and
	 * the mode is FULL_LIST.
	 */
	public static class ListCacheConfig<M extends Serializable, K extends Serializable, T extends Serializable> {
		private ListFinder<M, T> baseRecordListFinder = null;
		private boolean hasDetails = false;
		private IdListFinder<M, K> idListFinder = null;
		private UnaryOperator<T> itemDeepCopier = null;
		private SingleItemFinder<K, T> itemFinder = null;
		private ListCacheRecordComparator<T> itemSorter = null;
		private KeyExtractor<K, T> keyExtractor = null;
		private ListFinder<M, T> listFinder = null;
		private ListSizeFinder<M> listSizeFinder = null;
		private String name = null;
		private PageByIdsFinder<K, T> pageByIdsFinder = null;
		private PageByIndexRangeFinder<M, T> pageByIndexRangeFinder = null;
		private PageExtensionAssembler<T> pageExtensionAssembler = null;
		private int pageSize = 10;
		private PaginationMode paginationMode = PaginationMode.FULL_LIST;

		public ListCacheConfig() {
			super();
		}

		public ListFinder<M, T> getBaseRecordListFinder() {
			return baseRecordListFinder;
		}

		public void setBaseRecordListFinder(ListFinder<M, T> value) {
			this.baseRecordListFinder = value;
		}

		public boolean getHasDetails() {
			return hasDetails;
		}

		public void setHasDetails(boolean hasDetails) {
			this.hasDetails = hasDetails;
		}

		public IdListFinder<M, K> getIdListFinder() {
			return idListFinder;
		}

		public void setIdListFinder(IdListFinder<M, K> value) {
			this.idListFinder = value;
		}

		public UnaryOperator<T> getItemDeepCopier() {
			return itemDeepCopier;
		}

		public void setItemDeepCopier(UnaryOperator<T> itemDeepCopier) {
			this.itemDeepCopier = itemDeepCopier;
		}

		public SingleItemFinder<K, T> getItemFinder() {
			return itemFinder;
		}

		public void setItemFinder(SingleItemFinder<K, T> itemFinder) {
			this.itemFinder = itemFinder;
		}

		public ListCacheRecordComparator<T> getItemSorter() {
			return itemSorter;
		}

		public void setItemSorter(ListCacheRecordComparator<T> value) {
			this.itemSorter = value;
		}

		public KeyExtractor<K, T> getKeyExtractor() {
			return keyExtractor;
		}

		public void setKeyExtractor(KeyExtractor<K, T> keyExtractor) {
			this.keyExtractor = keyExtractor;
		}

		public ListFinder<M, T> getListFinder() {
			return listFinder;
		}

		public void setListFinder(ListFinder<M, T> value) {
			this.listFinder = value;
		}

		public ListSizeFinder<M> getListSizeFinder() {
			return listSizeFinder;
		}

		public void setListSizeFinder(ListSizeFinder<M> listSizeFinder) {
			this.listSizeFinder = listSizeFinder;
		}

		public String getName() {
			return name;
		}

		public void setName(String value) {
			this.name = value;
		}

		public PageByIdsFinder<K, T> getPageByIdsFinder() {
			return pageByIdsFinder;
		}

		public void setPageByIdsFinder(PageByIdsFinder<K, T> value) {
			this.pageByIdsFinder = value;
		}

		public PageByIndexRangeFinder<M, T> getPageByIndexRangeFinder() {
			return pageByIndexRangeFinder;
		}

		public void setPageByIndexRangeFinder(
				PageByIndexRangeFinder<M, T> pageByIndexRangeFinder) {
			this.pageByIndexRangeFinder = pageByIndexRangeFinder;
		}

		public PageExtensionAssembler<T> getPageExtensionAssembler() {
			return pageExtensionAssembler;
		}

		public void setPageExtensionAssembler(PageExtensionAssembler<T> pageExtensionAssembler) {
			this.pageExtensionAssembler = pageExtensionAssembler;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public PaginationMode getPaginationMode() {
			return paginationMode;
		}

		public void setPaginationMode(PaginationMode paginationMode) {
			this.paginationMode = paginationMode;
		}
	}



	private ListFinder<M, T> baseRecordListFinder = null;
	private boolean hasDetails = false;
	private IdListFinder<M, K> idListFinder = null;
	private UnaryOperator<T> itemDeepCopier = null;
	private SingleItemFinder<K, T> itemFinder = null;
	private ListCacheRecordComparator<T> itemSorter = null;
	private KeyExtractor<K, T> keyExtractor = null;
	/**
	 * One wrapper per row. setList, setIdList and setListSize replace this list with a new
	 * instance rather than refilling it.
	 */
	private List<ItemData<K, T>> list = null;
	private Collection<ListCacheListener<T>> listeners = null;
	private ListFinder<M, T> listFinder = null;
	private ListSizeFinder<M> listSizeFinder = null;
	private String name = null;
	private PageByIdsFinder<K, T> pageByIdsFinder = null;
	private PageByIndexRangeFinder<M, T> pageByIndexRangeFinder = null;
	private PageExtensionAssembler<T> pageExtensionAssembler = null;
	private int pageSize = 10;
	private PaginationMode paginationMode = PaginationMode.FULL_LIST;
	/**
	 * True until the first load and again after markReload; while it is set, checkReloadAccess
	 * makes every mutator throw.
	 */
	private boolean reload = true;
	/**
	 * Set by markReSort and consumed by checkSort on the next access that does not have to reload.
	 */
	private boolean reSort = false;
	/**
	 * -1 means nothing is selected; checkSelectedIndex pulls it back into range after rows are
	 * added or dropped.
	 */
	private int selectedIndex = -1;

	/**
	 * Null for a top-level list; otherwise its selected item is the argument to every list, size
	 * and range finder.
	 */
	private ListCache<?, ?, M> masterList = null;
	private NotifyMode notifyMode = NotifyMode.NONE;



	/**
	 * Starts with an empty list and reload set, so the first getter call loads through the
	 * configured finder.
	 */
	public ListCache(ListCacheConfig<M, K, T> listCacheConfig, ListCache<?, ?, M> masterList) {
		super();

		baseRecordListFinder = listCacheConfig.getBaseRecordListFinder();
		hasDetails = listCacheConfig.getHasDetails();
		idListFinder = listCacheConfig.getIdListFinder();
		itemDeepCopier = listCacheConfig.getItemDeepCopier();
		itemFinder = listCacheConfig.getItemFinder();
		itemSorter = listCacheConfig.getItemSorter();
		keyExtractor = listCacheConfig.getKeyExtractor();
		list = new ArrayList<ItemData<K, T>>();
		listeners = new ArrayList<ListCacheListener<T>>();
		listFinder = listCacheConfig.getListFinder();
		listSizeFinder = listCacheConfig.getListSizeFinder();
		this.masterList = masterList;
		name = listCacheConfig.getName();
		notifyMode = NotifyMode.NONE;
		pageByIdsFinder = listCacheConfig.getPageByIdsFinder();
		pageByIndexRangeFinder = listCacheConfig.getPageByIndexRangeFinder();
		pageExtensionAssembler = listCacheConfig.getPageExtensionAssembler();
		pageSize = listCacheConfig.getPageSize();
		paginationMode = listCacheConfig.getPaginationMode();
		reload = true;
		reSort = false;

		selectedIndex = -1;

		if (masterList != null) {
			masterList.addListCacheListener(new SlaveListListener());
		}
	}

	/**
	 * Listeners are not copied. A listener is registered on newMaster, so the copy is reloaded
	 * when newMaster changes.
	 */
	public ListCache(ListCache<M, K, T> other, ListCache<?, ?, M> newMaster)
			throws Exception {
		super();

		baseRecordListFinder = other.getBaseRecordListFinder();
		hasDetails = other.getHasDetails();
		idListFinder = other.getIdListFinder();
		itemDeepCopier = other.getItemDeepCopier();
		itemFinder = other.getItemFinder();
		itemSorter = other.getItemSorter();
		keyExtractor = other.getKeyExtractor();
		// Rows are rebuilt through the ItemData copy constructor, so the copy's flags are
		// independent, and items are deep-copied only when a copier is configured.
		list = new ArrayList<ItemData<K, T>>();
		for (ItemData<K, T> otherItem : other.list) {
			list.add(new ItemData<K, T>(otherItem, itemDeepCopier));
		}
		listeners = new ArrayList<ListCacheListener<T>>();
		listFinder = other.getListFinder();
		listSizeFinder = other.getListSizeFinder();
		masterList = newMaster;
		name = other.getName();
		notifyMode = NotifyMode.NONE;
		pageByIdsFinder = other.getPageByIdsFinder();
		pageByIndexRangeFinder = other.getPageByIndexRangeFinder();
		pageExtensionAssembler = other.getPageExtensionAssembler();
		pageSize = other.getPageSize();
		paginationMode = other.getPaginationMode();
		// Reload, re-sort and selection carry over, so a copy of an already loaded cache does not
		// reload on its first access.
		reload = other.getReload();
		reSort= other.getReSort();
		selectedIndex = other.getSelectedIndex();

		if (newMaster != null) {
			newMaster.addListCacheListener(new SlaveListListener());
		}
	}



	/**
	 * Appends at the end with no re-sort and selects the new row, e.g. the fourth row (index 3) in
	 * a list of three. The new row keeps detailsReload true, so with hasDetails set getSelected
	 * fetches its details through itemFinder.
	 */
	private synchronized void addItemInternal(T item) throws IllegalStateException, Exception {
		checkReloadAccess();

		ItemData<K, T> itemData = new ItemData<K, T>();
		itemData.setId(keyExtractor.getKey(item));
		itemData.setItem(item);

		list.add(itemData);

		setSelectedIndexInternal(list.size() - 1);
		markChanged();
	}

	/**
	 * FULL_LIST needs nothing here because loadList has already stored every item.
	 */
	private void checkEntireListData() throws Exception {
		switch(paginationMode) {
		case BASE_RECORD_LIST:
			checkEntireListDataByBaseRecords();
			break;
		case PAGE_BY_IDS:
			checkEntireListDataByIds();
			break;
		case PAGE_BY_INDEX_RANGE:
			checkEntireListDataByIndexRange();
			break;
		default:
			// full list done when loaded
			break;
		}
	}

	/**
	 * Sends every item to the assembler in one call, whatever its flag, then clears the flag on
	 * every row. checkSort uses it when the sorter needs extension data.
	 */
	private void checkEntireListDataByBaseRecords() throws Exception {
		int size = list.size();
		Collection<T> loadingItems = new ArrayList<T>();
		int i = 0;
		ItemData<K, T> itemData = null;
		T item = null;
		while (i < size) {
			itemData = list.get(i);
			item = itemData.getItem();
			loadingItems.add(item);
			i++;
		}
		pageExtensionAssembler.assemblePageExtensions(loadingItems);
		for (i = 0; i < size; i++) {
			itemData = list.get(i);
			itemData.setPageExtensionReload(false);
		}
	}

	/**
	 * Fetches every row still flagged for reload in one call and matches each returned item back
	 * to its row by key. Rows the finder did not return keep their old item; only rows still
	 * holding null are dropped. The finder is called even when no row is flagged.
	 */
	private void checkEntireListDataByIds() throws Exception {
		int size = list.size();
		Collection<K> ids = new ArrayList<K>();
		Map<K, Integer> loadingIds = new HashMap<K, Integer>();

		ItemData<K, T> itemData;
		for (int i = 0; i < size; i++) {
			itemData = list.get(i);
			if (itemData.getReload()) {
				ids.add(itemData.getId());
				// If two rows share an id, the map keeps only the later index, so only that row
				// receives the fetched item.
				loadingIds.put(itemData.getId(), Integer.valueOf(i));
			}
		}
		Collection<T> loadingItems = pageByIdsFinder.getItems(ids);
		boolean detailLoaded = pageByIdsFinder.getLoadsDetails();
		for (T loadingItem : loadingItems) {
			K id = keyExtractor.getKey(loadingItem);
			int index = loadingIds.get(id).intValue();
			itemData = list.get(index);
			itemData.setDetailsReload(!detailLoaded);
			itemData.setItem(loadingItem);
			itemData.setPageExtensionReload(false);
			itemData.setReload(false);
		}

		// Rows still null after the fetch no longer exist in the source and are removed.
		List<Integer> removalIndices = new ArrayList<Integer>();
		int index;
		T item;
		for (K loadingId : loadingIds.keySet()) {
			index = loadingIds.get(loadingId).intValue();
			item = list.get(index).getItem();
			if (item == null) {
				removalIndices.add(Integer.valueOf(index));
			}
		}
		// Removing from the highest index down keeps the remaining indexes valid; e.g. for rows 2
		// and 5, row 5 is removed first, then row 2.
		Collections.sort(removalIndices, Collections.reverseOrder());
		for (Integer removalIndex : removalIndices) {
			list.remove(removalIndex.intValue());
		}
		checkSelectedIndex();
	}

	/**
	 * Fetches the single span from the first to the last flagged row, overwriting rows inside it
	 * that were already loaded. Example: rows 3 and 7 flagged give getItems(master, 3, 7) with
	 * rangeSize 5.
	 */
	private void checkEntireListDataByIndexRange() throws Exception {
		int size = list.size();
		int lowestNotLoaded = -1;
		int highestNotLoaded = -1;
		int i = 0;
		while(i < size) {
			if (list.get(i).getReload()) {
				if (lowestNotLoaded < 0) {
					lowestNotLoaded = i;
				}
				highestNotLoaded = i;
			}
			i++;
		}
		if (lowestNotLoaded > -1) {
			int rangeSize = highestNotLoaded - lowestNotLoaded + 1;
			M selectedMaster = null;
			if (masterList == null) {
				selectedMaster = null;
			} else {
				selectedMaster = masterList.getSelectedInternal();
			}
			List<T> loadingItemList = pageByIndexRangeFinder.getItems(selectedMaster, lowestNotLoaded, highestNotLoaded);
			boolean detailLoaded = pageByIndexRangeFinder.getLoadsDetails();
			// A short answer means the source ends earlier. With the span 3..7 and two items
			// returned, every row from 5 to the end is cut, so the list has 5 rows and rows 3 and
			// 4 are filled.
			if (rangeSize > loadingItemList.size()) {
				list.subList(lowestNotLoaded + loadingItemList.size(), size).clear();
				checkSelectedIndex();
			}

			T item;
			ItemData<K, T> itemData;
			// Bounded by rangeSize as well, so extra items from the finder never overwrite rows
			// past the span.
			for (i = 0; (i < loadingItemList.size()) && (i < rangeSize); i++) {
				item = loadingItemList.get(i);
				itemData = list.get(i + lowestNotLoaded);
				itemData.setDetailsReload(!detailLoaded);
				itemData.setId(keyExtractor.getKey(item));
				itemData.setItem(item);
				itemData.setPageExtensionReload(false);
				itemData.setReload(false);
			}
		}
	}

	/**
	 * Same dispatch as checkEntireListData but limited to the inclusive index range; FULL_LIST
	 * rows are already loaded.
	 */
	private void checkPageListData(int startIndex, int endIndex)
			throws Exception {
		switch(paginationMode) {
		case BASE_RECORD_LIST:
			checkPageListDataByBaseRecords(startIndex, endIndex);
			break;
		case PAGE_BY_IDS:
			checkPageListDataByIds(startIndex, endIndex);
			break;
		case PAGE_BY_INDEX_RANGE:
			checkPageListDataByIndexRange(startIndex, endIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * Bounds outside the list fall back to the whole list: a start out of range becomes 0 and an
	 * end out of range becomes size - 1; e.g. 25 rows with (20, 29) gives 20..24. Only flagged
	 * items go to the assembler, but once it runs, every row in the range is marked done.
	 */
	private void checkPageListDataByBaseRecords(int startIndex, int endIndex)
			throws Exception {
		int size = list.size();
		int workingStartIndex = (startIndex >= 0) && (startIndex < size) ? startIndex : 0;
		int workingEndIndex = (endIndex >= 0) && (endIndex < size) ? endIndex : size - 1;

		Collection<T> loadingItems = new ArrayList<T>();
		ItemData<K, T> itemData = null;
		T item = null;
		int i = workingStartIndex;
		while (i <= workingEndIndex) {
			itemData = list.get(i);
			item = itemData.getItem();
			if (itemData.getPageExtensionReload()) {
				loadingItems.add(item);
			}
			i++;
		}
		if (loadingItems.size() > 0) {
			pageExtensionAssembler.assemblePageExtensions(loadingItems);
			for (i = workingStartIndex; i <= workingEndIndex; i++) {
				itemData = list.get(i);
				itemData.setPageExtensionReload(false);
			}
		}
	}

	/**
	 * Repeats while a pass drops rows, because each removal shifts later, possibly unfetched rows
	 * into the range. Example: page 10..19 where id 12 is gone; row 12 is removed, old row 20
	 * becomes row 19, and the next pass fetches it. Every repeat shortens the list, so the loop
	 * ends.
	 */
	private void checkPageListDataByIds(int startIndex, int endIndex)
			throws Exception {
		boolean loadFailed;
		do {
			loadFailed = false;
			int listSize = list.size();
			Collection<K> ids = new ArrayList<K>();
			Map<K, Integer> loadingIds = new HashMap<K, Integer>();

			ItemData<K, T> itemData;
			for (int i = startIndex; i <= endIndex; i++) {
				// Indexes outside the list are skipped, so a range that runs past the end is
				// harmless here.
				if ((i >= 0) && (i <= listSize - 1)) {
					itemData = list.get(i);
					if (itemData.getReload()) {
						ids.add(itemData.getId());
						loadingIds.put(itemData.getId(), Integer.valueOf(i));
					}
				}
			}
			// Unlike the whole-list variant, the finder is not called when nothing in the range is
			// flagged.
			if (ids.size() > 0) {
				Collection<T> loadingItems = pageByIdsFinder.getItems(ids);
				for (T loadingItem : loadingItems) {
					K id = keyExtractor.getKey(loadingItem);
					int index = loadingIds.get(id).intValue();
					itemData = list.get(index);
					itemData.setDetailsReload(!pageByIdsFinder.getLoadsDetails());
					itemData.setItem(loadingItem);
					itemData.setReload(false);
					itemData.setPageExtensionReload(false);
				}
				List<Integer> removalIndices = new ArrayList<Integer>();
				int index;
				T item;
				for (K loadingId : loadingIds.keySet()) {
					index = loadingIds.get(loadingId).intValue();
					item = list.get(index).getItem();
					if (item == null) {
						removalIndices.add(Integer.valueOf(index));
						loadFailed = true;
					}
				}
				Collections.sort(removalIndices, Collections.reverseOrder());
				for (Integer removalIndex : removalIndices) {
					list.remove(removalIndex.intValue());
				}
				checkSelectedIndex();
			}
		} while(loadFailed);
	}

	/**
	 * Same span fetch and truncation as checkEntireListDataByIndexRange, within the given range.
	 * Rows are read without bound checks, so every caller clamps the range to the list first.
	 */
	private void checkPageListDataByIndexRange(int startIndex, int endIndex)
			throws Exception {
		int listSize = list.size();
		int lowestNotLoaded = -1;
		int highestNotLoaded = -1;
		for (int i = startIndex; i <= endIndex; i++) {
			if (list.get(i).getReload()) {
				if (lowestNotLoaded < 0) {
					lowestNotLoaded = i;
				}
				highestNotLoaded = i;
			}
		}
		if (lowestNotLoaded > -1) {
			int rangeSize = highestNotLoaded - lowestNotLoaded + 1;
			M selectedMaster = null;
			if (masterList == null) {
				selectedMaster = null;
			} else {
				selectedMaster = masterList.getSelectedInternal();
			}
			List<T> loadingItemList = pageByIndexRangeFinder.getItems(selectedMaster, lowestNotLoaded, highestNotLoaded);
			boolean detailLoaded = pageByIndexRangeFinder.getLoadsDetails();
			if (rangeSize > loadingItemList.size()) {
				// The cut runs to the end of the whole list, not just the range, since a short
				// answer means the source has no rows past it.
				list.subList(lowestNotLoaded + loadingItemList.size(), listSize).clear();
				checkSelectedIndex();
			}

			T item;
			ItemData<K, T> itemData;
			for (int i = 0; (i < loadingItemList.size()) && (i < rangeSize); i++) {
				item = loadingItemList.get(i);
				itemData = list.get(i + lowestNotLoaded);
				itemData.setDetailsReload(!detailLoaded);
				itemData.setId(keyExtractor.getKey(item));
				itemData.setItem(item);
				itemData.setPageExtensionReload(false);
				itemData.setReload(false);
			}
		}
	}

	/**
	 * Mutators call this first: until the list is loaded, indexes would refer to rows that do not
	 * exist yet.
	 */
	private void checkReloadAccess() throws IllegalStateException {
		if (reload) {
			throw new IllegalStateException("Attempt to blindly set selected record for " + name + " list without accessing list first.");
		}
	}

	/**
	 * Row by row through itemFinder when one is set; if any row comes back null, the whole list is
	 * reloaded instead. Without itemFinder, the list is reloaded when no details are kept, and an
	 * IllegalStateException is thrown when hasDetails is set. A negative index never needs
	 * loading.
	 */
	private void checkReloadItemDetail(int startIndex, int endIndex) throws Exception {
		Set<Integer> indicesToLoad = new HashSet<Integer>();
		for (int index = startIndex; index <= endIndex; index++) {
			if (getItemReloadNeeded(index)) {
				indicesToLoad.add(index);
			}
		}
		if (indicesToLoad.size() > 0) {
			if (!hasDetails || (itemFinder != null)) {
				boolean reloadList = itemFinder == null ? true : !loadItemDetails(indicesToLoad);
				if (reloadList) {
					loadList();
				}
			} else {
				throw new IllegalStateException("Single item finder for " + name + " list is not set but details need to be reloaded.");
			}
		}
	}

	/**
	 * Catches rows that are still flagged after the mode-specific fetch, such as a row flagged by
	 * markSelectedReload in FULL_LIST mode. With an empty list the caller passes (0, -1) and the
	 * loop does not run.
	 */
	private void checkReloadItems(int startIndex, int endIndex) throws Exception {
		Set<Integer> indicesToLoad = new HashSet<Integer>();
		ItemData<K, T> itemData;
		for (int index = startIndex; index <= endIndex; index++) {
			itemData = list.get(index);
			if (itemData.getReload()) {
				indicesToLoad.add(index);
			}
		}
		if (indicesToLoad.size() > 0) {
			boolean reloadList = itemFinder == null ? true : !loadItemDetails(indicesToLoad);
			if (reloadList) {
				loadList();
				checkSelectedIndex();
			}
		}
	}
	/**
	 * Either reloads or applies a pending sort, never both in one call. A reSort pending during a
	 * reload stays set and is applied on the next access.
	 */
	private synchronized void checkReloadState() throws Exception {
		if (reload) {
			loadList();
		} else {
			checkSort();
		}
	}

	/**
	 * A selection past the end moves to the last row (-1 when empty); no selection with rows
	 * present moves to the first row. Example: 4 rows with index 6 gives 3; 0 rows with index 2
	 * gives -1.
	 */
	private void checkSelectedIndex() {
		int size = list.size();
		if (selectedIndex >= size) {
			selectedIndex = size - 1;
			markChanged();
		} else if ((selectedIndex < 0) && (size > 0)) {
			selectedIndex = 0;
			markChanged();
		}
	}

	/**
	 * Loads whatever the sorter compares before sorting: every item in the paged modes, and page
	 * extensions in base record mode when the sorter uses them. selectedIndex is not moved, so
	 * after sorting it points to whatever row landed at that position.
	 */
	private void checkSort() throws Exception {
		if (reSort && (itemSorter != null)) {
			switch(paginationMode) {
			case BASE_RECORD_LIST:
				if (itemSorter.usesPageExtensionData()) {
					checkEntireListDataByBaseRecords();
				}
				break;
			case PAGE_BY_IDS:
				checkEntireListDataByIds();
				break;
			case PAGE_BY_INDEX_RANGE:
				checkEntireListDataByIndexRange();
				break;
			default:
				break;
			}
			Collections.sort(list, new ItemDataComparator<K, T>(itemSorter));
			markChanged();
		}
		// Cleared even when there is no sorter, so a later setItemSorter needs another markReSort.
		reSort = false;
	}

	/**
	 * Unlike markReload, this loads at once rather than on the next access.
	 */
	private synchronized void forceReloadInternal() throws Exception {
		list.clear();
		reload = true;
		loadList();
	}

	/**
	 * True when the item is missing or flagged, or when details are kept and not yet fetched. A
	 * negative index (no selection) needs nothing.
	 */
	private boolean getItemReloadNeeded(int index) {
		boolean reloadNeeded;
		if (index >= 0) {
			ItemData<K, T> itemData = list.get(index);
			if ((itemData.getItem() == null) || itemData.getReload()) {
				reloadNeeded = true;
			} else {
				if (hasDetails && itemData.getDetailsReload()) {
					reloadNeeded = true;
				} else {
					reloadNeeded = false;
				}
			}
		} else {
			reloadNeeded = false;
		}

		return reloadNeeded;
	}

	/**
	 * Order matters: load or sort, fill every row for the mode, then re-fetch rows still flagged.
	 * Details are not fetched here, only in getSelectedInternal.
	 */
	private synchronized List<T> getListInternal() throws Exception {
		List<T> result;

		checkReloadState();
		checkEntireListData();
		checkReloadItems(0, list.size() - 1);
		result = getListUnchecked();
		return result;
	}

	/**
	 * Builds a new list on each call, with null for rows not fetched yet, so changes to the result
	 * do not touch the cache.
	 */
	private List<T> getListUnchecked() {
		ItemData<K, T> itemData;
		List<T> result = new ArrayList<T>(list.size());
		for (Iterator<ItemData<K, T>> iterator = list.iterator(); iterator.hasNext();) {
			itemData = iterator.next();
			result.add(itemData.getItem());
		}

		return result;
	}

	/**
	 * Shows the page that holds the selection, or page 1 when nothing is selected. Example:
	 * pageSize 10, 25 rows, selection 23 gives page 3 and indexes 20..29, clamped to 20..24.
	 */
	private synchronized List<T> getPageInternal() throws Exception {
		List<T> result = null;

		checkReloadState();
		if (list.size() > 0) {
			int pageNo = getPageNoInternal();
			pageNo = pageNo < 1 ? 1 : pageNo;
			int startIndex = (pageNo - 1) * pageSize;
			int endIndex = startIndex + pageSize - 1;
			endIndex = endIndex >= list.size() ? list.size() - 1 : endIndex;

			checkPageListData(startIndex, endIndex);

			// Clamped again because the fetch may have dropped rows. If it emptied the list, start
			// becomes 0 and end -1, so the result is empty.
			startIndex = startIndex >= list.size() ? list.size() - 1 : startIndex;
			startIndex = startIndex < 0 ? 0 : startIndex;
			endIndex = endIndex >= list.size() ? list.size() - 1 : endIndex;

			checkReloadItems(startIndex, endIndex);

			result = getListUnchecked().subList(startIndex, endIndex + 1);
		} else {
			result = new ArrayList<T>();
		}
		return result;
	}

	/**
	 * 0 when nothing is selected; with pageSize 10, indexes 0 to 9 are page 1 and index 10 is page
	 * 2. No load is triggered, and a pageSize of zero throws ArithmeticException when a row is
	 * selected.
	 */
	private int getPageNoInternal() throws Exception {
		int result = 0;

		if (selectedIndex > -1) {
			result = (selectedIndex / pageSize) + 1;
		}

		return result;
	}

	/**
	 * Clamps both ends into 0..size-1; e.g. 25 rows with (-3, 40) gives 0..24. Only the
	 * mode-specific page fetch runs here, not the per-item or detail fetches.
	 */
	private synchronized List<T> getRangeInternal(int startIndex, int endIndex) throws Exception {
		List<T> result;

		checkReloadState();
		if (list.size() > 0) {
			startIndex = startIndex < 0 ? 0 : startIndex;
			startIndex = startIndex >= list.size() ? list.size() - 1 : startIndex;
			startIndex = startIndex < 0 ? 0 : startIndex;
			endIndex = endIndex < 0 ? 0 : endIndex;
			endIndex = endIndex >= list.size() ? list.size() - 1 : endIndex;
			endIndex = endIndex < 0 ? 0 : endIndex;

			checkPageListData(startIndex, endIndex);

			startIndex = startIndex >= list.size() ? list.size() - 1 : startIndex;
			startIndex = startIndex < 0 ? 0 : startIndex;
			endIndex = endIndex >= list.size() ? list.size() - 1 : endIndex;

			result = getListUnchecked().subList(startIndex, endIndex + 1);
		} else {
			result = new ArrayList<T>();
		}
		return result;
	}

	/**
	 * Fetches page data for the selected row, then its details through checkReloadItemDetail.
	 * Returns null when nothing is selected or the list is empty after loading.
	 */
	private synchronized T getSelectedInternal() throws Exception {
		T result;

		checkReloadState();
		if (selectedIndex >= 0) {
			// Rows dropped while loading can move the selection onto a row not loaded yet.
			for (int loadedIndex = -1; (selectedIndex >= 0) && (loadedIndex != selectedIndex);) {
				loadedIndex = selectedIndex;
				checkPageListData(loadedIndex, loadedIndex);
			}
			checkReloadItemDetail(selectedIndex, selectedIndex);
			result = selectedIndex >= 0 ? list.get(selectedIndex).getItem() : null;
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * One finder call per row, by the row's id. Rows for which the finder returns null are left
	 * unchanged. Returns true only when every row was found, which callers use to decide whether
	 * to reload the whole list.
	 */
	private boolean loadItemDetails(Collection<Integer> indices)
			throws Exception {
		boolean failed = false;
		for (int index : indices) {
			ItemData<K, T> itemData = list.get(index);
			T item = itemFinder.getItem(itemData.getId());
			if (item != null) {
				itemData.setItem(item);
				itemData.setReload(false);
				itemData.setDetailsReload(false);
				markChanged();
			} else {
				failed = true;
			}
		}
		return !failed;
	}

	/**
	 * Reading the master's selection may itself load the master. Whatever the finder returns
	 * replaces the list, and a null answer becomes an empty list.
	 */
	private void loadList() throws Exception {
		M selectedMaster = null;
		if (masterList == null) {
			selectedMaster = null;
		} else {
			selectedMaster = masterList.getSelectedInternal();
		}
		switch(paginationMode) {
		case BASE_RECORD_LIST:
			// Items are sorted as plain objects before wrapping. Extensions assembled just for the
			// sort are still flagged as pending, because setList takes the finder's flag.
			List<T> itemList = baseRecordListFinder.getList(selectedMaster);
			boolean pageExtensionsLoaded = baseRecordListFinder.getLoadsDetails();
			if (itemList == null) {
				itemList = new ArrayList<T>();
			} else if (itemSorter != null) {
				if (!pageExtensionsLoaded && itemSorter.usesPageExtensionData()) {
					pageExtensionAssembler.assemblePageExtensions(itemList);
				}
				Collections.sort(itemList, itemSorter);
			}
			setList(itemList, pageExtensionsLoaded, baseRecordListFinder.getLoadsDetails());
			break;
		case FULL_LIST:
			itemList = listFinder.getList(selectedMaster);
			if (itemList == null) {
				itemList = new ArrayList<T>();
			} else if (itemSorter != null) {
				Collections.sort(itemList, itemSorter);
			}
			setList(itemList, true, listFinder.getLoadsDetails());
			break;
		case PAGE_BY_IDS:
			List<K> idList = idListFinder.getIds(selectedMaster);
			if (idList == null) {
				idList = new ArrayList<K>();
			}
			// Without a sorter, rows stay as bare ids until a page, range or selection needs them;
			// with one, every item is fetched now so it can be compared.
			setIdList(idList);
			if (itemSorter != null){
				checkEntireListDataByIds();
				Collections.sort(list, new ItemDataComparator<K, T>(itemSorter));
			}
			break;
		case PAGE_BY_INDEX_RANGE:
			// Rows start as empty placeholders; as in the id mode, a sorter forces every row to be
			// fetched now.
			int listSize = listSizeFinder.getSize(selectedMaster);
			setListSize(listSize);
			if (itemSorter != null){
				checkEntireListDataByIndexRange();
				Collections.sort(list, new ItemDataComparator<K, T>(itemSorter));
			}
			break;
		default:
			break;
		}
		markChanged();
	}

	/**
	 * The selection index is kept and clamped once the list is loaded again; e.g. selection 7 with
	 * a reload of 5 rows ends on index 4.
	 */
	private synchronized void markReloadInternal() {
		list.clear();
		reload = true;
		markChanged();
	}

	/**
	 * Does not mark a change, so markReSort only fires listeners for a change that is already
	 * pending.
	 */
	private synchronized void markReSortInternal() {
		reSort = true;
	}

	/**
	 * Removing a row before the selection shifts the selection down so the same item stays
	 * selected; e.g. selection 5, remove 2 gives 4. Removing the selected row leaves the index, so
	 * the next row becomes selected, or the last row if it was at the end.
	 */
	private synchronized T removeInternal(int index) throws IllegalStateException, Exception {
		T result = null;

		checkReloadAccess();

		ItemData<K, T> itemData = list.get(index);
		if (itemData != null) {
			list.remove(index);
			if (index < selectedIndex) {
				selectedIndex--;
			}
			checkSelectedIndex();
			result = itemData.getItem();
			markChanged();
		}
		return result;
	}

	/**
	 * The row that followed the removed one becomes selected, or the new last row when the removed
	 * one was last.
	 */
	private synchronized T removeSelectedInternal() throws IllegalStateException, Exception {
		T result;

		checkReloadAccess();

		if (selectedIndex >= 0) {
			result = list.get(selectedIndex).getItem();
			list.remove(selectedIndex);
			checkSelectedIndex();
			markChanged();
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Wraps the given items, taking both the extension and detail flags from the finder, and drops
	 * every other mode's finder. The given list is marked for re-sort and its first row is
	 * selected.
	 */
	private synchronized void setBaseRecordListAndFinderInternal(List<T> list, ListFinder<M, T> baseRecordListFinder) {
		if (baseRecordListFinder == null) {
			throw new IllegalStateException("List finder for " + name + " list must be set with its list.");
		}
		setList(list, baseRecordListFinder.getLoadsDetails(), baseRecordListFinder.getLoadsDetails());
		this.baseRecordListFinder = baseRecordListFinder;
		this.idListFinder = null;
		this.listFinder = null;
		this.listSizeFinder = null;
		this.pageByIndexRangeFinder = null;
		this.paginationMode = PaginationMode.BASE_RECORD_LIST;
		markReSortInternal();
		setSelectedIndexInternal(0);
		markChanged();
	}

	/**
	 * Switches the mode and marks the list for reload, so the next access loads through the new
	 * finder.
	 */
	private void setBaseRecordListFinderInternal(ListFinder<M, T> baseRecordListFinder) {
		if (baseRecordListFinder == null) {
			throw new IllegalStateException("Base record list finder for " + name + " list must be set.");
		}
		setList(new ArrayList<T>(), baseRecordListFinder.getLoadsDetails(), baseRecordListFinder.getLoadsDetails());
		this.baseRecordListFinder = baseRecordListFinder;
		this.idListFinder = null;
		this.listFinder = null;
		this.listSizeFinder = null;
		this.pageByIndexRangeFinder = null;
		this.paginationMode = PaginationMode.BASE_RECORD_LIST;
		markReloadInternal();
	}

	/**
	 * Each row holds only an id and is flagged for fetching; detailsReload keeps its default of
	 * true.
	 */
	private synchronized void setIdList(List<K> ids) {
		reload = false;
		list = new ArrayList<ItemData<K, T>>(ids.size());

		ItemData<K, T> itemData;
		for (K id : ids) {
			itemData = new ItemData<K, T>();
			itemData.setId(id);
			itemData.setItem(null);
			itemData.setPageExtensionReload(false);
			itemData.setReload(true);
			list.add(itemData);
		}
		checkSelectedIndex();
		markChanged();
	}

	/**
	 * The given ids become the rows now, with no fetch; items load on access, and the list is
	 * re-sorted on the next access that does not reload.
	 */
	private synchronized void setIdListAndFinderInternal(List<K> idList, IdListFinder<M, K> idListFinder) {
		if (idListFinder == null) {
			throw new IllegalStateException("Id list finder for " + name + " list must be set with its id list.");
		}
		setIdList(idList);
		this.baseRecordListFinder = null;
		this.idListFinder = idListFinder;
		this.listFinder = null;
		this.listSizeFinder = null;
		this.pageByIndexRangeFinder = null;
		this.paginationMode = PaginationMode.PAGE_BY_IDS;
		markReSortInternal();
		setSelectedIndexInternal(0);
		markChanged();
	}

	/**
	 * Empties the rows and marks a reload, so the next access asks the new finder for ids.
	 */
	private synchronized void setIdListFinderInternal(IdListFinder<M, K> idListFinder) {
		if (idListFinder == null) {
			throw new IllegalStateException("Id list finder for " + name + " list must be set with its id list.");
		}

		setIdList(new ArrayList<K>());
		this.baseRecordListFinder = null;
		this.idListFinder = idListFinder;
		this.listFinder = null;
		this.listSizeFinder = null;
		this.pageByIndexRangeFinder = null;
		this.paginationMode = PaginationMode.PAGE_BY_IDS;
		markReloadInternal();
	}

	/**
	 * Keys come from keyExtractor for each item. Example: with pageExtensionsLoaded false, every
	 * row is flagged and gets assembled on the first page access that covers it.
	 */
	private synchronized void setList(List<T> value, boolean pageExtensionsLoaded, boolean detailLoaded) {
		reload = false;
		list = new ArrayList<ItemData<K, T>>(value.size());

		ItemData<K, T> itemData;
		for (T item : value) {
			itemData = new ItemData<K, T>();
			itemData.setDetailsReload(!detailLoaded);
			itemData.setId(keyExtractor.getKey(item));
			itemData.setItem(item);
			itemData.setPageExtensionReload(!pageExtensionsLoaded);
			itemData.setReload(false);
			list.add(itemData);
		}
		checkSelectedIndex();
		markChanged();
	}

	private synchronized void setListAndFinderInternal(List<T> list, ListFinder<M, T> listFinder) {
		if (listFinder == null) {
			throw new IllegalStateException("List finder for " + name + " list must be set with its list.");
		}

		setList(list, true, listFinder.getLoadsDetails());
		this.baseRecordListFinder = null;
		this.idListFinder = null;
		this.listFinder = listFinder;
		this.listSizeFinder = null;
		this.pageByIndexRangeFinder = null;
		this.paginationMode = PaginationMode.FULL_LIST;
		markReSortInternal();
		setSelectedIndexInternal(0);
		markChanged();
	}

	private synchronized void setListFinderInternal(ListFinder<M, T> listFinder) {
		if (listFinder == null) {
			throw new IllegalStateException("List finder for " + name + " list must be set with its list.");
		}

		setList(new ArrayList<T>(), true, listFinder.getLoadsDetails());
		this.baseRecordListFinder = null;
		this.idListFinder = null;
		this.listFinder = listFinder;
		this.listSizeFinder = null;
		this.pageByIndexRangeFinder = null;
		this.paginationMode = PaginationMode.FULL_LIST;
		markReloadInternal();
	}

	/**
	 * Placeholders with null ids; each id is set from keyExtractor once its row is fetched by
	 * index.
	 */
	private synchronized void setListSize(int listSize) {
		reload = false;
		list = new ArrayList<ItemData<K, T>>(listSize);

		ItemData<K, T> itemData;
		for (int i = 0; i < listSize; i++) {
			itemData = new ItemData<K, T>();
			itemData.setDetailsReload(true);
			itemData.setId(null);
			itemData.setItem(null);
			itemData.setPageExtensionReload(false);
			itemData.setReload(true);
			list.add(itemData);
		}
		checkSelectedIndex();
		markChanged();
	}

	/**
	 * Both finders are needed because the size finder answers reloads and the range finder fills
	 * rows. The given size becomes the row count now.
	 */
	private synchronized void setListSizeAndFinderInternal(int listSize, ListSizeFinder<M> listSizeFinder, PageByIndexRangeFinder<M, T> pageByIndexRangeFinder) {
		if ((listSizeFinder == null) || (pageByIndexRangeFinder == null)) {
			throw new IllegalStateException("List size finder pr page by index tange finder for " + name + " list must be set with its list size.");
		}

		setListSize(listSize);
		this.baseRecordListFinder = null;
		this.idListFinder = null;
		this.listFinder = null;
		this.listSizeFinder = listSizeFinder;
		this.pageByIndexRangeFinder = pageByIndexRangeFinder;
		this.paginationMode = PaginationMode.PAGE_BY_INDEX_RANGE;
		this.markReSortInternal();

		setSelectedIndexInternal(0);
		markChanged();
	}

	/**
	 * Starts from zero rows and marks a reload, so the next access asks the new size finder.
	 */
	private synchronized void setListSizeFinderInternal(ListSizeFinder<M> listSizeFinder, PageByIndexRangeFinder<M, T> pageByIndexRangeFinder) {
		if ((listSizeFinder == null) || (pageByIndexRangeFinder == null)) {
			throw new IllegalStateException("List size finder pr page by index tange finder for " + name + " list must be set with its list size.");
		}

		setListSize(0);
		this.baseRecordListFinder = null;
		this.idListFinder = null;
		this.listFinder = null;
		this.listSizeFinder = listSizeFinder;
		this.pageByIndexRangeFinder = pageByIndexRangeFinder;
		this.paginationMode = PaginationMode.PAGE_BY_INDEX_RANGE;
		markReloadInternal();
	}

	/**
	 * Replaces the item in the cache only; the row's id and flags stay the same, and nothing is
	 * written to any source. A change is marked even when nothing is selected.
	 */
	private synchronized void setSelectedInternal(T value) {
		checkReloadAccess();
		if (selectedIndex != -1) {
			setSelectedItemUnchecked(value);
		}
		markChanged();
	}

	private void setSelectedItemUnchecked(T item) {
		list.get(selectedIndex).setItem(item);
		markChanged();
	}

	/**
	 * An index past the end selects the last row, and a negative index clears the selection. The
	 * change test compares the requested index, not the clamped one: with 5 rows and selection 4,
	 * a request for 9 leaves 4 yet still marks a change.
	 */
	private synchronized void setSelectedIndexInternal(int index) {
		checkReloadAccess();

		int oldIndex = selectedIndex;
		int size = list.size();
		if (index >= size) {
			selectedIndex = size - 1;
		} else if (index < 0) {
			selectedIndex = -1;
		} else {
			selectedIndex = index;
		}
		if (index != oldIndex) {
			markChanged();
		}
	}




	/**
	 * Arms notification only from NONE; during NOTIFYING the call is ignored.
	 */
	protected synchronized void markChanged() {
		if (notifyMode == NotifyMode.NONE) {
			notifyMode = NotifyMode.NOTIFY;
		}
	}

	/**
	 * The finally block resets to NONE even when a listener throws, so that pending change is not
	 * delivered again.
	 */
	protected void notifyChanged() {
		if (notifyMode == NotifyMode.NOTIFY) {
			try {
				notifyMode = NotifyMode.NOTIFYING;
				for (ListCacheListener<T> listener : listeners) {
					listener.notifyChanged(this);
				}
			} finally {
				notifyMode = NotifyMode.NONE;
			}
		}
	}


	public void addListCacheListener(ListCacheListener<T> listener) {
		listeners.add(listener);
	}

	/**
	 * Throws IllegalStateException while the list has not been loaded or is marked for reload.
	 */
	public void addItem(T item) throws IllegalStateException, Exception {
		addItemInternal(item);
		notifyChanged();
	}

	public void forceReload() throws Exception {
		forceReloadInternal();
		notifyChanged();
	}

	public ListFinder<M, T> getBaseRecordListFinder() {
		return baseRecordListFinder;
	}

	public boolean getHasDetails() {
		return hasDetails;
	}

	public IdListFinder<M, K> getIdListFinder() {
		return idListFinder;
	}

	public UnaryOperator<T> getItemDeepCopier() {
		return itemDeepCopier;
	}

	public SingleItemFinder<K, T> getItemFinder() {
		return itemFinder;
	}

	public ListCacheRecordComparator<T> getItemSorter() {
		return itemSorter;
	}

	public KeyExtractor<K, T> getKeyExtractor() {
		return keyExtractor;
	}

	/**
	 * Returns a new list holding every item after all rows are fetched, e.g. all ids resolved in
	 * PAGE_BY_IDS mode; details are not loaded.
	 */
	public List<T> getList() throws Exception {
		List<T> result = getListInternal();
		notifyChanged();
		return result;
	}

	public Collection<ListCacheListener<T>> getListeners() {
		return listeners;
	}

	public ListFinder<M, T> getListFinder() {
		return listFinder;
	}

	/**
	 * Loads the list if it needs a reload; in paged modes without an item sorter, items stay
	 * unfetched.
	 */
	public int getListSize() throws Exception {
		checkReloadState();
		notifyChanged();
		return list.size();
	}

	public ListSizeFinder<M> getListSizeFinder() {
		return listSizeFinder;
	}

	public ListCache<?, ?, M> getMasterList() {
		return masterList;
	}

	public String getName() {
		return name;
	}

	/**
	 * Rows the fetch drops can shorten the last page, so the result may hold fewer than pageSize
	 * items.
	 */
	public List<T> getPage() throws Exception {
		List<T> result = getPageInternal();
		notifyChanged();

		return result;
	}

	public PageByIdsFinder<K, T> getPageByIdsFinder() {
		return pageByIdsFinder;
	}

	public PageByIndexRangeFinder<M, T> getPageByIndexRangeFinder() {
		return pageByIndexRangeFinder;
	}

	public PageExtensionAssembler<T> getPageExtensionAssembler() {
		return pageExtensionAssembler;
	}

	/**
	 * Computed from the selection as it stands, without loading the list.
	 */
	public int getPageNo() throws Exception {
		return getPageNoInternal();
	}

	public int getPageSize() throws Exception {
		return pageSize;
	}

	public PaginationMode getPaginationMode() {
		return paginationMode;
	}

	/**
	 * A view of a fresh copy, so it does not change when the cache does.
	 */
	public List<T> getRange(int startIndex, int endIndex) throws Exception {
		List<T> result = getRangeInternal(startIndex, endIndex);
		notifyChanged();
		return result;
	}

	public boolean getReload() {
		return reload;
	}

	public boolean getReSort() {
		return reSort;
	}

	/**
	 * May fetch the selected row's details through itemFinder and may reload the whole list when
	 * that fails.
	 */
	public T getSelected() throws Exception {
		T result = getSelectedInternal();
		notifyChanged();
		return result;
	}

	/**
	 * Does not call notifyChanged, so changes marked while loading stay pending until the next
	 * public call that notifies.
	 */
	public synchronized T getSelectedNoDetail() throws Exception {
		T result = null;
		checkReloadState();
		if (selectedIndex >= 0) {
			// Loads page data for the selected item but not its details, again for the row that
			// the selection moves onto when rows are dropped.
			for (int loadedIndex = -1; (selectedIndex >= 0) && (loadedIndex != selectedIndex);) {
				loadedIndex = selectedIndex;
				checkPageListData(loadedIndex, loadedIndex);
			}
			result = selectedIndex >= 0 ? list.get(selectedIndex).getItem() : null;
		} else {
			result = null;
		}

		return result;
	}

	public int getSelectedIndex() throws Exception {
		checkReloadState();
		notifyChanged();
		return selectedIndex;
	}

	/**
	 * Ceiling division: 25 rows with pageSize 10 give 2 + 1 = 3 pages, and 0 rows give 0. No load
	 * is triggered, so an unloaded list reports 0.
	 */
	public int getTotalPages() {
		return (list.size() / pageSize)
				+ ((list.size() % pageSize) == 0 ? 0 : 1);
	}

	/**
	 * Empties the list now and loads on the next access.
	 */
	public void markReload() {
		markReloadInternal();
		notifyChanged();
	}

	public void markReSort() {
		markReSortInternal();
		notifyChanged();
	}

	/**
	 * With an item finder set and a row selected in a loaded list, only the selected row is
	 * re-fetched on next access. Otherwise the whole list is reloaded.
	 */
	public synchronized void markSelectedReload() {
		if ((itemFinder != null) && !reload && (selectedIndex >= 0)) {
			// The item stays cached; getList or getPage re-fetches it through checkReloadItems,
			// and getSelected through checkReloadItemDetail. No change is marked on this path.
			ItemData<K, T> itemData = list.get(selectedIndex);
			itemData.setReload(true);
			notifyChanged();
		} else {
			markReload();
		}
	}

	public T remove(int index) throws IllegalStateException, Exception {
		T result = removeInternal(index);
		notifyChanged();
		return result;
	}

	public void removeListCacheListener(ListCacheListener<T> listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners are notified only when a non-null item comes back. Removing a row whose item was
	 * never fetched leaves that change pending for the next call that notifies.
	 */
	public T removeSelected() throws IllegalStateException, Exception {
		T result = removeSelectedInternal();
		if (result != null) {
			notifyChanged();
		}
		return result;
	}

	public void setBaseRecordListAndFinder(List<T> list,
			ListFinder<M, T> baseRecordListFinder) {
		setBaseRecordListAndFinderInternal(list, baseRecordListFinder);
		notifyChanged();
	}

	public void setBaseRecordListFinder(ListFinder<M, T> baseRecordListFinder) {
		setBaseRecordListFinderInternal(baseRecordListFinder);
		notifyChanged();
	}

	public void setIdListAndFinder(List<K> idList, IdListFinder<M, K> idListFinder) {
		setIdListAndFinderInternal(idList, idListFinder);
		notifyChanged();
	}

	public void setIdListFinder(IdListFinder<M, K> idListFinder) {
		setIdListFinderInternal(idListFinder);
		notifyChanged();
	}

	public void setItemDeepCopier(UnaryOperator<T> itemDeepCopier) {
		this.itemDeepCopier = itemDeepCopier;
	}

	public void setItemFinder(SingleItemFinder<K, T> value) {
		this.itemFinder = value;
	}

	/**
	 * Affects the next load, or the next access after markReSort; the current order is not changed
	 * here.
	 */
	public void setItemSorter(ListCacheRecordComparator<T> itemSorter) {
		this.itemSorter = itemSorter;
	}

	/**
	 * Keys already stored on rows are not recomputed.
	 */
	public void setKeyExtractor(KeyExtractor<K, T> keyExtractor) {
		this.keyExtractor = keyExtractor;
	}

	public void setListAndFinder(List<T> list, ListFinder<M, T> listFinder) {
		setListAndFinderInternal(list, listFinder);
		notifyChanged();
	}

	public void setListFinder(ListFinder<M, T> listFinder) {
		setListFinderInternal(listFinder);
		notifyChanged();
	}

	public void setListSizeAndFinder(int listSize,
			ListSizeFinder<M> listSizeFinder,
			PageByIndexRangeFinder<M, T> pageByIndexRangeFinder) {
		setListSizeAndFinderInternal(listSize, listSizeFinder, pageByIndexRangeFinder);
		notifyChanged();
	}

	public void setListSizeFinder(ListSizeFinder<M> listSizeFinder,
			PageByIndexRangeFinder<M, T> pageByIndexRangeFinder) {
		setListSizeFinderInternal(listSizeFinder, pageByIndexRangeFinder);
		notifyChanged();
	}

	public void setPageByIdsFinder(PageByIdsFinder<K, T> value) {
		this.pageByIdsFinder = value;
	}

	public void setPageExtensionAssembler(PageExtensionAssembler<T> pageExtensionAssembler) {
		this.pageExtensionAssembler = pageExtensionAssembler;
	}

	/**
	 * Selects the first row of the page, e.g. page 3 with pageSize 10 selects index 20. A page
	 * past the end selects the last row, and page 0 gives a negative index, which clears the
	 * selection.
	 */
	public void setPageNo(int pageNo) {
		setSelectedIndexInternal((pageNo - 1) * pageSize);
		notifyChanged();
	}

	/**
	 * The selection does not move, so the current page number is recomputed from it with the new
	 * size.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Throws IllegalStateException before the list has been loaded.
	 */
	public void setSelected(T value) {
		setSelectedInternal(value);
		notifyChanged();
	}

	/**
	 * Clamped as in setSelectedIndexInternal, and throws IllegalStateException while the list is
	 * flagged for reload.
	 */
	public void setSelectedIndex(int index) {
		setSelectedIndexInternal(index);
		notifyChanged();
	}
}
