/*
 * Edit page for a single book page (a day), backed by an editable day model built from the page
 * URI. Begin date, end date and icon are changed through a picker request: pick* methods start a
 * dialog or file picker with a request code derived from a name, and onRequestResult matches that
 * name to call the matching save* method. Date saves keep the end strictly after the begin, then
 * run a rating check, mark the model changed and notify the view. An EventBus receiver, registered
 * in onCreate and unregistered in onDestroy, copies edited object tags onto the current page.
 */
package com.melvario.yomemory.v2.book.ui.day;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookItem;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.day.DayNativeEditorPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.action.ObjectTagAction;
import com.melvario.yomemory.common.util.PickHelper;
import com.melvario.yomemory.v2.book.BookPage;
import com.melvario.yomemory.v2.book.config.BookContextV2;

import java.io.File;
import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.db.DatabaseException;
import org.melvario.model.MutableObject;
import org.melvario.model.TimedKey;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.util.MediaType;
import org.melvario.util.ObjectUtils;

public class DayNativeEditorPageV2
        extends DayNativeEditorPage {
 /**
  * Created with the page, so it exists before onCreate registers it.
  */
 private final EditorEventReceiver receiver = new EditorEventReceiver(this);

 @NonNull
 @Override
 public String getPageName() {
  return "DayNativeEditorV2";
 }

 @NonNull
 @Override
 public StatefulModel createModel(Uri param) {
  return buildLoader(param);
 }

 @Override
 protected void onDayLoaded(@NonNull BookAccessor book) {
  bindBook((BookContextV2) book);
 }

 @Override
 public ModelHost createMvcView() {
  return createPresenter();
 }

 @NonNull
 @Override
 public MutableObject.MutableObjectHolder getObject() {
  return getBookPage();
 }

 /**
  * Page transitions on this editor run without animation.
  */
 public DayNativeEditorPageV2() {
  setAnimationEnabled(false);
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Must be paired with the unregister in onDestroy, or the bus keeps delivering tag events to
  // this receiver.
  EventBus.getDefault().register(receiver);
 }

 @Override
 public void onDestroy() {
  super.onDestroy();
  EventBus.getDefault().unregister(receiver);
 }

 /**
  * A cancelled or failed result returns before the base class sees it; only RESULT_OK reaches the
  * switch and then super. The date values arrive as the string extra new_value and parse to 0 if
  * missing or not a number.
  */
 @Override
 public void onRequestResult(@NonNull AbstractModel.Request req, int resultCode, Intent result) {
  if (Activity.RESULT_OK != resultCode) {
   return;
  }
  String name = req.name;
  switch (name) {
   case "DayNativeEditorV2.BEGIN_DATE_PICK_REQ":
    saveBeginDate(ObjectUtils.toLong(result.getStringExtra("new_value"), 0L));
    break;
   case "DayNativeEditorV2.END_DATE_PICK_REQ":
    saveEndDate(ObjectUtils.toLong(result.getStringExtra("new_value"), 0L));
    break;
   case "DayNativeEditorV2.ICON_PICK_REQ":
    saveIcon(result.getStringExtra("new_value"));
    break;
  }
  super.onRequestResult(req, resultCode, result);
 }

 @NonNull
 public BaseDayPage.EditableDayPage<BookPage> buildLoader(Uri param) {
  return new BaseDayPage.EditableDayPage<>(param, TagCache.forController(this));
 }

 /**
  * The base day binding runs before the page is bound to the V2 book context through
  * DayPageSaverV2.
  */
 protected void bindBook(@NonNull BookContextV2 bookContext) {
  super.onDayLoaded(bookContext);
  // v2 特有绑定
  new DayPageSaverV2().bindPage(bookContext, (BaseDayPage) getModel());
 }

 public DayNativeEditorAdapterV2 createPresenter() {
  return new DayNativeEditorAdapterV2(this);
 }

 @NonNull
 public BookPage getBookPage() {
  // Casts the model to the editable day page that buildLoader creates, so another model type would
  // throw ClassCastException.
  return (BookPage) ((BaseDayPage.EditableDayPage) getModel()).getPage();
 }

 /**
  * Opens the date dialog at the page's current begin time, or at 0 with no page. The picked value
  * returns through onRequestResult under BEGIN_DATE_PICK_REQ.
  */
 void pickBeginDate() {
  BookPage baseObj = (BookPage) ((BaseDayPage.EditableDayPage) getModel()).getPage();
  long now = baseObj == null ? 0L : baseObj.getBeginTime();
  UiUtil.showDatePickDialog(this, getString(R.string.day_edit_date_pick), now,
    getRequestCode("DayNativeEditorV2.BEGIN_DATE_PICK_REQ"));
 }

 void pickEndDate() {
  BookPage baseObj = (BookPage) ((BaseDayPage.EditableDayPage) getModel()).getPage();
  long now = baseObj == null ? 0L : baseObj.getEndTime();
  UiUtil.showDatePickDialog(this, getString(R.string.day_edit_date_pick), now,
    getRequestCode("DayNativeEditorV2.END_DATE_PICK_REQ"));
 }

 /**
  * Does nothing when no page is loaded.
  */
 void saveBeginDate(long now) {
  BookPage baseObj = (BookPage) ((BaseDayPage.EditableDayPage) getModel()).getPage();
  if (baseObj == null) {
   return;
  }
  baseObj.setBeginTime(now);
  // Example: end at 1000 and new begin at 1000 makes end 86401000; a begin equal to the end counts
  // as a clash too.
  if (now >= baseObj.getEndTime()) {
   // keep the end one day after the begin
   baseObj.setEndTime(now + 86400000L);
  }
  // If the rating check throws, a database error toast is shown and the change is neither marked
  // nor notified.
  try {
   new DayPageSaverV2().isPageRated(getBook(), baseObj);
  } catch (BookException | DatabaseException e) {
   UiUtil.showToast(R.string.common_database_error);
   return;
  }
  ((BaseDayPage.EditableDayPage) getModel()).markChanged(68);
  notifyChange("saveBeginDate");
 }

 /**
  * Mirrors saveBeginDate. Example: begin at 5000 and new end at 5000 pulls begin back to 5000 -
  * 86400000.
  */
 void saveEndDate(long now) {
  BookPage baseObj = (BookPage) ((BaseDayPage.EditableDayPage) getModel()).getPage();
  if (baseObj == null) {
   return;
  }
  baseObj.setEndTime(now);
  if (now <= baseObj.getBeginTime()) {
   // keep the begin one day before the end
   baseObj.setBeginTime(now - 86400000L);
  }
  try {
   new DayPageSaverV2().isPageRated(getBook(), baseObj);
  } catch (BookException | DatabaseException e) {
   UiUtil.showToast(R.string.common_database_error);
   return;
  }
  ((BaseDayPage.EditableDayPage) getModel()).markChanged(68);
  notifyChange("saveEndDate");
 }

 /**
  * Opens a file picker in the external Pictures directory, limited to the PNG mime type. The
  * chosen path returns through onRequestResult under ICON_PICK_REQ.
  */
 void pickIcon(BookItem baseObj) {
  PickHelper.startFilePickWithDir(this, getString(R.string.book_page_icon_pick),
    Environment.getExternalStorageDirectory() + File.separator + Environment
      .DIRECTORY_PICTURES,
    getRequestCode("DayNativeEditorV2.ICON_PICK_REQ"), new String[]{BookFileType.PNG.getMimeType()});
 }

 /**
  * A path whose suffix maps to no known file type, or to a non-image type, is ignored without a
  * message. Otherwise the saver's boolean result chooses the success or failure toast.
  */
 private void saveIcon(@NonNull String filePath) {
  BookFileType type = BookFileType.findBySuffix(filePath);
  if (type == null || MediaType.IMAGE != type.getTopType()) {
   return;
  }
  if (DayPageSaverV2.saveIcon(getBook(),
    (BookPage) ((BaseDayPage.EditableDayPage) getModel()).getPage(), filePath)) {
   notifyChange("saveIcon");
   UiUtil.showToast(R.string.book_page_icon_save_success);
  } else {
   UiUtil.showToast(R.string.book_page_icon_save_fail);
  }
 }

 /**
  * Passes a null path to the saver. Only if that succeeds is the page icon reset to
  * TimedKey.ZERO_ID.
  */
 void removeIcon() {
  BookPage page = (BookPage) ((BaseDayPage.EditableDayPage) getModel()).getPage();
  if (DayPageSaverV2.saveIcon(getBook(), page, null)) {
   page.setIcon(TimedKey.ZERO_ID);
   notifyChange("removeIcon");
   UiUtil.showToast(R.string.book_page_icon_save_success);
  } else {
   UiUtil.showToast(R.string.book_page_icon_save_fail);
  }
 }

 /**
  * Receives EventBus events for the page, holding it only weakly.
  */

 private static class EditorEventReceiver {
  /**
   * A weak reference, so the bus registration alone does not keep a destroyed page reachable.
   */
  private final WeakReference<DayNativeEditorPageV2> pageRef;

  EditorEventReceiver(@NonNull DayNativeEditorPageV2 page) {
   this.pageRef = new WeakReference<>(page);
  }

  @Nullable
  public DayNativeEditorPageV2 getPage() {
   return pageRef.get();
  }

  /**
   * Runs on the main thread. It is dropped if the page has been collected, or if the event's owner
   * is not the page now loaded in the model.
   */
  @Subscriber(mode = ThreadMode.MAIN)
  public void onObjectTagEditSuccess(@NonNull ObjectTagAction<BookPage> editedEvent) {
   DayNativeEditorPageV2 page = getPage();
   if (page == null) {
    return;
   }
   if (!editedEvent.getOwner().equals(((BaseDayPage.EditableDayPage) page.getModel()).getPage())) {
    return; // not current page
   }
   ((BaseDayPage.EditableDayPage) page.getModel()).setObjectTagEntity(editedEvent.getObjectTagEntity());
   page.refreshStatus();
  }
 }

}
