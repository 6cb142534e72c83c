/*
 * Holds the game in progress and turns it into bytes and back with Java's data streams. toBytes
 * and load must use one field order: name, mode, level, checkpoint, bonus flag, the six flag
 * arrays, 21 item counts, the selection and facing fields, 17 stat ints, then the score. Flag
 * arrays are written one boolean per element with no length, so load reads as many values as each
 * array already has. reset sets a new game's values, and the constructor calls it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Record 0: the game in progress
final class SaveData
{
    public String playerName;
    // 0 normal, 1 hard
    public int saveMode;
    // 1-based
    public int currentLevel;
    // the door kind the player enters at, -1 for none
    public int checkpoint;
    public boolean bonusEnabled;
    public boolean[] bossKilled = new boolean[5];
    public boolean[] cutsceneSeen = new boolean[12];
    public boolean[] weaponUnlocked = new boolean[10];
    public boolean[] subWeaponUnlocked = new boolean[9];
    // unique pickups already taken, by pickup kind
    public boolean[] defeated = new boolean[39];
    // 0 special attack, 1 slide, 2 double jump
    public boolean[] abilities = new boolean[3];
    /**
     * Set to -1 for every item by reset.
     */
    public int[] savedItemCounts = new int[21];
    public int characterIndex;
    public int selectedSlot;
    public int itemSlot;
    public int selectedItem;
    public boolean facingRight;
    public PlayerStats stats = new PlayerStats();

    public SaveData()
    {
        reset();
    }

    public final void reset()
    {
        playerName = "A";
        saveMode = 0;
        currentLevel = 1;
        checkpoint = -1;
        bonusEnabled = false;
        // The flag arrays are replaced with new ones, but savedItemCounts is refilled in place
        // below.
        bossKilled = new boolean[5];
        cutsceneSeen = new boolean[12];
        weaponUnlocked = new boolean[10];
        subWeaponUnlocked = new boolean[9];
        // Only the first sub-weapon starts unlocked.
        subWeaponUnlocked[0] = true;
        defeated = new boolean[39];
        abilities = new boolean[3];
        for (int i = 0; i < 21; i++)
            savedItemCounts[i] = -1;
        characterIndex = 0;
        selectedSlot = 0;
        itemSlot = 0;
        selectedItem = -1;
        facingRight = true;
        stats = new PlayerStats();
        stats.strength = 10;
        stats.vitality = 10;
        stats.defense = 10;
        stats.intelligence = 10;
        // With the attributes at 10, hp and maxHp start at 90 and mp and maxMp at 30.
        stats.hp = stats.maxHp = stats.vitality * 9;
        stats.mp = stats.maxMp = stats.intelligence * 3;
    }

    public final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(playerName);
        out.writeInt(saveMode);
        out.writeInt(currentLevel);
        out.writeInt(checkpoint);
        out.writeBoolean(bonusEnabled);
        writeFlags(out, bossKilled);
        writeFlags(out, cutsceneSeen);
        writeFlags(out, weaponUnlocked);
        writeFlags(out, subWeaponUnlocked);
        writeFlags(out, defeated);
        writeFlags(out, abilities);
        // Always 21 ints, matching the array's length and the loop in load.
        for (int i = 0; i < 21; i++)
            out.writeInt(savedItemCounts[i]);
        out.writeInt(characterIndex);
        out.writeInt(selectedSlot);
        out.writeInt(itemSlot);
        out.writeInt(selectedItem);
        out.writeBoolean(facingRight);
        // statValues fixes the order of these 17 ints, and load's index list relies on that order.
        int[] values = statValues();
        for (int i = 0; i < values.length; i++)
            out.writeInt(values[i]);
        out.writeLong(stats.score);
        return bytes.toByteArray();
    }

    public final void load(byte[] data) throws IOException
    {
        // If the record is shorter than this layout, DataInputStream throws EOFException, which
        // reaches the caller.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        playerName = in.readUTF();
        saveMode = in.readInt();
        currentLevel = in.readInt();
        checkpoint = in.readInt();
        bonusEnabled = in.readBoolean();
        // Each array is filled in place, so its current length decides how many booleans are read.
        readFlags(in, bossKilled);
        readFlags(in, cutsceneSeen);
        readFlags(in, weaponUnlocked);
        readFlags(in, subWeaponUnlocked);
        readFlags(in, defeated);
        readFlags(in, abilities);
        for (int i = 0; i < 21; i++)
            savedItemCounts[i] = in.readInt();
        characterIndex = in.readInt();
        selectedSlot = in.readInt();
        itemSlot = in.readInt();
        selectedItem = in.readInt();
        facingRight = in.readBoolean();
        // 17 is the length of statValues, and indices 0 to 16 below must follow its order.
        int[] values = new int[17];
        for (int i = 0; i < values.length; i++)
            values[i] = in.readInt();
        // The values go into the existing stats object and do not replace it.
        PlayerStats s = stats;
        s.hp = values[0]; s.maxHp = values[1]; s.mp = values[2]; s.maxMp = values[3];
        s.level = values[4]; s.experience = values[5]; s.strength = values[6]; s.vitality = values[7];
        s.defense = values[8]; s.intelligence = values[9]; s.attack = values[10]; s.damageReduction = values[11];
        s.gold = values[12]; s.checkpointX = values[13]; s.checkpointY = values[14]; s.savedX = values[15];
        s.savedY = values[16];
        s.score = in.readLong();
    }

    private int[] statValues()
    {
        PlayerStats s = stats;
        return new int[] { s.hp, s.maxHp, s.mp, s.maxMp, s.level, s.experience, s.strength, s.vitality,
                s.defense, s.intelligence, s.attack, s.damageReduction, s.gold, s.checkpointX, s.checkpointY,
                s.savedX, s.savedY };
    }

    /**
     * One byte per flag, with no count written.
     */
    private static void writeFlags(DataOutputStream out, boolean[] flags) throws IOException
    {
        for (int i = 0; i < flags.length; i++)
            out.writeBoolean(flags[i]);
    }

    private static void readFlags(DataInputStream in, boolean[] flags) throws IOException
    {
        for (int i = 0; i < flags.length; i++)
            flags[i] = in.readBoolean();
    }
}
