/*
 * Loads a resource's image on its first request, keeps it in the resource cache's entry, and gives
 * each lookup a value from a shared access counter. getAttribute reads the frame data from that
 * same entry.
 */
import javax.microedition.lcdui.Image;

// Raw images and their attributes, kept in the resource cache's entries
final class Resources
{
    public static Image getImage(int id)
    {
        ResourceCache.Storage entry = ResourceCache.findEntry(id);
        if (entry == null)
            return null;
        // Each call takes the next counter value, so a larger lastAccess means a more recent use.
        entry.lastAccess = ResourceCache.accessCounter++;
        if (entry.image == null)
        {
            try
            {
                entry.image = Image.createImage("/" + id);
            }
            catch (Exception e)
            {
                // A failed load leaves image unset, so the next call tries again.
                return null;
            }
        }
        return entry.image;
    }

    // key 1: frame width, key 2: frame count
    public static Object getAttribute(int id, int key)
    {
        ResourceCache.Storage entry = ResourceCache.findEntry(id);
        if (entry == null)
            return null;
        return key == 1 ? entry.frameWidth : key == 2 ? entry.frameCount : null;
    }
}
