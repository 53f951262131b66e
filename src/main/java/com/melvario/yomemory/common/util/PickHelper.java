/*
 * Launches the picker that fits an attribute's expected type: an enum dialog, a file picker, a
 * date or date-time dialog, or the object pick activity opened through TagUtils. Every launcher
 * returns a TypeDescriptor that tells the caller what kind of value will come back under
 * requestCode, or null when nothing was launched. pickFromTypes narrows a list of allowed types
 * and usually hands a single type on to pickByAttribute. File picks go through startFilePick, then
 * startFilePickWithDir, then createFilePickIntent, which encodes the options into the data URI of
 * an ACTION_PICK intent.
 */
package com.melvario.yomemory.common.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.ui.pick.FilePickModel;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.common.ui.pick.PickModel;

import java.util.List;

import org.melvario.model.AttributeHelper;
import org.melvario.model.ClassManager;
import org.melvario.model.MutableObject;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.mvc.FragmentController;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

/**
 * 启动各类选择界面的辅助方法
 */
public class PickHelper {

    /**
     * Shows an EnumPickDialog for the first type limit only. It returns null without showing
     * anything when ctrl has no host activity, when the list is empty, or when the book's root
     * node has no enum with that qualified name; otherwise it returns DYNAMIC_CLASS. The dialog
     * addresses its result to ctrl under requestCode.
     */
    public static <CTRL extends FragmentController & BookScreen>
    TypeDescriptor showEnumPicker(@NonNull List<AttributeHelper.TypeLimit> expectQname,
                                  @NonNull CTRL ctrl, @Nullable String value, int requestCode) {
        // This is checked first, so a controller with no activity never touches the book or the
        // fragment manager.
        if (ctrl.getHostActivity() == null) {
            return null;
        }
        // Later entries in the list are ignored by this method.
        final AttributeHelper.TypeLimit type = CollectionUtils.isEmpty(expectQname) ?
                null : expectQname.get(0);
        if (type == null) {
            return null;
        }
        final String qname = type.type;
        @NonNull final BookScreen screen = ctrl;
        // The found enum is only checked for existence; the dialog receives the qualified name,
        // not this object.
        final Object descriptor =
                screen.getBook().getRootNode().findEnum(qname);
        if (descriptor == null) {
            return null;
        }
        final EnumPickDialog dialog = new EnumPickDialog();
        final Bundle args = new Bundle();
        // Only plain values go into the Bundle (book sequence, previous value, type name), so the
        // dialog can be rebuilt from its arguments.
        args.putLong("book", screen.getBook().getBook().getSequence());
        args.putString("old_value", value);
        args.putString("type", qname);
        dialog.setArguments(args);
        // Target fragment plus requestCode are what link the dialog's answer back to ctrl.
        dialog.setTargetFragment(ctrl, requestCode);
        dialog.show(ctrl.getFragmentManager(), "pickEnum");
        return org.melvario.model.ObjectType.DYNAMIC_CLASS;
    }

