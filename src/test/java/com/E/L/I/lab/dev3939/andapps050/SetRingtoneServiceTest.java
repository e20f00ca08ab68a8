/*
 * Runs SetRingtoneService's job directly on intents built as the screens build them. Each test
 * checks the single local broadcast, the file copied into the public folder for the ringtone type,
 * the MediaStore row inserted for it, and the default RingtoneManager reports for that type.
 * MediaRows is registered under the MediaStore authority, so the service's inserts and deletes
 * land in its map. set builds the intent, runs onHandleIntent, drains the main looper and takes
 * the one broadcast. Audio comes from the app's assets, from a loopback HttpServer, or from a file
 * in the cache dir.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Robolectric has no MediaStore provider: this one keeps the rows in memory. */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows are keyed by id and kept in insertion order, holding the values object passed to
         * insert.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        /**
         * Ids start at 1 and only grow, so a deleted row's id is never given out again.
         */
        long nextId = 1;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public String getType(Uri uri) {
            // The id is read from the end of the uri; an unknown id gives a null type.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The first insert returns the given uri with /1 appended, the next with /2, and so
            // on.
            rows.put(nextId, values);
            return ContentUris.withAppendedId(uri, nextId++);
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // The selection text is ignored, and every row whose DATA equals the first argument is
            // removed. Matching by file path is what keeps a single row when the same file is set
            // twice.
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaRows media;

    @Before
    public void setUp() {
        // A fresh provider per test, registered so that media uris resolve to it.
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // Only the two outcomes are heard: RINGTONE_SET on success, ERROR on failure.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    /** Runs the service on an intent built as the screens build it; returns the broadcast it sent. */
    private Intent set(String uri, AudioItem.Type itemType, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Title", "", itemType));
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread, so the job finishes before the looper is
        // drained.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast per job; removing it leaves the list empty for the next call.
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /** The default of the type is a MediaStore row flagged for that type, whose file holds the audio. */
    private void assertDefault(int type, String flag, File expectedFile, byte[] audio) throws Exception {
        // The default uri's id leads to the row in the in-memory provider.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentValues row = media.rows.get(ContentUris.parseId(uri));
        assertEquals(expectedFile.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        for (String f : new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM }) {
            // Only the column for this type is true and the other two are false. A missing column
            // gives null and fails, and the column name is the failure message.
            assertEquals(f, f.equals(flag), row.getAsBoolean(f));
        }
        // The copied file must match the source byte for byte.
        assertArrayEquals(audio, Files.readAllBytes(expectedFile.toPath()));
    }

    @Test
    public void assetBecomesTheDefaultOfEachTypeFromItsPublicFolder() throws Exception {
        // With folder "audio", the uri "chime.mp3" is read from the asset "audio/chime.mp3", and
        // the file keeps its bare name in the public Ringtones folder.
        Intent sent = set("chime.mp3", AudioItem.Type.ASSET, "audio", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.RINGTONE_SET, sent.getAction());
        File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, new File(ringtones, "chime.mp3"), asset("audio/chime.mp3"));

        // No folder: the uri is the asset path. Setting the same file again keeps one row for it.
        for (int i = 0; i < 2; i++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, set("audio/hum.mp3", AudioItem.Type.ASSET, null, RingtoneManager.TYPE_NOTIFICATION).getAction());
        }
        File notifications = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, new File(notifications, "hum.mp3"), asset("audio/hum.mp3"));
        // Two rows: chime.mp3, plus one for hum.mp3 even after setting it twice.
        assertEquals(2, media.rows.size());

        set("audio/hum.mp3", AudioItem.Type.ASSET, "", RingtoneManager.TYPE_ALARM);
        File alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, new File(alarms, "hum.mp3"), asset("audio/hum.mp3"));
    }

    @Test
    public void remoteFileIsFetchedAndACachedCopyIsRead() throws Exception {
        byte[] audio = asset("audio/chime.mp3");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tracks/river.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.start();
        try {
            String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/tracks/river.mp3";
            // The saved file takes the url's last path segment, river.mp3, even though a folder is
            // given.
            assertEquals(SetRingtoneService.RINGTONE_SET, set(url, AudioItem.Type.REMOTE, "audio", RingtoneManager.TYPE_ALARM).getAction());
        } finally {
            // The server is stopped before the checks, so the copy must already have been written
            // during the job.
            server.stop(0);
        }
        File alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, new File(alarms, "river.mp3"), audio);

        File cached = new File(app.getCacheDir(), "cached_tune.mp3");
        Files.write(cached.toPath(), audio);
        // A REMOTE uri that is a plain path or a file uri is read from disk, and both forms land
        // in the same Ringtones file.
        for (String uri : new String[] { cached.getAbsolutePath(), Uri.fromFile(cached).toString() }) {
            set(uri, AudioItem.Type.REMOTE, null, RingtoneManager.TYPE_RINGTONE);
            File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, new File(ringtones, "cached_tune.mp3"), audio);
        }
    }

    @Test
    public void missingAssetOrFailedFetchSendsErrorWithTheReason() throws Exception {
        Intent sent = set("missing.mp3", AudioItem.Type.ASSET, "audio", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ERROR, sent.getAction());
        // The message names the asset path built from folder and uri, "audio/missing.mp3".
        assertTrue(sent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.ERROR_MESSAGE").contains("audio/missing.mp3"));

        // A body cut short leaves no partial file behind.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cut.mp3", exchange -> {
            // A declared length of 0 means a chunked body with no fixed size, so the client cannot
            // tell that it was cut until the connection drops.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            throw new IllegalStateException("cut"); // the server drops the connection mid-body
        });
        server.start();
        Intent cut;
        try {
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            // No context serves /gone.mp3, so the server answers 404, which the message must
            // mention.
            sent = set(base + "/gone.mp3", AudioItem.Type.REMOTE, null, RingtoneManager.TYPE_RINGTONE);
            cut = set(base + "/cut.mp3", AudioItem.Type.REMOTE, null, RingtoneManager.TYPE_RINGTONE);
        } finally {
            server.stop(0);
        }
        assertEquals(SetRingtoneService.ERROR, sent.getAction());
        assertTrue(sent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.ERROR_MESSAGE").contains("HTTP 404"));
        assertEquals(SetRingtoneService.ERROR, cut.getAction());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "cut.mp3").exists());
        // Neither failed fetch inserted a MediaStore row or set a default ringtone.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
