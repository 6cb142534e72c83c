/*
 * Writes and reads the preferences record as three ints followed by ten name and score pairs. Load
 * must read in the same order that toBytes writes, so any change to one must go to the other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Record 1: what outlives a game
final class Prefs
{
    // 0 never played, 1 a game started, 2 the game beaten, 3 beaten on hard
    public int progress;
    public int musicSet;
    public int playMode = 1;
    // 0-4 normal, 5-9 hard
    public HighscoreEntry[] highscores = new HighscoreEntry[10];

    public Prefs()
    {
        // Default scores repeat in both tables: 10000, 8000, 6000, 4000, 2000.
        for (int i = 0; i < 10; i++)
            highscores[i] = new HighscoreEntry("AAA", 10000 - (i % 5) * 2000);
    }

    public final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(progress);
        out.writeInt(musicSet);
        out.writeInt(playMode);
        for (int i = 0; i < 10; i++)
        {
            out.writeUTF(highscores[i].name);
            out.writeLong(highscores[i].score);
        }
        return bytes.toByteArray();
    }

    /**
     * Fields are overwritten as they are read, so data that is too short throws EOFException and
     * leaves them partly loaded.
     */
    public final void load(byte[] data) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        progress = in.readInt();
        musicSet = in.readInt();
        playMode = in.readInt();
        for (int i = 0; i < 10; i++)
            highscores[i] = new HighscoreEntry(in.readUTF(), in.readLong());
    }
}
