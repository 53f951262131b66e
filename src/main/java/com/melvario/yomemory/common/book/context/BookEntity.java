package com.melvario.yomemory.common.book.context;

import org.melvario.model.Consumer;

/**
 * interface for book entity
 */
public interface BookEntity extends Consumer {
}
