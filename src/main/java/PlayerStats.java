/**
 * Plain holder for a character's numbers: hit and magic points with their maxima, level,
 * attributes, gold, score and positions.
 */
final class PlayerStats
{
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int level;
    public int experience;
    public int strength;
    public int vitality;
    public int defense;
    public int intelligence;
    public int attack;
    public int damageReduction;
    public int gold;
    public long score;
    public int checkpointX;
    public int checkpointY;
    public int savedX;
    public int savedY;
}
