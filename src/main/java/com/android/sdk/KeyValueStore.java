/*
 * A file-backed store addressed by string keys. Each key is hashed with AppSdk.md5 into a path
 * under an internal files directory or an external one, and each value is the raw bytes of its
 * file. init must run before any path is built, because it sets both directories and the context.
 * Typed getters parse a key's file and, when it is absent, write the default. URL downloads run on
 * a shared TaskPool and stream into a per-thread temporary file that is then renamed into place.
 * Readers also decode a shifted-byte format from files or assets.
 */
package com.android.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class KeyValueStore {

    /**
     * Only this unnamed store is created here, so its files sit directly under the cache path with
     * no subdirectory.
     */
    private static final KeyValueStore instance;
    private static final HashMap<String, KeyValueStore> instances;
    private static final TaskPool executor;

    static {

        instance = new KeyValueStore("");
        instances = new HashMap<>();
        executor = new TaskPool(5);
    }

    public static KeyValueStore getInstance() {
        return instance;
    }

    private final String name;
    private final String subdir;
    private String internalDir;
    private String externalDir;

    private KeyValueStore(String name) {
        this.name = name;
        if (name.length() > 0) {
            // A named store gets its own subdirectory, appended to both base directories.
            subdir = name + "/";
        } else {
            subdir = "";
        }
    }

    private Context context;
    public void init(Context context) {
        this.context = context;
        this.internalDir = context.getFilesDir() + AppSdk.cachePath + subdir;
        ensureDir(this.internalDir);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            this.externalDir = Environment.getExternalStorageDirectory() + AppSdk.cachePath + subdir;
            ensureDir(this.externalDir);
        } else {
            // Without mounted external storage, external keys resolve under the internal
            // directory, though still with the two-level layout from getPath.
            this.externalDir = this.internalDir;
        }
        SdkLogger.log("Cache#make valid: i: " + this.internalDir + " e: " + this.externalDir);
    }

    private void ensureDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        // A plain file occupying the path is deleted and replaced by a directory; mkdirs results
        // are not checked.
        if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdirs();
        }
    }

    public String getPath(String key, boolean external) {
        // Internal paths use the whole hash as the file name, while external paths split it after
        // two characters; for example, a hash "abcdef" maps to externalDir + "ab/cdef".
        String hash = AppSdk.md5(key);
        if (external) {
            return this.externalDir + hash.substring(0, 2) + "/" + hash.substring(2);
        } else {
            return this.internalDir + hash;
        }
    }

    /**
     * The int key is passed back only to tell callbacks apart. A cached file is also reported
     * through the executor, so both branches deliver the callback through the pool.
     */
    public void getAsync(final int key, String url, final boolean external, final CacheCallback callback) {
        final String path = getPath(url, external);
        if (fileExists(path)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(key, path);
                }
            });
        } else {
            executor.execute(new HttpTask(url) {

                @Override
                public void onConnected(final HttpURLConnection connection) throws IOException {
                    // writeStream receives the same url that produced path, so the downloaded file
                    // lands exactly where onSuccess reports it.
                    if (writeStream(this.url, connection.getInputStream(), external)) {
                        callback.onSuccess(key, path);
                    } else {
                        callback.onFailure(key);
                    }
                }

                @Override
                public void onError(int code, String exception) {
                    // Logs the failure through HttpTask before notifying the callback.
                    super.onError(code, exception);
                    callback.onFailure(key);
                }
            });
        }
    }

    /**
     * Returns the target path at once, before any download finishes. Write failures and HTTP
     * errors are only logged, so callers must check later whether the file exists.
     */
    public String download(String url, final boolean external) {
        final String path = getPath(url, external);
        if (!fileExists(path)) {
            executor.execute(new HttpTask(url) {

                @Override
                public void onConnected(final HttpURLConnection connection) throws IOException {
                    writeStream(this.url, connection.getInputStream(), external);
                }
            });
        }
        return path;
    }

    public boolean writeBytes(String key, byte[] bytes, boolean external) {
        try (FileOutputStream outputStream = openOutput(getPath(key, external))) {
            outputStream.write(bytes);
            // Forces the bytes to storage before reporting success.
            outputStream.getFD().sync();
            return true;
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean writeStream(String key, InputStream inputStream, boolean external) {
        try {
            String realPath = getPath(key, external);
            // download into a temporary file of this thread first, then rename it into place
            String filePath = realPath + "." + Thread.currentThread().getId() + ".td";
            try (FileOutputStream outputStream = openOutput(filePath)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.getFD().sync();
            }
            return new File(filePath).renameTo(new File(realPath));
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private FileOutputStream openOutput(String path) throws FileNotFoundException {
        File file = new File(path);
        File parentFile = file.getParentFile();
        // Creates missing parents, which the two-character subdirectory of external paths needs.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        return new FileOutputStream(file);
    }

    private boolean fileExists(String path) {
        return new File(path).exists();
    }

    public boolean exists2(String key, boolean external) {
        return new File(getPath(key, external)).exists();
    }

    /**
     * Checks internal storage only, matching where the typed getters and put keep their values.
     */
    public boolean hasEntry(String key) {
        return exists2(key, false);
    }

    public String readDecodedText(String name, boolean asset, boolean external) {
        try {
            // If openAsset or openFile failed and returned null, decodeText throws, and this
            // method returns null.
            return decodeText(asset ? openAsset(name) : openFile(name, external));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // format: shift byte, count of shifted bytes, payload length, payload
    private static String decodeText(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        byte shift = dataInputStream.readByte();
        int shiftedCount = dataInputStream.readInt();
        int length = dataInputStream.readInt();
        // Rejects a negative length before any buffer is sized from it.
        if (length < 0) {
            throw new IOException("Invalid payload length: " + length);
        }
        byte[] payload = readPayload(dataInputStream, length);
        // Each of the first shiftedCount bytes is reduced by shift, wrapping within a byte, and
        // later bytes are kept as they are. The result is decoded with the platform default
        // charset and trimmed.
        for (int index = 0; index < payload.length; index++) {
            byte b = payload[index];
            if ((shiftedCount > 0) && ((b + shift <= 255) || (b < 128))) {
                b = (byte)(b - shift);
            }
            payload[index] = b;
            shiftedCount--;
        }
        dataInputStream.close();
        return new String(payload).trim();
    }

    private static byte[] readPayload(InputStream in, int length) throws IOException {
        // The initial capacity is capped at 8192, so a large declared length does not preallocate.
        // Reading stops early at end of stream, so the payload may be shorter than length.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        int read;
        while (remaining > 0 && (read = in.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    public static String readDecoded(InputStream inputStream) {
        try {
            return decodeText(inputStream);
        } catch (Exception | Error ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public FileInputStream openFile(String key, boolean external) {
        try {
            return new FileInputStream(getPath(key, external));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public InputStream openAsset(String key) {
        try {
            return this.context.getAssets().open(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String readRawText(String name, boolean asset, boolean external) {
        try (InputStream stream = asset ? openAsset(name) : openFile(name, external)) {
            // A null stream from a failed open throws here and ends in the null return below.
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            return new String(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String readLines(InputStream inputStream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so "a\nb" is returned as "ab".
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public boolean deleteFile(String key, boolean external) {
        return new File(getPath(key, external)).delete();
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key is stored with the default so later reads find it. An unparsable file
            // returns the default without overwriting it, and so does a null read, since parseInt
            // rejects null.
            if (this.exists2(key, false)) {
                String num = this.readRawText(key, false, false);
                return Integer.parseInt(num);
            } else {
                this.put(key, defaultValue);
                return defaultValue;
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            if (this.exists2(key, false)) {
                String num = this.readRawText(key, false, false);
                return Long.parseLong(num);
            } else {
                this.put(key, defaultValue);
                return defaultValue;
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            if (this.exists2(key, false)) {
                String b = this.readRawText(key, false, false);
                // parseBoolean gives true only for "true" in any case, so unreadable or other text
                // yields false.
                return Boolean.parseBoolean(b);
            } else {
                this.put(key, defaultValue);
                return defaultValue;
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        try {
            if (this.exists2(key, false)) {
                String str = this.readRawText(key, false, false);
                return str == null ? defaultValue : str;
            } else {
                // With a null default, put removes the key rather than creating a file, so the
                // next call comes back here again.
                this.put(key, defaultValue);
                return defaultValue;
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Values are stored as String.valueOf text in the default charset, always in internal storage;
     * a null value deletes the key instead.
     */
    public void put(String key, Object value) {
        if (value == null) {
            this.remove(key);
        } else {
            this.writeBytes(key, String.valueOf(value).getBytes(), false);
        }
    }

    public void remove(String key) {
        try {
            // deleteFile returns false for a missing file, and that result is ignored here.
            this.deleteFile(key, false);
        } catch (Exception ignored) {

        }
    }

    public interface CacheCallback {

        /**
         * key is the int that was passed to getAsync, and path is where the cached file lies.
         */
        void onSuccess(int key, String path);

        void onFailure(int key);
    }
}
