// The player's weapon: its sprite, hit boxes of the five attack frames and combo style
final class CharacterData
{
    public int weaponType;
    public int comboStyle;
    public int speedPercent;
    public int weaponWidth;
    public int weaponHeight;
    /**
     * The five arrays hold one entry for each attack frame, indexes 0 to 4.
     */
    public int[] offsetX = new int[5];
    public int[] offsetY = new int[5];
    public int[] hitWidth = new int[5];
    public int[] hitHeight = new int[5];
    public int imageId;
    public int attackBonus;
}
