package com.galvilor.core.piece;

import android.util.LruCache;

import com.galvilor.core.download.ProxyCacheUtils;
import com.galvilor.core.utils.UtilFunc;
import com.galvilor.core.utils.libcore.io.DiskLruCache;
import com.galvilor.core.utils.libcore.io.DiskLruCacheListener;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Piece cache of the piece schedulers: a memory LruCache of the recently used pieces, backed by a
 * DiskLruCache bounded in bytes that holds them all, unless the disk limit is 0 (memory only
 * then). Disk entries hold a piece's bytes under the MD5 of its id, in the subdirectory "pieces".
 */
public class PieceManager implements DiskLruCacheListener {

    /**
     * Told when a piece leaves the cache for good, so peers can be told it is gone: on eviction
     * from the disk, on eviction from memory of a piece that is not on the disk, and on
     * notifyPieceRemoved. clear tells nothing.
     */
    public interface Observer {
        void onDiskPieceRemoved(long sn, String pieceId);
    }

    /**
     * What a disk key stands for, kept because an evicted entry can no longer be read.
     */
    private static final class DiskEntry {
        final long sn;
        final String pieceId;

        DiskEntry(long sn, String pieceId) {
            this.sn = sn;
            this.pieceId = pieceId;
        }
    }

    /**
     * 32 MiB, i.e. 33,554,432 bytes. sizeOf counts buffer lengths, so this limit is in bytes and
     * not in entries.
     */
    private static final int MEMORY_BYTE_LIMIT = 32 * 1024 * 1024;

