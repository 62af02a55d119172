/*
 * Builds sets of lowercase domains to block from hosts-style text. One source is a bundled asset,
 * which for porn.txt is merged with a cached download; the other is a background refresh that
 * fetches, validates and rewrites that cache. Every source goes through read and parse, which
 * normalise lines, keep well-formed domains outside the allow list and stop past MAX_DOMAINS. The
 * cache file in the app's files directory is the state shared between refreshPorn, which writes
 * it, and bundled, which reads it.
 */
package com.valnodor.mobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

public final class BlocklistStore {

    private static final String PORN_URL =
            "https://raw.githubusercontent.com/StevenBlack/hosts/master/alternates/porn/hosts";

    private static final String CACHE = "adult-hosts-v1.txt";
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final int MAX_DOMAINS = 300_000;

    /**
     * A domain is dropped when it equals an entry or ends with a dot plus an entry, so a subdomain
     * of an entry matches but a name that merely ends in the same letters does not.
     */
    private static final Set<String> ALLOW = new HashSet<>(Arrays.asList(
            "netflix.com", "disneyplus.com", "amazon.com", "primevideo.com", "hulu.com",
            "max.com", "hbomax.com", "youtube.com", "twitch.tv", "reddit.com",
            "twitter.com", "x.com", "instagram.com", "facebook.com", "linkedin.com",
            "tiktok.com", "github.com", "wikipedia.org"));

    /**
     * Throws as soon as the running count of bytes read passes limit, so an oversized download
     * fails mid-stream.
     */
    private static final class BoundedInputStream extends FilterInputStream {
        private final int limit;
        private int bytesRead;

        BoundedInputStream(InputStream in, int limit) {
            super(in);
            this.limit = limit;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0 && (bytesRead += read) > limit) throw new IOException("List too large");
            return read;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0 && ++bytesRead > limit) throw new IOException("List too large");
            return value;
        }
    }

    private BlocklistStore() {}

    public static Set<String> bundled(Context context, String asset) throws IOException {
        HashSet<String> domains = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(asset), "UTF-8"))) {
            read(reader, domains);
        }
        // The cache is read into the same set, so the MAX_DOMAINS cap applies to bundled and
        // cached domains combined.
        if (asset.equals("porn.txt")) {
            File cached = new File(context.getFilesDir(), CACHE);
            if (cached.isFile()) {
                // Cache errors are swallowed, and domains read before the error stay in the set.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(cached), "UTF-8"))) {
                    read(reader, domains);
                } catch (IOException ignored) {}
            }
        }
        return domains;
    }

    /**
     * Returns at once. onChanged runs on the new thread, only after a successful update, and
     * receives just the downloaded domains.
     */
    public static void refreshPorn(Context context, Consumer<Set<String>> onChanged) {
        new Thread(() -> {
            File cache = new File(context.getFilesDir(), CACHE);
            File scratch = new File(context.getFilesDir(), CACHE + ".tmp");
            // 43,200,000 ms is 12 hours, so a cache fresher than that skips the download.
            if (cache.isFile() && System.currentTimeMillis() - cache.lastModified() < 43_200_000L) return;
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("listUrl", PORN_URL)).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("User-Agent", "Valnodor/1.4");
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("List update unavailable");
                }
                HashSet<String> domains = new HashSet<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new BoundedInputStream(connection.getInputStream(), MAX_BYTES), "UTF-8"))) {
                    read(reader, domains);
                }
                // Fewer than 1,000 valid domains marks a truncated or unrelated response, which
                // must not replace the cache.
                if (domains.size() < 1_000 || domains.size() > MAX_DOMAINS) {
                    throw new IOException("List update was not valid");
                }
                try (Writer writer = new OutputStreamWriter(
                        new FileOutputStream(scratch), "UTF-8")) {
                    for (String domain : domains) writer.write(domain + "\n");
                }
                // The scratch file keeps the old cache whole until the new list is fully written;
                // if rename fails, its bytes are copied over the cache instead.
                if (!scratch.renameTo(cache)) {
                    try (FileInputStream in = new FileInputStream(scratch);
                         FileOutputStream out = new FileOutputStream(cache)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
                    } catch (IOException e) {
                        // A partial copy is no cache: removing it lets the next refresh download.
                        cache.delete();
                        throw e;
                    }
                    scratch.delete();
                }
                onChanged.accept(domains);
            } catch (Exception ignored) {
                // Any failure before the copy leaves the previous cache in place; every failure
                // drops the scratch file and skips the callback.
                if (scratch.exists()) scratch.delete();
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "Valnodor list update").start();
    }

    private static void read(BufferedReader reader, Set<String> out) throws IOException {
        for (String line; (line = reader.readLine()) != null;) {
            String domain = parse(line);
            if (domain != null) out.add(domain);
            // The check follows the add, so duplicates never count and the 300,001st distinct
            // domain triggers the error.
            if (out.size() > MAX_DOMAINS) throw new IOException("Too many domains");
        }
    }

    private static String parse(String line) {
        line = line.trim().toLowerCase(Locale.US);
        if (line.isEmpty() || line.startsWith("#")) return null;
        String[] parts = line.split("\\s+");
        String domain = parts.length >= 2 ? parts[1] : parts[0];
        if (!domain.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9-]{2,63}"))
            return null;
        for (String allowed : ALLOW)
            if (domain.equals(allowed) || domain.endsWith("." + allowed)) return null;
        return domain;
    }
}
