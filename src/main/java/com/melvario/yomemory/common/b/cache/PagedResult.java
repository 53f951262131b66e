/*
 * Holds one page of serializable items with the page's begin and end positions and an overall
 * total. All constructors end in the four-argument one, which swaps a null list for an empty one,
 * so getData never returns null.
 */
package com.melvario.yomemory.common.b.cache;

import org.melvario.net.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PagedResult<T extends Serializable> extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<T> data;
    private final long begin;
    private final long end;
    private final long total;

    public PagedResult(T[] data) {
        this(data == null ? new ArrayList<T>() : Arrays.asList(data));
    }

    public PagedResult(List<T> data) {
        // A whole list counts as a single page. For three items, total is 3, begin is 0 and end is
        // 3. A null list counts as zero items.
        this(data, data == null ? 0 : data.size(), 0L, data == null ? 0 : data.size());
    }

    public PagedResult(List<T> data, long total, long begin, long end) {
        this.data = data == null ? new ArrayList<T>() : data;
        this.total = total;
        this.begin = begin;
        this.end = end;
    }

    public List<T> getData() {
        return data;
    }
}
