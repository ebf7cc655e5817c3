/*
 * Stand-in for Telegram's MediaController, which no registry here serves: only the listener
 * that VideoProcessor hands to MediaCodecVideoConvertor.
 */
package org.telegram.messenger;

public class MediaController {

    public interface VideoConvertorListener {

        boolean checkConversionCanceled();

        void didWriteData(long availableSize, float progress);
    }
}
