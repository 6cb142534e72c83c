// The area of the map that starts a cutscene
final class Marker
{
    public Rect bounds = new Rect();
    public int type;
}
