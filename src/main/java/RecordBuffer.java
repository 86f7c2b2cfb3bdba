import javax.microedition.rms.RecordStore;

public final class RecordBuffer {
	// Buffer that holds the data waiting to be written to or read from the store.
	byte[] buffer;

	// RecordStore object from the J2ME API that handles the actual save data.
	RecordStore store;

	// Name of the record store file.
	String storeName = "";

	// Current position in the buffer.
	int pos = 0;

	// Working mode: 0=idle, 1=reading, 2=writing.
	byte mode = 0;

	// Size of the buffer in bytes.
	int size = 128;

	// Number of records in the store after opening for reading or writing.
	int recordCount;

	/**
	 * Sets the name of the store and creates the buffer.
	 */
	public RecordBuffer(String storeName) {
		this.storeName = storeName;
		// The buffer is sized once here; changing size later moves the bounds checks but does not
		// resize the array.
		buffer = new byte[size];
	}

	/**
	 * Opens the store in read mode and loads the contents into the buffer (if the
	 * store has at least one record). Returns the total number of records in the
	 * store or -1 on error.
	 */
	public final int openForRead() {
		mode = 1;
		pos = 0;
		try {
			store = RecordStore.openRecordStore(storeName, true);

			if ((recordCount = store.getNumRecords()) > 0) {
				// Only record 1 is used. The whole record is copied in, so a record longer than
				// the buffer fails and returns -1.
				store.getRecord(1, buffer, 0);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			return -1;
		}
		return recordCount;
	}

	/**
	 * Opens the store in write mode and prepares for editing. Returns the total
	 * number of records in the store or -1 on error.
	 */
	public final int openForWrite() {
		mode = 2;
		pos = 0;
		try {
			// The store stays open until flush closes it.
			store = RecordStore.openRecordStore(storeName, true);
			recordCount = store.getNumRecords();
		} catch (Exception e) {
			return -1;
		}
		return recordCount;
	}

	/**
	 * Saves changes back to the store. If the store had no records at all, creates
	 * one. Then closes the store and switches to idle mode. Returns false if there
	 * is an error.
	 */
	public final boolean flush() {
		if (mode == 2) {
			try {
				if (recordCount == 0) {
					// The full buffer is written whatever pos is; in a fresh store the first added
					// record gets id 1, matching the reads.
					store.addRecord(buffer, 0, buffer.length);
				} else {
					store.setRecord(1, buffer, 0, buffer.length);
				}
				store.closeRecordStore();
			} catch (Exception e) {
				mode = 0;
				try {
					store.closeRecordStore();
				} catch (Exception closeError) {
				}
				return false;
			}
		}
		mode = 0;
		return true;
	}

	/**
	 * Reads one byte from the current buffer position and advances the cursor if
	 * within bounds.
	 */
	public final byte readByte() {
		// Return 0 if we've reached the end of the buffer.
		if (pos >= size) {
			return 0;
		}

		return buffer[pos++];
	}

	/**
	 * Writes a single byte to the current buffer position and advances the cursor
	 * if within bounds.
	 */
	public final void writeByte(byte val) {
		// If we're at the end of the buffer, do nothing.
		if (pos >= size) {
			return;
		}

		// Store the value and move to the next position.
		buffer[pos++] = val;
	}
}
