// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.ArchiveData;

import java.util.List;

public interface TapCloudSaveRequestCallback {
    void onArchiveListResult(List<ArchiveData> list);

    void onArchiveDataResult(byte[] data);

    void onArchiveCreated(ArchiveData archive);

    void onArchiveUpdated(ArchiveData archive);

    void onArchiveCoverResult(byte[] cover);

    void onArchiveDeleted(ArchiveData archive);

    void onRequestError(int code, String message);
}
