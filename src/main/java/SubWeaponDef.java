// How one sub-weapon is thrown (see Projectile's constructor for what each value does)
final class SubWeaponDef
{
    /**
     * Every field starts at zero or false until whoever builds the def sets it.
     */
    public int imageId;
    public int damagePercent;
    public boolean destroyOnHit;
    public int speedX;
    public int speedY;
    public boolean straight;
    public int lifetime;
    public boolean tinted;
    public int tintColor;
    public int kind;
    public boolean persistent;
    public int mpCost;
    public int power;
}
