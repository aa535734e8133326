package com.galvilor.core.p2p;

import org.webrtc.PeerConnection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SDK settings, made with {@link Builder}.
 */
public class P2pConfig {

    private final boolean logEnabled;
    private final int logLevel;
    private final String announce;
    private final String wsSignalerAddr;
    private final boolean signalCompressed;
    private final PeerConnection.RTCConfiguration webRTCConfig;
    private final String channelIdPrefix;
    private final boolean p2pEnabled;
    private final int localPortHls;
    private final Map<String, String> httpHeadersForHls;
    private final Set<String> hlsMediaFiles;
    private final boolean scheduledBySegId;
    private final boolean useHttpRange;
    private final long maxBufferSize;
    private final int memoryCacheCountLimit;
    private final int maxPeerConns;
    private final int dcDownloadTimeout;
    private final long downloadTimeout;
    private final PlayerInteractor playerInteractor;
    private final boolean trickleICE;
    private final boolean waitForPeer;
    private final boolean sharePlaylist;
    private final boolean setTopBox;

    private P2pConfig(Builder builder) {
        logEnabled = builder.logEnabled;
        logLevel = builder.logLevel;
        announce = builder.announce;
        wsSignalerAddr = builder.wsSignalerAddr;
        signalCompressed = builder.signalCompressed;
        webRTCConfig = builder.webRTCConfig;
        channelIdPrefix = builder.channelIdPrefix;
        p2pEnabled = builder.p2pEnabled;
        localPortHls = builder.localPortHls;
        httpHeadersForHls = builder.httpHeadersForHls;
        hlsMediaFiles = builder.hlsMediaFiles;
        scheduledBySegId = builder.scheduledBySegId;
        useHttpRange = builder.useHttpRange;
        maxBufferSize = builder.maxBufferSize;
        memoryCacheCountLimit = builder.memoryCacheCountLimit;
        maxPeerConns = builder.maxPeerConns;
        dcDownloadTimeout = builder.dcDownloadTimeout;
        downloadTimeout = builder.downloadTimeout;
        playerInteractor = builder.playerInteractor;
        trickleICE = builder.trickleICE;
        waitForPeer = builder.waitForPeer;
        sharePlaylist = builder.sharePlaylist;
        setTopBox = builder.setTopBox;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * Lowest android.util.Log priority printed.
     */
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Tracker address.
     */
    public String getAnnounce() {
        return announce;
    }

    /**
     * Signaling WebSocket address, without query.
     */
    public String getWsSignalerAddr() {
        return wsSignalerAddr;
    }

    public boolean isSignalCompressed() {
        return signalCompressed;
    }

    /**
     * Null means the built-in STUN list.
     */
    public PeerConnection.RTCConfiguration getWebRTCConfig() {
        return webRTCConfig;
    }

    /**
     * Put before every channel id.
     */
    public String getChannelIdPrefix() {
        return channelIdPrefix;
    }

    public boolean isP2pEnabled() {
        return p2pEnabled;
    }

    /**
     * Local HLS proxy port: 0 lets the system choose, negative turns the server off.
     */
    public int getLocalPortHls() {
        return localPortHls;
    }

    /**
     * Extra headers for HLS origin requests, or null.
     */
    public Map<String, String> getHttpHeadersForHls() {
        return httpHeadersForHls;
    }

    /**
     * File extensions of HLS media that go through P2P.
     */
    public Set<String> getHlsMediaFiles() {
        return hlsMediaFiles;
    }

    /**
     * Schedule HLS by segment id instead of by sequence number.
     */
    public boolean isScheduledBySegId() {
        return scheduledBySegId;
    }

    /**
     * Probe the origin for Range support.
     */
    public boolean isUseHttpRange() {
        return useHttpRange;
    }

    /**
     * Disk cache limit in bytes.
     */
    public long getMaxBufferSize() {
        return maxBufferSize;
    }

    /**
     * Segments kept in memory.
     */
    public int getMemoryCacheCountLimit() {
        return memoryCacheCountLimit;
    }

    public int getMaxPeerConns() {
        return maxPeerConns;
    }

    /**
     * Longest wait for one peer download, in ms.
     */
    public int getDcDownloadTimeout() {
        return dcDownloadTimeout;
    }

    /**
     * Longest wait for a segment, in ms.
     */
    public long getDownloadTimeout() {
        return downloadTimeout;
    }

    /**
     * Tells how far the player has buffered, or null.
     */
    public PlayerInteractor getPlayerInteractor() {
        return playerInteractor;
    }

    public boolean isTrickleICE() {
        return trickleICE;
    }

    public boolean isWaitForPeer() {
        return waitForPeer;
    }

    public boolean isSharePlaylist() {
        return sharePlaylist;
    }

    public boolean isSetTopBox() {
        return setTopBox;
    }

    public static class Builder {
        private boolean logEnabled;
        private int logLevel = android.util.Log.WARN;
        private String announce;
        private String wsSignalerAddr;
        private boolean signalCompressed = false;
        private PeerConnection.RTCConfiguration webRTCConfig;
        private String channelIdPrefix;
        private boolean p2pEnabled = true;
        private int localPortHls = 0;
        private Map<String, String> httpHeadersForHls;
        private Set<String> hlsMediaFiles = new HashSet<>(Arrays.asList("ts", "mp4", "m4s", "m4a", "m4v", "aac"));
        private boolean scheduledBySegId = false;
        private boolean useHttpRange = true;
        private long maxBufferSize = 1024L * 1024 * 1024;
        private int memoryCacheCountLimit = 15;
        private int maxPeerConns = 20;
        private int dcDownloadTimeout = 25000;
        private long downloadTimeout = 30000;
        private PlayerInteractor playerInteractor;
        private boolean trickleICE = true;
        private boolean waitForPeer = false;
        private boolean sharePlaylist = false;
        private boolean setTopBox = false;

        public Builder logEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder logLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder announce(String announce) {
            this.announce = announce;
            return this;
        }

        public Builder wsSignalerAddr(String wsSignalerAddr) {
            this.wsSignalerAddr = wsSignalerAddr;
            return this;
        }

        public Builder signalCompressed(boolean signalCompressed) {
            this.signalCompressed = signalCompressed;
            return this;
        }

        public Builder webRTCConfig(PeerConnection.RTCConfiguration webRTCConfig) {
            this.webRTCConfig = webRTCConfig;
            return this;
        }

        public Builder channelIdPrefix(String channelIdPrefix) {
            this.channelIdPrefix = channelIdPrefix;
            return this;
        }

        public Builder p2pEnabled(boolean p2pEnabled) {
            this.p2pEnabled = p2pEnabled;
            return this;
        }

        public Builder localPortHls(int localPortHls) {
            this.localPortHls = localPortHls;
            return this;
        }

        public Builder httpHeadersForHls(Map<String, String> httpHeadersForHls) {
            this.httpHeadersForHls = httpHeadersForHls;
            return this;
        }

        public Builder hlsMediaFiles(Set<String> hlsMediaFiles) {
            this.hlsMediaFiles = hlsMediaFiles;
            return this;
        }

        public Builder scheduledBySegId(boolean scheduledBySegId) {
            this.scheduledBySegId = scheduledBySegId;
            return this;
        }

        public Builder useHttpRange(boolean useHttpRange) {
            this.useHttpRange = useHttpRange;
            return this;
        }

        public Builder maxBufferSize(long maxBufferSize) {
            this.maxBufferSize = maxBufferSize;
            return this;
        }

        public Builder memoryCacheCountLimit(int memoryCacheCountLimit) {
            this.memoryCacheCountLimit = memoryCacheCountLimit;
            return this;
        }

        public Builder maxPeerConns(int maxPeerConns) {
            this.maxPeerConns = maxPeerConns;
            return this;
        }

        public Builder dcDownloadTimeout(int dcDownloadTimeout) {
            this.dcDownloadTimeout = dcDownloadTimeout;
            return this;
        }

        public Builder downloadTimeout(long downloadTimeout) {
            this.downloadTimeout = downloadTimeout;
            return this;
        }

        public Builder playerInteractor(PlayerInteractor playerInteractor) {
            this.playerInteractor = playerInteractor;
            return this;
        }

        public Builder trickleICE(boolean trickleICE) {
            this.trickleICE = trickleICE;
            return this;
        }

        public Builder waitForPeer(boolean waitForPeer) {
            this.waitForPeer = waitForPeer;
            return this;
        }

        public Builder sharePlaylist(boolean sharePlaylist) {
            this.sharePlaylist = sharePlaylist;
            return this;
        }

        public Builder setTopBox(boolean setTopBox) {
            this.setTopBox = setTopBox;
            return this;
        }

        public P2pConfig build() {
            return new P2pConfig(this);
        }
    }
}
