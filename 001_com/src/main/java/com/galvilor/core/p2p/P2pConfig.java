/*
 * Holds the SDK's settings in final fields that only Builder can fill. A caller chains Builder
 * setters and then calls build, which hands the builder to the private constructor; the
 * constructor copies each value across. The builder's field initializers are the defaults, and
 * nothing is checked on the way, so ports, sizes and timeouts keep whatever the caller gave. Map,
 * Set, File and interface values are copied as references, so a config and its builder share those
 * objects.
 */
package com.galvilor.core.p2p;

import org.webrtc.PeerConnection;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SDK settings, made with {@link Builder}.
 */
public class P2pConfig {

    /**
     * No field is reassigned after the constructor; each matches the Builder field of the same
     * name.
     */
    private final boolean logEnabled;
    private final int logLevel;
    private final String announce;
    private final String wsSignalerAddr;
    private final String customTag;
    private final int memoryCacheLimit;
    private final int packetSize;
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
    private final int localPortDash;
    private final Map<String, String> httpHeadersForDash;
    private final Set<String> dashMediaFiles;
    private final long httpLoadTime;
    private final int simultaneousTargetPeers;
    private final long waitForPeerTimeout;
    private final int localPortMp4;
    private final Map<String, String> httpHeadersForMp4;
    private final int pieceLengthForMp4;
    private final int pieceLengthForFile;
    private final File fileCacheDirectory;
    private final Map<String, String> httpHeadersForFile;

    /**
     * Private, so Builder.build is the only way to make a config. It reads the builder once, so
     * later setter calls on that builder do not change which value or object this config holds.
     */
    private P2pConfig(Builder builder) {
        logEnabled = builder.logEnabled;
        logLevel = builder.logLevel;
        announce = builder.announce;
        wsSignalerAddr = builder.wsSignalerAddr;
        customTag = builder.customTag;
        memoryCacheLimit = builder.memoryCacheLimit;
        packetSize = builder.packetSize;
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
        localPortDash = builder.localPortDash;
        httpHeadersForDash = builder.httpHeadersForDash;
        dashMediaFiles = builder.dashMediaFiles;
        httpLoadTime = builder.httpLoadTime;
        simultaneousTargetPeers = builder.simultaneousTargetPeers;
        waitForPeerTimeout = builder.waitForPeerTimeout;
        localPortMp4 = builder.localPortMp4;
        httpHeadersForMp4 = builder.httpHeadersForMp4;
        pieceLengthForMp4 = builder.pieceLengthForMp4;
        pieceLengthForFile = builder.pieceLengthForFile;
        fileCacheDirectory = builder.fileCacheDirectory;
        httpHeadersForFile = builder.httpHeadersForFile;
    }

    /**
     * False unless Builder.logEnabled(true) was called, since the builder field has no
     * initializer.
     */
    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * Lowest android.util.Log priority printed.
     */
    public int getLogLevel() {
        // The builder starts at Log.WARN and stores any int it is given, without checking it
        // against the Log priorities.
        return logLevel;
    }

    /**
     * Tracker address.
     */
    public String getAnnounce() {
        // Null unless Builder.announce was called; the builder sets no default tracker.
        return announce;
    }

    /**
     * Signaling WebSocket address, without query.
     */
    public String getWsSignalerAddr() {
        // Null unless Builder.wsSignalerAddr was called; there is no default.
        return wsSignalerAddr;
    }

    /**
     * The app's own label, sent to the tracker with the channel request; may be null.
     */
    public String getCustomTag() {
        return customTag;
    }

    /**
     * Bytes of segments kept in memory.
     */
    public int getMemoryCacheLimit() {
        return memoryCacheLimit;
    }

    /**
     * Bytes per binary message when a segment is sent to a peer.
     */
    public int getPacketSize() {
        return packetSize;
    }

