/*
 * Compresses videos one at a time in an Android service and reports each job through local
 * broadcasts tagged with the caller's eventListenerID. compressVideo reads the source metadata,
 * works out the target size and bitrate, and appends the job Bundle to a static queue. It starts
 * the service only when that queue was empty. onStartCommand posts a foreground notification and
 * runs the queue head on a worker thread, and each finished job dequeues and starts the next one,
 * stopping the service once the queue is empty. getVideoFrameAtTime also serves as a standalone
 * helper that returns a scaled Base64 JPEG preview frame.
 */
package app.obvilia.support;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.ypresto.qtfaststart.QtFastStart;

import org.telegram.messenger.MediaController;
import org.telegram.messenger.video.MediaCodecVideoConvertor;

public class VideoProcessor extends Service {

  /**
   * Every broadcast carries eventListenerID: STARTED adds width, height and base64Frame, PROGRESS
   * adds a 0..1 progress float, and ERROR adds the exception message; START_COMPRESSING is only
   * the service's own intent action.
   */
  public static final String ACTION_COMPRESS_STARTED = "app.obvilia.support.VideoProcessor.ACTION_COMPRESS_STARTED";
  public static final String ACTION_COMPRESS_FINISHED = "app.obvilia.support.VideoProcessor.ACTION_COMPRESS_FINISHED";
  public static final String ACTION_COMPRESS_PROGRESS = "app.obvilia.support.VideoProcessor.ACTION_COMPRESS_PROGRESS";
  public static final String ACTION_COMPRESS_ERROR = "app.obvilia.support.VideoProcessor.ACTION_COMPRESS_ERROR";
  public static final String ACTION_COMPRESS_IGNORED = "app.obvilia.support.VideoProcessor.ACTION_COMPRESS_IGNORED";
  public static final String ACTION_START_COMPRESSING = "app.obvilia.support.VideoProcessor.ACTION_START_COMPRESSING";

  /**
   * Each service run takes the next ID by adding 2; the progress notification uses that ID and the
   * error notification uses ID + 1, so the two kinds never share an ID.
   */
  private static final AtomicInteger lastNotificationID = new AtomicInteger(4358632);
  /**
   * The head entry is the job currently being converted; entries stay until dequeueCompression
   * removes them after their job ends.
   */
  private static final ArrayList<Bundle> compressionQueue = new ArrayList<>();
  /**
   * Counts jobs added since the queue was last empty and is not decremented on dequeue, so it is
   * the batch total; e.g. three jobs added gives 3 until the last one finishes and it resets to 0.
   */
  private static int maxCompressionQueueSize = 0;

  private static final String QUEUE_COMPRESSION_RESULT_FAILED = "FAILED";
  private static final String QUEUE_COMPRESSION_RESULT_ALREADY_QUEUED = "ALREADY_QUEUED";
  private static final String QUEUE_COMPRESSION_RESULT_FIRST_ELEMENT = "FIRST_ELEMENT";
  private static final String QUEUE_COMPRESSION_RESULT_NON_FIRST_ELEMENT = "NON_FIRST_ELEMENT";

  /**
   * Duplicates are detected by outputPath. The callback runs while holding the class lock, so the
   * metadata read and frame extraction delay any concurrent dequeue by the worker. FIRST_ELEMENT
   * tells the caller the queue was idle and the service must be started.
   */
  private static synchronized String queueCompression(Bundle bundle, QueueCompressionCallback callback) {
    for (Bundle queuedBundle : compressionQueue) {
      if (queuedBundle.getString("outputPath").equals(bundle.getString("outputPath"))) {
        return QUEUE_COMPRESSION_RESULT_ALREADY_QUEUED;
      }
    }

    // The index passed is the batch count before this job, so the first job gets 0 and the second
    // gets 1; a false return leaves the queue and counter untouched.
    if (!callback.onQueue(bundle, maxCompressionQueueSize)) {
      return QUEUE_COMPRESSION_RESULT_FAILED;
    }
    compressionQueue.add(bundle);
    maxCompressionQueueSize++;
    return compressionQueue.size() == 1 ? QUEUE_COMPRESSION_RESULT_FIRST_ELEMENT : QUEUE_COMPRESSION_RESULT_NON_FIRST_ELEMENT;
  }

  /**
   * Removes the job that just finished and returns the next one to run, or null when the batch is
   * done, in which case the counter is reset for the next batch.
   */
  private static synchronized Bundle dequeueCompression() {
    if (!compressionQueue.isEmpty()) {
      compressionQueue.remove(0);
      if (!compressionQueue.isEmpty()) {
        return compressionQueue.get(0);
      } else {
        maxCompressionQueueSize = 0;
      }
    }
    return null;
  }

