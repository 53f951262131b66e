package com.melvario.yomemory.v4.book.rating;

import com.melvario.yomemory.common.book.context.VersionedConfig;

import java.io.Serializable;

/**
 * Versioned wrapper around RatingConfig; its book version is checked on load.
 */
public class RatingConfigHolder extends VersionedConfig<RatingConfig> implements Serializable {
}