    /**
     * Chooses a picker from the allowed types. An empty list opens a generic object pick and
     * forces SINGLE selection, whatever selectionMode says. One type takes the photo or file
     * shortcut when it carries params, and otherwise goes to pickByAttribute. Several types are
     * joined into one comma list for a multi-class pick, e.g. [Person, Place] gives "Person,Place"
     * and returns DYNAMIC_CLASS.
     */
    public static <CTRL extends FragmentController & BookScreen>
    TypeDescriptor pickFromTypes(@Nullable MimeType mimeType,
                                 @NonNull List<AttributeHelper.TypeLimit> expectQname,
                                 @NonNull CTRL ctrl,
                                 @Nullable MutableObject.MutableObjectHolder container,
                                 @Nullable String value,
                                 @NonNull PickMode pickMode,
                                 @NonNull PickModel.SelectionMode selectionMode,
                                 int requestCode) {
        final AttributeHelper.TypeLimit type = CollectionUtils.isEmpty(expectQname) ?
                null : expectQname.get(0);
        // params comes only from the first type and is split on commas, e.g. "a,b" gives ["a",
        // "b"]; it stays null when there is no type or no params string.
        final String[] params = (type == null || type.params == null) ?
                null : type.params.split(",");
        // pickByAttribute receives a null attr here, which sends it down its generic any-object
        // branch.
        if (type == null) {
            return pickByAttribute(null, mimeType, ctrl, container, value, pickMode,
                    PickModel.SelectionMode.SINGLE, requestCode);
        }
        if (1 == expectQname.size()) {
            // The shortcuts need params to be present. A photo ignores their content and always
            // filters on JPEG, while a file uses them as its MIME filter list.
            if (params != null) {
                if (ObjectUtils.equalsLoosely(ObjectType.PHOTO.getCode(), type.type)) {
                    startFilePick(ctrl, ctrl.getString(R.string.doc_edit_AddPhotoFile),
                            requestCode, BookFileType.JPEG.getMimeType());
                    return ObjectType.PHOTO;
                } else if (ObjectUtils.equalsLoosely(ObjectType.FILE.getCode(), type.type)) {
                    // Unlike pickByAttribute, which fixes JPEG and PNG, this branch passes the
                    // type's own params as MIME types.
                    startFilePick(ctrl, ctrl.getString(R.string.doc_edit_AddImageFile),
                            requestCode, params);
                    return ObjectType.FILE;
                }
            }
            // Reached for a type without params, or with params but neither the photo nor the file
            // code.
            return pickByAttribute(type.type, mimeType, ctrl, container, value, pickMode,
                    selectionMode, requestCode);
        }

        // Collects each allowed type name in list order, so the joined filter keeps that order.
        final String[] names = new String[expectQname.size()];
        for (int i = 0, length = expectQname.size(); i < length; i++) {
            names[i] = expectQname.get(i).type;
        }
        final String clazz = ObjectUtils.Joiner.join(",", names);
        // The joined names go straight to the pick activity without being looked up in the book.
        TagUtils.startPickActivity(ctrl, ctrl.getBook().getBook().getSequence(), container, clazz, value,
                selectionMode, pickMode, requestCode);
        return org.melvario.model.ObjectType.DYNAMIC_CLASS;
    }

    /**
     * Resolves attr in a fixed order: empty or "YoObject" gives an any-object pick; a built-in
     * ObjectType code gives a photo or file pick (other codes are unsupported); Name and Position
     * are unsupported; Time gives a date dialog; an addon code gives a pick among the classes that
     * carry it; a comma list gives a multi-class pick; otherwise attr must be a class in the book.
     * Null means nothing was launched.
     */
    public static <CTRL extends FragmentController & BookScreen>
    TypeDescriptor pickByAttribute(@Nullable String attr,
                                   @Nullable MimeType mimeType,
                                   @NonNull CTRL ctrl,
                                   @Nullable MutableObject.MutableObjectHolder container,
                                   @Nullable String value,
                                   @NonNull PickMode pickMode,
                                   @NonNull PickModel.SelectionMode selectionMode,
                                   int requestCode) {
        @NonNull final BookAccessor accessor = ((BookScreen) ctrl).getBook();
        // The book's sequence is what identifies the book to the pick activity.
        final long bookId = accessor.getBook().getSequence();
        // attr can be null or empty here, and it is passed on to the activity unchanged.
        if (ObjectUtils.isEmpty(attr) || ObjectUtils.equalsLoosely("YoObject",
                attr)) {
            TagUtils.startPickActivity(ctrl, bookId, container, attr, value, selectionMode,
                    pickMode, requestCode);
            return org.melvario.model.ObjectType.DYNAMIC_CLASS;
        }
        // Built-in codes are tried before the switch, the addons and the class lookup, so those
        // later steps never see such a code.
        final ObjectType aType = ObjectType.ofCode(attr);
        if (aType != null) {
            if (ObjectType.PHOTO == aType) {
                startFilePick(ctrl, ctrl.getString(R.string.doc_edit_AddPhotoFile),
                        requestCode, BookFileType.JPEG.getMimeType());
                return ObjectType.PHOTO;
            } else if (ObjectType.FILE == aType) {
                // In this path, file picks are limited to JPEG and PNG.
                startFilePick(ctrl, ctrl.getString(R.string.doc_edit_AddImageFile),
                        requestCode, BookFileType.JPEG.getMimeType(),
                        BookFileType.PNG.getMimeType());
                return ObjectType.FILE;
            }
            // other types are not supported
            return null;
        }
        // attr is non-empty at this point because of the earlier check, so switching on the String
        // cannot hit null.
        switch (attr) {
            case "Name":
                // not supported
                return null;
            case "Position":
                // not supported
                return null;
            case "Time":
                // A DATE mimeType opens a date-only dialog that defaults to timeOfDay(0); any
                // other or null mimeType opens a date-time dialog that defaults to now. A
                // non-empty value must parse as a long, or parseLong throws NumberFormatException.
                if (MimeType.TimeMimeType.DATE.equals(mimeType)) {
                    UiUtil.showDatePickDialog(ctrl, ctrl.getString(R.string.tag_attr_edit_day_hint),
                            ObjectUtils.isEmpty(value) ? TimeUtil.timeOfDay(0) : Long.parseLong(value),
                            requestCode);
                } else {
                    UiUtil.showDateTimePickDialog(ctrl, ctrl.getString(R.string.tag_attr_edit_datetime_hint),
                            ObjectUtils.isEmpty(value) ? TimeUtil.now() : Long.parseLong(value),
                            requestCode);
                }
                // Both time dialogs report PRIMITIVE_CLASS.
                return org.melvario.model.ObjectType.PRIMITIVE_CLASS;
            default:
                break;
        }
        final ClassManager rootNode = accessor.getRootNode();
        // The first addon whose code matches attr decides the result; later addons are not
        // checked.
        for (BaseAddon addon : rootNode.getAddonList()) {
            if (ObjectUtils.equalsLoosely(addon.getCode(), attr)) {
                final List<YoClass> clazzes = rootNode.findClassesWithAddon(attr);
                // A matching addon with no classes returns null straight away, without trying the
                // comma or class branches.
                if (CollectionUtils.isEmpty(clazzes)) {
                    return null;
                }
                final String[] names = new String[clazzes.size()];
                for (int i = 0, length = clazzes.size(); i < length; i++) {
                    names[i] = clazzes.get(i).getCode();
                }
                // Class codes are joined in lookup order, e.g. classes A and B give "A,B".
                final String clazz = ObjectUtils.Joiner.join(",", names);
                TagUtils.startPickActivity(ctrl, bookId, container, clazz, value, selectionMode,
                        pickMode, requestCode);
                return org.melvario.model.ObjectType.DYNAMIC_CLASS;
            }
        }
        // A comma list that matched no addon is passed whole as a multi-class filter, e.g. "A,B"
        // splits into 2 parts; the names are not checked here.
        if (attr.split(",").length > 1) {
            TagUtils.startPickActivity(ctrl, bookId, container, attr, value, selectionMode,
                    pickMode, requestCode);
            return org.melvario.model.ObjectType.DYNAMIC_CLASS;
        }

        // A single name must resolve to a class, and the resolved YoClass itself is returned as
        // the descriptor.
        YoClass yoClass = rootNode.findClass(attr);
        if (yoClass == null) {
            return null;
        }
        TagUtils.startPickActivity(ctrl, bookId, container, attr, value, selectionMode,
                pickMode, requestCode);
        return yoClass;
    }

