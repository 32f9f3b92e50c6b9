package com.melvarix.stardock.core;

/**
 * 各 hullmod 公式共用的 stat key 取值。
 */
public final class StatKeys {

    private StatKeys() {}

    /**
     * id 非空时用 id 作 key，否则退回 hullmodId。
     */
    public static String of(String id, String hullmodId) {
        // An empty id counts as absent, so it also falls back to hullmodId.
        return id != null && !id.isEmpty() ? id : hullmodId;
    }
}
