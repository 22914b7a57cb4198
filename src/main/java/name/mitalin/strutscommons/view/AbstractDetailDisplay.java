package name.mitalin.strutscommons.view;

import java.io.Serializable;

import name.mitalin.strutscommons.util.ListCache;

/**
 * Display of the record selected in a list cache.
 * On init, the selected record is fetched from the list cache and formatted
 * using AbstractDetailDisplay.formatRecord.
 * Inherit from this class to implement formatting of details.
 *   
 * @param D Formatted record type.
 * @param T List record type.
 */
public abstract class AbstractDetailDisplay<D, T extends Serializable> extends AbstractListCacheBasedDisplay<T> {
	/**
	 * Both fields stay null until init runs, and they are replaced on every later init.
	 */
	private D formattedRecord;
	private T record;


	public AbstractDetailDisplay(ListCache<?, ?, T> listCache) {
		super(listCache);
	}


	/**
	 * Override to implement work done at end of format.
	 */  
	protected void formatEnd() {
	}


	/**
	 * Override to format the selected list record.
	 * @param record
	 * @return formatted record.
	 */  
	protected abstract D formatRecord(T record);


	/**
	 * Override to implement work done at beginning of format.
	 */  
	protected void formatStart() {
	}


	/**
	 * Implemented to do formatting of detail and should be run whenever
	 * the detail record needs to be refreshed.
	 */ 
	@Override
	public void init() throws Exception {
		super.init();

		// Whatever getSelected returns is passed to formatRecord unchecked. The order is: fetch
		// the record, then formatStart, formatRecord, formatEnd.
		this.record = getListCache().getSelected();
		formatStart();
		this.formattedRecord = formatRecord(this.record);
		formatEnd();
	}


	public D getFormattedRecord() {
		return this.formattedRecord;
	}


	public T getRecord() {
		return this.record;
	}
}
