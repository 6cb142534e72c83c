/**
 * Prints a message to standard output with no line break.
 */
final class Logger
{
    public static void log(String message)
    {
        System.out.print(message);
    }
}
