/*
 * Checks that a CacheFactory keeps values in named caches, hands out a read-once entry a single
 * time, and throws for a conflicting or unknown cache name. Before each test, open() takes a
 * factory rooted in that test's temporary folder. The json helper builds the config each test
 * registers: String keys, JsonElement values and a JSON codec. A name must be registered before
 * put or get can use it.
 */
package org.melvario.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Named two-level caches, as JsonLoader and BitmapCacheHolder register them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CacheFactory factory;

    @Before
    public void open() {
        // The TemporaryFolder rule creates a new root for each test, so files written by one test
        // are not under the next test's path.
        factory = CacheFactory.getInstance(1, folder.getRoot().getPath(), "cache");
    }

    /**
     * The false flag and the expire value are passed on as given; only the name, the policy and
     * the expire value differ between tests.
     */
    private static CacheConfig<String, JsonElement> json(String name, CachePolicy policy, long expire) {
        return new CacheConfig<>(name, JsonElement.class, policy,
                new CacheCodec.JsonCodec<String>(), false, expire);
    }

    @Test
    public void keepsValuesAndReadOnceEntriesOnce() {
        factory.register(json("test.json.day", CachePolicy.memoryDiskTemp, 60000L));
        assertEquals(true, factory.put("test.json.day", "d1", new JsonPrimitive("Lhasa")));
        assertEquals(new JsonPrimitive("Lhasa"), factory.get("test.json.day", "d1"));
        // A key that was never put reads as null rather than throwing; only an unregistered cache
        // name throws.
        assertNull(factory.get("test.json.day", "d2"));

        // With memoryTemp and an expire of 0, the test expects the first get to return the entry
        // and the second get to find it gone.
        factory.register(json("test.json.once", CachePolicy.memoryTemp, 0L));
        factory.put("test.json.once", "k", new JsonPrimitive(318));
        assertEquals(new JsonPrimitive(318), factory.get("test.json.once", "k"));
        assertNull(factory.get("test.json.once", "k"));
    }

    @Test
    public void refusesConflictingAndUnknownTypes() {
        factory.register(json("test.json.conflict", CachePolicy.memoryTemp, 1000L));
        // Registering the same name again with an equal config is accepted; only a different
        // policy under that name (memoryStable below) throws IllegalStateException.
        factory.register(json("test.json.conflict", CachePolicy.memoryTemp, 1000L));
        try {
            factory.register(json("test.json.conflict", CachePolicy.memoryStable, 1000L));
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // Getting from a name that was never registered throws IllegalStateException, whereas
            // a missing key in a registered cache reads as null.
            factory.get("test.json.unknown", "k");
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
