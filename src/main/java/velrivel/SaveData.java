/*
 * Keeps best times and stars for 40 levels, as 4 rooms of 10, in one record of the "FastRacing"
 * record store. The constructor loads that record; on first run it instead opens only level 1 and
 * writes the record. record updates a finished level and saves at once. toBytes and fromBytes
 * share one order: 40 best times, then 40 star counts.
 */
package velrivel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class SaveData
{

	public final void save() {
		writeRecord(true);
	}

	/**
	 * A finished level keeps the better time and stars (3 within 20 s, 2 within 40 s, else 1),
	 * opens the next level and is saved.
	 */
	final void record(int level, int seconds) {
		// Level 15 finished in 42 s uses slot [1][4] and earns 1 star. The next level, 16, is slot
		// [level/10][level%10] = [1][5], so the unlock needs no -1.
		int r = (level - 1) / 10, i = (level - 1) % 10;
		// A best time of 0 means locked and 1 means open but unfinished, so any stored value up to
		// 1 is replaced by the first real time.
		if (bestTimes[r][i] <= 1 || seconds < bestTimes[r][i])
			bestTimes[r][i] = seconds;
		levelStars[r][i] = Math.max(levelStars[r][i], seconds <= 20 ? 3 : seconds <= 40 ? 2 : 1);
		if (level < 40 && bestTimes[level / 10][level % 10] == 0)
			bestTimes[level / 10][level % 10] = 1;
		save();
	}

	SaveData() {
		bestTimes = new int[4][10];
		levelStars = new int[4][10];
		try {
			RecordStore recordstore = RecordStore.openRecordStore("FastRacing",
					true);
			// RMS record IDs start at 1, so the single record added on first run is the one read
			// back here. If opening fails, all entries stay zero and every level stays locked.
			if (recordstore.getNumRecords() <= 0) {
				recordstore.closeRecordStore();
				resetData();
				writeRecord(true);
				return;
			}
			fromBytes(recordstore.getRecord(1));
			recordstore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	public final void writeRecord(boolean flag) {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("FastRacing",
					true);
			// The store is empty only before the first save; after that, record 1 is overwritten.
			// Errors are swallowed, so a failed save leaves the previous record.
			if (recordstore.getNumRecords() <= 0)
				newRecord = true;
			else
				newRecord = false;
			byte data[] = toBytes();
			try {
				if (newRecord)
					recordstore.addRecord(data, 0, data.length);
				else
					recordstore.setRecord(1, data, 0, data.length);
			} catch (RecordStoreNotFoundException _ex) {
			} catch (Exception _ex) {
			}
			recordstore.closeRecordStore();
			return;
		} catch (Exception exception1) {
		}
	}

	private void resetData() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 10; j++)
				bestTimes[i][j] = 0;
		}
		bestTimes[0][0] = 1;
		for (int k = 0; k < 4; k++) {
			for (int l = 0; l < 10; l++)
				levelStars[k][l] = 0;
		}
	}

	/**
	 * Writes 80 ints (320 bytes); returns null if writing fails.
	 */
	private byte[] toBytes() {
		ByteArrayOutputStream bytearrayoutputstream = null;
		DataOutputStream dataoutputstream = null;
		byte data[] = null;
		try {
			bytearrayoutputstream = new ByteArrayOutputStream();
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 10; j++)
					dataoutputstream.writeInt(bestTimes[i][j]);
			}
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 10; k++)
					dataoutputstream.writeInt(levelStars[j][k]);
			}
			data = bytearrayoutputstream.toByteArray();
		} catch (Exception _ex) {
		} finally {
			try {
				dataoutputstream.close();
			} catch (Exception _ex) {
			}
			try {
				bytearrayoutputstream.close();
			} catch (Exception _ex) {
			}
		}
		return data;
	}

	/**
	 * A short record stops at the first missing int and leaves the later entries unchanged.
	 */
	private void fromBytes(byte data[]) {
		DataInputStream datainputstream = null;
		try {
			datainputstream = new DataInputStream(new ByteArrayInputStream(
					data));
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 10; j++)
					bestTimes[i][j] = datainputstream.readInt();
			}
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 10; k++)
					levelStars[j][k] = datainputstream.readInt();
			}

		} catch (Exception _ex) {
		} finally {
			try {
				datainputstream.close();
			} catch (Exception _ex) {
			}
		}
	}

	int bestTimes[][];
	int levelStars[][];
	private boolean newRecord;
}
