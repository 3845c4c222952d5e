// Stand-in for TapTap's cloud save service (see core/TapTapSdk.java): an archive store in memory
// for the process. Each write stores the file's bytes under a new file id.
package com.taptap.sdk.cloudsave;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TapTapCloudSave {
    private static final int UNREADABLE = 600, UNKNOWN_ARCHIVE = 601, STALE_FILE = 602;
    private static final List<TapCloudSaveCallback> callbacks = new ArrayList<>();
    private static final Map<String, ArchiveData> archives = new LinkedHashMap<>();
    private static final Map<String, byte[]> contents = new HashMap<>();

    private TapTapCloudSave() { }

    public static void registerCloudSaveCallback(TapCloudSaveCallback callback) { callbacks.add(callback); }

    public static void unregisterCloudSaveCallback(TapCloudSaveCallback callback) { callbacks.remove(callback); }

    public static void getArchiveList(TapCloudSaveRequestCallback callback) {
        List<ArchiveData> list = new ArrayList<>(archives.values());
        post(() -> callback.onArchiveListResult(list));
    }

    public static void getArchiveData(String uuid, String fileId, TapCloudSaveRequestCallback callback) {
        ArchiveData archive = archives.get(uuid);
        if (archive == null) { post(() -> callback.onRequestError(UNKNOWN_ARCHIVE, "no archive " + uuid)); return; }
        if (!archive.getFileId().equals(fileId)) { post(() -> callback.onRequestError(STALE_FILE, "file id changed")); return; }
        byte[] data = contents.get(uuid);
        post(() -> callback.onArchiveDataResult(data));
    }

    /**
     * The cover path is ignored in this stub, unlike TapTap cloud save, which stores that image as
     * the archive's cover.
     */
    public static void createArchive(ArchiveMetadata metadata, String path, String cover,
            TapCloudSaveRequestCallback callback) {
        ArchiveData archive = store(UUID.randomUUID().toString(), metadata, path, callback);
        if (archive != null) post(() -> callback.onArchiveCreated(archive));
    }

    public static void updateArchive(String uuid, ArchiveMetadata metadata, String path, String cover,
            TapCloudSaveRequestCallback callback) {
        if (!archives.containsKey(uuid)) { post(() -> callback.onRequestError(UNKNOWN_ARCHIVE, "no archive " + uuid)); return; }
        ArchiveData archive = store(uuid, metadata, path, callback);
        if (archive != null) post(() -> callback.onArchiveUpdated(archive));
    }

    private static ArchiveData store(String uuid, ArchiveMetadata metadata, String path,
            TapCloudSaveRequestCallback callback) {
        byte[] data;
        try { data = Files.readAllBytes(Paths.get(path)); }
        catch (IOException error) { post(() -> callback.onRequestError(UNREADABLE, "cannot read " + path)); return null; }
        ArchiveData archive = new ArchiveData(uuid, UUID.randomUUID().toString(), metadata, System.currentTimeMillis());
        archives.put(uuid, archive);
        contents.put(uuid, data);
        return archive;
    }

    private static void post(Runnable reply) { new Handler(Looper.getMainLooper()).post(reply); }
}
