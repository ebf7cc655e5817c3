/*
 * Stand-in for Telegram's MediaCodecVideoConvertor, which no registry here serves; written from
 * VideoProcessor's call. Android's hardware codecs are replaced by JCodec (pure Java): the video
 * track is decoded, cut, turned, scaled and encoded again as H.264 into an MP4. Audio is not
 * carried over.
 */
package org.telegram.messenger.video;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.RateControl;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.LanczosResampler;
import org.telegram.messenger.MediaController;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecVideoConvertor {

    /**
     * Writes the frames of videoPath from startTimeUs to endTimeUs into cacheFile, turned by
     * rotationValue degrees and scaled to resultWidth x resultHeight, near resultBitrate bits per
     * second. Stops early when the listener cancels; throws when nothing could be converted.
     */
    public void convertVideo(String videoPath, File cacheFile, int rotationValue, int resultWidth, int resultHeight,
                             int resultBitrate, int originalBitrate, long startTimeUs, long endTimeUs,
                             long videoTimeSize, MediaController.VideoConvertorListener listener) throws Exception {
        cacheFile.getParentFile().mkdirs();
        double start = startTimeUs / 1e6, end = endTimeUs / 1e6;
        BitrateControl rateControl = new BitrateControl();
        H264Encoder encoder = new H264Encoder(rateControl);
        Picture scaled = Picture.create(resultWidth, resultHeight, ColorSpace.YUV420J);
        LanczosResampler resampler = null;
        int frames = 0;

        try (SeekableByteChannel input = NIOUtils.readableChannel(new File(videoPath));
             SeekableByteChannel output = NIOUtils.writableChannel(cacheFile)) {
            FrameGrab grab = FrameGrab.createFrameGrab(input).seekToSecondPrecise(start);
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(output);
            MuxerTrack track = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(resultWidth, resultHeight), ColorSpace.YUV420J));
            PictureWithMetadata frame;
            while ((frame = grab.getNativeFrameWithMetadata()) != null && frame.getTimestamp() < end
                    && !listener.checkConversionCanceled()) {
                Picture picture = frame.getPicture().cropped();
                if (picture.getColor() != ColorSpace.YUV420J) {
                    Picture converted = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.YUV420J);
                    ColorUtil.getTransform(picture.getColor(), ColorSpace.YUV420J).transform(picture, converted);
                    picture = converted;
                }
                picture = rotate(picture, rotationValue);
                if (resampler == null) {
                    resampler = new LanczosResampler(picture.getSize(), scaled.getSize());
                }
                resampler.resample(picture, scaled);

                VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(scaled,
                        ByteBuffer.allocate(encoder.estimateBufferSize(scaled)));
                ByteBuffer data = encoded.getData();
                rateControl.frameEncoded(data.remaining() * 8L, resultBitrate * frame.getDuration());
                long pts = Math.round((frame.getTimestamp() - start) * 1000);
                track.addFrame(Packet.createPacket(data, Math.max(0, pts), 1000, Math.round(frame.getDuration() * 1000),
                        frames++, encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                float progress = (float) Math.min(1, (frame.getTimestamp() + frame.getDuration() - start) / (end - start));
                listener.didWriteData(output.position(), progress);
            }
            if (frames == 0) {
                throw new IOException("No video frames between " + start + " s and " + end + " s in " + videoPath);
            }
            muxer.finish();
        }
    }

    /** Turns each plane of the picture clockwise by 90, 180 or 270 degrees. */
    private static Picture rotate(Picture picture, int degrees) {
        if (degrees != 90 && degrees != 180 && degrees != 270) {
            return picture;
        }
        boolean swap = degrees != 180;
        Picture turned = Picture.create(swap ? picture.getHeight() : picture.getWidth(),
                swap ? picture.getWidth() : picture.getHeight(), picture.getColor());
        for (int plane = 0; plane < picture.getData().length; plane++) {
            int w = picture.getPlaneWidth(plane), h = picture.getPlaneHeight(plane);
            byte[] from = picture.getPlaneData(plane), to = turned.getPlaneData(plane);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int at = degrees == 90 ? x * h + (h - 1 - y)
                            : degrees == 180 ? (h - 1 - y) * w + (w - 1 - x)
                            : (w - 1 - x) * h + y;
                    to[at] = from[y * w + x];
                }
            }
        }
        return turned;
    }

    /**
     * JCodec's own rate controls keep one quality whatever the target; this one moves the
     * quantiser once per frame toward the bits the frame should have taken.
     */
    private static class BitrateControl implements RateControl {

        private int qp = 26;

        @Override
        public int startPicture(Size size, int maxSize, SliceType sliceType) {
            return qp;
        }

        @Override
        public int initialQpDelta() {
            return 0;
        }

        @Override
        public int accept(int bits) {
            return 0;
        }

        void frameEncoded(long bits, double targetBits) {
            // Six QP steps double or halve the bits a frame takes; half a step is taken at a time.
            qp = Math.max(12, Math.min(51, qp + (int) Math.round(3 * Math.log(bits / targetBits) / Math.log(2))));
        }
    }
}
