/*
 * Turns a Uri into a tag-pick request by reading its "clazz" query parameter as the class code.
 * The status becomes INVALID when the Uri is null or the parameter is empty, and stays NEED_LOAD
 * only when a code was found. A display name and a list of objects are filled in later through
 * setters.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookItemDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public class TagPickRequest extends AbstractBookModel<BookItemDescriptor> {
    public static final String CLASS_PARAM = "clazz";
    @NonNull
    private final String clazzCode;
    @NonNull
    private final List<DynamicObject> objects = new ArrayList<>();
    @Nullable
    private String name = null;
    private YoClass clazz;

    @Nullable
    @Override
    protected BookItemDescriptor parseItem(@NonNull String value) {
        return parseDescriptor(value);
    }

    public TagPickRequest(@Nullable Uri uri) {
        super(uri);
        // If the base constructor already chose a status other than NEED_LOAD, the Uri is not read
        // and the code stays empty.
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            clazzCode = "";
            return;
        }
        if (null == uri) {
            setStatus(Model.LoadState.INVALID);
            clazzCode = "";
            return;
        }
        // 检查是否有code参数
        String codeString = uri.getQueryParameter(CLASS_PARAM);
        if (ObjectUtils.isEmpty(codeString)) {
            setStatus(Model.LoadState.INVALID);
            clazzCode = "";
            return;
        }
        // Example: a query of clazz=abc gives clazzCode "abc" and keeps status NEED_LOAD.
        clazzCode = codeString;
        setStatus(Model.LoadState.NEED_LOAD);
    }

    @Nullable
    protected BookItemDescriptor parseDescriptor(@NonNull String value) {
        return BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl(value);
    }

    void setName(@Nullable String name) {
        this.name = name;
        // Setting the name also reports the model as changed.
        super.markChanged(-1);
    }

    @Nullable
    public String getName() {
        return name;
    }

    @NonNull
    public String getClazzCode() {
        return clazzCode;
    }

    @NonNull
    public List<DynamicObject> getObjects() {
        return objects;
    }

    public void setObjects(@Nullable List<DynamicObject> objects) {
        // The list is replaced, not merged; passing null leaves it empty.
        this.objects.clear();
        if (null == objects) {
            return;
        }
        this.objects.addAll(objects);
    }

}
