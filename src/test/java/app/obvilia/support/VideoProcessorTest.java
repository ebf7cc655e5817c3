/*
 * Runs the module's video calls end to end under Robolectric against a JCodec-encoded source that
 * is rebuilt for each test in a temporary folder and read back through
 * ShadowMediaMetadataRetriever. Events sent to JS are sorted by listenerID, and a job counts as
 * over once its last distinct event is finished, error or ignored. The tests cover frame
 * extraction, a compression that cuts, scales and puts moov before mdat, and a queue that, with
 * services held back, shows how repeats, unreadable sources and failures are handled before the
 * queued work finishes.
 */
package app.obvilia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VideoProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReactHost host;
    private File video;

    /** An 800x480 H.264 MP4 of 20 frames at 10 fps; frame i is a flat grey of level 20 + 10 i. */
    @Before
    public void setUp() throws Exception {
        host = new ReactHost();
        video = new File(folder.getRoot(), "source.mp4");
        // At 10 fps the 20 frames last 2.0 s, so time t seconds falls on frame 10 t.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, 10);
        for (int i = 0; i < 20; i++) {
            Picture picture = Picture.create(800, 480, ColorSpace.RGB);
            // Filling every interleaved R, G and B sample with one value gives a flat grey; the
            // byte is stored less 128, so frame 5 holds -58 for grey 70.
            Arrays.fill(picture.getPlaneData(0), (byte) (20 + 10 * i - 128));
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
    }

    private List<JavaOnlyMap> events(String listenerID) {
        // Payloads are the second element of each host event; only those whose listenerID matches
        // are kept, in arrival order.
        return host.events.stream().map(e -> (JavaOnlyMap) e[1])
                .filter(e -> listenerID.equals(e.getString("listenerID"))).collect(Collectors.toList());
    }

    private String eventNames(String listenerID) {
        // distinct keeps first appearances, so any number of progress events shows up once, as in
        // "started,progress,finished".
        return events(listenerID).stream().map(e -> e.getString("eventName")).distinct().collect(Collectors.joining(","));
    }

    private boolean ended(String listenerID) {
        // True once the last distinct name is finished, error or ignored, the three ways a job
        // ends in these tests.
        return eventNames(listenerID).matches(".*(finished|error|ignored)");
    }

    @Test
    public void getVideoFrameAtTimeResolvesAScaledJpegOrRejects() throws Exception {
        CompletableFuture<List<Object>> frame = new CompletableFuture<>();
        // 0.5 s is frame 5, and fitting 800x480 into 160x160 scales by 0.2 to 160x96, which the
        // size checks expect.
        host.module.getVideoFrameAtTime("file://" + video.getAbsolutePath(), 0.5f, 160, 160, ReactHost.promise(frame));
        List<Object> result = frame.get(60, TimeUnit.SECONDS);

        assertEquals("resolve", result.get(0));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode((String) result.get(1))));
        assertEquals(160, image.getWidth());
        assertEquals(96, image.getHeight());
        // Frame 5, grey 70, comes back from JCodec's RGB-YUV round trip as about 57.
        assertEquals(57, image.getRaster().getSample(80, 48, 0), 4);

        CompletableFuture<List<Object>> missing = new CompletableFuture<>();
        // A missing file rejects the promise with the code E_UNKNOWN instead of resolving it.
        host.module.getVideoFrameAtTime(folder.getRoot() + "/missing.mp4", 0, 160, 160, ReactHost.promise(missing));
        assertEquals("reject", missing.get(60, TimeUnit.SECONDS).get(0));
        assertEquals("E_UNKNOWN", missing.get().get(1));
    }

    @Test
    public void compressVideoCutsScalesAndMovesTheIndexFirst() throws Exception {
        File output = new File(folder.getRoot(), "out.mp4");
        // Cutting from 0.5 s to 1.5 s keeps frames 5 to 14, and the output, given as a file URI,
        // comes out at 0.8 of the source size, 640x384.
        host.module.compressVideo(video.getPath(), 0.5f, 1.5f, false, "file://" + output, ReactHost.NOTIFICATION_DATA, "a");
        host.runUntil(() -> ended("a"));

        assertEquals("started,progress,finished", eventNames("a"));
        ReadableMap started = events("a").get(0).getMap("data");
        assertEquals(640, started.getInt("width"));
        assertEquals(384, started.getInt("height"));
        // The started event carries an encoded preview frame, so its string runs well past 100
        // characters.
        assertTrue(started.getString("frame").length() > 100);
        // By now the module has started the compression service, and its foreground notification
        // uses the compression icon.
        Notification foreground = shadowOf(host.services.get(0)).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_compress_video, foreground.getSmallIcon().getResId());

        // ISO-8859-1 maps each byte to one char, so the indexOf positions equal the byte offsets
        // of the atom names.
        String atoms = new String(Files.readAllBytes(output.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(atoms.indexOf("moov") < atoms.indexOf("mdat"));
        List<Integer> greys = new ArrayList<>();
        try (SeekableByteChannel channel = NIOUtils.readableChannel(output)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            for (Picture picture; (picture = grab.getNativeFrame()) != null; ) {
                assertEquals(640, picture.getCroppedWidth());
                assertEquals(384, picture.getCroppedHeight());
                // Reads the luma sample at the centre, row 192 and column 320, uses the plane
                // width as the row stride, and adds back JCodec's offset of 128.
                greys.add(picture.getPlaneData(0)[picture.getPlaneWidth(0) * 192 + 320] + 128);
            }
        }
        // Frames 5 to 14, grey 70 to 160, which the source itself decodes as about 64 to 150.
        assertEquals(10, greys.size());
        assertEquals(64, greys.get(0), 4);
        assertEquals(150, greys.get(9), 4);
    }

    @Test
    public void compressVideoQueueIgnoresRepeatsAndGoesOnAfterErrors() throws Exception {
        // The folder does not exist, so this job fails only when it writes, after it has started.
        String unwritable = folder.getRoot() + "/no/such/folder.mp4";
        // With no service started, the first job stays pending while the later calls arrive, so
        // they meet a busy queue.
        host.startServices = false;
        host.module.compressVideo(video.getPath(), 0, 0.5f, true, unwritable, ReactHost.NOTIFICATION_DATA, "failing");
        host.runUntil(() -> !events("failing").isEmpty());
        // Same source and output as the pending job, so it is ignored instead of queued.
        host.module.compressVideo(video.getPath(), 0, 0.5f, true, unwritable, ReactHost.NOTIFICATION_DATA, "repeat");
        // The missing source errors at once but still leaves an empty output file, which is
        // checked below.
        host.module.compressVideo(folder.getRoot() + "/missing.mp4", 0, 0.5f, true, folder.getRoot() + "/unread.mp4", ReactHost.NOTIFICATION_DATA, "unreadable");
        File audio = new File(folder.getRoot(), "audio.mp4");
        try (SeekableByteChannel channel = NIOUtils.writableChannel(audio)) {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            // 16,000 zero bytes of 16-bit mono at 8000 Hz make one second of silence and no video
            // track, so the shadow retriever reports no width or height.
            muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(8000)).addSamples(ByteBuffer.allocate(16000));
            muxer.finish();
        }
        host.module.compressVideo(audio.getPath(), 0, 0.5f, true, folder.getRoot() + "/audio-out.mp4", ReactHost.NOTIFICATION_DATA, "audio");
        host.module.compressVideo(video.getPath(), 0, 0.5f, true, folder.getRoot() + "/next.mp4", ReactHost.NOTIFICATION_DATA, "next");
        // Every job but the first and last settles without a service; next only has to have sent
        // its first event.
        host.runUntil(() -> ended("repeat") && ended("unreadable") && ended("audio") && !events("next").isEmpty());
        host.startServices = true;
        // Now the held-back service is started and finishes both queued jobs.
        host.runUntil(() -> ended("failing") && ended("next"));

        assertEquals("started,progress,error", eventNames("failing"));
        assertEquals("ignored", eventNames("repeat"));
        assertEquals("error", eventNames("unreadable"));
        assertTrue(new File(folder.getRoot(), "unread.mp4").exists());
        assertEquals(0, new File(folder.getRoot(), "unread.mp4").length());
        assertEquals("error", eventNames("audio"));
        assertEquals("started,progress,finished", eventNames("next"));
        // next keeps the source width of 800 instead of being scaled.
        assertEquals(800, events("next").get(0).getMap("data").getInt("width"));
        // A single service ran both queued jobs.
        assertEquals(1, host.services.size());
        NotificationManager notificationManager = host.application.getSystemService(NotificationManager.class);
        // The failed job left a notification titled with the errorTitle from NOTIFICATION_DATA.
        assertTrue(shadowOf(notificationManager).getAllNotifications().stream()
                .anyMatch(n -> "Compression failed".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }
}
