package com.melvario.yomemory.common.book.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A template update (the book editor's BookSaver.saveObjects, with the config step of a format
 * upgrade) gives a local book the template's classes, its default page type and its rating config.
 */
@RunWith(RobolectricTestRunner.class)
public class BookTemplateTest {

    @After
    public void deleteBooks() {
        BookFixtures.deleteBooks();
    }

    @Test
    public void diaryTemplateGivesPageTypesAndRatings() throws Exception {
        assertEquals(2, BookFixtures.createLocalBook().getPageStore().getPageTypes().size());

        final BookAccessor book = BookFixtures.createDiaryBook();
        final List<PageType.PageTypeInfo> types = book.getPageStore().getPageTypes();
        assertEquals(3, types.size());
        assertEquals("日记", types.get(1).getName());
        assertEquals("diary", types.get(1).getContentType());
        assertNotNull(book.getRootNode().findClass("diary").findAddon("Time"));
        assertEquals("总评", book.getBookFile().getRatingByKey("diary").getLabel());
        assertNull(book.getBookFile().getRatingByKey("spot"));
    }
}
