/*
 * Read-only view of a single day page. It builds a simple day model from the page URI with a tag
 * cache tied to this controller, and creates a DayNativeViewerAdapterV2 as its view. getObject and
 * getBookPage return the page held by that model.
 */
package com.melvario.yomemory.v2.book.ui.day;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.day.DayNativeViewerPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.v2.book.BookPage;

import org.melvario.model.MutableObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class DayNativeViewerPageV2
  extends DayNativeViewerPage {

 @NonNull
 @Override
 public String getPageName() {
  return "DayNativeViewerV2";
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

 @NonNull
 @Override
 public MutableObject.MutableObjectHolder getObject() {
  return getBookPage();
 }

 @NonNull
 public BaseDayPage<BookPage> buildLoader(Uri param) {
  return new BaseDayPage.SimpleDayPage<>(param, TagCache.forController(this));
 }

 public DayNativeViewerAdapterV2 createPresenter() {
  return new DayNativeViewerAdapterV2(this);
 }

 /**
  * Casts through BaseDayPage rather than the editable type, matching the simple model that
  * buildLoader returns.
  */
 @NonNull
 public BookPage getBookPage() {
  return (BookPage) ((BaseDayPage) getModel()).getPage();
 }
}
