// One row of a drop table: a pickup kind and its chance in percent
final class SpawnRecord
{
    public int kind;
    public int weight;
}
