/**
 * Lets a screen switch screens, fetch shared objects by name, or exit.
 */
interface Navigator
{
    void gotoScreen(String name);

    Object getResource(String name);

    void exit();

    void endOverlay();
}
