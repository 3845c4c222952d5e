// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle.model;

import java.util.List;

public final class FrameData {
    private final int id;
    private final List<PlayerInputInfo> inputs;

    public FrameData(int id, List<PlayerInputInfo> inputs) {
        this.id = id;
        this.inputs = inputs;
    }

    public int getId() { return id; }

    public List<PlayerInputInfo> getInputs() { return inputs; }
}
