/*
 * Probes one media file through the native ContentInfo library and stores the result in
 * MediaDatabase. run does nothing when the native side reports it is not loaded, and it logs and
 * stops when the probe returns null. Otherwise it copies rotation, video and audio codecs, audio
 * and subtitle track data, duration, bitrate and frame data into a new MediaFileData for the path
 * and adds it to the database.
 */
package app.task;

import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.ffmpeg.ContentInfo;

import app.gl.MediaDatabase;
import app.media.MediaUtils;

public class MediaInfoLoader implements Runnable{

    private String path;

    public MediaInfoLoader(String path) {
        this.path = path;
    }

    @Override
    public void run() {

        // The loaded check comes before any native call, so the probe is never attempted without
        // the native side.
        if(!ContentInfo.isLoaded()) {
            return;
        }

        ContentInfo contentInfo = ContentInfo.native_get_content_info(path);

        if( contentInfo == null ){
            MediaUtils.logError("[native_get_content_info] ContentInfo is NULL");
            return;
        }

        // Only the path and probed fields are set here; display name, folder path and file size
        // stay unset on this record.
        MediaFileData mediaFile = new MediaFileData();
        mediaFile.setFilePath(path);
        mediaFile.setRotate(contentInfo.getRotate());
        mediaFile.setVideoCodec(contentInfo.getVideoCodec());                 //Codec
        mediaFile.setVideoCodecLong(contentInfo.getVideoCodecLong());         //Codec Name Long
        mediaFile.setAudioCodecs(contentInfo.getAudioCodec());                 //Audio Codec
        mediaFile.setAudioCodecsLong(contentInfo.getAudioCodecLong());         //Audio Codec Long
        mediaFile.setAudioLanguages(contentInfo.getAudioLang());
        mediaFile.setAudioIndices(contentInfo.getAudioIndex());
        mediaFile.setAudioSampleRates(contentInfo.getAudioSamplerate());       //Sample Rate
        mediaFile.setAudioChannels(contentInfo.getAudioChannels());           //Channel
        mediaFile.setAudioBitrates(contentInfo.getAudioBitrate());             //Audio Bitrate
        mediaFile.setSubtitleIndices(contentInfo.getSubtitleIndex());
        mediaFile.setSubtitleLanguages(contentInfo.getSubtitleLang());             //Subtitle Lang/Name
        mediaFile.setSubtitleNames(contentInfo.getSubtitleName());             //Subtitle Title/Name
        // The cast to long drops any fractional part if the probe reports duration as a floating
        // value.
        mediaFile.setDuration((long) contentInfo.getDuration());              //Duration
        // A new tag of 0 lets FolderListLoader give the folder the first nonzero tag it finds on
        // another of its files.
        mediaFile.setNewTag(0);
        mediaFile.setVideoBitrate(contentInfo.getVideoBitrate());             //Video Bitrate
        mediaFile.setFrameWidth(contentInfo.getFrameWidth());                      //Video Width
        mediaFile.setFrameHeight(contentInfo.getFrameHeight());                    //Video Height
        mediaFile.setFrameRate(contentInfo.getFrameRate());                   //Video FPS / Frame Rate

        MediaDatabase.getInstance().addMediaFile(mediaFile);

    }//end - run

}
