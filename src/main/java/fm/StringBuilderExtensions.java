/*
 * Appends the value's text to the builder; a null value appends nothing.
 */
package fm;

/**
 * C# StringBuilder.Append.
 */
public class StringBuilderExtensions
{
    public static void append(StringBuilder builder, Object value)
    {
        builder.append(value == null ? "" : value.toString());
    }
}
