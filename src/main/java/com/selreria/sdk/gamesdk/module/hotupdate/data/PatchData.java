package com.selreria.sdk.gamesdk.module.hotupdate.data;

/**
 * 补丁包: its id, the address of its archive and the version it patches.
 */
public class PatchData {
    public int id;
    public String path;
    public VersionData parent;
}
