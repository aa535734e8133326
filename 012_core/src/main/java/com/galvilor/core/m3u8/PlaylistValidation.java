/*
 * Checks a parsed Playlist model against structural rules and collects the violations as
 * PlaylistError values. The static validate() runs independent checks in sequence: the
 * compatibility version, the master/media exclusivity, then per-entry checks for master data
 * (variants, I-frame streams, renditions) and media data (start offset, byte-range order, tracks).
 * It wraps the result in an immutable instance. Errors live in a set, so each kind appears at most
 * once however many entries trigger it.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.IFrameStream;
import com.galvilor.core.m3u8.data.MasterPlaylistData;
import com.galvilor.core.m3u8.data.MediaPlaylistData;
import com.galvilor.core.m3u8.data.MediaRendition;
import com.galvilor.core.m3u8.data.MediaType;
import com.galvilor.core.m3u8.data.Playlist;
import com.galvilor.core.m3u8.data.TrackSegment;
import com.galvilor.core.m3u8.data.VariantStream;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A stateless {@link PlaylistError} validator for a {@link Playlist} model.
 */
public class PlaylistValidation {

  /**
   * Validates a given playlist, returning all detected issues.
   * If the model contains errors, all detected issues will be returned.
   * If the model is valid, an empty set will be returned.
   *
   * @param model Playlist to validate
   * @return A complete set of detected errors
   */
  public static PlaylistValidation validate(Playlist model) {
    // Only allowNegativeNumbers is read from the config, in the track-duration check.
    ValidationConfig config = ValidationConfig.DEFAULT;

    Set<PlaylistError> errors = new HashSet<>();

    // A null model yields just NO_PLAYLIST; no other rule is evaluated.
    if (model == null) {
      errors.add(PlaylistError.NO_PLAYLIST);
      return new PlaylistValidation(errors);
    }

    if (model.getCompatibilityVersion() < 1) {
      errors.add(PlaylistError.COMPATIBILITY_TOO_LOW);
    }

    // only one or the other
    boolean noMasterOrMedia = !model.hasMasterPlaylist() && !model.hasMediaPlaylist();
    boolean bothMasterAndMedia = model.hasMasterPlaylist() && model.hasMediaPlaylist();
    // else-if means a playlist reports at most one of these two errors.
    if (noMasterOrMedia) {
      errors.add(PlaylistError.NO_MASTER_OR_MEDIA);
    }
    else if (bothMasterAndMedia) {
      errors.add(PlaylistError.BOTH_MASTER_AND_MEDIA);
    }

    if (model.hasMasterPlaylist()) {
      if (!model.isExtended()) {
        errors.add(PlaylistError.MASTER_NOT_EXTENDED);
      }

      // validate each variant stream
      MasterPlaylistData master = model.getMasterPlaylist();
      // Variants are checked even when the playlist is also a media playlist, so
      // BOTH_MASTER_AND_MEDIA can appear alongside per-entry errors.
      for (VariantStream variant : master.getVariantStreams()) {
        if (variant.getUri() == null || variant.getUri().isEmpty()) {
          errors.add(PlaylistError.PLAYLIST_DATA_WITHOUT_URI);
        }

        if (variant.hasStreamInfo()) {
          // -1 is treated as the unset bandwidth; a positive or zero value passes.
          if (variant.getStreamInfo().getBandwidth() == -1L) {
            errors.add(PlaylistError.STREAM_INFO_WITH_NO_BANDWIDTH);
          }
          // -1 is accepted here as an unset average, and only values below it are flagged, so -2
          // fails while -1 and 0 pass.
          if (variant.getStreamInfo().getAverageBandwidth() < -1L) {
            errors.add(PlaylistError.STREAM_INFO_WITH_INVALID_AVERAGE_BANDWIDTH);
          }
        }
      }
      // validate each iframe stream
      for (IFrameStream iframe : master.getIFrameStreams()) {
        if (iframe.getUri() == null || iframe.getUri().isEmpty()) {
          errors.add(PlaylistError.I_FRAME_STREAM_WITHOUT_URI);
        }
        if (iframe.getBandwidth() == -1L) {
          errors.add(PlaylistError.I_FRAME_STREAM_WITH_NO_BANDWIDTH);
        }
        if (iframe.getAverageBandwidth() < -1L) {
          errors.add(PlaylistError.I_FRAME_STREAM_WITH_INVALID_AVERAGE_BANDWIDTH);
        }
      }
      // validate each media rendition
      for (MediaRendition media : master.getMediaRenditions()) {
        if (media.getType() == null) {
          errors.add(PlaylistError.MEDIA_DATA_WITHOUT_TYPE);
        }
        if (media.getGroupId() == null) {
          errors.add(PlaylistError.MEDIA_DATA_WITHOUT_GROUP_ID);
        }
        if (media.getName() == null) {
          errors.add(PlaylistError.MEDIA_DATA_WITHOUT_NAME);
        }

        // Closed captions must reference an in-stream id and no URI; the else branch flags an
        // in-stream id on any other type, including a null type.
        if (media.getType() == MediaType.CLOSED_CAPTIONS) {
          if (media.hasUri()) {
            errors.add(PlaylistError.CLOSE_CAPTIONS_WITH_URI);
          }
          if (media.getInStreamId() == null) {
            errors.add(PlaylistError.CLOSE_CAPTIONS_WITHOUT_IN_STREAM_ID);
          }
        }
        else if (media.getType() != MediaType.CLOSED_CAPTIONS && media.getInStreamId() != null) {
          errors.add(PlaylistError.IN_STREAM_ID_WITHOUT_CLOSE_CAPTIONS);
        }

        // A rendition marked default must also be auto-select.
        if (media.isDefault() && !media.isAutoSelect()) {
          errors.add(PlaylistError.DEFAULT_WITHOUT_AUTO_SELECT);
        }

        // The forced flag is allowed only on subtitle renditions; a null type with forced set is
        // flagged.
        if (media.getType() != MediaType.SUBTITLES && media.isForced()) {
          errors.add(PlaylistError.FORCED_WITHOUT_SUBTITLES);
        }
      }
    }

    if (model.hasMediaPlaylist()) {
      MediaPlaylistData media = model.getMediaPlaylist();

      // The extended flag gates both the start-offset check and the requirement that every track
      // has track info.
      boolean v3 = model.isExtended();
      if (v3 && media.hasStartData()) {
        if (Float.isNaN(media.getStartData().getTimeOffset())) {
          errors.add(PlaylistError.START_DATA_WITHOUT_TIME_OFFSET);
        }
      }

      // track ordered validations
      Set<String> foundUri = new HashSet<>();
      // Order matters: a byte range with no offset is accepted only if an earlier track with the
      // same URI had an offset. For example, A with an offset followed by A without one passes,
      // while B without one and no earlier B with an offset fails.
      for (TrackSegment track : media.getTracks()) {
        if (!track.hasByteRange()) {
          continue;
        }

        if (track.getByteRange().hasOffset()) {
          foundUri.add(track.getUri());
        }
        else {
          if (!foundUri.contains(track.getUri())) {
            errors.add(PlaylistError.BYTERANGE_WITH_UNDEFINED_OFFSET);
          }
        }
      }

      // unordered track validations
      for (TrackSegment track : media.getTracks()) {
        // A null or empty URI counts as missing.
        if (track.getUri() == null || track.getUri().isEmpty()) {
          errors.add(PlaylistError.TRACK_DATA_WITHOUT_URI);
        }

        if (v3) {
          if (!track.hasTrackInfo()) {
            errors.add(PlaylistError.EXTENDED_TRACK_DATA_WITHOUT_TRACK_INFO);
          }
        }

        if (track.hasEncryptionData()) {
          if (track.getEncryptionData().getMethod() == null) {
            errors.add(PlaylistError.ENCRYPTION_DATA_WITHOUT_METHOD);
          }
        }

        if (track.hasTrackInfo()) {
          // The default config decides whether negative durations are reported at all.
          if (!config.allowNegativeNumbers) {
            if (track.getTrackInfo().duration < 0) {
              errors.add(PlaylistError.TRACK_INFO_WITH_NEGATIVE_DURATION);
            }
          }
        }

        if (track.hasMapInfo()) {
          if (track.getMapInfo().getUri() == null || track.getMapInfo().getUri().isEmpty()) {
            errors.add(PlaylistError.MAP_INFO_WITHOUT_URI);
          }
        }
      }
    }

    return new PlaylistValidation(errors);
  }

  private final Set<PlaylistError> errors;

  private PlaylistValidation(Set<PlaylistError> found) {
    // The set is wrapped in an unmodifiable view and the instance keeps no other reference to it.
    this.errors = Collections.unmodifiableSet(found);
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append("(PlaylistValidation")
        .append(" valid=").append(isValid())
        .append(" errors=").append(errors)
        .append(")")
        .toString();
  }

  /**
   * @return True iff no errors were found
   */
  public boolean isValid() {
    // Valid means no rule fired; a null model is never valid because it always records
    // NO_PLAYLIST.
    return errors.isEmpty();
  }

  /**
   * @return Unmodifiable set of errors, empty if valid
   */
  public Set<PlaylistError> getErrors() {
    return errors;
  }
}
