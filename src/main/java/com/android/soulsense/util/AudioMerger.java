/*
 * Concatenates the audio of several media files into one MPEG-4 file at StoragePaths.mergeAacPath
 * with MediaExtractor and MediaMuxer, then calls the MergeCallback. mergeAudio takes the audio
 * track position and format from the first source only, adds that one track to the muxer and
 * starts it. Then, for each source, it copies every sample through one shared ByteBuffer.
 * Timestamps are shifted so each file continues from the last sample time of the previous one. The
 * muxer is started before any write, and stopped before release in both the normal path and the
 * IOException path.
 */
package com.android.soulsense.util;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class AudioMerger {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void mergeAudio(List<String> sourcePaths,MergeCallback mergeCallback){
        // The muxer track index returned by addTrack.
        int trackIndex=-1;
        // A null or empty list returns at once, without creating an output file or calling the
        // callback.
        if(sourcePaths==null||sourcePaths.size()<1){return;}
        MediaExtractor extractor=null;
        MediaMuxer muxer=null;
        ByteBuffer byteBuffer;
        try {
            MediaCodec.BufferInfo bufferInfo=new MediaCodec.BufferInfo();
            muxer=new MediaMuxer(StoragePaths.mergeAacPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Allocated once and reused for every sample of every source file, so each sample must
            // fit in these 512000 bytes.
            int videoDecInputLength=512000;
            byteBuffer=ByteBuffer.allocate(videoDecInputLength);
            int index = -1;
            MediaFormat mediaFormat = null;
            long videoSampleTime = 0;
            int size;
            for(int p=0;p<sourcePaths.size();p++){
                extractor=new MediaExtractor();
                extractor.setDataSource(sourcePaths.get(p));
                // 音轨只在第一个文件中查找并添加
                if (p == 0) {
                    int l = extractor.getTrackCount();
                    for (int i = 0; i < l; i++) {
                        mediaFormat = extractor.getTrackFormat(i);
                        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("audio/")) {
                            index = i;
                            break;
                        }
                    }
                    trackIndex=muxer.addTrack(mediaFormat);
                    muxer.start();
                }
                // index comes from the first file, so every later file has its track at that same
                // position selected and written to the single muxer track.
                extractor.selectTrack(index);
                while(true){
                    size = extractor.readSampleData(byteBuffer, 0);
                    if (size < 0) {
                        // 下一个文件的时间戳接在本文件最后一帧之后
                        videoSampleTime = bufferInfo.presentationTimeUs;
                        extractor.release();
                        break;
                    }
                    bufferInfo.size = size;
                    // Example: if the first file's last sample is at 9,980,000 us, a second file's
                    // sample at 0 us is written at 9,980,000 us and its sample at 23,000 us at
                    // 10,003,000 us.
                    bufferInfo.presentationTimeUs = extractor.getSampleTime()
                            + videoSampleTime;
                    bufferInfo.offset = 0;
                    bufferInfo.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
                    extractor.advance();
                }
            }
            muxer.stop();
            muxer.release();
            // The callback is reached only when every file was copied without an IOException.
            if(mergeCallback!=null){
                mergeCallback.onMerged();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Releases only the extractor that was open when the exception occurred; earlier ones
            // were already released at their end of stream.
            if(extractor!=null){
                extractor.release();
            }
            if(muxer!=null){
                try {
                    // stop is attempted only once addTrack has returned a track; an
                    // IllegalStateException from stop is swallowed so that release still runs.
                    if(trackIndex>=0){
                        muxer.stop();
                    }
                } catch (IllegalStateException ignored) {
                }
                muxer.release();
            }
        }
    }
    /**
     * Called synchronously at the end of mergeAudio, on the calling thread, after the merged file
     * has been stopped and released.
     */
    public interface MergeCallback{
        void onMerged();
    }
}
