package org.melvario.g.time;

import java.io.Serializable;

import org.melvario.model.Range;
import org.melvario.number.LongOps;

/**
 * time range between a start and a finish
 */
public class TimeSpan extends Range<Long> implements Serializable {

  /**
   * singleton empty time span
   */
  public static final TimeSpan NULL = new TimeSpan(0L, 0L);

  public TimeSpan(long start, long finish) {
    // Start is not checked against finish here, so a span with finish before start is accepted.
    super(start, finish, 3, new LongOps());
  }

  public Long getStart() {
    return getMin();
  }

  public Long getEnd() {
    return getMax();
  }
}
