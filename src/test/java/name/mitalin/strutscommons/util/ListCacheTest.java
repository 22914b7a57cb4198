/*
 * Tests ListCache, a lazily loaded list with paging and a selected row. It also tests a composite
 * cache whose slave lists are found from the master's selected item. config() builds a cache over
 * fixed items with pages of three. The tests follow the order in which the cache loads: counts
 * read zero before anything triggers a load, and page, selection and sort changes are checked
 * after each call.
 */
package name.mitalin.strutscommons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import name.mitalin.strutscommons.util.ListCache.ListCacheConfig;

public class ListCacheTest {
	/**
	 * With pages of 3, seven items fill pages 0, 1 and 2 with 0–2, 3–5 and 6.
	 */
	private static ListCacheConfig<NA, Integer, Integer> config(Integer... items) {
		ListCacheConfig<NA, Integer, Integer> result = new ListCacheConfig<>();
		result.setKeyExtractor(item -> item);
		result.setListFinder(master -> new ArrayList<>(Arrays.asList(items)));
		result.setPageSize(3);
		return result;
	}

	@Test
	public void selectionMovesThePageAndIsClampedToTheList() throws Exception {
		ListCache<NA, Integer, Integer> cache = new ListCache<>(config(0, 1, 2, 3, 4, 5, 6), null);
		// Before loading, the page count is 0. getSelectedIndex loads the list, after which 7
		// items in pages of 3 give 3 pages.
		assertEquals(0, cache.getTotalPages());
		assertEquals(0, cache.getSelectedIndex());
		assertEquals(3, cache.getTotalPages());
		// Only pages 0 to 2 exist, yet page 3 is expected to show the last page, holding only 6.
		cache.setPageNo(3);
		assertEquals(List.of(6), cache.getPage());
		// A page far past the end leaves the selection on the last index, 6.
		cache.setPageNo(9);
		assertEquals(6, cache.getSelectedIndex());
		// A negative index is clamped to -1, and the page goes back to 0.
		cache.setSelectedIndex(-3);
		assertEquals(-1, cache.getSelectedIndex());
		assertEquals(0, cache.getPageNo());
		assertEquals(List.of(0, 1, 2), cache.getPage());
	}

	@Test
	public void pagedListsLoadEveryRowToSortAndDropRowsTheFinderMisses() throws Exception {
		ListCacheConfig<NA, Integer, Integer> config = config();
		List<Integer> requested = new ArrayList<>();
		// Records every id requested and leaves out 2, as if that row could no longer be found.
		config.setPageByIdsFinder(ids -> {
			requested.addAll(ids);
			List<Integer> result = new ArrayList<>(ids);
			result.remove(Integer.valueOf(2));
			return result;
		});
		ListCache<NA, Integer, Integer> byIds = new ListCache<>(config, null);
		byIds.setIdListAndFinder(new ArrayList<>(List.of(5, 2, 4, 1, 3)), master -> null);
		// The page asks for 5, 2, 4 and gets 5, 4, then asks for 1 to fill the gap left by 2.
		assertEquals(List.of(5, 4, 1), byIds.getPage());
		assertEquals(List.of(5, 2, 4, 1), requested);
		byIds.setItemSorter(Integer::compare);
		byIds.markReSort();
		// With a sorter set, the re-sorted first page is 1, 3, 4, and 2, dropped by the finder, no
		// longer appears.
		assertEquals(List.of(1, 3, 4), byIds.getPage());

		ListCache<NA, Integer, Integer> byRange = new ListCache<>(config(), null);
		// The size finder claims 5 rows, but the range finder returns 0, 1, 2 for starts below 3
		// and only 3 otherwise.
		byRange.setListSizeAndFinder(5, master -> 5, (master, start, end) -> start < 3 ? List.of(0, 1, 2) : List.of(3));
		byRange.setSelectedIndex(4);
		assertEquals(List.of(3), byRange.getPage());
		// Reading the short second page cuts the size from 5 to 4, so index 4 falls back to the
		// last row, 3.
		assertEquals(4, byRange.getListSize());
		assertEquals(Integer.valueOf(3), byRange.getSelected());

		ListCacheConfig<NA, Integer, Integer> onlyOne = config();
		// Only id 1 is ever found.
		onlyOne.setPageByIdsFinder(ids -> ids.contains(1) ? List.of(1) : List.of());
		ListCache<NA, Integer, Integer> shrunk = new ListCache<>(onlyOne, null);
		shrunk.setIdListAndFinder(new ArrayList<>(List.of(1, 2, 3)), master -> null);
		shrunk.setSelectedIndex(2);
		// Index 2 of three ids is selected, but only 1 is found, so the selection falls back to
		// it.
		assertEquals(Integer.valueOf(1), shrunk.getSelected());
		shrunk.setIdListAndFinder(new ArrayList<>(List.of(7)), master -> null);
		// A new id list in which no row is found leaves nothing selected.
		assertNull(shrunk.getSelected());
	}

