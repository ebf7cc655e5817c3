/*
 * The README's example: ReactHost loads the module through ObviliaSupportPackage as the app
 * would, and this prints what JS gets back from a few calls. With -Dvideo=FILE it also asks for a
 * frame of that video and compresses it next to it, printing each compressVideo event.
 */
package app.obvilia.support;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ReactHost host = new ReactHost();
        System.out.println("NativeModules." + host.module.getName() + " loaded");
        System.out.println("getRandomBytes(16) -> " + host.module.getRandomBytes(16));

        String video = System.getProperty("video");
        if (video == null) {
            return;
        }
        CompletableFuture<List<Object>> frame = new CompletableFuture<>();
        host.module.getVideoFrameAtTime(video, 0, 160, 160, ReactHost.promise(frame));
        System.out.println("getVideoFrameAtTime -> " + shorten(frame.get(60, TimeUnit.SECONDS)));

        String output = video.replaceFirst("(\\.[^./]*)?$", "-compressed.mp4");
        host.module.compressVideo(video, 0, 2, false, output, ReactHost.NOTIFICATION_DATA, "example");
        host.runUntil(() -> host.events.stream().anyMatch(e -> ((JavaOnlyMap) e[1]).getString("eventName").matches("finished|error")));
        host.events.forEach(e -> System.out.println("event " + shorten(Arrays.asList(e))));
        System.out.println("compressed to " + output);
    }

    /** What JS got, on one line, with a long Base64 frame cut short. */
    private static String shorten(Object result) {
        return result.toString().replaceAll("([A-Za-z0-9+/\\n]{40})[A-Za-z0-9+/=\\n]{40,}", "$1...");
    }
}