  /**
   * Fits the image inside the width by height box while keeping its aspect ratio; e.g. a 1920x1080
   * image (ratio 1.78) in a 640x640 box fails the ratio test, so the height becomes 640 / 1.78 =
   * 360, giving 640x360.
   */
  private static Bitmap resizeBitmap(Bitmap image, int width, int height) {
    if (width <= 0 || height <= 0) {
      return image;
    }

    float bitmapRatio = (float) image.getWidth() / (float) image.getHeight();
    int newWidth = width;
    int newHeight = height;
    if ((float) width / (float) height > bitmapRatio) {
      newWidth = (int) (newHeight * bitmapRatio);
    } else {
      newHeight = (int) (newWidth / bitmapRatio);
    }
    return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
  }

  /**
   * time is in seconds and is converted to microseconds; the nearest sync frame is taken,
   * JPEG-encoded at quality 70, and Base64-encoded with the DEFAULT flag, which wraps lines.
   */
  public static String getVideoFrameAtTime(String path, float time, int maxWidth, int maxHeight) {
    if (path.startsWith("file://")) {
      try {
        path = new URI(path).getPath();
      } catch (URISyntaxException ignored) {}
    }

    long usTime = (long) (time * 1000000);
    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    mmr.setDataSource(path);
    Bitmap image = mmr.getFrameAtTime(usTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    try {
      mmr.release();
    } catch (IOException ignored) {}

    if (maxWidth > 0 && maxHeight > 0) {
      image = resizeBitmap(image, maxWidth, maxHeight);
    }
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    image.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
    byte[] data = outputStream.toByteArray();
    return Base64.encodeToString(data, Base64.DEFAULT);
  }

  /**
   * Returns at once; all outcomes arrive as broadcasts. Times are in seconds.
   */
  public static void compressVideo(Context context, String videoPath, float startTime, float endTime, boolean highQuality, String cachePath, String outputPath, String notificationChannelID, String notificationProgressTitle, String notificationErrorTitle, String eventListenerID) {
    if (videoPath.startsWith("file://")) {
      try {
        videoPath = new URI(videoPath).getPath();
      } catch (URISyntaxException ignored) {}
    }

    if (outputPath.startsWith("file://")) {
      try {
        outputPath = new URI(outputPath).getPath();
      } catch (URISyntaxException ignored) {}
    }

    final Bundle params = new Bundle();
    params.putString("videoPath", videoPath);
    params.putFloat("startTime", startTime);
    params.putFloat("endTime", endTime);
    params.putBoolean("highQuality", highQuality);
    params.putString("cachePath", cachePath);
    params.putString("outputPath", outputPath);
    params.putString("notificationChannelID", notificationChannelID);
    params.putString("notificationProgressTitle", notificationProgressTitle);
    params.putString("notificationErrorTitle", notificationErrorTitle);
    params.putString("eventListenerID", eventListenerID);

    // The callback runs on the calling thread, and its writes to the bundle land in params itself,
    // which is why params later carries the computed size and bitrate into the service intent.
    String queueResult = queueCompression(params, new QueueCompressionCallback() {
      @Override
      public boolean onQueue(Bundle bundle, int queueIndex) {
        String videoPath = bundle.getString("videoPath");
        String outputPath = bundle.getString("outputPath");
        float startTime = bundle.getFloat("startTime");
        boolean highQuality = bundle.getBoolean("highQuality");

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int originalWidth, originalHeight, originalBitrate, rotationValue;
        try {
          retriever.setDataSource(videoPath);
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
          // Missing metadata, as for a file with no video track, throws NumberFormatException here
          // and is reported like an unreadable file.
          originalWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
          originalHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
          originalBitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
          rotationValue = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (IllegalArgumentException e) {
          try {
            new File(outputPath).createNewFile();
          } catch (IOException ignored) {}

          Intent intent = new Intent(ACTION_COMPRESS_ERROR);
          intent.putExtra("error", e.getMessage());
          intent.putExtra("eventListenerID", eventListenerID);
          LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          return false;
        } finally {
          try {
            retriever.release();
          } catch (IOException ignored) {}
        }

        // Long-side limit in pixels and bitrate cap in bits per second (the unit of
        // METADATA_KEY_BITRATE), chosen by highQuality.
        float maxSize = highQuality ? 960.0f : 640.0f;
        int maxBitrate = highQuality ? 1843200 : 921600;

        int resultWidth, resultHeight, resultBitrate;

        if (originalBitrate > maxBitrate) {
          resultBitrate = maxBitrate;
        } else {
          resultBitrate = originalBitrate;
        }

        // E.g. 1920x1080 at 8,000,000 bps in high quality: scale = 960 / 1920 = 0.5, giving
        // 960x540, and the bitrate becomes min(1843200, 4000000) = 1843200.
        if (originalWidth > maxSize || originalHeight > maxSize) {
          float scale;
          if (originalWidth > originalHeight) {
            scale = maxSize / originalWidth;
          } else {
            scale = maxSize / originalHeight;
          }
          // Keep the scaled dimensions even, as required by the encoder
          resultWidth = Math.round(originalWidth * scale / 2) * 2;
          resultHeight = Math.round(originalHeight * scale / 2) * 2;
          // A zero bitrate from the metadata is left at 0 rather than scaled.
          if (resultBitrate != 0) {
            resultBitrate = Math.min(maxBitrate, (int) (originalBitrate * scale));
          }
        } else {
          resultWidth = originalWidth;
          resultHeight = originalHeight;
        }

        // A 1920x1080 stream with rotation 90 becomes 960x540 and is then swapped to 540x960, so
        // the STARTED event and preview match the displayed orientation.
        if (rotationValue == 90 || rotationValue == 270) {
          int temp = resultHeight;
          resultHeight = resultWidth;
          resultWidth = temp;
        }

        // Read back by doCompressVideoAsync from the service intent extras.
        bundle.putInt("resultWidth", resultWidth);
        bundle.putInt("resultHeight", resultHeight);
        bundle.putInt("bitrate", resultBitrate);
        bundle.putInt("originalBitrate", originalBitrate);
        bundle.putInt("rotationValue", rotationValue);
        bundle.putInt("queueIndex", queueIndex);

        Intent intent = new Intent(ACTION_COMPRESS_STARTED);
        intent.putExtra("width", resultWidth);
        intent.putExtra("height", resultHeight);
        intent.putExtra("base64Frame", getVideoFrameAtTime(videoPath, startTime, resultWidth, resultHeight));
        intent.putExtra("eventListenerID", eventListenerID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return true;
      }
    });
    // NON_FIRST_ELEMENT needs no action because the running worker reaches the job through
    // dequeueCompression, and FAILED already broadcast its error inside the callback.
    switch (queueResult) {
      case QUEUE_COMPRESSION_RESULT_ALREADY_QUEUED: {
        Intent intent = new Intent(ACTION_COMPRESS_IGNORED);
        intent.putExtra("eventListenerID", eventListenerID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      } break;

      // The service is launched only for the first job of a batch; later jobs ride on the same
      // run.
      case QUEUE_COMPRESSION_RESULT_FIRST_ELEMENT: {
        Intent intent = new Intent(context, VideoProcessor.class);
        intent.setAction(ACTION_START_COMPRESSING);
        intent.putExtras(params);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent);
        } else {
          context.startService(intent);
        }
      } break;
    }
  }

  /**
   * Builds the progress notification or, when error is set, the error notification, with its title
   * taken from the job bundle.
   */
  private Notification buildNotification(Bundle bundle, boolean error, boolean ongoing, int maxProgress, int progress, boolean indeterminate) {
    return new NotificationCompat.Builder(this, bundle.getString("notificationChannelID"))
        .setContentTitle(bundle.getString(error ? "notificationErrorTitle" : "notificationProgressTitle"))
        .setSmallIcon(R.drawable.ic_stat_compress_video)
        .setOngoing(ongoing)
        .setProgress(maxProgress, progress, indeterminate)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    switch (intent.getAction()) {
      case ACTION_START_COMPRESSING: {
        final Bundle bundle = intent.getExtras();

        Notification progressNotification = buildNotification(bundle, false, true, 100, 0, true);
        // The foreground notification must be posted soon after startForegroundService on API 26
        // and above, so it is shown before any work begins.
        final int notificationID = lastNotificationID.addAndGet(2);
        startForeground(notificationID, progressNotification);

        doCompressVideoAsync(bundle, notificationID, startId);
      } break;
    }

    // If the process is killed, the service is not recreated; the static queue is lost with it.
    return START_NOT_STICKY;
  }

  /**
   * Each job gets a new thread, and the next job is launched only from the previous job's finally
   * block, so conversions run strictly one after another under the same notification and startId.
   */
  private void doCompressVideoAsync(final Bundle bundle, final int notificationID, final int startId) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        String eventListenerID = bundle.getString("eventListenerID");
        int queueIndex = bundle.getInt("queueIndex");
        String videoPath = bundle.getString("videoPath");
        float startTime = bundle.getFloat("startTime");
        float endTime = bundle.getFloat("endTime");
        String cachePath = bundle.getString("cachePath");
        String outputPath = bundle.getString("outputPath");
        int resultWidth = bundle.getInt("resultWidth");
        int resultHeight  = bundle.getInt("resultHeight");
        int resultBitrate = bundle.getInt("bitrate");
        int originalBitrate = bundle.getInt("originalBitrate");
        int rotationValue = bundle.getInt("rotationValue");

        File cacheFile = new File(cachePath);
        File outputFile = new File(outputPath);

        // The job window is converted from seconds to microseconds; e.g. 2.5 s to 10 s gives
        // 2,500,000 to 10,000,000 µs and a span of 7,500,000.
        long startTimeUs = (long) (startTime * 1000000);
        long endTimeUs = (long) (endTime * 1000000);
        long videoTimeSize = endTimeUs - startTimeUs;

        MediaController.VideoConvertorListener listener = new MediaController.VideoConvertorListener() {
          @Override
          public boolean checkConversionCanceled() {
            // Conversions are never cancelled from here.
            return false;
          }

          @Override
          public void didWriteData(long availableSize, float progress) {
            Intent intent = new Intent(ACTION_COMPRESS_PROGRESS);
            intent.putExtra("progress", progress);
            intent.putExtra("eventListenerID", eventListenerID);
            LocalBroadcastManager.getInstance(VideoProcessor.this).sendBroadcast(intent);

            // Progress spans the whole queue, 100 steps per queued video
            Notification progressNotification = buildNotification(
                bundle,
                false,
                true,
                (VideoProcessor.maxCompressionQueueSize - 1) * 100 + 100,
                queueIndex * 100 + (int) (progress * 100),
                false
            );
            NotificationManagerCompat.from(VideoProcessor.this).notify(
                notificationID,
                progressNotification
            );
          }
        };

        MediaCodecVideoConvertor videoConvertor = new MediaCodecVideoConvertor();
        try {
          videoConvertor.convertVideo(
              videoPath,
              cacheFile,
              rotationValue,
              resultWidth,
              resultHeight,
              resultBitrate,
              originalBitrate,
              startTimeUs,
              endTimeUs,
              videoTimeSize,
              listener
          );

          // When QtFastStart rewrites the file into outputFile, the temporary is deleted;
          // otherwise the converted cache file is moved into place as it is.
          if (QtFastStart.fastStart(cacheFile, outputFile)) {
            cacheFile.delete();
          } else {
            cacheFile.renameTo(outputFile);
          }

          Intent intent = new Intent(ACTION_COMPRESS_FINISHED);
          intent.putExtra("eventListenerID", eventListenerID);
          LocalBroadcastManager.getInstance(VideoProcessor.this).sendBroadcast(intent);
        } catch (Exception e) {
          // A failed job leaves an empty file at outputPath, as the metadata failure path does.
          try {
            outputFile.delete();
            outputFile.createNewFile();
          } catch (IOException ignored) {}

          Intent intent = new Intent(ACTION_COMPRESS_ERROR);
          intent.putExtra("error", e.getMessage());
          intent.putExtra("eventListenerID", eventListenerID);
          LocalBroadcastManager.getInstance(VideoProcessor.this).sendBroadcast(intent);

          Notification notification = buildNotification(bundle, true, false, 0, 0, false);
          // The error notification uses ID + 1 so it does not overwrite the progress notification
          // of this run.
          NotificationManagerCompat.from(VideoProcessor.this).notify(
              notificationID + 1,
              notification
          );
        } finally {
          // Runs after success or failure, so one failed job does not stall the rest of the queue.
          Bundle nextBundle = dequeueCompression();
          if (nextBundle != null) {
            doCompressVideoAsync(nextBundle, notificationID, startId);
          } else {
            // Stops only if no start command came after the one that began this queue.
            VideoProcessor.this.stopSelf(startId);
          }
        }

      }
    }).start();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is only started.
    return null;
  }

  /**
   * Returning false from onQueue rejects the job so it is not queued.
   */
  private interface QueueCompressionCallback {
    boolean onQueue(Bundle bundle, int position);
  }
}
