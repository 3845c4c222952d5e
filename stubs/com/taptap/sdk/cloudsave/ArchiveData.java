// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.cloudsave;

public final class ArchiveData {
    private final String uuid, fileId;
    private final ArchiveMetadata metadata;
    private final long modifiedTime;

    ArchiveData(String uuid, String fileId, ArchiveMetadata metadata, long modifiedTime) {
        this.uuid = uuid;
        this.fileId = fileId;
        this.metadata = metadata;
        this.modifiedTime = modifiedTime;
    }

    public String getUuid() { return uuid; }

    public String getFileId() { return fileId; }

    public String getName() { return metadata.name; }

    public String getSummary() { return metadata.summary; }

    public String getExtra() { return metadata.extra; }

    public long getModifiedTime() { return modifiedTime; }
}
