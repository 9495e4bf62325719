/*
 * Holds everything known about one media file as a single Parcelable object: paths, codec names,
 * per-stream audio and subtitle details, size, duration, frame geometry, and playback state such
 * as position, speed and mirror mode. Callers fill it through setters and read it through getters,
 * and array getters and setters share the array reference with the caller. writeToParcel and the
 * private Parcel constructor must handle all 27 fields in the same order with matching types. That
 * pairing, plus the defaults set by the no-argument constructor, is the only coupling between
 * members.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  Media File의 상세 정보를 다루기 위한 MediaFile Data Class.
public class MediaFileData extends BaseData implements Parcelable
{
    /**
     * Name for display, set on its own; nothing in this class derives it from filePath.
     */
    private String displayName;

    //  파일채 전체 경로. 예:) /mnt/sdcard/video.mkv
    private String filePath;

    //  폴더 경로.  예:) /mnt/sdcard
    private String folderPath;

    //  subtitle 파일 경로.
    private String subtitlePath;

    //  비디오 코덱 명
    private String videoCodec;

    //  회전각
    private String rotate;

    //  Long name of the video codec
    private String videoCodecLong;

    //  Audio codec list
    private String[] audioCodecs;

    //  Long names of the audio codecs
    private String[] audioCodecsLong;

    //  오디오 언어 리스트
    private String[] audioLanguages;

    //  Subtitle 언어 리스트
    private String[] subtitleLanguages;

    //  Subtitle 제목 리스트
    private String[] subtitleNames;

    //  파일 크기
    private long fileSize;

    //  재생시간
    private long duration;

    //  Audio stream index list
    private int[] audioIndices;

    //  오디오 샘플레이트 리스트
    private int[] audioSampleRates;

    //  오디오 채널 리스트
    private int[] audioChannels;

    //  오디오 비트레이트 리스트
    private int[] audioBitrates;

    //  서브타이틀 인덱스 리스트
    private int[] subtitleIndices;

    //  New tag: 1 marks a file not yet played
    private int newTag;

    //  Played position in milliseconds
    private int playedPosition;

    //  비디오 비트레이트
    private int videoBitrate;

    //  영상의 폭
    private int frameWidth;

    //  영상의 높이
    private int frameHeight;

    //  Frame rate
    private float frameRate;

    //  Playback speed
    private float playbackSpeed;

    //  Mirror mode, 1 when mirrored
    private int mirrorMode;

    /**
     * Strings default to empty and arrays to null, so any array getter can return null.
     * playbackSpeed and mirrorMode start at -1 while the other numbers start at 0.
     */
    public MediaFileData()
    {
        super();

        // Strings start as empty text, so callers can use them before any setter runs. A setter or
        // a parcel can still make them null.
        displayName     = "";
        filePath        = "";
        folderPath      = "";
        subtitlePath    = "";
        rotate          = "";
        videoCodec      = "";
        videoCodecLong  = "";

        // Arrays start null, meaning no list has been set yet. Callers must check before
        // iterating, as toString does.
        audioCodecs         = null;
        audioCodecsLong     = null;
        audioLanguages      = null;
        subtitleLanguages   = null;
        subtitleNames       = null;
        fileSize            = 0L;
        duration            = 0L;

        audioIndices        = null;
        audioSampleRates    = null;
        audioChannels       = null;
        audioBitrates       = null;

        subtitleIndices     = null;

        newTag              = 0;
        playedPosition      = 0;
        videoBitrate        = 0;

        frameWidth          = 0;
        frameHeight         = 0;
        frameRate           = 0.0f;
        // Unlike the other numbers, these start at -1 rather than 0, so a value never set can be
        // told apart from a stored 0.
        playbackSpeed       = -1.0f;
        mirrorMode          = -1;
    }

    public String getDisplayName()
    {
        return displayName;
    }
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getFilePath()
    {
        return filePath;
    }
    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getFolderPath()
    {
        return folderPath;
    }
    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
    }


    public String getSubtitlePath()
    {
        return subtitlePath;
    }
    public void setSubtitlePath(String subtitlePath)
    {
        this.subtitlePath = subtitlePath;
    }


    public String getVideoCodec()
    {
        return videoCodec;
    }
    public void setVideoCodec(String videoCodec)
    {
        this.videoCodec = videoCodec;
    }

    public String getRotate()
    {
        return rotate;
    }
    public void setRotate(String rotate)
    {
        this.rotate = rotate;
    }

    public String getVideoCodecLong()
    {
        return videoCodecLong;
    }
    public void setVideoCodecLong(String videoCodecLong)
    {
        this.videoCodecLong = videoCodecLong;
    }


    //  Audio codecs
    public String[] getAudioCodecs()
    {
        // Returns the stored array itself, not a copy, so a caller that changes an element also
        // changes this object.
        return audioCodecs;
    }
    public void setAudioCodecs(String[] audioCodecs)
    {
        // Keeps the caller's array reference rather than copying it.
        this.audioCodecs = audioCodecs;
    }

    //  Long names of the audio codecs
    public String[] getAudioCodecsLong()
    {
        return audioCodecsLong;
    }
    public void setAudioCodecsLong(String[] audioCodecsLong)
    {
        this.audioCodecsLong = audioCodecsLong;
    }

    //  오디오 언어
    public String[] getAudioLanguages()
    {
        return audioLanguages;
    }
    public void setAudioLanguages(String[] audioLanguages)
    {
        this.audioLanguages = audioLanguages;
    }


    //  자막 언어
    public String[] getSubtitleLanguages()
    {
        return subtitleLanguages;
    }
    public void setSubtitleLanguages(String[] subtitleLanguages)
    {
        this.subtitleLanguages = subtitleLanguages;
    }

    //  자막 제목
    public String[] getSubtitleNames()
    {
        return subtitleNames;
    }
    public void setSubtitleNames(String[] subtitleNames)
    {
        this.subtitleNames = subtitleNames;
    }

    //  파일 크기
    public long getFileSize()
    {
        return fileSize;
    }
    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }

    //  총 재생시간
    public long getDuration()
    {
        return duration;
    }
    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    //  Audio stream indexes
    public int[] getAudioIndices()
    {
        // Each audio array has its own setter, so any one of them can be null, or differ in length
        // from the others, independently.
        return audioIndices;
    }
    public void setAudioIndices(int[] audioIndices)
    {
        this.audioIndices = audioIndices;
    }

    //  오디오 샘플 레이트
    public int[] getAudioSampleRates()
    {
        return audioSampleRates;
    }
    public void setAudioSampleRates(int[] audioSampleRates)
    {
        this.audioSampleRates = audioSampleRates;
    }

    //  오디오 채널
    public int[] getAudioChannels()
    {
        return audioChannels;
    }
    public void setAudioChannels(int[] audioChannels)
    {
        this.audioChannels = audioChannels;
    }

    //  오디오 비트레이트
    public int[] getAudioBitrates()
    {
        return audioBitrates;
    }
    public void setAudioBitrates(int[] audioBitrates)
    {
        this.audioBitrates = audioBitrates;
    }

    //  자막 인덱스
    public int[] getSubtitleIndices()
    {
        return subtitleIndices;
    }
    public void setSubtitleIndices(int[] subtitleIndices)
    {
        this.subtitleIndices = subtitleIndices;
    }

    //  New tag
    public int getNewTag()
    {
        return newTag;
    }
    public void setNewTag(int newTag)
    {
        this.newTag = newTag;
    }

    //  Played position
    public int getPlayedPosition()
    {
        return playedPosition;
    }
    /**
     * Takes an int, unlike the long duration. The largest storable position is 2,147,483,647 ms,
     * about 596 hours.
     */
    public void setPlayedPosition(int playedPosition)
    {
        this.playedPosition = playedPosition;
    }

    //  비디오 비트레이트
    public int getVideoBitrate()
    {
        return videoBitrate;
    }
    public void setVideoBitrate(int videoBitrate)
    {
        this.videoBitrate = videoBitrate;
    }

    //  영상 크기
    public int getFrameWidth()
    {
        return frameWidth;
    }
    public void setFrameWidth(int frameWidth)
    {
        this.frameWidth = frameWidth;
    }
    public int getFrameHeight()
    {
        return frameHeight;
    }
    public void setFrameHeight(int frameHeight)
    {
        this.frameHeight = frameHeight;
    }

    //  Frame rate
    public float getFrameRate()
    {
        return frameRate;
    }
    public void setFrameRate(float frameRate)
    {
        this.frameRate = frameRate;
    }

    //  Playback speed
    public float getPlaybackSpeed()
    {
        return playbackSpeed;
    }
    public void setPlaybackSpeed(float playbackSpeed)
    {
        this.playbackSpeed = playbackSpeed;
    }

    //  Mirror mode
    public int getMirrorMode()
    {
        return mirrorMode;
    }
    public void setMirrorMode(int mirrorMode)
    {
        this.mirrorMode = mirrorMode;
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("[MediaFileData]");
        sb.append(" DISPLAYNAME = ");
        sb.append(displayName);
        sb.append(", ");
        sb.append("FILEPATH = ");
        sb.append(filePath);
        sb.append(", ");
        sb.append("FOLDERPATH = ");
        sb.append(folderPath);
        sb.append(", ");
        sb.append("VIDEOCODEC = ");
        // The long codec name is printed under VIDEOCODEC; the short videoCodec is not shown.
        sb.append(videoCodecLong);
        sb.append(", ");
        sb.append("DURATION = ");
        sb.append(duration);

        // subtitlePath starts as empty text, but a setter or a parcel can leave it null, so it is
        // checked before printing.
        if (subtitlePath != null)
        {
            sb.append(", ");
            sb.append("SUBTITLEPATH = ");
            sb.append(subtitlePath);
        }

        if (subtitleLanguages != null)
        {
            sb.append(", ");
            sb.append("SUBTITLE_LANG = ");
            // Every language is followed by ", ". For example, {"en", "ko"} appends SUBTITLE_LANG
            // = en, ko, with the separator trailing.
            for (String language : subtitleLanguages) {
                sb.append(language);
                sb.append(", ");
            }
        }

        if (subtitleNames != null)
        {
            // This label gets a leading space instead of a comma. It therefore follows the
            // language list's trailing separator, or follows DURATION or the path directly when
            // that list is null.
            sb.append(" SUBTITLE_NAME = ");
            for (String name : subtitleNames) {
                sb.append(name);
                sb.append(", ");
            }
        }

        if (subtitleIndices != null) {
            sb.append(" SUBTITLE_INDEX = ");
            // Indices are separated by " , " with spaces on both sides. For example, {2, 3} gives
            // SUBTITLE_INDEX = 2 , 3 , .
            for (int index : subtitleIndices) {
                sb.append(index);
                sb.append(" , ");
            }
        }

        return sb.toString();
    }

    //  ---- Parcel Interface ----
    @Override
    public int describeContents()
    {
        return 0;
    }

    private MediaFileData(Parcel parcel)
    {
        // Reads seven strings, five string arrays, two longs, five int arrays, five ints, two
        // floats and a final int. This is exactly the order writeToParcel uses.
        displayName = parcel.readString();
        filePath = parcel.readString();
        folderPath = parcel.readString();
        subtitlePath = parcel.readString();
        // rotate comes before videoCodec here. The parcel order, not the field declaration order,
        // is what both sides must share.
        rotate = parcel.readString();
        videoCodec = parcel.readString();
        videoCodecLong = parcel.readString();

        // createStringArray gives back null when writeStringArray was given null, so unset lists
        // stay null after a round trip.
        audioCodecs = parcel.createStringArray();
        audioCodecsLong = parcel.createStringArray();
        audioLanguages = parcel.createStringArray();
        subtitleLanguages = parcel.createStringArray();
        subtitleNames = parcel.createStringArray();

        fileSize = parcel.readLong();
        duration = parcel.readLong();

        // createIntArray likewise restores null for an int array that was written as null.
        audioIndices = parcel.createIntArray();
        audioSampleRates = parcel.createIntArray();
        audioChannels = parcel.createIntArray();
        audioBitrates = parcel.createIntArray();

        subtitleIndices = parcel.createIntArray();

        newTag = parcel.readInt();
        playedPosition = parcel.readInt();
        videoBitrate = parcel.readInt();

        // Width is read before height on both sides; swapping only one side swaps the dimensions.
        frameWidth = parcel.readInt();
        frameHeight = parcel.readInt();
        frameRate = parcel.readFloat();
        playbackSpeed = parcel.readFloat();
        mirrorMode = parcel.readInt();
    }

    public static final Creator<MediaFileData> CREATOR = new Creator<MediaFileData>()
    {
        @Override
        public MediaFileData createFromParcel(Parcel in)
        {
            return new MediaFileData(in);
        }

        @Override
        public MediaFileData[] newArray(int size)
        {
            return new MediaFileData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Must stay in step with the Parcel constructor: the same fields, in the same order, with
        // matching pairs such as writeLong with readLong and writeFloat with readFloat.
        dest.writeString(displayName);
        dest.writeString(filePath);
        dest.writeString(folderPath);
        dest.writeString(subtitlePath);
        dest.writeString(rotate);
        dest.writeString(videoCodec);
        dest.writeString(videoCodecLong);

        dest.writeStringArray(audioCodecs);
        dest.writeStringArray(audioCodecsLong);
        dest.writeStringArray(audioLanguages);
        dest.writeStringArray(subtitleLanguages);
        dest.writeStringArray(subtitleNames);

        dest.writeLong(fileSize);
        dest.writeLong(duration);

        dest.writeIntArray(audioIndices);
        dest.writeIntArray(audioSampleRates);
        dest.writeIntArray(audioChannels);
        dest.writeIntArray(audioBitrates);

        dest.writeIntArray(subtitleIndices);

        dest.writeInt(newTag);
        dest.writeInt(playedPosition);
        dest.writeInt(videoBitrate);

        dest.writeInt(frameWidth);
        dest.writeInt(frameHeight);
        dest.writeFloat(frameRate);
        dest.writeFloat(playbackSpeed);
        // A new field must be written and read at the same position on both sides; adding it after
        // mirrorMode on each side is the simplest match.
        dest.writeInt(mirrorMode);
    }
}