	@Test
	public void removingARowBeforeTheSelectionKeepsTheSelectedItem() throws Exception {
		ListCache<NA, Integer, Integer> cache = new ListCache<>(config(0, 1, 2, 3), null);
		cache.getList();
		cache.setSelectedIndex(2);
		cache.remove(0);
		// Item 2 is selected at index 2; removing index 0 shifts it to index 1, but the same item
		// stays selected.
		assertEquals(Integer.valueOf(2), cache.getSelected());
	}

	/**
	 * A composite of a master and thirteen slaves, with every type argument Integer.
	 */
	@SuppressWarnings("serial")
	private static class Cache13 extends AbstractCompositeCache_13S<Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer> {
		Cache13() {
		}

		/**
		 * Used to check that a copy's slaves follow the copy's master, not the original's.
		 */
		Cache13(Cache13 other) throws Exception {
			super(other);
		}

		private static ListCacheConfig<Integer, Integer, Integer> slave(int n) {
			ListCacheConfig<Integer, Integer, Integer> result = new ListCacheConfig<>();
			result.setName("slave" + n);
			result.setKeyExtractor(item -> item);
			// Each slave finds one item, 100 * master + n, so slave 13 gives 113 under master 1
			// and 213 under master 2.
			result.setListFinder(master -> List.of(100 * master + n));
			return result;
		}

		@Override
		protected ListCacheConfig<NA, Integer, Integer> getMasterListCacheConfig() {
			ListCacheConfig<NA, Integer, Integer> result = new ListCacheConfig<>();
			result.setKeyExtractor(item -> item);
			// The original's slave 13 gives 113, so master item 1 drives the slaves until the
			// selection changes.
			result.setListFinder(master -> List.of(1, 2));
			return result;
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache1Config() {
			return slave(1);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache2Config() {
			return slave(2);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache3Config() {
			return slave(3);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache4Config() {
			return slave(4);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache5Config() {
			return slave(5);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache6Config() {
			return slave(6);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache7Config() {
			return slave(7);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache8Config() {
			return slave(8);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache9Config() {
			return slave(9);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache10Config() {
			return slave(10);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache11Config() {
			return slave(11);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache12Config() {
			return slave(12);
		}

		@Override
		protected ListCacheConfig<Integer, Integer, Integer> getSlaveListCache13Config() {
			return slave(13);
		}
	}

	@Test
	public void slave13OfACompositeCacheAndOfItsCopyFollowTheirOwnMaster() throws Exception {
		Cache13 original = new Cache13();
		assertEquals(List.of(113), original.getSlaveListCache13().getList());
		Cache13 copy = new Cache13(original);
		// Index 1 selects master 2, so the copy's slave 13 finds 213 while the original still
		// shows 113.
		copy.getMasterListCache().setSelectedIndex(1);
		assertEquals("slave13", copy.getSlaveListCache13().getName());
		assertEquals(List.of(213), copy.getSlaveListCache13().getList());
		assertEquals(List.of(113), original.getSlaveListCache13().getList());
	}
}