    /**
     * Same as startFilePickWithDir with no starting directory.
     */
    public static void startFilePick(@NonNull Fragment fragment, @NonNull String title,
                                     int requestCode, @NonNull String... mime) {
        PickHelper.startFilePickWithDir(fragment, title, null, requestCode, mime);
    }

    /**
     * Always uses FILE accept mode and SINGLE selection; the result comes back to fragment's
     * onActivityResult under requestCode.
     */
    public static void startFilePickWithDir(@NonNull Fragment fragment, @NonNull String title,
                                            @Nullable String path, int requestCode,
                                            @NonNull String... mime) {
        final Intent intent = PickHelper.createFilePickIntent(title, path, FilePickModel.AcceptMode.FILE,
                PickModel.SelectionMode.SINGLE, mime);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the picker request as query parameters on a UrlBuilder URI with "yomemory", "ui" and
     * path "file_pick", set as the data of an ACTION_PICK intent.
     */
    public static Intent createFilePickIntent(@NonNull String title,
                                              @Nullable String path,
                                              @NonNull FilePickModel.AcceptMode acceptMode,
                                              @NonNull PickModel.SelectionMode selectionMode,
                                              @NonNull String... mime) {
        final UrlBuilder urlBuilder = new UrlBuilder("yomemory", "ui")
                .setPath("file_pick")
                .addParam("title", title)
                .addParam("selection", selectionMode)
                .addParam("accept_mode", acceptMode.name())
                ;
        // dir and mime are added only when present, and several MIME types are joined with commas,
        // e.g. (a, b) gives "a,b".
        if (!ObjectUtils.isEmpty(path)) {
            urlBuilder.addParam("dir", path);
        }
        if (!CollectionUtils.isEmpty(mime)) {
            urlBuilder.addParam("mime", ObjectUtils.Joiner.join(",", mime));
        }
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(urlBuilder.toUri());
        return intent;
    }
}
