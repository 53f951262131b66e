/*
 * Book error with no id or message; gid falls back to TypedItem.DEFAULT_ID through BookException's
 * no-argument constructor.
 */
package com.melvario.yomemory.common.book.exception;

public class BookStateException extends BookException {
}