    /**
     * False by default; the builder sets it to false explicitly.
     */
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
        // Null unless set; the builder has no default prefix.
        return channelIdPrefix;
    }

    /**
     * True by default; only Builder.p2pEnabled(false) turns it off.
     */
    public boolean isP2pEnabled() {
        return p2pEnabled;
    }

    /**
     * Local HLS proxy port: 0 lets the system choose, negative turns the server off.
     */
    public int getLocalPortHls() {
        // Default 0. The builder accepts any int, so a value above 65535 is stored as given.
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
        // The default set holds six extensions written without a leading dot: ts, mp4, m4s, m4a,
        // m4v and aac.
        return hlsMediaFiles;
    }

    /**
     * Schedule HLS by segment id instead of by sequence number.
     */
    public boolean isScheduledBySegId() {
        // False by default.
        return scheduledBySegId;
    }

    /**
     * Probe the origin for Range support.
     */
    public boolean isUseHttpRange() {
        // True by default.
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

    /**
     * Defaults to 20 in the builder and is stored with no lower or upper bound.
     */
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
        // Kept as a long, while dcDownloadTimeout is an int; both count milliseconds.
        return downloadTimeout;
    }

    /**
     * Tells how far the player has buffered, or null.
     */
    public PlayerInteractor getPlayerInteractor() {
        return playerInteractor;
    }

    /**
     * trickleICE starts true in the builder; waitForPeer, sharePlaylist and setTopBox below all
     * start false.
     */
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

    /**
     * Local DASH proxy port: 0 lets the system choose, negative turns the server off.
     */
    public int getLocalPortDash() {
        // Default 0, as for HLS; the two ports are set separately, so both left at 0 each get a
        // port chosen by the system.
        return localPortDash;
    }

    /**
     * Extra headers for DASH origin requests, or null.
     */
    public Map<String, String> getHttpHeadersForDash() {
        return httpHeadersForDash;
    }

    /**
     * File extensions of DASH media that go through P2P.
     */
    public Set<String> getDashMediaFiles() {
        // Five default extensions: mp4, m4s, m4v, m4a and webm. Unlike the HLS set it has webm,
        // and it has no ts or aac.
        return dashMediaFiles;
    }

    /**
     * Time an HTTP load of a segment is expected to take, in ms.
     */
    public long getHttpLoadTime() {
        // Default 2,000 ms.
        return httpLoadTime;
    }

    /**
     * Peers asked at once for one segment.
     */
    public int getSimultaneousTargetPeers() {
        // Default 3. It is not checked against maxPeerConns, so a value above 20 is stored as
        // given.
        return simultaneousTargetPeers;
    }

    /**
     * Longest wait for a peer to announce a piece, in ms.
     */
    public long getWaitForPeerTimeout() {
        // Default 4,500 ms.
        return waitForPeerTimeout;
    }

    /**
     * Local MP4 proxy port: 0 lets the system choose, negative turns the server off.
     */
    public int getLocalPortMp4() {
        return localPortMp4;
    }

    /**
     * Extra headers for MP4 origin requests, or null.
     */
    public Map<String, String> getHttpHeadersForMp4() {
        return httpHeadersForMp4;
    }

    /**
     * Bytes per piece of an MP4 stream, the unit loaded from peers or over HTTP; peers share
     * pieces only with the same length.
     */
    public int getPieceLengthForMp4() {
        return pieceLengthForMp4;
    }

    /**
     * Bytes per piece of a file download, the unit loaded from peers or over HTTP; peers share
     * pieces only with the same length.
     */
    public int getPieceLengthForFile() {
        return pieceLengthForFile;
    }

    /**
     * Directory that file downloads are saved in, or null for the app's cache directory.
     */
    public File getFileCacheDirectory() {
        return fileCacheDirectory;
    }

    /**
     * Extra headers for file download requests, or null.
     */
    public Map<String, String> getHttpHeadersForFile() {
        return httpHeadersForFile;
    }

    /**
     * Starts from the defaults below. Each setter stores its argument unchecked, null included,
     * and returns this for chaining; a later call to the same setter replaces the earlier value.
     */
    public static class Builder {
        private boolean logEnabled;
        private int logLevel = android.util.Log.WARN;
        private String announce;
        private String wsSignalerAddr;
        private String customTag;
        /**
         * 60 * 1024 * 1024 = 62,914,560 bytes. The field is an int, so the largest limit it can
         * hold is Integer.MAX_VALUE, just under 2 GiB.
         */
        private int memoryCacheLimit = 60 * 1024 * 1024;
        /**
         * 64 * 1024 = 65,536 bytes.
         */
        private int packetSize = 64 * 1024;
        private boolean signalCompressed = false;
        private PeerConnection.RTCConfiguration webRTCConfig;
        private String channelIdPrefix;
        private boolean p2pEnabled = true;
        private int localPortHls = 0;
        private Map<String, String> httpHeadersForHls;
        /**
         * A new mutable HashSet for each Builder, so two builders never share their default set. A
         * set passed to hlsMediaFiles replaces this one rather than adding to it.
         */
        private Set<String> hlsMediaFiles = new HashSet<>(Arrays.asList("ts", "mp4", "m4s", "m4a", "m4v", "aac"));
        private boolean scheduledBySegId = false;
        private boolean useHttpRange = true;
        /**
         * 1024L * 1024 * 1024 = 1,073,741,824 bytes. Keep a long factor first when raising it: 4 *
         * 1024 * 1024 * 1024 in int arithmetic overflows to 0 before it is widened.
         */
        private long maxBufferSize = 1024L * 1024 * 1024;
        /**
         * A count of segments, while memoryCacheLimit is in bytes; the two limits are set
         * separately.
         */
        private int memoryCacheCountLimit = 15;
        private int maxPeerConns = 20;
        /**
         * 25,000 ms against the 30,000 ms downloadTimeout, so by default one peer download gives
         * up 5 seconds before the segment wait. The builder does not keep that order, so setting
         * either one alone can reverse it.
         */
        private int dcDownloadTimeout = 25000;
        private long downloadTimeout = 30000;
        private PlayerInteractor playerInteractor;
        private boolean trickleICE = true;
        private boolean waitForPeer = false;
        private boolean sharePlaylist = false;
        private boolean setTopBox = false;
        private int localPortDash = 0;
        private Map<String, String> httpHeadersForDash;
        /**
         * As with the HLS set, a fresh HashSet per builder that dashMediaFiles replaces whole.
         */
        private Set<String> dashMediaFiles = new HashSet<>(Arrays.asList("mp4", "m4s", "m4v", "m4a", "webm"));
        private long httpLoadTime = 2000;
        private int simultaneousTargetPeers = 3;
        private long waitForPeerTimeout = 4500;
        private int localPortMp4 = 0;
        private Map<String, String> httpHeadersForMp4;
        /**
         * 512 * 1024 = 524,288 bytes, the same as the file default below. Peers share pieces only
         * at equal length, so a changed value here parts this app from peers that kept the
         * default.
         */
        private int pieceLengthForMp4 = 512 * 1024;
        private int pieceLengthForFile = 512 * 1024;
        private File fileCacheDirectory;
        private Map<String, String> httpHeadersForFile;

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

        public Builder customTag(String customTag) {
            this.customTag = customTag;
            return this;
        }

        public Builder memoryCacheLimit(int memoryCacheLimit) {
            this.memoryCacheLimit = memoryCacheLimit;
            return this;
        }

        public Builder packetSize(int packetSize) {
            this.packetSize = packetSize;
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

        /**
         * Stores the caller's map itself, or null, with no copy; the same holds for the DASH, MP4
         * and file header setters.
         */
        public Builder httpHeadersForHls(Map<String, String> httpHeadersForHls) {
            this.httpHeadersForHls = httpHeadersForHls;
            return this;
        }

        /**
         * Stores the caller's set itself, so later changes to it show through getHlsMediaFiles.
         */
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

        /**
         * Takes an int while downloadTimeout takes a long; a value over Integer.MAX_VALUE ms
         * cannot be given here.
         */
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

        public Builder localPortDash(int localPortDash) {
            this.localPortDash = localPortDash;
            return this;
        }

        public Builder httpHeadersForDash(Map<String, String> httpHeadersForDash) {
            this.httpHeadersForDash = httpHeadersForDash;
            return this;
        }

        public Builder dashMediaFiles(Set<String> dashMediaFiles) {
            this.dashMediaFiles = dashMediaFiles;
            return this;
        }

        public Builder httpLoadTime(long httpLoadTime) {
            this.httpLoadTime = httpLoadTime;
            return this;
        }

        public Builder simultaneousTargetPeers(int simultaneousTargetPeers) {
            this.simultaneousTargetPeers = simultaneousTargetPeers;
            return this;
        }

        public Builder waitForPeerTimeout(long waitForPeerTimeout) {
            this.waitForPeerTimeout = waitForPeerTimeout;
            return this;
        }

        public Builder localPortMp4(int localPortMp4) {
            this.localPortMp4 = localPortMp4;
            return this;
        }

        public Builder httpHeadersForMp4(Map<String, String> httpHeadersForMp4) {
            this.httpHeadersForMp4 = httpHeadersForMp4;
            return this;
        }

        public Builder pieceLengthForMp4(int pieceLengthForMp4) {
            this.pieceLengthForMp4 = pieceLengthForMp4;
            return this;
        }

        public Builder pieceLengthForFile(int pieceLengthForFile) {
            this.pieceLengthForFile = pieceLengthForFile;
            return this;
        }

        public Builder fileCacheDirectory(File fileCacheDirectory) {
            this.fileCacheDirectory = fileCacheDirectory;
            return this;
        }

        public Builder httpHeadersForFile(Map<String, String> httpHeadersForFile) {
            this.httpHeadersForFile = httpHeadersForFile;
            return this;
        }

        /**
         * Each call makes a new P2pConfig from the builder's current values, so one builder can
         * make several configs, all sharing any map and set objects it holds.
         */
        public P2pConfig build() {
            return new P2pConfig(this);
        }
    }
}
