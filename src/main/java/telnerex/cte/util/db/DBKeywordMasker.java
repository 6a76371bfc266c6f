/*
 * Decides whether an identifier collides with an SQL reserved word and, if so, prefixes it so it
 * can be used as a database name, then strips that prefix again on the way back. A single static
 * keyword set and a single static prefix are shared by every caller, so setPrefix, addMandatedKey
 * and addSkipKey change all later masking and unmasking in the process. Matching ignores case,
 * while the returned text keeps the caller's original case.
 */
package telnerex.cte.util.db;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only static state and static methods, so no instance is ever needed.
 */
public final class DBKeywordMasker {
    /**
     * Prefix that maskKeyword prepends and unmaskKeyword strips; if it changes after names were
     * masked, those names no longer start with the current prefix and unmaskKeyword returns them
     * unchanged.
     */
    private static String prefix = "DFLT_";
    /**
     * Reserved words are upper-cased once at class load so lookups can compare against the
     * upper-cased input, for example "Current_Date" is stored as "CURRENT_DATE"; list order has no
     * effect and repeats collapse into one entry.
     */
    private static final Set<String> SQL_KEYWORDS = Arrays.asList("Add",
            "All",
            "Allocate",
            "Alter",
            "And",
            "Any",
            "Are",
            "Array",
            "As",
            "Asensitive",
            "Asymmetric",
            "At",
            "Atomic",
            "Authorization",
            "Begin",
            "Between",
            "Bigint",
            "Binary",
            "Blob",
            "Boolean",
            "Both",
            "By",
            "Call",
            "Called",
            "Cascaded",
            "Case",
            "Cast",
            "Char",
            "Character",
            "Check",
            "Clob",
            "Close",
            "Collate",
            "Column",
            "Commit",
            "Condition",
            "Connect",
            "Constraint",
            "Continue",
            "Corresponding",
            "Create",
            "Cross",
            "Cube",
            "Current",
            "Current_Date",
            "Current_Default_Transform_Group",
            "Current_Path",
            "Current_Role",
            "Current_Time",
            "Current_Timestamp",
            "Current_Transform_Group_For_Type",
            "Current_User",
            "Cursor",
            "Cycle",
            "Date",
            "Day",
            "Deallocate",
            "Dec",
            "Decimal",
            "Declare",
            "Default",
            "Delete",
            "Deref",
            "Describe",
            "Deterministic",
            "Disconnect",
            "Distinct",
            "Do",
            "Double",
            "Drop",
            "Dynamic",
            "Each",
            "Element",
            "Else",
            "Elseif",
            "End",
            "Escape",
            "Except",
            "Exec",
            "Execute",
            "Exists",
            "Exit",
            "External",
            "False",
            "Fetch",
            "Filter",
            "Float",
            "For",
            "Foreign",
            "Free",
            "From",
            "Full",
            "Function",
            "Get",
            "Global",
            "Grant",
            "Group",
            "Grouping",
            "Handler",
            "Having",
            "Hold",
            "Hour",
            "Identity",
            "If",
            "Immediate",
            "In",
            "Indicator",
            "Inner",
            "Inout",
            "Input",
            "Insensitive",
            "Insert",
            "Int",
            "Integer",
            "Intersect",
            "Interval",
            "Into",
            "Is",
            "Iterate",
            "Join",
            "Language",
            "Large",
            "Lateral",
            "Leading",
            "Leave",
            "Left",
            "Like",
            "Local",
            "Localtime",
            "Localtimestamp",
            "Loop",
            "Match",
            "Member",
            "Merge",
            "Method",
            "Minute",
            "Modifies",
            "Module",
            "Month",
            "Multiset",
            "National",
            "Natural",
            "Nchar",
            "Nclob",
            "New",
            "No",
            "None",
            "Not",
            "Null",
            "Numeric",
            "Of",
            "Old",
            "On",
            "Only",
            "Open",
            "Or",
            "Order",
            "Out",
            "Outer",
            "Output",
            "Over",
            "Overlaps",
            "Parameter",
            "Partition",
            "Precision",
            "Prepare",
            "Primary",
            "Procedure",
            "Range",
            "Reads",
            "Real",
            "Recursive",
            "Ref",
            "References",
            "Referencing",
            "Release",
            "Repeat",
            "Resignal",
            "Result",
            "Return",
            "Returns",
            "Revoke",
            "Right",
            "Rollback",
            "Rollup",
            "Row",
            "Rows",
            "Savepoint",
            "Scope",
            "Scroll",
            "Search",
            "Second",
            "Select",
            "Sensitive",
            "Session_User",
            "Set",
            "Signal",
            "Similar",
            "Smallint",
            "Some",
            "Specific",
            "Specifictype",
            "Sql",
            "Sqlexception",
            "Sqlstate",
            "Sqlwarning",
            "Start",
            "Static",
            "Submultiset",
            "Symmetric",
            "System",
            "System_User",
            "Table",
            "Tablesample",
            "Then",
            "Time",
            "Timestamp",
            "Timezone_Hour",
            "Timezone_Minute",
            "To",
            "Trailing",
            "Translation",
            "Treat",
            "Trigger",
            "True",
            "Undo",
            "Union",
            "Unique",
            "Unknown",
            "Unnest",
            "Until",
            "Update",
            "User",
            "Using",
            "Value",
            "Values",
            "Varchar",
            "Varying",
            "When",
            "Whenever",
            "Where",
            "While",
            "Window",
            "With",
            "Within",
            "Without",
            "Year"
    ).stream().map(String::toUpperCase).collect(Collectors.toSet());

    public static String getPrefix() {
        return prefix;
    }

    /**
     * Takes effect for every later call; a null prefix makes both maskKeyword and unmaskKeyword
     * throw NullPointerException.
     */
    public static void setPrefix(String prefix) {
        DBKeywordMasker.prefix = prefix;
    }

    /**
     * Returns the prefix plus the unchanged input when its upper-cased form is in the keyword set,
     * so "select" becomes "DFLT_select" with the default prefix, and returns any other string,
     * such as "customer", as it is.
     */
    public static String maskKeyword(String s) {
        // Checked first so a null prefix fails here even when the input is not a keyword and the
        // prefix would otherwise never be used.
        Objects.requireNonNull(prefix);
        Objects.requireNonNull(s);

        if (SQL_KEYWORDS.contains(s.toUpperCase())) {
            return prefix + s;
        }

        return s;
    }

    /**
     * Strips the current prefix from any string that starts with it, whether or not the rest is a
     * keyword, so "DFLT_select" gives back "select"; the prefix test is case-sensitive, unlike the
     * keyword lookup.
     */
    public static String unmaskKeyword(String s) {
        Objects.requireNonNull(prefix);
        Objects.requireNonNull(s);

        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    /**
     * Makes an extra word count as a keyword for all later maskKeyword calls, upper-cased to match
     * how the set is stored.
     */
    public static void addMandatedKey(String s) {
        SQL_KEYWORDS.add(s.toUpperCase());
    }

    /**
     * Removes the upper-cased word from the shared set, so addSkipKey("user") lets "User" pass
     * through maskKeyword unchanged; removing a word not in the set has no effect.
     */
    public static void addSkipKey(String s) {
        SQL_KEYWORDS.remove(s.toUpperCase());
    }

}
