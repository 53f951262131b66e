/*
 * Holds the tag picker's state for one book: which class codes the URI allows, the classes on
 * show, recent objects overall and per class, full object lists per class, and a lookup from
 * descriptor back to object. TagPickPage fills these through the package-private setters while
 * loading. Each setter that stores objects also indexes them in objectMap, so that findObject can
 * turn a selected descriptor into its object when the result is built. The constructor reads the
 * types and owner query parameters only when the base class has resolved the book.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookItemDescriptor.BookItemDescriptorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class TagPickModel extends AbstractBookModel<BookItemDescriptor> {

    /**
     * Query parameter keys read by the constructor. The types parameter is a comma-separated list
     * of class codes.
     */
    public static final String ACCEPT_TYPES = "types";
    public static final String OWNER_URL = "owner";

    /**
     * Full object lists per class, filled by loadClazzObjects. A class with no entry either has
     * not been loaded yet or its load failed.
     */
    private final Map<YoClass, List<DynamicObject>> clazzObjects = new HashMap<>();
    private final TagTypeFilter option;
    @Nullable
    private final String ownerUrl;
    @Nullable
    private String name = null;
    @NonNull
    private List<YoClass> tagClazz = new ArrayList<>();
    @NonNull
    private List<DynamicObject> historyObjects = new ArrayList<>();
    @NonNull
    private Map<YoClass, List<DynamicObject>> historyMap = new HashMap<>();
    /**
     * Reverse lookup from a descriptor to its object, fed by putHistory, setHistoryObjects and
     * setClazzObjects. Entries are only ever added, so a descriptor still resolves after its list
     * has been replaced.
     */
    private Map<BookItemDescriptor, DynamicObject> objectMap = new HashMap<>();

    public TagPickModel(@Nullable Uri uri) {
        super(uri);
        String types[] = null;
        String owner = null;
        // Starts as INVALID, so a null URI ends with an INVALID model even if the base class set a
        // different status.
        Model.LoadState state = Model.LoadState.INVALID;
        if (Model.LoadState.INVALID != getStatus() && null != uri) {
            try {
                final String acceptsType = uri.getQueryParameter(ACCEPT_TYPES);
                if (!ObjectUtils.isEmpty(acceptsType)) {
                    // With types=a,b the filter gets {a, b}. A missing or empty parameter leaves
                    // types null, and the filter then accepts every class.
                    types = acceptsType.split(",");
                }
                state = Model.LoadState.NEED_LOAD;
            } catch (Exception e) {
                LogUtil.error("TagPickModel", "model init failed, uri=" + uri, e);
                state = Model.LoadState.LOAD_FAILED_LOCAL;
            }
            // Read after the try, whatever the try's outcome.
            owner = uri.getQueryParameter(OWNER_URL);
        }
        // Built in every case. When the book was not resolved, the filter carries DEFAULT_ID and
        // accepts all classes.
        option = new TagTypeFilter(getBookId(), types);
        ownerUrl = owner;
        setStatus(state);
    }

    public TagTypeFilter getOption() {
        return option;
    }

    @Override
    @Nullable
    protected BookItemDescriptor parseItem(@NonNull String item) {
        return parseObjectKey(item);
    }

    @Nullable
    protected BookItemDescriptor parseObjectKey(@NonNull String item) {
        return BookItemDescriptorFactory.parseDescriptorUrl(item);
    }

    @Nullable
    public String getOwnerUrl() {
        return ownerUrl;
    }

    public boolean acceptsType(@NonNull String clazzCode) {
        return option.accepts(clazzCode);
    }

    @NonNull
    public List<YoClass> getTagClazz() {
        return tagClazz;
    }

    /**
     * Replaces the class list and signals the change through the base model.
     */
    void setTagClazz(@NonNull List<YoClass> tagClazz) {
        this.tagClazz = tagClazz;
        super.markChanged(-1);
    }

    /* pkg */ void putHistory(@NonNull YoClass clazz, @NonNull List<DynamicObject> objects) {
        historyMap.put(clazz, objects);
        for (DynamicObject object : objects) {
            objectMap.put(BookItemDescriptorFactory.newDescriptorFromIds(getBookId(), object), object);
        }
    }

    @NonNull
    public List<DynamicObject> getHistoryObjects() {
        return historyObjects;
    }

    /* pkg */ void setHistoryObjects(@NonNull List<DynamicObject> historyObjects) {
        this.historyObjects = historyObjects;
        for (DynamicObject object : historyObjects) {
            objectMap.put(BookItemDescriptorFactory.newDescriptorFromIds(getBookId(), object), object);
        }
    }

    /* pkg */ @Nullable
    DynamicObject findObject(@NonNull BookItemDescriptor descriptor) {
        return objectMap.get(descriptor);
    }

    /* pkg */ List<DynamicObject> getClazzObjects(@NonNull YoClass clazz) {
        return clazzObjects.get(clazz);
    }

    /* pkg */ void setClazzObjects(YoClass clazz, List<DynamicObject> objects) {
        // Removing first means a null list clears the class, so getClazzObjects then returns null
        // for it.
        clazzObjects.remove(clazz);
        if (null != objects) {
            clazzObjects.put(clazz, objects);
            for (DynamicObject object : objects) {
                objectMap.put(BookItemDescriptorFactory.newDescriptorFromIds(getBookId(), object), object);
            }
        }
    }
}
