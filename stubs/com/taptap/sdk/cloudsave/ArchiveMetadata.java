// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.cloudsave;

public final class ArchiveMetadata {
    final String name, summary, extra;

    private ArchiveMetadata(String name, String summary, String extra) {
        this.name = name;
        this.summary = summary;
        this.extra = extra;
    }

    public static final class Builder {
        private String name = "", summary = "", extra = "";

        public Builder setName(String value) { name = value; return this; }

        public Builder setSummary(String value) { summary = value; return this; }

        public Builder setExtra(String value) { extra = value; return this; }

        /** Play time is not kept here. */
        public Builder setPlaytime(int seconds) { return this; }

        public ArchiveMetadata build() { return new ArchiveMetadata(name, summary, extra); }
    }
}
