package com.dorvavan.championeleven;

import java.util.List;

/**
 * The server's versions.json: for each app version code, the version it should update to, whether
 * that one is approved, and where it is found.
 */
public class VersionBean {
    private List<VersionsBean> versions;

    public List<VersionsBean> getVersions() {
        return versions;
    }

    public static class VersionsBean {
        private int v;
        private int updateTo;
        private boolean approved;
        private String curUrl;

        public int getV() {
            return v;
        }

        public int getUpdateTo() {
            return updateTo;
        }

        public boolean isApproved() {
            return approved;
        }

        public String getCurUrl() {
            return curUrl;
        }
    }
}
