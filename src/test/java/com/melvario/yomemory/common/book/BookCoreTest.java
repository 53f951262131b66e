package com.melvario.yomemory.common.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvario.yomemory.common.book.document2.DocumentCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Book object links: the URLs a document refers to and the tags a document's source is written with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookCoreTest {

    @Test
    public void objectUrlGivesTypeBookGidAndId() {
        // The path segment after object is the type, and the query maps book to getBookId, gid to
        // getSequence and id to getId: here photo, 5, 7 and 9.
        final BookItemDescriptor d = BookItemDescriptor.BookItemDescriptorFactory
                .parseDescriptorUrl("yomemory://object/photo?book=5&gid=7&id=9");
        assertEquals("photo", d.getType());
        assertEquals(5L, d.getBookId());
        assertEquals(7L, d.getSequence());
        assertEquals(9L, d.getId());
        // missing parts fall back to the defaults
        final BookItemDescriptor bare = BookItemDescriptor.BookItemDescriptorFactory
                .parseDescriptorUrl("yomemory://object/file?id=3");
        // With no book or gid in the query both read as 0, while id=3 still comes through.
        assertEquals(0L, bare.getBookId());
        assertEquals(0L, bare.getSequence());
        assertEquals(3L, bare.getId());
    }

    @Test
    public void badObjectUrlsGiveNull() {
        // A ui host is not an object link, so no descriptor is made.
        assertNull(BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl("yomemory://ui/photo?id=1"));
        // An empty type segment after object gives null.
        assertNull(BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl("yomemory://object/?id=1"));
        // A non-numeric id makes the whole parse null rather than falling back to 0.
        assertNull(BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl("yomemory://object/photo?id=x"));
        assertNull(BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl(""));
    }

    @Test
    public void backupTagsUseTheFormTheDecoderReads() {
        final DocumentCodec.DocumentBackup backup = new DocumentCodec.DocumentBackup();
        final StringBuilder sb = new StringBuilder();
        // The two-argument form writes a newline, $[name]{url}, and a newline.
        backup.appendTag("Title", "yomemory://object/photo?id=1", sb);
        assertEquals("\n$[Title]{yomemory://object/photo?id=1}\n", sb.toString());
        final StringBuilder withText = new StringBuilder();
        // With a label, the leading text and a space come before $[label]{url}; both forms open
        // and close with a newline, so each tag sits on its own line.
        backup.appendTag("Note", "Label", "yomemory://object/file?id=2", withText);
        assertEquals("\nNote $[Label]{yomemory://object/file?id=2}\n", withText.toString());
    }
}
