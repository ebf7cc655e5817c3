/*
 * Stands in for the device's media framework behind MediaMetadataRetriever, which reads no file
 * under Robolectric: it reads the video itself with JCodec, as the phone's framework would.
 */
package app.obvilia.support;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Robolectric routes each MediaMetadataRetriever call below to this shadow, whose fields hold the
 * file opened by setDataSource and the metadata of its chosen track; extractMetadata and
 * getFrameAtTime need a successful setDataSource first.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {

    private File file;
    private DemuxerTrackMeta meta;

    @Implementation
    protected void setDataSource(String path) {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(path))) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            // Like the device's framework, it opens an audio-only file and gives no video keys.
            meta = (demuxer.getVideoTrack() != null ? demuxer.getVideoTrack() : demuxer.getAudioTracks().get(0)).getMeta();
            // Set only after the demuxer accepts the file, so a failed call leaves any earlier
            // source in place.
            file = new File(path);
        } catch (Exception e) {
            // Any read failure becomes IllegalArgumentException, the type
            // MediaMetadataRetriever.setDataSource declares for a bad path.
            throw new IllegalArgumentException("Can't read a video from " + path, e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        // Without video codec metadata the track is audio, so only duration and bitrate are
        // answered and every other key yields null.
        if (meta.getVideoCodecMeta() == null && keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION
                && keyCode != MediaMetadataRetriever.METADATA_KEY_BITRATE) {
            return null;
        }
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return String.valueOf(meta.getVideoCodecMeta().getSize().getWidth());
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return String.valueOf(meta.getVideoCodecMeta().getSize().getHeight());
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                // A track with no orientation reads as "0"; otherwise the orientation's name is
                // returned without its first two characters.
                return meta.getOrientation() == null ? "0" : meta.getOrientation().name().substring(2);
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                // getTotalDuration is in seconds: the 20-frame, 10 fps test video gives 2.0,
                // reported as "2000" milliseconds.
                return String.valueOf(Math.round(meta.getTotalDuration() * 1000));
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                // Counts bits of the whole file per second, so container overhead counts too; a
                // 50,000-byte file lasting 2.0 s gives 400,000 / 2.0 = "200000".
                return String.valueOf(Math.round(file.length() * 8 / meta.getTotalDuration()));
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            // option is ignored: a precise seek to timeUs converted to seconds picks the frame,
            // and cropped drops any coding padding.
            Picture frame = FrameGrab.createFrameGrab(channel).seekToSecondPrecise(timeUs / 1e6).getNativeFrame().cropped();
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            // JCodec keeps each 8-bit sample less 128.
            byte[] samples = rgb.getPlaneData(0);
            int[] colors = new int[frame.getWidth() * frame.getHeight()];
            for (int i = 0; i < colors.length; i++) {
                // The RGB plane is interleaved, three samples per pixel; adding 128 restores the
                // range 0 to 255, so a stored -58 becomes grey 70.
                colors[i] = Color.rgb(samples[3 * i] + 128, samples[3 * i + 1] + 128, samples[3 * i + 2] + 128);
            }
            return Bitmap.createBitmap(colors, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // Any decoding failure returns null rather than throwing.
            return null;
        }
    }
}
