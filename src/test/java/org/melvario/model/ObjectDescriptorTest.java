/*
 * Parses descriptor URLs into type, gid and id, and checks which URL shapes give null.
 */
package org.melvario.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.model.ObjectDescriptor.ObjectDescriptors;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Objects refer to each other by descriptor URLs, such as a reference attribute's value or a page's background. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObjectDescriptorTest {
    @Test
    public void parsesTypeGidAndId() {
        // The type is the path segment after the slash, and a URL with only gid has id 0.
        assertEquals(ObjectDescriptors.fromTypeGidAndId("spot", 12, 0), ObjectDescriptors.parse("/spot?gid=12"));
        // Scheme and host may be present; the type is still taken from the path.
        assertEquals(ObjectDescriptors.fromTypeAndId("photo", 3), ObjectDescriptors.parse("yom://book/photo?id=3"));
    }

    @Test
    public void rejectsUrlsThatNameNoObject() {
        assertNull(ObjectDescriptors.parse(""));
        // A null result comes from a missing leading slash, an empty type, no id or gid, or a
        // non-numeric id.
        assertNull(ObjectDescriptors.parse("spot?id=3"));
        assertNull(ObjectDescriptors.parse("/?id=3"));
        assertNull(ObjectDescriptors.parse("/spot"));
        assertNull(ObjectDescriptors.parse("/spot?id=three"));
    }
}
