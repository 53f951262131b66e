/*
 * Serializable holder that binds the shared rating config container to this scheme type.
 */
package com.melvario.yomemory.v4.book.rating;

import java.io.Serializable;

public class RatingConfigHolder extends com.melvario.yomemory.common.book.context.RatingConfig<RatingConfig> implements Serializable {
}
