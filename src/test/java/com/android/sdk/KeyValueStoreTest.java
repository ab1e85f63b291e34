/*
 * Tests KeyValueStore after a fresh AppSdk init. Typed values round-trip, and missing keys or type
 * mismatches give the default. Files are written, read and removed under internal and external
 * cache folders named by the key's MD5. The store's encoded text format is built by hand here to
 * check decoding.
 */
package com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {

    private KeyValueStore store;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSdk.getInstance().appContext = null;
        AppSdk.init(app, "src", "cache");
        store = KeyValueStore.getInstance();
    }

    @Test
    public void valuesComeBack() {
        store.put("i", 3);
        store.put("l", 1L << 40);
        store.put("b", true);
        store.put("s", "text");
        assertEquals(3, store.getInt("i", 0));
        assertEquals(1L << 40, store.getLong("l", 0));
        assertTrue(store.getBoolean("b", false));
        assertEquals("text", store.getString("s", null));

        store.remove("s");
        assertFalse(store.hasEntry("s"));
        assertEquals("def", store.getString("s", "def"));
        // Reading a missing key with a default writes that default back, so the entry exists
        // afterwards.
        assertTrue(store.hasEntry("s"));
        // Same rule for ints: the second read gets the stored 9, not its own default of 1.
        assertEquals(9, store.getInt("missing", 9));
        assertEquals(9, store.getInt("missing", 1));

        // A key holding a string reads back as the given default when asked for as an int or a
        // long.
        assertEquals(4, store.getInt("s", 4));
        assertEquals(5L, store.getLong("s", 5L));
        // Putting null removes the entry.
        store.put("s", null);
        assertFalse(store.hasEntry("s"));
    }

    @Test
    public void filesAreWrittenAndRead() {
        String internal = store.getPath("key", false);
        String external = store.getPath("key", true);
        String hash = AppSdk.md5("key");
        assertEquals(app.getFilesDir() + "/cache/" + hash, internal);
        // External paths split the hash into a two-character folder followed by the remaining
        // characters.
        assertTrue(external.endsWith("/cache/" + hash.substring(0, 2) + "/" + hash.substring(2)));
        assertNotEquals(internal, external);

        assertTrue(store.writeBytes("key", "bytes".getBytes(), false));
        assertEquals("bytes", store.readRawText("key", false, false));
        assertTrue(store.writeStream("key", new ByteArrayInputStream("line1\nline2".getBytes()), true));
        assertTrue(new File(external).isFile());
        // readLines joins lines without separators, so the newline is dropped.
        assertEquals("line1line2", KeyValueStore.readLines(store.openFile("key", true)));
        assertTrue(store.exists2("key", true));
        assertTrue(store.deleteFile("key", true));
        assertFalse(store.exists2("key", true));
        assertNull(store.openFile("key", true));
        assertNull(store.openAsset("no-such-asset"));
    }

    /**
     * Layout is a shift byte, an int count, an int length, then the payload with its first count
     * bytes raised by shift; encode(3, 3, 5, "hello") raises h, e and l by 3 and leaves l and o as
     * they are.
     */
    private static byte[] encode(int shift, int count, int length, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(shift);
        out.writeInt(count);
        out.writeInt(length);
        byte[] payload = text.getBytes();
        for (int i = 0; i < payload.length; i++) {
            out.writeByte(i < count ? payload[i] + shift : payload[i]);
        }
        return bytes.toByteArray();
    }

    @Test
    public void encodedTextIsDecoded() throws Exception {
        store.writeBytes("enc", encode(3, 3, 5, "hello"), false);
        assertEquals("hello", store.readDecodedText("enc", false, false));
        // Length 3 cuts the output to "hel" even though count 5 covers every byte; a negative
        // length gives null.
        assertEquals("hel", KeyValueStore.readDecoded(new ByteArrayInputStream(encode(2, 5, 3, "hello"))));
        assertNull(KeyValueStore.readDecoded(new ByteArrayInputStream(encode(2, 5, -1, "hello"))));
        // A file that does not exist also gives null.
        assertNull(store.readDecodedText("absent", false, false));
    }
}
