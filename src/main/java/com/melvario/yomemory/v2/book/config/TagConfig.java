/*
 * Binds the common rating configuration base to the v2 RatingConfig, adding nothing.
 */
package com.melvario.yomemory.v2.book.config;

import com.melvario.yomemory.v2.book.rating.RatingConfig;

import java.io.Serializable;

public class TagConfig extends com.melvario.yomemory.common.book.context.RatingConfig<RatingConfig> implements Serializable {
}
