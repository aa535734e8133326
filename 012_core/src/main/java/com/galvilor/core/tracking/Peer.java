/*
 * A serializable record of a peer's id and platform, with a readable text form for logging.
 */
package com.galvilor.core.tracking;

import java.io.Serializable;

class Peer implements Serializable {

    private String id;
    private String plat;

    public Peer(String id, String plat) {
        this.id = id;
        this.plat = plat;
    }

    public Peer() {

    }

    public String getId() {
        return id;
    }

    public String getPlatform() {
        // A null platform, as left by the no-argument constructor, is reported as "android", so
        // toString never shows null for it.
        String platform = plat;
        if (platform == null) {
            platform = "android";
        }
        return platform;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlat(String plat) {
        this.plat = plat;
    }

    @Override
    public String toString() {
        return "peer id " + getId() + " platform " + getPlatform();
    }
}
