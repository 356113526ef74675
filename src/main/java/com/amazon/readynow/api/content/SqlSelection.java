/*
 * Builds a WHERE-style selection string and its argument list together, so the i-th "?" lines up
 * with the i-th parameter as long as each clause has as many placeholders as it has parameters.
 * Each append wraps its clause in parentheses and joins it to the earlier ones with AND.
 */
package com.amazon.readynow.api.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a selection of AND-joined clauses, each with "?" placeholders, and its parameters in the
 * same order. An empty selection selects every row.
 */
public class SqlSelection {

    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mParameters = new ArrayList<String>();

    public void appendClause(String clause, Object... parameters) {
        append(clause, parameters);
    }

    /** Adds one clause per parameter, joined with OR: a row matches any of the parameters. */
    public void appendOrGroupClause(String clause, Object[] parameters) {
        appendGroup(clause, " OR ", parameters);
    }

    /** Adds one clause per parameter, joined with AND: a row matches all of them. */
    public void appendAndGroupClause(String clause, Object[] parameters) {
        appendGroup(clause, " AND ", parameters);
    }

    /**
     * With clause "state = ?" and parameters {2, 7}, the OR form builds "state = ? OR state = ?";
     * an empty array adds neither text nor parameters.
     */
    private void appendGroup(String clause, String join, Object[] parameters) {
        StringBuilder group = new StringBuilder();
        for (int i = 0; i < parameters.length; i++) {
            group.append(i == 0 ? "" : join).append(clause);
        }
        if (parameters.length > 0) {
            append(group.toString(), parameters);
        }
    }

    private void append(String clause, Object[] parameters) {
        // Example: after that group, appendClause("user_id = ?", 10) gives "(state = ? OR state =
        // ?) AND (user_id = ?)" with the parameters "2", "7" and "10".
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append('(').append(clause).append(')');
        for (Object parameter : parameters) {
            // String.valueOf turns a null parameter into the text "null", not into SQL NULL.
            mParameters.add(String.valueOf(parameter));
        }
    }

    public String getSelection() {
        return mSelection.toString();
    }

    public String[] getParameters() {
        return mParameters.toArray(new String[mParameters.size()]);
    }
}
