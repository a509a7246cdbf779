/*
 * Keeps one data blob per MIDP record store, caching the list of existing store names in names,
 * which loadStoreNames must fill before exists, readStore, writeStore or any delete is used.
 * writeStore replaces a store's contents and refreshes the cache. A store named applist holds a
 * table of apps kept in four parallel arrays; loadAppList reads it and saveAppList rewrites it.
 * removeApp drops an entry and deletes that app's stores, while a bad applist triggers
 * resetStores, which deletes every store whose name lacks "IA".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStorage {
    /**
     * Snapshot of store names from listRecordStores; deleteStore does not update it, so callers
     * reload it after deleting.
     */
    private static Vector names;
    /**
     * The four app arrays share one index per app and are null when no list has been loaded.
     */
    private static String[] appNames;
    private static int[]    appIds;
    private static int[]    appFlags;
    private static int[]    appSizes;

    public static boolean exists(String name) {
        // Compares the exact string, whereas readStore and writeStore lowercase the name and strip
        // one leading slash first.
        return names.contains(name);
    }

    private static void pause(int ms) {
        try {
            // Waits about 100 ms in 50 ms sleeps with yields between them; an interruption ends
            // the wait early.
            long deadline = System.currentTimeMillis() + 100L;
            while (System.currentTimeMillis() <= deadline) {
                Thread.yield();
                Thread.sleep(50L);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private static boolean deleteStore(String name, boolean known) {
        boolean deleted = false;
        // Up to three tries; a name absent from the cache counts as deleted without any call being
        // made.
        for (int attempt = 0; attempt < 3 && !deleted; attempt++) {
            try {
                if (names.contains(name)) {
                    RecordStore.deleteRecordStore(name);
                }
                deleted = true;
            } catch (Exception e) {
                pause(100);
            }
        }
        if (!deleted) {
            // After three failed tries, makes one last attempt without checking the cache and
            // ignores any error.
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e2) {
                // ignore
            }
        }
        // Returns true in every case, so callers cannot detect a failed delete.
        return true;
    }

    public static int writeStore(String name, byte[] data, int offset, int length, boolean known) {
        // The name must be non-empty, since charAt(0) is read before anything else.
        String storeName = name.toLowerCase();
        if (storeName.charAt(0) == '/') {
            storeName = storeName.substring(1);
        }
        // Deleting first means the reopened store is new and empty, so addRecord is the branch
        // normally taken.
        if (names.contains(storeName)) {
            deleteStore(storeName, false);
        }
        // Result codes: 0 written, 3 store full, 4 illegal argument, 5 any other failure; only
        // code 5 is retried, up to three tries with a pause between them.
        int result = 5;
        RecordStore rs = null;
        for (int attempt = 0; attempt < 3 && result != 0; attempt++) {
            try {
                rs = RecordStore.openRecordStore(storeName, true);
                int existing = rs.getNumRecords();
                if (existing > 0) {
                    rs.setRecord(0, data, 0, length);
                } else {
                    rs.addRecord(data, 0, length);
                }
                result = 0;
            } catch (RecordStoreFullException e) {
                result = 3;
            } catch (IllegalArgumentException e) {
                result = 4;
            } catch (Exception e) {
                result = 5;
            }
            if (result == 0 || result == 3 || result == 4) {
                break;
            }
            pause(100);
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            // ignore
        }
        // Refreshes the cache so exists and readStore can see the store just written.
        loadStoreNames();
        return result;
    }

    public static InputStream openStream(String name) {
        byte[] data = readStore(name);
        // Null when the store is absent from the cache or cannot be read.
        if (data == null) return null;
        return new ByteArrayInputStream(data);
    }

    public static void loadStoreNames() {
        names = new Vector();
        // listRecordStores returns null when there are no stores, which leaves the cache empty.
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                names.addElement(stores[i]);
            }
        }
    }

    public static byte[] readStore(String name) {
        String storeName = name.toLowerCase();
        if (storeName.charAt(0) == '/') {
            storeName = storeName.substring(1);
        }
        if (!names.contains(storeName)) return null;
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            // Reads the most recently added record; in a store freshly written by writeStore the
            // only record has ID 1 and the next ID is 2, so record 1 is read.
            int idx = rs.getNextRecordID() - 1;
            data = rs.getRecord(idx);
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any failure while opening or reading is reported as null.
            return null;
        }
        return data;
    }

    public static int lookupValue(int key) {
        if (appFlags == null) {
            // With no list loaded, key 0 maps to 1036 and every other key to -1.
            return key == 0 ? 1036 : -1;
        }
        for (int i = 0; i < appFlags.length; i++) {
            if (appIds[i] == key) return appFlags[i];
        }
        // The same default for key 0 applies when no entry has that ID.
        if (key == 0) return 1036;
        return -1;
    }

    public static void loadAppList() {
        // Cleared first, so a missing store or a decode failure leaves all four arrays null.
        appNames = null;
        appIds   = null;
        appFlags = null;
        appSizes = null;
        try {
            InputStream in = openStream("applist");
            if (in == null) return;
            // Layout: version (must be 0), entry count, then per entry a name, ID, flags and size,
            // all in ResourceLoader's encodings.
            int version = ResourceLoader.readCount(in);
            if (version != 0) {
                // resetStores also deletes applist, whose name lacks "IA", so the loadAppList it
                // calls normally finds no store and returns.
                resetStores();
                return;
            }
            int count = ResourceLoader.readCount(in);
            appNames    = new String[count];
            appIds      = new int[count];
            appFlags    = new int[count];
            appSizes    = new int[count];
            for (int i = 0; i < count; i++) {
                appNames[i]    = ResourceLoader.readString(in, 2, 1);
                appIds[i]      = ResourceLoader.readCount(in);
                appFlags[i]    = ResourceLoader.readCount(in);
                appSizes[i]    = ResourceLoader.readCount(in);
            }
        } catch (Exception e) {
            resetStores();
        }
    }

    private static boolean saveAppList(String[] nameList, int[] idList, int[] flagList, int[] sizeList) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Writes the same layout that loadAppList reads, with version 0.
        ResourceLoader.writeValue(baos, 0);
        ResourceLoader.writeValue(baos, nameList.length);
        for (int i = 0; i < nameList.length; i++) {
            ResourceLoader.writeString(baos, nameList[i], 2, 1);
            ResourceLoader.writeValue(baos, idList[i]);
            ResourceLoader.writeValue(baos, flagList[i]);
            ResourceLoader.writeValue(baos, sizeList[i]);
        }
        // The in-memory arrays are replaced before the write, so they hold the new list even when
        // storing it fails.
        appNames    = nameList;
        appIds      = idList;
        appFlags    = flagList;
        appSizes    = sizeList;
        byte[] buf = baos.toByteArray();
        return writeStore("applist", buf, 0, buf.length, true) == 0;
    }

    public static boolean removeApp(int appId) {
        // The app is found by ID; an unknown ID, or one whose stored name is empty, returns false
        // with nothing deleted.
        String appName = "";
        if (appIds != null) {
            for (int i = 0; i < appIds.length; i++) {
                if (appIds[i] == appId) { appName = appNames[i]; break; }
            }
        }
        if (appName.length() == 0) return false;
        // Uses the absolute ID, so ID -7 gives the prefix "app_7".
        String prefix = "app_" + (appId < 0 ? -appId : appId);
        String[] oldNames    = appNames;
        int[]    oldIds      = appIds;
        int[]    oldFlags    = appFlags;
        int[]    oldSizes    = appSizes;
        // Each new array is exactly one shorter, which relies on the ID appearing once in the
        // list.
        String[] newNames    = new String[oldNames.length - 1];
        int[]    newIds      = new int[oldIds.length   - 1];
        int[]    newFlags    = new int[oldIds.length   - 1];
        int[]    newSizes    = new int[oldIds.length   - 1];
        int idx = 0;
        for (int i = 0; i < oldIds.length; i++) {
            if (oldIds[i] != appId) {
                newNames[idx]    = oldNames[i];
                newIds[idx]      = oldIds[i];
                newFlags[idx]    = oldFlags[i];
                newSizes[idx]    = oldSizes[i];
                idx++;
            }
        }
        // The C4M store uses the signed ID, unlike the app_ prefix.
        deleteStore("C4M" + appId, false);
        deleteAllStores(prefix);
        if (!saveAppList(newNames, newIds, newFlags, newSizes)) {
            return false;
        }
        return true;
    }

    /**
     * Deletes prefix + "list", prefix + "reg", then prefix0, prefix1 and so on, stopping at the
     * first number with no store; for "app_7" that is app_7list, app_7reg, app_70, app_71 and so
     * on. The loop tests the cache, which deleteStore leaves unchanged, so it sees the names as
     * they were before the deletions.
     */
    private static void deleteAllStores(String prefix) {
        int i = 0;
        deleteStore(prefix + "list", false);
        deleteStore(prefix + "reg",  false);
        String name = prefix + i;
        for (; names.contains(name); name = prefix + i) {
            deleteStore(name, false);
            i++;
        }
        loadStoreNames();
    }

    private static void resetStores() {
        // Reads the store list from the platform, but deleteStore still skips names missing from
        // the cache; the "IA" test is case-sensitive.
        String[] storeList = RecordStore.listRecordStores();
        if (storeList == null) return;
        for (int i = 0; i < storeList.length; i++) {
            String store = storeList[i];
            if (store.indexOf("IA") == -1) {
                deleteStore(store, false);
            }
        }
        loadStoreNames();
        // Reloads the cache before the app list so the reload sees only the stores that remain.
        loadAppList();
    }
}
