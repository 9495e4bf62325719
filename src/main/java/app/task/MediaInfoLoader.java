package app.task;

import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.ffmpeg.ContentInfo;

import app.gl.MediaDatabase;
import app.media.MediaUtils;

/**
 * Probes one file through the native content-info call and stores the result as a media record in
 * the shared database.
 */
public class MediaInfoLoader implements Runnable{

    private String path;

    public MediaInfoLoader(String path) {
        this.path = path;
    }

    @Override
    public void run() {

        // Without the native library loaded there is nothing to probe, so the run ends silently
        // and nothing is stored.
        if(!ContentInfo.isLoaded()) {
            return;
        }

        // A null result means the probe failed; it is logged and no record is added.
        ContentInfo contentInfo = ContentInfo.native_get_content_info(path);

        if( contentInfo == null ){
            MediaUtils.logError("[native_get_content_info] ContentInfo is NULL");
            return;
        }

        MediaFileData mediaFile = new MediaFileData();
        mediaFile.setPath(path);
        mediaFile.setRotate(contentInfo.getRotate());
        mediaFile.setVideoCodec(contentInfo.getVideoCodec());                 //Codec
        mediaFile.setVideoCodecLong(contentInfo.getVideoCodecLong());         //Codec Name Long
        mediaFile.setAudioCodec(contentInfo.getAudioCodec());                 //Audio Codec
        mediaFile.setAudioCodecLong(contentInfo.getAudioCodecLong());         //Audio Codec Long
        mediaFile.setAudioLang(contentInfo.getAudioLang());
        mediaFile.setAudioIndex(contentInfo.getAudioIndex());
        mediaFile.setAudioSampleRate(contentInfo.getAudioSamplerate());       //Sample Rate
        mediaFile.setAudioChannels(contentInfo.getAudioChannels());           //Channel
        mediaFile.setAudioBitrate(contentInfo.getAudioBitrate());             //Audio Bitrate
        mediaFile.setSubtitleIndex(contentInfo.getSubtitleIndex());
        mediaFile.setSubtitleLang(contentInfo.getSubtitleLang());             //Subtitle Lang/Name
        mediaFile.setSubtitleName(contentInfo.getSubtitleName());             //Subtitle Title/Name
        // The cast to long drops any fractional part of the duration.
        mediaFile.setDuration((long) contentInfo.getDuration());              //Duration
        // Records built here always get source type 0.
        mediaFile.setSourceType(0);
        mediaFile.setVideoBitrate(contentInfo.getVideoBitrate());             //Video Bitrate
        mediaFile.setWidth(contentInfo.getFrameWidth());                      //Video Width
        mediaFile.setHeight(contentInfo.getFrameHeight());                    //Video Height
        mediaFile.setFrameRate(contentInfo.getFrameRate());                   //Video FPS / Frame Rate

        MediaDatabase.getInstance().addMediaFile(mediaFile);

    }//end - run

}
