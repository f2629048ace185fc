/*
 * Holds the mail request that the page sends as JSON, and is read through its getters. The body's
 * device is the only field with a setter, so code can replace it after parsing. In the game screen
 * test the page sends an empty device, and the mail shows the device's Android ID instead.
 */
package com.dorvavan.championeleven;

/**
 * The page's mail JSON: recipient, subject, and a body with the player, group, server and device.
 */
public class EmailInfoBean {
    private String recipient;
    private String subject;
    private BodyBean body;

    public String getRecipient() {
        return recipient;
    }

    public String getSubject() {
        return subject;
    }

    public BodyBean getBody() {
        return body;
    }

    public static class BodyBean {
        private String player;
        private String group;
        private String server;
        private String device;

        public String getPlayer() {
            return player;
        }

        public String getGroup() {
            return group;
        }

        public String getServer() {
            return server;
        }

        public String getDevice() {
            return device;
        }

        /**
         * Lets the parsed device be overwritten after the JSON has been read.
         */
        public void setDevice(String device) {
            this.device = device;
        }
    }
}
