/*
 * Abstract Statement with no members of its own, extended by SelectBase.
 */
package org.melvario.a.query;

public abstract class QueryContextBase extends Statement {
}
