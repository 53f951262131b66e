/*
 * Provides the page that edits a book's renderer configuration. Loading builds a tag filter
 * limited to classes that have an icon or marker layer, and records the renderer types for each
 * class in the RendererEditorModel. The toolbar either imports a template directory or exports the
 * current renderer data. Import runs on a background thread: it reads the template's
 * class-to-renderer map, clears cached tiles for each class and renderer type, rebuilds them and
 * posts a RendererConfig for every rebuilt pair. While the page is resumed, onRendererImageChange
 * turns each RendererConfig into a list refresh.
 */
package com.melvario.yomemory.common.ui.renderer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookInstaller;
import com.melvario.yomemory.common.book.context.BookSaver;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.book.context.RendererData;
import com.melvario.yomemory.common.book.storage.RendererPaths;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode.Dir;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode.Node.Type2;
import com.melvario.yomemory.common.book.ui.tag.pick.TagPickUtil;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.ui.pick.FilePickModel;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.util.PickHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.cache.FileUtils;
import org.melvario.cache2.BitmapCache;
import org.melvario.model.ClassManager;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.model.Message2;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.YoClass;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.Progress;
import org.melvario.util.ProgressTracker;
import org.melvario.util.ThreadMode2;

/**
 * page for editing the renderer config
 * 
 */
