/*
 * Provides the page that edits one renderer item, identified by a renderer type and a class code,
 * and rebuilds its rendered tiles when the edit is confirmed. loadData looks up the matching layer
 * item and copies its settings into the RendererItemModel. Bound and colour edits then change the
 * model's type config in memory and set its first flag. The done action runs releaseView, and so
 * does a successfully saved background image. On a background thread, releaseView persists the
 * config, drops cached tiles, re-renders the class, posts a RendererConfig, clears the flag and
 * marks the model changed.
 */
package com.melvario.yomemory.common.ui.renderer;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookInstaller;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.book.storage.RendererPaths;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.ui.pick.FilePickModel;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.util.PickHelper;

import java.io.File;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.melvario.cache.FileUtils;
import org.melvario.cache2.BitmapCache;
import org.melvario.geom.ColorParser;
import org.melvario.model.DrawableFactory;
import org.melvario.model.Message2;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.ui.render.AttrRendererConfig;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.util.ObjectUtils;
import org.melvario.util.Progress;
import org.melvario.util.ThreadMode2;

/**
 * page for editing renderer item
 * 
 */
public class RendererItemEditorPage extends BookDependentPage implements Marker2 {

  /**
   * Kept as a field so the same listener instance is reused each time the toolbar menu is rebuilt;
   * only the done item is handled, and it saves and rebuilds through releaseView.
   */
  private final Toolbar.OnMenuItemClickListener doneMenuListener =
      new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem menuItem) {

          final int id = menuItem.getItemId();
          if (id == R.id.menu_done) {
            releaseView();
            return true;
          }
          return false;
        }
      };

  /**
   * Initialize the {@link Model}
   * 
   * @param book book Uri
   * @return the model
   */
  @Override
  @NonNull
  public StatefulModel createModel(
      final Uri book) {
    return createItemModel(book);
  }

  /**
   * initialize the {@link ModelHost}
   * 
   * @return the view
   */
  @Override
  public ModelHost createMvcView() {
    return createItemPresenter();
  }

  /**
   * build the presenter, subclass can override
   * 
   * @return the presenter
   */
  public RendererItemEditView createItemPresenter() {
    return new RendererItemEditView(this);
  }

  /**
   * build the model, subclass can override
   * 
   * @param modelUri model Uri
   * @return the model
   */
  @NonNull
  public RendererItemModel createItemModel(
      final Uri modelUri) {
    // The model is built from the Uri alone, and the renderer type and class code that loadData
    // uses are read from that model.
    return RendererItemModel.fromUri(modelUri);
  }

  @Override
  protected void loadData() {
    final RendererItemModel dataModel = (RendererItemModel) getModel();

    final LayerManager lGroup =
        getBook().getRatingConfig().getStore();

    // If no layer item matches this renderer type and class code, the model becomes INVALID
    // instead of being filled; notifyChange runs in both cases.
    final LayerItemHolder layer =
        lGroup.findLayerItemByKey(dataModel.getRendererType(),
            dataModel.getClazzCode());
    if (layer == null) {
      dataModel.setStatus(Model.LoadState.INVALID);
    } else {
      dataModel.applyTypeConfig(layer);
      dataModel.setStatus(Model.LoadState.NORMAL);
    }

    notifyChange("loadData");
  }

  @Override
  public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
    final Menu menu = toolbar.getMenu();
    menu.clear();
    toolbar.inflateMenu(R.menu.common_done_menu);
    toolbar.setTitle(R.string.ui_renderer_config_edit);
    toolbar.setOnMenuItemClickListener(doneMenuListener);
    return true;
  }

  void releaseView() {
    final RendererItemModel model = (RendererItemModel) getModel();

    final String bgMessage =
        getString(R.string.renderer_edit_icon_rebuilding);
    // The dialog tag joins the class code and the renderer type key with a dot, so code "abc" and
    // key "k" give "abc.k"; the progress events carry the same tag.
    final String dialogTag = model.getClazzCode()
        + '.' + model.getRendererType().getKey();
    final DialogFragment dialog =
        UiUtil.showProgressDialog(dialogTag, this, Message2.of(bgMessage), 0);

    UiUtil.runOnThread(getPageName() + ".exportFile", ThreadMode2.ASYNC, new Runnable() {
      @Override
      public void run() {
        try {

          final BookAccessor book = getBook();
          final BookType typeDescriptor = book.getStore().getOwner();
          // Tiles are cleared and rebuilt only when updateRenderedImage reports success; otherwise
          // the dialog is dismissed and nothing else changes.
          if (typeDescriptor.getTaskFactory().createRenderer()
              .updateRenderedImage(book, model.getTypeConfig())) {
            // remove any application level cache
            final BitmapCache cache = book.getNormalCacheKey();
            // Each cached bitmap is removed by its absolute path before the tile file is deleted,
            // so the cache and the disk are cleared together before re-rendering.
            for (final File file : RendererPaths.listTileFiles(book,
                model.getRendererType(), model.getClazzCode())) {
              final String sPath = file.getAbsolutePath();
              cache.remove(sPath);
              FileUtils.deleteSafely(new File(sPath));
            }
            typeDescriptor.getFormatDescriptor().renderItemsOfType(
                book,
                model.getRendererType(),
                model.getObject().getObject().getEntity(),
                new BookInstaller.RebuildListener() {
                  @Override
                  public void onProgress(@NonNull final EncryptedBook bookAccess,
                      @NonNull final Progress<String> progress) {
                    final long base = progress.getMax();
                    final long increase = progress.getProgress();
                    // Progress goes out under the "SINGLE_PROGRESS" tag, carrying the dialog tag,
                    // the max as base and the current count as increase.
                    EventBus.getDefault().post(new Progress(dialogTag, base, increase, progress.getMessage()), "SINGLE_PROGRESS");
                  }
                });

            EventBus.getDefault().post(new RendererConfig(
                model.getRendererType(), model.getObject().getObject().getEntity()));

            // The edit flag is cleared first, and then markChanged signals observers that the saved item
            // changed.
            model.getFlags().disableFirst();

            //mark model changed
            model.markChanged(-1);
          }

        } finally {
          // There is no catch here: an exception still dismisses the dialog and calls notifyChange
          // before it leaves the runnable.
          dialog.dismissAllowingStateLoss();
          notifyChange("saveFile");
        }
      }
    });
  }

  /**
   * Partly updates one attribute's bound: a coordinate of zero or below leaves that edge
   * unchanged, and any coordinate beyond the page width or height rejects the whole call. For a
   * bound (2, 2, 8, 8) on a 10 by 10 page, updateBounds(i, 0, 5, 0, 0) yields (2, 5, 8, 8), while
   * a right of 11 returns false and changes nothing.
   */
  boolean updateBounds(final int index, float left, float top, float right, float bottom) {
    final RendererItemModel model = (RendererItemModel) getModel();

    final PageRendererConfig pRConf = model.getTypeConfig().getView();
    final List<AttrRendererConfig> configList = pRConf.getAttrRendererConfigs();
    if (index < 0 || index >= configList.size()) {
      return false;
    }
    final int w = pRConf.getWidth();
    final int h = pRConf.getHeight();
    if (left > w || right > w) {
      return false;
    }
    if (top > h || bottom > h) {
      return false;
    }

    // The edges are written into the RectF returned by getBound; setBounds then stores it again
    // and recomputes the content bound.
    final RectF bdF = configList.get(index).getBound();

    if (left > 0) {
      bdF.left = left;
    }
    if (top > 0) {
      bdF.top = top;
    }
    if (right > 0) {
      bdF.right = right;
    }
    if (bottom > 0) {
      bdF.bottom = bottom;
    }

    return setBounds(index, bdF);
  }

  /**
   * Stores the bound for the attribute at index and sets the page's content bound to the union of
   * all attribute bounds; an index out of range returns false and changes nothing.
   */
  boolean setBounds(final int index, @NonNull final RectF newBound) {
    final RendererItemModel model = (RendererItemModel) getModel();
    final PageRendererConfig pageConfig = model.getTypeConfig().getView();
    final List<AttrRendererConfig> configList = pageConfig.getAttrRendererConfigs();
    if (index < 0 || index >= configList.size()) {
      return false;
    }
    configList.get(index).setBound(newBound);

    // re-calculate the whole image bound
    final RectF renderBound = new RectF(newBound);
    if (configList.size() > 1) {
      RectF bd;
      for (final AttrRendererConfig config : configList) {
        bd = config.getBound();
        renderBound.left = Math.min(bd.left, renderBound.left);
        renderBound.top = Math.min(bd.top, renderBound.top);
        renderBound.right = Math.max(bd.right, renderBound.right);
        renderBound.bottom = Math.max(bd.bottom, renderBound.bottom);
      }
    }
    pageConfig.setContentBound(renderBound);

    // Setting the first flag marks the item as edited; releaseView clears it again after a
    // successful save.
    model.getFlags().enableFirst();
    return true;
  }

  /**
   * Opens a picker for a single PNG file in the template folder, titled with the item's name and
   * the renderer type's name; a missing template path shows the same permission dialog as the
   * other pickers.
   */
  void scheduleEvent() {

    final String templatePath = AppPaths.resolvePath(DirType.TEMPLATE);
    if (templatePath == null) {
      //no sdcard permission
      UiUtil.showYesNoDialog(this, getActivity(),
          Message2.ofResId(R.string.sdcard_permission_not_granted_title),
          Message2.ofResId(R.string.sdcard_permission_not_granted_msg));
      return;
    }

    final Intent intent =
        PickHelper.createFilePickIntent(getString(R.string.renderer_edit_pick_background_title,
            DrawableFactory.resolve(((RendererItemModel) getModel()).getTypeConfig().getItem().getNameDesc()),
            DrawableFactory.resolve(((RendererItemModel) getModel()).getRendererType().getName())),
            templatePath, FilePickModel.AcceptMode.FILE, PickModel.SelectionMode.SINGLE,
            BookFileType.PNG.getMimeType());

    startActivityForResult(intent,
        createRequestCode("RendererItemEditor.BACKGROUND_PICK", new ActivityResultHandler.MainResultHandler() {
          @Override
          protected void onValueSelected(@NonNull final String path) {
            if (ObjectUtils.isEmpty(path)) {
              return;
            }

            final RendererItemModel model = (RendererItemModel) getModel();
            final BookAccessor book = getBook();
            final BookType typeDescriptor = book.getStore().getOwner();
            // A saved image runs releaseView, so the tiles are rebuilt with the new background; a
            // failed save only shows a toast.
            if (typeDescriptor.getTaskFactory().createRenderer()
                .saveLayerImage(book, model.getTypeConfig(), path)) {
              releaseView();
            } else {
              UiUtil.showToast(R.string.renderer_edit_save_background_fail);
            }
          }
        }));
  }

  /**
   * Asks for a new foreground colour for the attribute at position, prefilled with the current
   * value in hex without a leading "#", so 0xFFFF0000 shows as "ffff0000".
   */
  void editForegroundColor(final int position) {

    final RendererItemModel model = (RendererItemModel) getModel();
    final AttrRendererConfig config =
        model.getTypeConfig().getView().getAttrRendererConfigs().get(position);
    final int old = config.getForegroundColor();

    UiUtil.showTextInputDialog(this, R.string.renderer_edit_attr_foreground_title,
        Integer.toHexString(old), R.string.renderer_edit_attr_foreground_hint,
        R.string.renderer_edit_attr_foreground_empty,
        createRequestCode("RendererItemEditor.EDIT_FOREGROUND_COLOR", new ActivityResultHandler.MainResultHandler() {
          @Override
          protected void onValueSelected(@NonNull final String value) {
            // ColorParser gets old as its second argument, and a result equal to old ends the
            // edit, so no flag is set and no change is posted.
            final int val = ColorParser.parseColor(value, old);
            if (val == old) {
              return;
            }
            config.setForegroundColor(val);
            ((RendererItemModel) getModel()).getFlags().enableFirst();
            // The posted IntegerConfigItem carries the position together with the old and new
            // colour values.
            postModelChange(new IntegerConfigItem(getPageName()
                + ".editForegroundColor()", position, old, val));
          }
        }));
  }

  /**
   * Same rules as editForegroundColor, applied to the background colour.
   */
  void editBackgroundColor(final int position) {

    final RendererItemModel model = (RendererItemModel) getModel();
    final AttrRendererConfig config =
        model.getTypeConfig().getView().getAttrRendererConfigs().get(position);
    final int old = config.getBackgroundColor();

    UiUtil.showTextInputDialog(this, R.string.renderer_edit_attr_background_title,
        Integer.toHexString(old), R.string.renderer_edit_attr_background_hint,
        R.string.renderer_edit_attr_background_empty,
        createRequestCode("RendererItemEditor.EDIT_BACKGROUND_COLOR", new ActivityResultHandler.MainResultHandler() {
          @Override
          protected void onValueSelected(@NonNull final String value) {
            // As with the foreground, only a colour that differs from the old one is stored,
            // flagged and posted.
            final int val = ColorParser.parseColor(value, old);
            if (val == old) {
              return;
            }
            config.setBackgroundColor(val);
            ((RendererItemModel) getModel()).getFlags().enableFirst();
            postModelChange(new IntegerConfigItem(getPageName()
                + ".editBackgroundColor()", position, old, val));
          }
        }));
  }

  @NonNull
  @Override
  public String getPageName() {
    return "RendererItemEditor";
  }


}
