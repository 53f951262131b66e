/*
 * Structured editor for a single day page. It builds an editable day model from the page URI and
 * shows it through DayStructEditorViewV2. When the day's book loads, the V2 book context is bound
 * to the model first, and only then does the base onDayLoaded run. Page transitions are animated.
 */
package com.melvario.yomemory.v2.book.ui.day;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.day.DayStructEditorPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.v2.book.BookPage;
import com.melvario.yomemory.v2.book.config.BookContextV2;

import org.melvario.model.MutableObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class DayStructEditorPageV2
        extends DayStructEditorPage {

 public DayStructEditorPageV2() {
  setAnimationEnabled(true);
 }

 @NonNull
 @Override
 public String getPageName() {
  return "DayStructEditorV2";
 }

 @Override
 protected void onDayLoaded(@NonNull BookAccessor book) {
  bindBook((BookContextV2) book);
 }

 @NonNull
 @Override
 public StatefulModel createModel(Uri param) {
  return buildLoader(param);
 }

 /**
  * In this class createMvcView returns the view from createPresenter, and getObject returns the
  * page from getBookPage.
  */
 @Override
 public ModelHost createMvcView() {
  return createPresenter();
 }

 @NonNull
 @Override
 public MutableObject.MutableObjectHolder getObject() {
  return getBookPage();
 }

 @NonNull
 public BaseDayPage.EditableDayPage<BookPage> buildLoader(Uri param) {
  return new BaseDayPage.EditableDayPage<>(param, TagCache.forController(this));
 }

 /**
  * The cast to BookContextV2 in onDayLoaded means this page expects a V2 book. Binding through
  * DayPageSaverV2 comes before the base load handling.
  */
 protected void bindBook(@NonNull BookContextV2 bookContext) {
  BaseDayPage<BookPage> holder = (BaseDayPage) getModel();
  new DayPageSaverV2().bindPage(bookContext, holder);

  super.onDayLoaded(bookContext);
 }

 public DayStructEditorViewV2 createPresenter() {
  return new DayStructEditorViewV2(this);
 }

 @NonNull
 public BookPage getBookPage() {
  // Casts the model to the editable day page from buildLoader; any other model type throws
  // ClassCastException.
  return (BookPage) ((BaseDayPage.EditableDayPage) getModel()).getPage();
 }
}
