package utilities;

/**
 * SQL Server quoting helpers: identifiers in square brackets with "]" doubled, and escapes for
 * text that is placed inside a string literal or a bcp command line.
 */
public class StringUtils {

    /** Brackets one identifier: a]b becomes [a]]b]. */
    public static String MSSQLStyleEscapeSquareBracket(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }

    /** Brackets each dot-separated part: dbo.orders becomes [dbo].[orders]. */
    public static String MSSQLStyleQuery(String name) {
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("\\.")) {
            if (sb.length() > 0)
                sb.append(".");
            sb.append(MSSQLStyleEscapeSquareBracket(part));
        }
        return sb.toString();
    }

    /** Brackets an identifier that is itself placed inside a quoted OPENQUERY text. */
    public static String MSSQLStyleEscapeAll(String name) {
        return MSSQLStyleOpenQueryAndCompare(MSSQLStyleEscapeSquareBracket(name));
    }

    /** Doubles single quotes so the text can stand inside N'...'. */
    public static String MSSQLStyleOpenQueryAndCompare(String text) {
        return text.replace("'", "''");
    }

    /** Brackets an identifier for a query passed to bcp inside double quotes. */
    public static String escapeCharBCP(String name) {
        return MSSQLStyleEscapeSquareBracket(name).replace("\"", "\\\"");
    }
}
