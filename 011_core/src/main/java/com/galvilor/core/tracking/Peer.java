/*
 * Peer entry that TrackerClient builds from the tracker's JSON peer list with fastjson, using the
 * no-arg constructor and the setters; a platform never set reads as android.
 */
package com.galvilor.core.tracking;

import java.io.Serializable;

class Peer implements Serializable {

    private String id;
    private String plat;

    public Peer(String peerId, String platform) {
        id = peerId;
        plat = platform;
    }

    public Peer() {

    }

    public String getId() {
        return id;
    }

    public String getPlatform() {
        return plat == null ? "android" : plat;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlat(String plat) {
        this.plat = plat;
    }

    @Override
    public String toString() {
        return "peer id " + getId()
                + " platform " + getPlatform();
    }

}
