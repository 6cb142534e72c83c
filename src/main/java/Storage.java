/*
 * Stores byte records in one record store, where slot n is record ID n+1. write creates the store
 * if needed, adds empty records until the slot exists, then replaces it. read opens the store
 * without creating it and returns null on any failure. exists treats an empty record as absent.
 * Each call opens and closes the store itself.
 */
import javax.microedition.rms.RecordStore;

// Numbered records of the game's record store: 0 the save game, 1 the preferences
final class Storage
{
    private static final String STORE = "CastlevaniaOoS";

    public static boolean write(int slot, byte[] data)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(STORE, true);
            // In a store that has never lost records, IDs are given out from 1 upward. Adding
            // records until there are slot+1 of them therefore makes ID slot+1 exist.
            while (store.getNumRecords() <= slot)
                store.addRecord(new byte[0], 0, 0);
            store.setRecord(slot + 1, data, 0, data.length);
            return true;
        }
        catch (Exception e)
        {
            System.out.println("Storage.write " + slot + ": " + e);
            return false;
        }
        finally
        {
            close(store);
        }
    }

    public static byte[] read(int slot)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(STORE, false);
            return store.getRecord(slot + 1);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            close(store);
        }
    }

    public static boolean exists(int slot)
    {
        byte[] data = read(slot);
        return data != null && data.length > 0;
    }

    private static void close(RecordStore store)
    {
        try
        {
            if (store != null)
                store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
}
