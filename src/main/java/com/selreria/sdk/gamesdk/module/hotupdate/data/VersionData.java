package com.selreria.sdk.gamesdk.module.hotupdate.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 版本档: its id, the address of its archive and its patches.
 */
public class VersionData {
    public int id;
    public String path;
    public List<PatchData> patchs = new ArrayList<PatchData>();

    @Override
    public String toString() {
        return "VersionData{id=" + id + ", path=" + path + ", patchs=" + patchs.size() + "}";
    }
}
