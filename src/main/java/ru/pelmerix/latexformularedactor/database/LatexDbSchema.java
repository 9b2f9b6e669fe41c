/*
 * Holds the formulas table name and its four column names as string constants, so database code
 * can share one spelling of each.
 */
package ru.pelmerix.latexformularedactor.database;

public class LatexDbSchema {
    public static class TableFormulas{
        public static final String NAME = "formulas";

        public static class Cols{
            public static final String ID = "uuid";
            public static final String LATEX = "latex";
            public static final String DATE_EDIT = "date_edit";
            public static final String DATE_CREATED = "date_created";

        }
    }
}
