/*
 * Thin wrappers over the MIDP record store: they save a boolean array as one byte per flag in
 * record 1 of a named store, read that record back, and delete a store. Failures come back as
 * false or null instead of being thrown.
 */
package app.ui;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreUtil {
    /**
     * Holds the byte encoding from the last saveFlags call.
     */
    private static byte[] data;

    /**
     * 删除database
     * 
     * @param name String
     * @return boolean
     */
    public static boolean deleteStore(String name) {
        try {
            // A missing store also ends in false, since the not-found exception is a
            // RecordStoreException.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException ex) {
            return false;
        }
        return true;
    }

    public static boolean saveFlags(String name, boolean[] flags) {
        // 每个boolean占一个字节，true存为0，false存为1
        data = new byte[flags.length];
        for (int i = 0; i < flags.length; ++i) {
            if (flags[i]) {
                data[i] = (byte) 0;
            } else {
                data[i] = (byte) 1;
            }
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // The flags always live in record id 1, which is overwritten when the store has
            // records and created as the first record otherwise.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            closeAfterFailure(rs);
            return false;
        }
        return true;
    }

    /**
     * Closes a store left open by a failed read or write; null means it never opened.
     */
    private static void closeAfterFailure(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * 读入byte[]
     * 
     * @param name String
     * @return byte[]
     */
    public static byte[] loadBytes(String name) {
        RecordStore rs = null;
        byte[] data = null;

        try {
            // Opening with create set makes a missing store appear empty, so the method then
            // returns null.
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            closeAfterFailure(rs);
        }

        return data;
    }
}
