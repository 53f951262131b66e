/*
 * Builds list rows that each embed one ViewController, created once per holder from the adapter's
 * TagPresenter and inflated into an empty box layout. On every bind, the subclass pushes the row's
 * data into the controller's model, then the onBindItem hook runs, then the controller's listeners
 * are cleared. Three nested variants choose the controller and the model call: photos get an
 * editor or a viewer by isGridMode, tagged objects get a TagListFragment, and book files get an
 * ImageTangram.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.ui.photo.tangram.AbstractPhotoTangram;
import com.melvario.yomemory.common.book.ui.photo.tangram.PhotoEditorTangram;
import com.melvario.yomemory.common.book.ui.photo.tangram.PhotoTagData;
import com.melvario.yomemory.common.book.ui.photo.tangram.PhotoViewerTangram;
import com.melvario.yomemory.common.book.ui.tag.TagListFragment;
import com.melvario.yomemory.common.book.ui.tag.TagListModel;
import com.melvario.yomemory.common.book.ui.tag.TagPresenter;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangram;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangramModel;

import org.melvario.model.MutableObject;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.mvc.ViewController;
import org.melvario.ui.adapter.ItemAdapter;

public abstract class DataViewHolder<D, TANG extends ViewController, A extends ItemAdapter<?, ?, ?>>
        extends ItemAdapter.ItemViewHolder<D, A> {
    @NonNull
    private final TANG content;

    /**
     * createContent runs inside this constructor, before any subclass field is assigned, so
     * subclass overrides of createContent and of isGridMode must not depend on their own fields.
     */
    protected DataViewHolder(@NonNull final A adapter, @NonNull final ViewGroup parent) {
        super(adapter, parent, R.layout.common_empty_box);
        // The adapter's host owner must be a TagPresenter; a null owner means the hosting fragment
        // is gone, and the row is refused with a RuntimeException.
        final TagPresenter presenter = (TagPresenter) adapter.getHostOwner();
        if (presenter == null) {
            throw new RuntimeException("fragment is destroyed, cannot create view holder");
        }
        this.content = createContent(presenter);
        // The controller's view is set up and inflated into the empty box, which is cast to
        // ViewGroup, and only after that is its model set to the NORMAL load state.
        content.initView(null);
        ((ViewGroup) itemView).addView(content
                .inflateView(LayoutInflater.from(parent.getContext()), parent));
        content.getModelDirect().setStatus(Model.LoadState.NORMAL);
    }

    /**
     * Data reaches the model first, so onBindItem already sees the updated content, and
     * clearListener runs after both.
     */
    @Override
    protected boolean bindItemWithController(@NonNull final D data,
            @NonNull final LayoutInflater inflater, @NonNull final ModelHost modelHost,
            @NonNull final ModelView modelView) {
        bindItem(data);
        onBindItem(data);
        getContent().clearListener();
        return false;
    }

    @NonNull
    public TANG getContent() {
        return content;
    }

    /**
     * Hook for subclasses, called after bindItem on every bind; empty by default.
     */
    protected void onBindItem(final D data) {
    }

    protected abstract void bindItem(@NonNull final D data);

    @NonNull
    protected abstract TANG createContent(@NonNull final TagPresenter presenter);

    public abstract static class PhotoViewHolder<A extends ItemAdapter<?, ?, ?>>
            extends DataViewHolder<TaggedData<PhotoBookItem>, AbstractPhotoTangram<?>, A> {
        public PhotoViewHolder(@NonNull final A adapter, @NonNull final ViewGroup parent) {
            super(adapter, parent);
        }

        @Override
        @NonNull
        protected final AbstractPhotoTangram<?> createContent(@NonNull final TagPresenter presenter) {
            // Grid mode gets the editor tangram and other modes get the viewer; both are built
            // with -1 as their second argument.
            if (isGridMode()) {
                return new PhotoEditorTangram(presenter, -1);
            } else {
                return new PhotoViewerTangram(presenter, -1);
            }
        }

        @Override
        protected final void bindItem(@NonNull final TaggedData<PhotoBookItem> data) {
            // The cast needs the content's model to be a PhotoTagData, which receives both the
            // photo and the whole tagged wrapper.
            final PhotoTagData model = (PhotoTagData) getContent().getModelDirect();
            model.setPhoto(data.getData());
            model.setObjectTagEntity(data);
        }

        protected abstract boolean isGridMode();
    }

    public abstract static class TagViewHolder<T extends MutableObject.MutableObjectHolder, A extends ItemAdapter<?, ?, ?>>
            extends DataViewHolder<TaggedData<T>, TagListFragment<T>, A> {
        public TagViewHolder(@NonNull final A adapter, @NonNull final ViewGroup parent) {
            super(adapter, parent);
        }

        @NonNull
        @Override
        protected final TagListFragment<T> createContent(@NonNull final TagPresenter presenter) {
            return new TagListFragment<>(presenter, -1);
        }

        /**
         * The TagListFragment's model must be a TagListModel; the whole tagged wrapper becomes its
         * entity.
         */
        @Override
        protected final void bindItem(@NonNull final TaggedData<T> data) {
            ((TagListModel) getContent().getModelDirect()).setEntity(data);
        }
    }

    public abstract static class BookViewHolder<A extends ItemAdapter<?, ?, ?>>
            extends DataViewHolder<FileBookItem, ImageTangram, A> {
        public BookViewHolder(@NonNull final A adapter, @NonNull final ViewGroup parent) {
            super(adapter, parent);
        }

        @NonNull
        @Override
        protected final ImageTangram createContent(@NonNull final TagPresenter presenter) {
            return new ImageTangram(presenter, -1);
        }

        /**
         * The ImageTangram's model must be an ImageTangramModel, and the book item itself is
         * passed as the image file.
         */
        @Override
        protected final void bindItem(@NonNull final FileBookItem book) {
            ((ImageTangramModel) getContent().getModelDirect()).setImageFile(book);
        }
    }
}
