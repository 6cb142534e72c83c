/**
 * Holds a name and a score; the second constructor copies another entry's fields.
 */
final class HighscoreEntry
{
    public String name;
    public long score;

    public HighscoreEntry(String name, long score)
    {
        this.name = name;
        this.score = score;
    }

    public HighscoreEntry(HighscoreEntry copy)
    {
        this(copy.name, copy.score);
    }
}