public class RendererEditorPage extends BookDependentPage implements Marker2 {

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
    // The Uri is passed straight to createEditorModel, so a subclass that overrides that method
    // changes the model used by the whole page.
    return createEditorModel(book);
  }

  /**
   * initialize the {@link ModelHost}
   * 
   * @return the view
   */
  @Override
  public ModelHost createMvcView() {
    return createEditorPresenter();
  }

  /**
   * build the presenter, subclass can override
   * 
   * @return the presenter
   */
  public RendererEditorView createEditorPresenter() {
    return new RendererEditorView(this);
  }

  /**
   * build the model, subclass can override
   * 
   * @param book book Uri
   * @return the model
   */
  @NonNull
  public RendererEditorModel createEditorModel(
      final Uri book) {
    return new RendererEditorModel(book);
  }

  @Override
  public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
    final Menu menu = toolbar.getMenu();
    // Clearing first keeps a repeated call from adding the menu items a second time.
    menu.clear();
    toolbar.inflateMenu(R.menu.renderer_edit_menu);
    toolbar.setTitle(R.string.ui_renderer_config_edit);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(final MenuItem menuItem) {
        final int id = menuItem.getItemId();
        // The import item goes through scheduleEvent and the export item through releaseView; any
        // other id returns false, reporting the click as not consumed.
        switch (id) {
          case R.id.menu_import:
            scheduleEvent();
            return true;
          case R.id.menu_export:
            releaseView();
            return true;
        }
        return false;
      }
    });
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registration lasts only while the page is resumed, so RendererConfig events posted while it
    // is paused reach no subscriber method of this page.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  @Override
  protected void loadData() {
    // On every path the status is set to exactly one of LOAD_FAILED_LOCAL, EMPTY or NORMAL, and
    // notifyChange is then called once.
    final RendererEditorModel dataModel = (RendererEditorModel) getModel();

    final BookAccessor book;
    try {
      book = getBook();
    } catch (final Exception e) {
      dataModel.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
      notifyChange("loadData");
      return;
    }

    // tag filter
    final TagPickModel tagModel = dataModel.getTagFilterConfig();
    // The tag filter is built only once; when the model already reports loaded, its existing tags
    // are kept and the status goes straight to NORMAL.
    if (!tagModel.isLoaded()) {
      populateTagLayers(book, tagModel);

      // An empty tag list after populating is shown as the empty state rather than as a list.
      if (tagModel.getTags().isEmpty()) {
        dataModel.setStatus(Model.LoadState.EMPTY);
        notifyChange("loadData");
        return;
      }
    }

    dataModel.setStatus(Model.LoadState.NORMAL);
    notifyChange("loadData");
  }

  @NonNull
  private static List<RendererType> listSupportedLayers(@NonNull final LayerManager layerGroup,
      @NonNull final TypeDescriptor classType) {
    // The result keeps the fixed order ICON then MARKER, so index 0 is ICON whenever the class has
    // an icon layer; populateTagLayers uses index 0 for the marker it draws. For example, a class
    // with only a marker layer yields [MARKER].
    final List<RendererType> types = new ArrayList<>();
    if (layerGroup.findLayerItemByKind(RendererType.ICON, classType) != null) {
      types.add(RendererType.ICON);
    }
    if (layerGroup.findLayerItemByKind(RendererType.MARKER, classType) != null) {
      types.add(RendererType.MARKER);
    }

    return types;
  }

  private void populateTagLayers(@NonNull final BookAccessor book,
      @NonNull final TagPickModel model) {
    final RendererEditorModel rEditModel = (RendererEditorModel) getModel();
    final Context context = getContext();

    final ClassManager cManager = book.getRootNode();
    final LayerManager layerGroup = book.getRatingConfig().getStore();

    // YoClasses holds the classes with at least one supported layer, classRenderer maps a class
    // code to those renderer types, and specialMarkers maps a class type to the single drawable
    // shown for it.
    final List<YoClass> YoClasses = new ArrayList<>();
    final Map<String, List<DrawableDescriptor>> specialMarkers = new HashMap<>();
    final Map<String, List<RendererType>> classRenderer = new HashMap<>();

    // Photos get an entry in classRenderer even though they are not a YoClass and never appear in
    // the tag list; the entry is an empty list when no layer supports photos.
    final List<RendererType> rendererTypes =
        listSupportedLayers(layerGroup, ObjectType.PHOTO);
    classRenderer.put(ObjectType.PHOTO.getCode(), rendererTypes);

    // filter class that has corresponding layer
    for (final YoClass clazz : cManager.getClasses()) {
      final List<RendererType> renderers =
          listSupportedLayers(layerGroup, clazz);
      if (renderers.isEmpty()) {
        continue;
      }
      YoClasses.add(clazz);
      classRenderer.put(clazz.getCode(), renderers);

      // The marker is drawn for the class's first supported renderer type, with app_empty passed
      // to renderTagMarker as the fallback drawable.
      final DrawableDescriptor drawable =
          TagPickUtil.renderTagMarker(context, book, clazz, renderers.get(0),
              DrawableDescriptor.fromResource(R.drawable.app_empty));
      specialMarkers.put(
          clazz.getType(), Collections.singletonList(drawable));
    }
    // With no class to show, the method returns before the tag model and classRenderer are
    // touched.
    if (YoClasses.isEmpty()) {
      return;
    }

    final List<TagTypeShowNode> tags = TagPickUtil.buildTagTree(book);
    // cut to contain only class that show in layer
    final List<TagTypeShowNode> filteredTags = new ArrayList<>();
    Type2 firstTag = null;
    // Directory nodes are always kept, Type2 nodes only when their source is one of the collected
    // classes, and any other node kind is dropped; kept nodes stay in their original order.
    for (final TagTypeShowNode node : tags) {
      if (Dir.class.isInstance(node)) {
        filteredTags.add(node);
        continue;
      }
      if (!Type2.class.isInstance(node)) {
        continue;
      }
      final Type2 tagNode = (Type2) node;
      if (!YoClasses.contains(tagNode.getSource())) {
        continue;
      }
      filteredTags.add(node);
      if (firstTag == null) {
        firstTag = tagNode;
      }
    }

    final Map<EncryptedBook, List<TypeDescriptor>> tagTypes = new HashMap<>();
    // Only one book entry exists, keyed by the model's book.
    tagTypes.put(rEditModel.getEncryptedBook(), new ArrayList<TypeDescriptor>(YoClasses));
    model.update(tagTypes,
        filteredTags, new ArrayList<TagTypeShowNode>(), specialMarkers, null);

    rEditModel.setClassRenderer(classRenderer);
    model.setSelectedTag((TagTypeShowNode) null);
  }

  @Subscriber(mode = ThreadMode.MAIN)
  private void onRendererImageChange(final RendererConfig config) {
    final RendererEditorView view =
        (RendererEditorView) getControllerView();
    if (view == null) {
      // has been released
      return;
    }

    view.itemAdapter.notifyDataSetChanged();
  }

  private void scheduleEvent() {

    // In this case nothing is picked or imported; only the dialog is shown.
    final String templatePath = AppPaths.resolvePath(DirType.TEMPLATE);
    if (templatePath == null) {
      //no sdcard permission
      UiUtil.showYesNoDialog(this, getActivity(),
          Message2.ofResId(R.string.sdcard_permission_not_granted_title),
          Message2.ofResId(R.string.sdcard_permission_not_granted_msg));
      return;
    }

    // The picker accepts a single directory and starts in the template folder; its result arrives
    // through the handler registered under the import request code.
    final Intent intent =
        PickHelper.createFilePickIntent(getString(R.string.renderer_import_pick_path),
            templatePath, FilePickModel.AcceptMode.DIRECTORY, PickModel.SelectionMode.SINGLE);
    startActivityForResult(intent,
        createRequestCode("RendererEditor.IMPORT_TEMPLATE", new ActivityResultHandler.MainResultHandler() {
          @Override
          protected void onValueSelected(@NonNull final String path) {
            // An empty selection ends the import before any dialog or background work starts.
            if (ObjectUtils.isEmpty(path)) {
              return;
            }
            importTemplateFrom(path);
          }
        }));
  }

  private void importTemplateFrom(@NonNull final String path) {
    final RendererEditorModel rendererModel = (RendererEditorModel) getModel();

    final String bgMessage =
        getString(R.string.renderer_edit_icon_rebuilding);
    // The progress dialog is shown on the calling thread before the work starts, and the finally
    // block dismisses it whatever the outcome. dismissAllowingStateLoss avoids an error if the
    // page's state has already been saved by then.
    final DialogFragment dialog =
        UiUtil.showProgressDialog(
            "RendererEditor.IMPORT_TEMPLATE", this, Message2.of(bgMessage), 0);

    UiUtil.runOnThread(
        getPageName() + ".updateTemplate", ThreadMode2.ASYNC,
        new Runnable() {
          @Override
          public void run() {
            try {

              final BookAccessor book = getBook();
              final BookType typeDescriptor = book.getStore().getOwner();
              final ClassManager cManager = book.getRootNode();
              // The loader returns a map from class code to the renderer types the template
              // provides for that class.
              final Map<String, Set<RendererType>> map =
                  book.getStore().getOwner().getTaskFactory()
                      .createRenderer().loadRenderers(book.getBookConfig(), path);

              final Map<TypeDescriptor, Set<RendererType>> targetTypes = new HashMap<>();
              final Map<String, TypeDescriptor> codeDic = new HashMap<>();
              for (final Map.Entry<String, Set<RendererType>> entry : map.entrySet()) {
                final String classCode = entry.getKey();

                for (final RendererType rendererType : entry.getValue()) {
                  // Each code is resolved once and cached in codeDic, first as a built-in
                  // ObjectType and then as a book class. A code that matches neither is skipped
                  // for every one of its renderer types, so the import ignores template entries
                  // for unknown classes.
                  TypeDescriptor type = codeDic.get(classCode);
                  if (type == null) {
                    type = ObjectType.ofCode(classCode);

                    if (type != null) {
                      codeDic.put(classCode, type);
                    } else {
                      type = cManager.findClass(classCode);
                      if (type == null) {
                        continue;
                      }
                      codeDic.put(classCode, type);
                    }
                  }

                  CollectionUtils.addToSet(targetTypes, type, rendererType);
                }
              }

              // The rating config reloads its renderer config after the template is read and
              // before any tiles are rebuilt.
              book.getRatingConfig().loadRendererConfig();

              ProgressTracker<String, String> tracker =
                  null;
              final int total = targetTypes.size();
              tracker = new ProgressTracker<>("RendererEditor.IMPORT_TEMPLATE", total);

              for (final Map.Entry<TypeDescriptor, Set<RendererType>> entry : targetTypes.entrySet()) {

                final TypeDescriptor oClazz = entry.getKey();

                final String label = DrawableFactory.resolve(oClazz.getNameDesc());
                final String clazz = oClazz.getCode();

                final List<RendererType> rendererTypeList =
                    new ArrayList<>(entry.getValue());
                for (int i = 0, j = rendererTypeList.size(); i < j; i++) {
                  final RendererType rendererType = rendererTypeList.get(i);

                  // remove any application level cache
                  final BitmapCache cache = book.getNormalCacheKey();
                  for (final File file : RendererPaths
                      .listTileFiles(book, rendererType, clazz)) {
                    final String sPath = file.getAbsolutePath();
                    cache.remove(sPath);
                    FileUtils.deleteSafely(new File(sPath));
                  }

                  // The loop values are copied into final locals because the anonymous listener
                  // can only capture final values.
                  final int finalI = i;
                  final int finalJ = j;
                  final ProgressTracker<String, String> finalTracker = tracker;
                  typeDescriptor.getFormatDescriptor().renderItemsOfType(book, rendererType, oClazz,
                      new BookInstaller.RebuildListener() {
                        @Override
                        public void onProgress(@NonNull final EncryptedBook bookAccess,
                            @NonNull final Progress<String> progress) {
                          // Progress is reported on one scale for the whole class, with each
                          // renderer type counting as base units. With j = 2 types, base = 100, i
                          // = 1 and increase = 40, the tracker gets 140 out of 200.
                          final long base = progress.getMax();
                          final long increase = progress.getProgress();
                          finalTracker.updateProgressMessage(label, clazz,
                              finalJ * base, base * finalI + increase, null);
                          EventBus.getDefault().post(finalTracker);
                        }
                      });
                  // Posted once for each rebuilt class and renderer type; onRendererImageChange
                  // receives it on the main thread.
                  EventBus.getDefault()
                      .post(new RendererConfig(rendererType, oClazz));
                }

              }

              rendererModel.markChanged(-1);
            } catch (final Exception e) {
              LogUtil.error("RendererEditor", "renderer import failed", e);
              UiUtil.showSnackBar(RendererEditorPage.this,
                  Message2.ofResId(R.string.renderer_import_failed), null, null);
            } finally {
              dialog.dismissAllowingStateLoss();
              // notifyChange runs on success and failure alike.
              notifyChange("updateTemplate");
            }
          }
        });

  }

  void releaseView() {
    final RendererEditorModel model =
        (RendererEditorModel) getModel();

    // Export uses the same permission check and directory picker as import, with its own request
    // code.
    final String templatePath = AppPaths.resolvePath(DirType.TEMPLATE);
    if (templatePath == null) {
      //no sdcard permission
      UiUtil.showYesNoDialog(this, getActivity(),
          Message2.ofResId(R.string.sdcard_permission_not_granted_title),
          Message2.ofResId(R.string.sdcard_permission_not_granted_msg));
      return;
    }

    final Intent intent =
        PickHelper.createFilePickIntent(getString(R.string.renderer_export_pick_path),
            templatePath, FilePickModel.AcceptMode.DIRECTORY, PickModel.SelectionMode.SINGLE);
    startActivityForResult(intent,
        createRequestCode("RendererEditor.EXPORT_TEMPLATE", new ActivityResultHandler.MainResultHandler() {
          @Override
          protected void onValueSelected(@NonNull final String path) {
            if (ObjectUtils.isEmpty(path)) {
              return;
            }
            try {
              final BookAccessor book = getBook();
              final BookSaver bookSaver =
                  book.getStore().getOwner().getTaskFactory();
              // The renderer data is loaded for the model's encrypted book; when none exists,
              // nothing is written and no toast is shown.
              final RendererData rData =
                  (RendererData) bookSaver.getRendererCreator()
                      .load(model.getEncryptedBook());
              if (rData != null) {
                bookSaver.createRenderer().exportRenderer(book, rData, path);
                UiUtil.showToast(R.string.renderer_export_success);
              }
            } catch (final Exception e) {
              // A failure while opening the book, loading the data or exporting only shows the
              // failure toast.
              UiUtil.showToast(R.string.renderer_export_failed);
            }
          }
        }));
  }

  @NonNull
  @Override
  public String getPageName() {
    return "RendererEditor";
  }


}
