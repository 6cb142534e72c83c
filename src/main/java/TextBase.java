/**
 * An abstract base with no members of its own.
 */
abstract class TextBase
{
}
