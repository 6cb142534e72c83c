import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Player;

// Numbered resources of the jar ("/<id>"), loaded when first asked for and
// released again, least recently used first, when memory runs short
class ResourceCache
{
    // One entry of the resource index
    static final class Storage
    {
        int lastAccess;
        Object resource;
        int type;
        byte[] bytes;
        String[] strings;
        /**
         * True until something loads; purgeUnused and closePlayer set it again.
         */
        boolean released = true;
        /**
         * purgeUnused never drops a cached entry.
         */
        boolean cached;
        javax.microedition.lcdui.Image image;
        Integer frameWidth;
        Integer frameCount;
    }

    static Hashtable entries = new Hashtable();
    static int accessCounter = 0;

    // Reads the resource index: one line per id, "id[,frame width[,frame count]]"
    public static void initialize(String config) throws java.io.IOException
    {
        String index = new String(loadBytes(config));
        int pos = 0;
        while (pos < index.length())
        {
            int end = index.indexOf('\n', pos);
            // The last line may lack a newline.
            if (end == -1)
                end = index.length();
            String line = index.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() == 0)
                continue;
            Storage entry = new Storage();
            // The first number is the id. A later line with the same id replaces the entry, and a
            // zero or missing width or count leaves that attribute null.
            int[] values = parseInts(line);
            if (values.length > 1 && values[1] > 0)
                entry.frameWidth = new Integer(values[1]);
            if (values.length > 2 && values[2] > 0)
                entry.frameCount = new Integer(values[2]);
            entries.put(new Integer(values[0]), entry);
        }
    }

    // The comma-separated numbers of a line; an empty field is 0
    static int[] parseInts(String line)
    {
        // One field more than commas, e.g. "12,,3" gives {12, 0, 3}; a non-numeric field throws
        // NumberFormatException.
        int count = 1;
        for (int p = line.indexOf(','); p >= 0; p = line.indexOf(',', p + 1))
            count++;
        int[] values = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++)
        {
            int end = line.indexOf(',', start);
            if (end == -1)
                end = line.length();
            String value = line.substring(start, end).trim();
            if (value.length() > 0)
                values[i] = Integer.parseInt(value);
            start = end + 1;
        }
        return values;
    }

    public static Storage findEntry(int id)
    {
        return (Storage)entries.get(new Integer(id));
    }

    public static byte[] loadBytes(String path)
    {
        try
        {
            // The path's class is String, so an absolute path resolves from the jar root.
            InputStream in = path.getClass().getResourceAsStream(path);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch (java.io.IOException e)
        {
            // A missing or unreadable resource yields null, not an exception.
            return null;
        }
    }

    // Drops what the least recently used entry holds
    public static void freeMemory()
    {
        // Drops at most one entry per call.
        purgeUnused();
        System.gc();
    }

    public static int purgeUnused()
    {
        Storage oldest = null;
        for (Enumeration e = entries.elements(); e.hasMoreElements();)
        {
            Storage entry = (Storage)e.nextElement();
            // Cached entries and entries holding nothing are never candidates.
            if (entry.cached || (entry.resource == null && entry.bytes == null && entry.strings == null && entry.image == null))
                continue;
            // The lowest lastAccess is the least recently used; on a tie the first in enumeration
            // order stays chosen.
            if (oldest == null || entry.lastAccess < oldest.lastAccess)
                oldest = entry;
        }
        if (oldest == null)
            return 0;
        // A player is closed before its reference is dropped.
        if (oldest.resource instanceof Player)
            ((Player)oldest.resource).close();
        oldest.resource = null;
        oldest.bytes = null;
        oldest.strings = null;
        oldest.image = null;
        oldest.type = 0;
        oldest.released = true;
        // 1 if an entry was dropped, 0 if none qualified.
        return 1;
    }

    // Closes the cached player of a sound
    public static boolean closePlayer(int id)
    {
        Storage entry = findEntry(id);
        // False for unknown ids and entries not holding a Player.
        if (entry == null || !(entry.resource instanceof Player))
            return false;
        ((Player)entry.resource).close();
        entry.resource = null;
        entry.released = true;
        return true;
    }

    // A cached entry is kept when memory is freed
    public static void setCached(int id, boolean cached)
    {
        Storage entry = findEntry(id);
        if (entry != null)
            entry.cached = cached;
    }

    public static void release(int id)
    {
        Storage entry = findEntry(id);
        if (entry != null)
            entry.bytes = null;
    }
}
