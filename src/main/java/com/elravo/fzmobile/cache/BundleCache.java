/*
 * Caches web resources on disk for an Android WebView and fills that cache from the network, from
 * a downloaded bundle file or from a bundle embedded in the app. Each cached file holds a 16-byte
 * MD5 of its body, a flag byte, a NUL-terminated MIME type and the body. When the flag is set, the
 * part after the flag is AES-encrypted with a key taken from the resource URL.
 * shouldInterceptRequest and fetchIntoCache map a URI to a file name through getCacheFile and
 * download missing entries through writeCacheFile, and openCachedResponse streams a file back
 * while checking its digest. applyBundle and applyEmbeddedBundle write many entries at once
 * through unpackBundle, and a corrupt entry makes fallbackStorage wipe the whole cache directory.
 * One counting semaphore coordinates all of this: readers hold a single permit, while unpacking
 * and wiping take most or all permits.
 */
package com.elravo.fzmobile.cache;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.webkit.WebResourceResponse;

import com.elravo.fzmobile.EmbeddedBundleData;
import com.elravo.fzmobile.common.ValueHolder;
import com.elravo.fzmobile.util.IoUtils;
import com.elravo.fzmobile.http.HttpException;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpResponse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BundleCache {
    /**
     * Joins the URL hash and the version suffix in cache file names; trimCache and
     * deleteStaleVariants both treat a name containing it as a versioned entry.
     */
    private static final String SEPARATOR = "_";

    /**
     * Limit in bytes, 5 × 1024 × 1024 = 5,242,880, that trimCache enforces on unversioned files
     * only.
     */
    private static final long MAX_CACHE_SIZE = 5 * 1024 * 1024; // 5Mb
    /**
     * Permits for the first stage of applyBundle. Out of Integer.MAX_VALUE permits, taking
     * 1,073,741,826 leaves 1,073,741,821, fewer than a second apply needs, so only one apply runs
     * at a time while single-permit readers still get through. The second stage takes
     * ACQUIRE_COUNT - 5 = 1,073,741,821, and the two stages together make exactly
     * Integer.MAX_VALUE, so it waits until every reader has released.
     */
    private static final int ACQUIRE_COUNT = 1073741826;

    private static final String cacheDirName = "fzcache";

    private static boolean enabled = true;

    /**
     * Matches versioned URLs under /gic4/ whose last two dot segments are a version and an
     * extension: for /x/gic4/app.3f2a.js, group 1 is /x/gic4/app, group 2 is 3f2a and group 3 is
     * .js.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(.+/gic4/.+)\\.(\\w+)(\\.\\w+)$");

    private static final Logger logger = Logger.getLogger("JSWebCacher");

    /**
     * Entries of these types are encrypted; writeCacheFile also encrypts application/octet-stream,
     * unpackBundle does not.
     */
    private static final List<String> CACHEABLE_MIME_TYPES = Arrays.asList(
            "text/html", "application/x-javascript", "text/css");
    /**
     * getCacheFile returns null for these paths, so such requests never reach the cache.
     */
    private static final List<String> EXCLUDED_PATHS = Arrays.asList("/rpc2");

    /**
     * Starts with Integer.MAX_VALUE permits. Request handling and fetchIntoCache hold one permit
     * per cache file in use, applyBundle holds ACQUIRE_COUNT and then all of them, and
     * applyEmbeddedBundle and fallbackStorage take all at once, so bulk writing and wiping wait
     * until no reader is active.
     */
    private static final Semaphore semaphore = new Semaphore(Integer.MAX_VALUE);
    public static FallbackCallback listener = null;

    /**
     * Receives the outcome of applyBundle: onSuccess after the bundle is unpacked and verified,
     * onError with the reason otherwise. The checks made before the worker starts report on the
     * caller's thread.
     */
    public interface Callback {
        public void onSuccess();

        public void onError(IOException exception);
    }

    /**
     * Notified by fallbackStorage on its own thread after the cache directory has been deleted.
     */
    public interface FallbackCallback {
        void onFallback();
    }

    /**
     * Unpacks a previously downloaded bundle, stored in the cache file for uri, into separate
     * cache entries on a new single-thread executor, then deletes the bundle file. Returns at
     * once, and the result goes to callback, which may be null.
     */
    public static void applyBundle(final Context context, final Uri uri, final Callback callback) {
        if (!enabled) {
            if (callback != null) {
                callback.onError(new IOException("Cache is disabled"));
            }
            return;
        }

        if (uri == null) {
            if (callback != null) {
                callback.onError(new IOException("Uri is empty"));
            }
            return;
        }

        // Fails instead of waiting when another apply already holds its ACQUIRE_COUNT permits or a
        // wipe holds them all.
        if (!semaphore.tryAcquire(ACQUIRE_COUNT)) {
            if (callback != null) {
                callback.onError(new IOException("Other bundle is already applying"));
            }
            return;
        }

        // Each call creates its own executor, and the permits taken above belong to the task,
        // which must release them on every path.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    apply();
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }

            public void apply() throws IOException {
                ArrayList<File> paths = new ArrayList<File>();
                try {
                    // Second stage: blocks until every reader has returned its permit, so the task
                    // then holds all Integer.MAX_VALUE permits.
                    semaphore.acquire(ACQUIRE_COUNT - 5);
                } catch (InterruptedException e) {
                    // Only the first stage is held at this point, so only ACQUIRE_COUNT is
                    // released.
                    semaphore.release(ACQUIRE_COUNT);
                    throw new IOException("Can't lock semaphore for aplying bundle", e);
                }

                logger.log(Level.FINE, "Apply new bundle");
                // Both locks are held until the second one is released
                int releaseCount = Integer.MAX_VALUE;
                File file = getCacheFile(context, uri);
                if (file == null) {
                    // These early exits come before the try below, so they release both stages
                    // themselves and the finally block does not run for them.
                    semaphore.release(releaseCount);
                    throw new IOException("Cache file can't be created for this type of uri");
                }
                if (!file.exists()) {
                    semaphore.release(releaseCount);
                    throw new IOException("Bundle file doesn't exists for this uri");
                }
                if (!file.canRead()) {
                    semaphore.release(releaseCount);
                    throw new IOException("Bundle file can't read");
                }
                file.setLastModified(System.currentTimeMillis());

                // writeCacheFile stored this digest over the plaintext body only, so it is
                // compared against a hash of the decrypted bytes after the MIME type.
                byte[] digest = new byte[16];
                InputStream stream = null;
                try {
                    try {
                        stream = new FileInputStream(file);
                        stream.read(digest, 0, 16);
                        // Any value other than 0 counts as encrypted, including -1 from a file
                        // shorter than 17 bytes.
                        boolean encrypted = stream.read() != 0;

                        if (encrypted) {
                            Cipher cipher = Cipher.getInstance("AES");
                            // The key comes from the bundle's own URI, the same one writeCacheFile
                            // used when it stored the bundle.
                            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(uri), "AES"));

                            stream = new CipherInputStream(stream, cipher);
                        }

                        // Skip mime type
                        while (stream.read() > 0) ;

                        MessageDigest md = MessageDigest.getInstance("MD5");
                        if (md != null && digest.length > 0) {
                            // Wrapped after the MIME type so the hash covers exactly the bytes
                            // unpackBundle consumes; anything after the terminating empty subpath
                            // is neither read nor hashed.
                            stream = new DigestInputStream(stream, md);
                        }

                        // Each entry overwrites its cache file, so the previous contents of those
                        // files are gone whether or not the digest then matches.
                        paths = unpackBundle(context, stream, uri);

                        if (stream instanceof DigestInputStream) {
                            byte[] current = ((DigestInputStream) stream).getMessageDigest().digest();
                            // On a mismatch the freshly written entries are removed, so no
                            // unverified entry stays in the cache.
                            if (!Arrays.equals(digest, current)) {
                                for (File path : paths) {
                                    path.delete();
                                }
                                paths.clear();
                                throw new IOException("MD5 sym is wrong for bundle " + file.getAbsolutePath());
                            }
                        }

                        // Readers may run fully again from here. The first stage stays held until
                        // finally, so no other apply starts before the bundle file is deleted.
                        semaphore.release(ACQUIRE_COUNT - 5);
                        // Only the first lock is held from here on
                        releaseCount = ACQUIRE_COUNT;
                        // onSuccess runs while the first stage is still held and before stale
                        // variants are removed.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } catch (IOException e) {
                        logger.log(Level.SEVERE,
                                   "Error on parsing bundle: " + e.getMessage(),
                                   e);
                        throw e;
                    } catch (NoSuchAlgorithmException e) {
                        throw new IOException("AES not available for this device");
                    } catch (NoSuchPaddingException e) {
                        throw new IOException("Padding is wrong in file " + file == null ? "[null]"
                                : file.getAbsolutePath());
                    } catch (InvalidKeyException e) {
                        throw new IOException("Key is wrong for path " + uri.getPath());
                    }
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "Failed to close stream on apply bundle", e);
                        } finally {
                            // The bundle file is removed whatever the outcome, so the same bundle
                            // file cannot be applied a second time.
                            file.delete();
                            // releaseCount is Integer.MAX_VALUE on failure and ACQUIRE_COUNT after
                            // success, matching the permits still held.
                            semaphore.release(releaseCount);
                        }
                    } else {
                        file.delete();
                        semaphore.release(releaseCount);
                    }
                }
                // Runs after all permits are released; for each versioned entry written, the other
                // versions of the same resource are removed.
                for (File path : paths) {
                    deleteStaleVariants(path);
                }
            }
        });
    }

    /**
     * Returns a response read from the cache for uri, downloading it first when absent. Returns
     * null when caching is off, the platform is older than Honeycomb, the URI is excluded, a
     * download fails or no permit is free. On success the returned stream owns one semaphore
     * permit, which is released when the stream is closed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static WebResourceResponse shouldInterceptRequest(Context context,
                                                             Uri uri,
                                                             FallbackCallback callback) {
        if (!enabled) {
            return null;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return null;
        }

        if ("/favicon.ico".equals(uri.getPath())) {
            // The favicon is decoded from the embedded Base64 data as it is read, without touching
            // the cache files or the semaphore.
            InputStream stream = new Base64InputStream(new ByteArrayInputStream(EmbeddedBundleData.favicon().getBytes()), Base64.DEFAULT);
            return new WebResourceResponse("image/png", "UTF-8", stream);
        }

        // tryAcquire fails only while an apply's second stage, applyEmbeddedBundle or
        // fallbackStorage holds every permit; the request then gets null instead of waiting.
        if (semaphore.tryAcquire()) {
            final File file = getCacheFile(context, uri);
            if (file == null) {
                semaphore.release();
                return null;
            }
            if (!file.exists() || !file.canRead()) {
                // A missing index for the /gic4/ root is restored from the embedded bundle first.
                // The permit is released beforehand because applyEmbeddedBundle waits for every
                // permit, including this one.
                if ("/gic4/".equals(uri.getPath())) {
                    semaphore.release();
                    try {
                        applyEmbeddedBundle(context, uri);

                        // Unpacking succeeded but did not produce the index file; this is handled
                        // like a failed unpack.
                        if (!file.exists() || !file.canRead()) {
                            throw new IOException("Built-in bundle does not contain index file");
                        }
                        if (semaphore.tryAcquire()) {
                            return openCachedResponse(file, uri, callback);
                        } else {
                            return null;
                        }
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Failed to unpack built-in bundle. Load from server", e);
                        // After a failed unpack a permit is taken again, and the code falls
                        // through to download the index from the server.
                        if (!semaphore.tryAcquire()) {
                            return null;
                        }
                    }
                }
                try {
                    // On IOException writeCacheFile has already deleted the partial file, so the
                    // next request tries the download again.
                    writeCacheFile(file, uri);
                } catch (HttpException | IOException e) {
                    logger.log(Level.SEVERE, "Failed to load resource " + uri + " due to error", e);

                    semaphore.release();
                    return null;
                }
                // Keeps only this version of the resource.
                deleteStaleVariants(file);
            }
            // openCachedResponse takes over the permit: it either hands it to the returned stream
            // or releases it before returning null.
            WebResourceResponse response = openCachedResponse(file, uri, callback);
            if (response == null && file.exists()) {
                // A file that exists but cannot be opened is taken as corruption. The whole
                // directory is then wiped in the background, which can start because the permit is
                // already released.
                fallbackStorage(file.getParentFile(), callback);
            }
            return response;
        }

        return null;
    }

    /**
     * Makes sure uri is cached without opening it, downloading only when the file is missing or
     * unreadable. Throws rather than waits while every permit is taken, and returns its own permit
     * on every path. Unlike the other entry points, it does not check the enabled flag.
     */
    public static void fetchIntoCache(Context context, Uri resource) throws IOException, HttpException {
        if (!semaphore.tryAcquire()) {
            throw new IOException("Bundle is aplying at this moment");
        }

        try {
            File file = getCacheFile(context, resource);
            if (file == null) {
                throw new IOException("Can't create cache file or URI not supported");
            }
            if (!file.exists() || !file.canRead()) {
                writeCacheFile(file, resource);
            }
            // Runs even when the file was already present, removing other versions of the same
            // resource.
            deleteStaleVariants(file);
        }catch(Exception ex){
            throw ex;
        } finally {
            semaphore.release();
        }
    }

    /**
     * When false, applyBundle reports an error and shouldInterceptRequest returns null for every
     * request.
     */
    public static void setEnabled(boolean enabled) {
        BundleCache.enabled = enabled;
    }

    /**
     * Removes unversioned cache files, oldest modification time first, until their total size is
     * at most MAX_CACHE_SIZE. Versioned files, whose names contain SEPARATOR, are neither counted
     * nor removed. Opening a file refreshes its time, so recently used files survive longest.
     */
    static void trimCache(Context context) {
        File cacheDir = getCacheFile(context, null);
        if (cacheDir == null || !cacheDir.isDirectory()) {
            return;
        }

        final ValueHolder<Long> total = new ValueHolder<>(0L);
        File[] files = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Skip indexical files
                if (filename.contains(SEPARATOR)) {
                    return false;
                } else {
                    // The filter adds up the sizes while listing, so the total is known after a
                    // single pass.
                    total.set(total.get() + new File(dir, filename).length());
                    return true;
                }
            }
        });
        if (total.get() > MAX_CACHE_SIZE) {

            // Ascending order puts the least recently touched files first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return compareByModified(lhs, rhs);
                }

                public int compareByModified(File lhs, File rhs) {
                    long lm = lhs.lastModified();
                    long rm = rhs.lastModified();
                    return lm == rm ? 0 : (lm > rm ? 1 : -1);
                }
            });

            for (File file : files) {
                // With a total of 6 MiB and oldest files of 0.6 and 0.5 MiB, the first deletion
                // leaves 5.4 MiB and the second 4.9 MiB, which ends the loop.
                total.set(total.get() - file.length());
                file.delete();
                if (total.get() <= MAX_CACHE_SIZE) {
                    break;
                }
            }
        }
    }

    /**
     * Deletes every other file in the same directory whose name shares the part up to the last
     * SEPARATOR with the given file's name, that is, the other versions of the same resource.
     * Names without a separator are left alone.
     */
    private static void deleteStaleVariants(final File file) {
        File cacheDir = file.getParentFile();
        String name = file.getName();
        if (!name.contains(SEPARATOR)) {
            return;
        }
        // For 1a2b3c_3f2a the prefix is 1a2b3c_, which matches 1a2b3c_9e01 but neither the
        // unversioned 1a2b3c nor 1a2b3c4_9e01.
        final String prefix = name.substring(0, name.lastIndexOf(SEPARATOR) + 1);
        if (cacheDir == null || cacheDir.isDirectory() == false) {
            return;
        }

        // Other variants of the same resource
        File[] files = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(prefix) && !filename.equals(file.getName());
            }
        });
        for (File stale : files) {
            stale.delete();
        }
    }

    /**
     * Wipes dir on a new thread once that thread holds every permit, then notifies callback. The
     * caller is never blocked, even while holding a permit, because the waiting happens on the new
     * thread; the wipe starts only after every permit has been returned.
     */
    private static void fallbackStorage(final File dir, final FallbackCallback callback) {
        if (!dir.isDirectory()) {
            logger.log(Level.SEVERE, "Try to fallback storage with folder, that doesn't exists");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    semaphore.acquire(Integer.MAX_VALUE);
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE, "Can't lock semaphore for fallback storage");
                    return;
                }
                logger.log(Level.INFO, "Fallback IC storage due to currupted files");

                // Checked again after waiting, because another wipe may have removed the directory
                // meanwhile.
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    // Only plain files are removed, and dir.delete() succeeds only if the
                    // directory is empty afterwards; getCacheFile creates it again on the next
                    // call.
                    for (File file : files) {
                        file.delete();
                    }
                    dir.delete();
                }
                semaphore.release(Integer.MAX_VALUE);

                if (callback != null) {
                    callback.onFallback();
                }
            }
        }).start();
    }

    /**
     * Maps uri to its cache file, or returns the cache directory itself when uri is null, creating
     * the directory if needed. The file name is the hex hash of the URL without query, fragment or
     * version, plus SEPARATOR and the version when there is one. Returns null for excluded paths
     * or a null context.
     */
    private static File getCacheFile(Context context, Uri uri) {
        File cacheFile = null;
        String path = null, suffix = null;
        if (uri != null) {
            if (EXCLUDED_PATHS.contains(uri.getPath())) {
                return null;
            }
            // Keeps only the part before the first # or ?, so a.css?v=2 and a.css map to the same
            // file.
            path = uri.toString().split("[#?]")[0];
            Matcher matcher = URL_PATTERN.matcher(path);
            if (matcher.matches()) {
                // Removing the version from the hashed string gives every version of one resource
                // the same hash, which is how deleteStaleVariants finds them by prefix.
                path = matcher.group(1) + matcher.group(3);
                suffix = matcher.group(2);
            }
            if ("/gic4/".equals(uri.getPath())) {
                // The /gic4/ root gets the fixed suffix idx, so its index counts as versioned and
                // trimCache never removes it.
                suffix = "idx";
            }
        }
        final String cacheState = Environment.getExternalStorageState();
        if (context != null) {
            // The choice between external and internal cache is made on every call, so a change in
            // mount state points lookups at a different directory.
            File cacheRoot = cacheState.equals(Environment.MEDIA_MOUNTED) ? context.getExternalCacheDir() : context.getCacheDir();
            File cacheDir = new File(cacheRoot, cacheDirName);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            if (cacheDir.isDirectory()) {
                if (uri == null) {
                    return cacheDir;
                }

                // toHexString renders the int as unsigned, so a hash of -1 gives ffffffff.
                String filename = Integer.toHexString(path.hashCode());
                if (!TextUtils.isEmpty(suffix)) {
                    filename += SEPARATOR + suffix;
                }
                cacheFile = new File(cacheDir, filename);
            }
        }

        return cacheFile;
    }

    /**
     * Builds a 16-byte AES key from the last 16 characters of the URL without query or fragment,
     * encoded as UTF-8. The same URL always gives the same key, so no key is stored with the file.
     * If those characters encode to more than 16 bytes only the first 16 are used, and shorter
     * URLs leave the remaining bytes zero.
     */
    private static byte[] deriveKey(Uri uri) {
        String path = uri.toString().split("[#?]")[0];
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0);
        if (path.length() > 16) {
            path = path.substring(path.length() - 16);
        }
        byte[] bytes = path.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(bytes, 0, key, 0, Math.min(bytes.length, 16));

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        return skeySpec.getEncoded();
    }

    /**
     * Downloads uri into file and then overwrites the 16 reserved bytes with the MD5 of the body.
     * The digest stream sits in front of the cipher, so the hash covers the plaintext, which is
     * what openCachedResponse checks after decrypting.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("TrulyRandom")
    private static void writeCacheFile(File file, Uri uri) throws IOException, HttpException {
        HttpResponse2 response;
        InputStream stream = null;
        OutputStream output = null;
        String mimeType;

        try {
            response = HttpManager.getInstance().fetch(uri.toString());
            stream = response.stream;
            mimeType = response.contentType;
            output = new FileOutputStream(file);

            output.write(new byte[16]); //Reserve MD5

            // Every type other than the listed text types and application/octet-stream is stored
            // as plain bytes with flag 0.
            if (!CACHEABLE_MIME_TYPES.contains(mimeType) && !mimeType.equals("application/octet-stream")) {
                output.write(0);
            } else {
                output.write(1);
                SecretKeySpec skeySpec = new SecretKeySpec(deriveKey(uri), "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                // The flag byte above stays unencrypted so readers know whether to decrypt, while
                // the MIME type and body go through the cipher.
                output = new CipherOutputStream(output, cipher);
            }
            output.write(mimeType.getBytes(Charset.forName("UTF-8")));
            output.write(0);

            MessageDigest md = MessageDigest.getInstance("MD5");
            if (md != null) {
                output = new DigestOutputStream(output, md);
            }

            IoUtils.copyStream(stream, output);
            output.flush();
        } catch (IOException e) {
            // A failed download or write removes the partial file, so callers see the entry as
            // missing.
            file.delete();
            throw e;
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, "AES not available for this device", e);
            return;
        } catch (NoSuchPaddingException e) {
            logger.log(Level.SEVERE, "Padding is wrong in file " + file.getAbsolutePath(), e);
            return;
        } catch (InvalidKeyException e) {
            logger.log(Level.SEVERE, "Key is wrong for uri " + uri, e);
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Runs only after close, so the cipher has written its final block before the digest is
        // written into the first 16 bytes. RandomAccessFile in rw mode starts at offset 0 and
        // keeps the rest of the file.
        if (output != null && output instanceof DigestOutputStream) {
            try {
                RandomAccessFile rw = new RandomAccessFile(file, "rw");
                rw.write(((DigestOutputStream) output).getMessageDigest().digest());
                rw.close();
            } catch (FileNotFoundException e) {
                logger.log(Level.SEVERE, "Cache file not found " + file.getAbsolutePath(), e);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Cache file I/O error " + file.getAbsolutePath(), e);
            }
        }
    }


    /**
     * Reads a bundle from stream and writes each entry as a cache file for the URI formed from uri
     * and the entry's subpath, returning the files in order. The stream must start with "bundle v"
     * and a NUL-terminated version equal to 1.0. Entries follow as subpath, MIME type, a 4-byte
     * big-endian length and that many bytes.
     */
    @SuppressLint("TrulyRandom")
    private static ArrayList<File> unpackBundle(Context context, InputStream stream, Uri uri) throws IOException {
        ArrayList<File> paths = new ArrayList<File>();
        OutputStream output = null;
        File path;
        String mimeType;

        // Check format version

        byte[] headBytes = "bundle v".getBytes(Charset.forName("UTF-8"));
        for (byte prefixByte : headBytes) {
            if(prefixByte !=stream.read()) {
                throw new IOException("Bundle format not supported");
            }
        }
        String version = readNullTerminated(stream);
        // Parsed as a float, so 1, 1.0 and 1.00 are all accepted.
        if (version == null || Float.parseFloat(version) != 1.0f) {
            throw new IOException("Bundle version " + version + " not supported");
        }

        for (; ; ) {
            String subpath = readNullTerminated(stream);
            // An empty subpath or the end of the stream ends the entry list.
            if (subpath == null) {
                break;
            }
            mimeType = readNullTerminated(stream);
            if (TextUtils.isEmpty(mimeType)) {
                throw new IOException("Bad format: mime type is empty");
            }

            int length = 0;
            for (int i = 0; i < 4; ++i) {
                int component = stream.read();
                if (component < 0) {
                    throw new IOException("Bad format: element filesize is wrong");
                }
                // Big-endian: bytes 00 00 01 02 give 258. The value is an int, so a first byte of
                // 0x80 or more makes it negative and no body bytes are copied.
                length = (length << 8) + component;
            }
            String baseUrl = uri.toString().split("[#?]")[0];
            // The first occurrence of the bundle URI's path in its base URL is replaced by
            // subpath, keeping scheme and host: path /gic4/ and subpath /gic4/app.css give
            // /gic4/app.css on the same host. replaceFirst reads that path as a regular
            // expression.
            Uri derivedUri = Uri.parse(baseUrl.replaceFirst(uri.getPath(), subpath));
            path = getCacheFile(context, derivedUri);
            if (path == null) {
                throw new IOException("Can't create cache file or URI not supported");
            }

            try {
                if (path.exists()) {
                    // An existing file for this entry is replaced rather than appended to.
                    path.delete();
                }
                path.createNewFile();
                output = new FileOutputStream(path);

                output.write(new byte[16]); //Reserve MD5

                if (CACHEABLE_MIME_TYPES.contains(mimeType)) {
                    output.write(1);
                    // The key comes from derivedUri, so openCachedResponse can decrypt the entry
                    // when that URI is requested.
                    SecretKeySpec skeySpec = new SecretKeySpec(deriveKey(derivedUri), "AES");
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                    output = new CipherOutputStream(output, cipher);
                } else {
                    output.write(0);
                }
                output.write(mimeType.getBytes(Charset.forName("UTF-8")));
                output.write(0);

                MessageDigest md = MessageDigest.getInstance("MD5");
                if (md != null) {
                    output = new DigestOutputStream(output, md);
                }

                byte[] buffer = new byte[1024];
                // Copies exactly length bytes from the shared stream so the next entry's header
                // starts in the right place. At end of stream the entry is left short and the loop
                // ends.
                while (length > 0) {
                    int read = stream.read(buffer, 0, Math.min(length, buffer.length));
                    if (read == -1 ) {
                        break;
                    }
                    output.write(buffer, 0, read);
                    length -= read;
                }
                output.flush();
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("AES not available for this device");
            } catch (NoSuchPaddingException e) {
                throw new IOException("Padding is wrong in file " + path == null ? "[null]"
                        : path.getAbsolutePath());
            } catch (InvalidKeyException e) {
                throw new IOException("Key is wrong for path " + subpath);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Writes the digest into the reserved bytes as writeCacheFile does, except that an I/O
            // failure here is rethrown and fails the whole bundle.
            if (output != null && output instanceof DigestOutputStream) {
                try {
                    RandomAccessFile rw = new RandomAccessFile(path, "rw");
                    rw.write(((DigestOutputStream) output).getMessageDigest().digest());
                    rw.close();
                } catch (FileNotFoundException e) {
                    logger.log(Level.SEVERE, "Cache file not found " + path.getAbsolutePath(), e);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Cache file I/O error " + path.getAbsolutePath(), e);
                    throw e;
                }
            }
            paths.add(path);
        }

        return paths;
    }

    /**
     * Opens file as a response for uri, decrypting when flagged, and returns a stream that
     * verifies the MD5 once it reaches the end. Must be called while holding one permit: the
     * stream's close releases it, and every null return releases it here, so the caller must not
     * release it again.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static WebResourceResponse openCachedResponse(final File file,
                                                          final Uri uri,
                                                          final FallbackCallback callback) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            file.setLastModified(System.currentTimeMillis());

            InputStream stream = new FileInputStream(file);
            final byte[] expectedDigest = new byte[16];
            stream.read(expectedDigest, 0, 16);
            boolean encrypted = stream.read() != 0;
            if (encrypted) {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(uri), "AES"));

                stream = new CipherInputStream(stream, cipher);
            }

            // Read full mime type string
            for(int data=stream.read();data>0;data=stream.read()){
                buffer.write(data);
            }
            // The MIME type is read in full before the body because WebResourceResponse needs it
            // up front.
            String mimeType = buffer.toString("UTF-8");

            MessageDigest md = MessageDigest.getInstance("MD5");
            if (md == null) {
                stream.close();
                throw new NoSuchAlgorithmException();
            }
            // Errors from the underlying read, such as a cipher failure, are logged, reported to
            // the reader as end of stream, and start a background wipe of the cache.
            stream = new DigestInputStream(stream, md) {
                private FallbackCallback fallback;

                {
                    this.fallback = callback;
                }

                @Override
                public int read(byte[] buffer, int offset, int count) throws IOException {
                    int result = -1;
                    try {
                        result = super.read(buffer, offset, count);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Cipher exception for file " + file.getAbsolutePath(), e);
                        fallbackStorage(file.getParentFile(), fallback);
                    }
                    return verifyDigest(result);
                }

                @Override
                public int read() throws IOException {
                    int result = -1;
                    try {
                        result = super.read();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Cipher exception for file " + file.getAbsolutePath(), e);
                        fallbackStorage(file.getParentFile(), fallback);
                    }
                    return verifyDigest(result);
                }

                private int verifyDigest(int result) throws IOException {
                    // Runs once: the digest is removed after the first end of stream, so later
                    // reads returning -1 do not compare again.
                    if (result < 0 && getMessageDigest() != null) {
                        byte[] current = getMessageDigest().digest();
                        on(false);
                        setMessageDigest(null);

                        // Verify md5 checksum
                        if (!Arrays.equals(expectedDigest, current)) {
                            logger.log(Level.SEVERE, "MD5 sym is wrong for file " + file.getAbsolutePath());

                            // The body has already been handed to the reader when a mismatch shows
                            // up, so this response keeps its data and the wipe affects later
                            // requests.
                            fallbackStorage(file.getParentFile(), fallback);
                        }
                    }
                    return result;
                }

                private boolean closed = false;

                @Override
                public void close() throws IOException {
                    // The flag stops repeated close calls from releasing more than the single
                    // permit this response holds.
                    if (!closed) {
                        semaphore.release();
                        closed = true;
                    }
                    super.close();
                }
            };

            // The charset is always UTF-8, whatever the MIME type.
            return new WebResourceResponse(mimeType, "UTF-8", stream);
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, "AES not available for this device", e);
        } catch (NoSuchPaddingException e) {
            logger.log(Level.SEVERE, "Cache file is wrong " + file.getAbsolutePath(), e);
        } catch (InvalidKeyException e) {
            logger.log(Level.SEVERE, "Key is wrong for uri " + uri, e);
        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE, "Cache file not found " + file.getAbsolutePath(), e);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cache file I/O error " + file.getAbsolutePath(), e);
        } finally {
            try {
                buffer.close();
            } catch (IOException e) {
            }
        }
        // Reached only on failure; returns the permit the caller acquired.
        semaphore.release();
        return null;
    }

    /**
     * Reads bytes up to a 0 byte or end of stream and decodes them as UTF-8. Returns null when no
     * bytes were read, so an empty string and end of stream look the same.
     */
    private static String readNullTerminated(InputStream stream) throws IOException {
        int b;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        do{
            b = stream.read();
            if(b>0){
                buffer.write(b);
            }
        }while(b>0);

        return buffer.size()>0?buffer.toString("UTF-8"):null;
    }

    /**
     * Restores the cache from the bundle built into the app. It waits for every permit, decodes
     * the Base64 data as a ZIP and unpacks the ZIP's first entry with unpackBundle, using uri to
     * form each entry's URI. The caller must not hold a permit, since this waits until all are
     * free.
     */
    private static void applyEmbeddedBundle(Context context, Uri uri) throws IOException {
        List<File> paths = new ArrayList<File>();

        try {
            semaphore.acquire(Integer.MAX_VALUE);
        } catch (InterruptedException e) {
            throw new IOException("Can't lock semaphore for aplying bundle", e);
        }

        logger.log(Level.FINE, "Apply embedded bundle");
        ZipInputStream stream = null;
        try {
            stream = new ZipInputStream(new Base64InputStream(new ByteArrayInputStream(EmbeddedBundleData.bundle().getBytes()), Base64.DEFAULT));
            ZipEntry entry = stream.getNextEntry();
            if (entry != null) {
                paths = unpackBundle(context, stream, uri);
                // Records through IoUtils.putString that the current bundle is the embedded one.
                IoUtils.putString(context, "currentBundle", "embedded");
            } else {
                throw new IOException("Built-in bundle not found in archive");
            }

        } catch (IOException e) {
            for (File path : paths) {
                path.delete();
            }
            throw e;
        } finally {
            if (stream != null){
                try {
                    stream.close();
                } catch (IOException ignored) {
                } finally {
                    semaphore.release(Integer.MAX_VALUE);
                }
            } else {
                semaphore.release(Integer.MAX_VALUE);
            }
        }

        // Runs after the permits are released, as in applyBundle.
        for (File path : paths) {
            deleteStaleVariants(path);
        }
    }

    /**
     * Throws so the class cannot be instantiated, even through reflection; every member is static.
     */
    private BundleCache() {
        throw new UnsupportedOperationException("Only static class");
    }
}
