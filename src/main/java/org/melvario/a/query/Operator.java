/*
 * Maps each comparison to the SQL text placed between column and value; only LIKE carries
 * surrounding spaces, since a keyword would otherwise run into the column name and the value.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;

public enum Operator
{
    EQUAL("="),
    NOT_EQUAL("!="),
    LARGER(">"),
    LARGER_OR_EQUAL(">="),
    SMALLER("<"),
    SMALLER_OR_EQUAL("<="),
    LIKE(" like ");

    final String operator;

    Operator(@NonNull String operator)
    {
        this.operator = operator;
    }
}
