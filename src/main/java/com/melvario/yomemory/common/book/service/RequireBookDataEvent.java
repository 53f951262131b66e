package com.melvario.yomemory.common.book.service;

/**
 * Sticky event that asks the book list for its book data again; BookUtils drops it with the other
 * sticky book events.
 */
public class RequireBookDataEvent {
}