    private final LruCache<String, Piece> memoryCache;
    private volatile DiskLruCache diskCache;
    /**
     * Keyed by the same MD5 as the disk. A key here is what onDisk trusts, and it holds the sn
     * that get needs to rebuild a Piece.
     */
    private final Map<String, DiskEntry> diskEntries = new ConcurrentHashMap<>();
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    /**
     * @param maxBytes bytes held on disk, 0 for memory only
     * @param dir      directory under which the disk cache lives
     */
    public PieceManager(long maxBytes, File dir) {
        memoryCache = new LruCache<String, Piece>(MEMORY_BYTE_LIMIT) {
            @Override
            protected int sizeOf(String pieceId, Piece piece) {
                // put rejects null or empty buffers and get stores only bytes read back, so a
                // piece here always has a buffer.
                return piece.getBuffer().length;
            }

            @Override
            protected void entryRemoved(boolean evicted, String pieceId, Piece oldValue, Piece newValue) {
                // Removals by remove or replacement come with evicted false and tell nothing. A
                // piece still on disk is not gone, because get can read it back.
                if (evicted && !onDisk(pieceId)) {
                    Logger.d("memoryCache evicted piece " + pieceId);
                    notifyRemoved(oldValue.getSN(), pieceId);
                }
            }
        };
        if (maxBytes > 0 && dir != null) {
            try {
                // A new version each run: the cache keeps nothing from earlier runs.
                diskCache = DiskLruCache.open(new File(dir, "pieces"), (int) (System.currentTimeMillis() / 1000), 1, maxBytes);
                diskCache.setListener(this);
            } catch (IOException e) {
                // Memory only then.
                Logger.e("open piece diskCache failed: " + e.getMessage());
            }
        }
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public boolean contains(String pieceId) {
        // memoryCache.get also marks the piece as recently used, so contains affects eviction
        // order.
        return memoryCache.get(pieceId) != null || onDisk(pieceId);
    }

    /**
     * Returns the piece from memory or, read back into memory, from the disk; null if it is in
     * neither or cannot be read.
     */
    public Piece get(String pieceId) {
        Piece piece = memoryCache.get(pieceId);
        // Read once into a local, because clear may null the field meanwhile.
        DiskLruCache disk = diskCache;
        if (piece != null || disk == null || disk.isClosed()) {
            return piece;
        }
        String key = ProxyCacheUtils.computeMD5(pieceId);
        DiskEntry entry = diskEntries.get(key);
        // Without the recorded sn the bytes cannot become a Piece, so the disk entry counts as
        // absent.
        if (entry == null) {
            return null;
        }
        InputStream is = null;
        try {
            DiskLruCache.Snapshot snapshot = disk.get(key);
            // Null when the entry was evicted or never committed.
            if (snapshot == null) {
                return null;
            }
            is = snapshot.getInputStream(0);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = is.read(chunk)) != -1) {
                bytes.write(chunk, 0, n);
            }
            piece = new Piece(entry.sn, bytes.toByteArray());
            // Putting it back may evict other pieces from memory; those still on disk are not
            // reported as removed.
            memoryCache.put(pieceId, piece);
            return piece;
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            return null;
        } finally {
            UtilFunc.closeQuietly(is);
        }
    }

    /**
     * Puts the piece in memory and writes it to the disk. A piece without data is not cached.
     */
    public void put(String pieceId, Piece piece) {
        // An empty piece would count 0 bytes in memory and tell peers of data it lacks.
        if (piece.getBuffer() == null || piece.getBuffer().length == 0) {
            return;
        }
        memoryCache.put(pieceId, piece);
        DiskLruCache disk = diskCache;
        if (disk == null || disk.isClosed()) {
            return;
        }
        // Same key as get, onDisk, notifyPieceRemoved and onEntryRemoved use.
        String key = ProxyCacheUtils.computeMD5(pieceId);
        OutputStream os = null;
        try {
            // null while another write of the same piece is open; that one stores it.
            DiskLruCache.Editor editor = disk.edit(key);
            if (editor != null) {
                os = editor.newOutputStream(0);
                os.write(piece.getBuffer());
                os.flush();
                // Known before commit, which may evict this very entry if it exceeds the limit.
                diskEntries.put(key, new DiskEntry(piece.getSN(), pieceId));
                editor.commit();
            }
        } catch (IOException | IllegalStateException e) {
            // Forgotten on failure so that onDisk does not report a piece the disk may lack.
            diskEntries.remove(key);
            e.printStackTrace();
        } finally {
            UtilFunc.closeQuietly(os);
        }
    }

    /**
     * The piece turned out unreadable: drops it from memory and disk and tells the observers.
     */
    public void notifyPieceRemoved(long sn, String pieceId) {
        String key = ProxyCacheUtils.computeMD5(pieceId);
        // Forgotten before the disk removal, so onDisk and get stop finding it even if that
        // removal fails.
        diskEntries.remove(key);
        // remove calls entryRemoved with evicted false, so the one notice is the notifyRemoved
        // below.
        memoryCache.remove(pieceId);
        DiskLruCache disk = diskCache;
        if (disk != null && !disk.isClosed()) {
            try {
                disk.remove(key);
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        notifyRemoved(sn, pieceId);
    }

    /**
     * Empties both caches and deletes the disk files. The observers are dropped first, so they
     * are told nothing.
     */
    public void clear() {
        Logger.i("PieceManager clear");
        // Must come before evictAll, which calls entryRemoved with evicted true for every piece
        // and would otherwise notify.
        observers.clear();
        memoryCache.evictAll();
        DiskLruCache disk = diskCache;
        // Nulled before delete, so a concurrent get or put finds no disk rather than a deleted
        // one. Nothing here reopens it: after clear the cache is memory only.
        diskCache = null;
        diskEntries.clear();
        if (disk != null) {
            try {
                disk.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A disk entry was evicted over the byte limit: the piece is gone from memory too.
     */
    @Override
    public void onEntryRemoved(String key) {
        // Null for a key never recorded, or already dropped by notifyPieceRemoved or a failed put;
        // those send no notice.
        DiskEntry entry = diskEntries.remove(key);
        if (entry == null) {
            return;
        }
        Logger.d("diskCache evicted piece " + entry.pieceId);
        // This removal has evicted false, so it adds no second notice.
        memoryCache.remove(entry.pieceId);
        notifyRemoved(entry.sn, entry.pieceId);
    }

    private boolean onDisk(String pieceId) {
        // After clear diskCache is null, so no piece counts as on disk even before diskEntries is
        // emptied.
        return diskCache != null && diskEntries.containsKey(ProxyCacheUtils.computeMD5(pieceId));
    }

    private void notifyRemoved(long sn, String pieceId) {
        for (Observer observer : observers) {
            observer.onDiskPieceRemoved(sn, pieceId);
        }
    }
}
