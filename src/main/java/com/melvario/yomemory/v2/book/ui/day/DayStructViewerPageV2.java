/*
 * Structured viewer for a day page. Its model is a FlingBorderDayPage built from the page URI and
 * shown through DayStructViewerV2. When the book loads, the page is bound to the V2 book context,
 * and transitions are animated. buildLoader and bindBook are final, so subclasses cannot replace
 * the model or the binding.
 */
package com.melvario.yomemory.v2.book.ui.day;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.day.DayStructViewerPage;
import com.melvario.yomemory.common.book.ui.day.FlingBorderDayPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.v2.book.BookPage;
import com.melvario.yomemory.v2.book.config.BookContextV2;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class DayStructViewerPageV2
  extends DayStructViewerPage {

 public DayStructViewerPageV2() {
  setAnimationEnabled(true);
 }

 @NonNull
 @Override
 public String getPageName() {
  return "DayStructViewerV2";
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

 @Override
 public ModelHost createMvcView() {
  return createPresenter();
 }

 public DayStructViewerV2 createPresenter() {
  return new DayStructViewerV2(this);
 }


 /**
  * Returns the fling-border model rather than a plain or editable day page, with the tag cache
  * tied to this controller.
  */
 @NonNull
 public final FlingBorderDayPage<BookPage> buildLoader(Uri param) {
  return new FlingBorderDayPage<>(param, TagCache.forController(this));
 }

 /**
  * Only binds the model to the book context through DayPageSaverV2; the base onDayLoaded is not
  * called from here.
  */
 protected final void bindBook(@NonNull BookContextV2 bookContext) {
  BaseDayPage<BookPage> holder = (BaseDayPage) getModel();
  new DayPageSaverV2().bindPage(bookContext, holder);
 }
}
