package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  Media File의 상세 정보를 다루기 위한 MediaFile Data Class.
public class MediaFileData extends BaseData implements Parcelable
{
    private String displayName;

    //  파일채 전체 경로. 예:) /mnt/sdcard/video.mkv
    private String filePath;

    //  폴더 경로.  예:) /mnt/sdcard
    private String folderPath;

    //  subtitle 파일 경로.
    private String subtitlePath;

    //  미디어 부가 정보
    private String otherInfo;

    //  Preview File의 경로
    private String previewPath;

    //  비디오 코덱 명
    private String videoCodec;

    //  오디오 언어 리스트
    private String[] audioLanguages;

    //  오디오 제목 리스트
    private String[] audioTitles;

    //  Subtitle File 명 리스트
    private String[] subtitleFiles;

    //  Subtitle 언어 리스트
    private String[] subtitleLanguages;

    //  Subtitle 제목 리스트
    private String[] subtitleNames;

    //  파일 크기
    private long fileSize;

    //  재생시간
    private long duration;

    //  오디오 샘플레이트 리스트
    private int[] audioSampleRates;

    //  오디오 채널 리스트
    private int[] audioChannels;

    //  비디오 비트레이트 리스트
    private int[] videoBitrates;

    //  오디오 비트레이트 리스트
    private int[] audioBitrates;

    //  서브타이틀 인덱스 리스트
    private int[] subtitleIndices;

    //  전체 프레임 카운트
    private int frameCount;

    //  총 트랙 개수
    private int trackCount;

    //  회전각
    private int rotation;

    //  영상의 높이
    private int height;

    //  영상의 폭
    private int width;

    //  종횡비
    private float aspectRatio;

    //  재생 스케일
    private float scale;

    //  선택된 트랙 번호
    private int trackIndex;

    /**
     * Strings default to empty and arrays to null, so any array getter can return null. scale and
     * trackIndex start at -1 while the other numbers start at 0.
     */
    public MediaFileData()
    {
        super();

        displayName     = "";
        filePath        = "";
        folderPath      = "";
        subtitlePath    = "";
        previewPath     = "";
        otherInfo       = "";
        videoCodec      = "";

        // Arrays stay null rather than empty. writeStringArray and createStringArray carry null
        // through a parcel, so null survives a round trip.
        audioLanguages      = null;
        audioTitles         = null;
        subtitleFiles       = null;
        subtitleLanguages   = null;
        subtitleNames       = null;
        fileSize            = 0L;
        duration            = 0L;

        audioSampleRates    = null;
        audioChannels       = null;
        videoBitrates       = null;
        audioBitrates       = null;

        subtitleIndices     = null;

        frameCount          = 0;
        trackCount          = 0;
        rotation            = 0;

        height              = 0;
        width               = 0;
        aspectRatio         = 0.0f;
        scale               = -1.0f;
        trackIndex          = -1;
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


    public String getOtherInfo()
    {
        return otherInfo;
    }
    public void setOtherInfo(String otherInfo)
    {
        this.otherInfo = otherInfo;
    }

    public String getPreviewPath()
    {
        return previewPath;
    }
    public void setPreviewPath(String previewPath)
    {
        this.previewPath = previewPath;
    }

    public String getVideoCodec()
    {
        return videoCodec;
    }
    public void setVideoCodec(String videoCodec)
    {
        this.videoCodec = videoCodec;
    }


    //  오디오 언어
    public String[] getAudioLanguages()
    {
        // The getters return the stored array itself, so a caller that edits it also changes this
        // object.
        return audioLanguages;
    }
    public void setAudioLanguages(String[] audioLanguages)
    {
        this.audioLanguages = audioLanguages;
    }

    //  오디오 제목
    public String[] getAudioTitles()
    {
        return audioTitles;
    }
    public void setAudioTitles(String[] audioTitles)
    {
        this.audioTitles = audioTitles;
    }

    //  외부 자막 파일 명
    public String[] getSubtitleFiles()
    {
        return subtitleFiles;
    }
    public void setSubtitleFiles(String[] subtitleFiles)
    {
        this.subtitleFiles = subtitleFiles;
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

    //  비디오 비트레이트
    public int[] getVideoBitrates()
    {
        return videoBitrates;
    }
    public void setVideoBitrates(int[] videoBitrates)
    {
        this.videoBitrates = videoBitrates;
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

    //  전체 프레임수
    public int getFrameCount()
    {
        return frameCount;
    }
    public void setFrameCount(int frameCount)
    {
        this.frameCount = frameCount;
    }

    //  총 트랙수
    public int getTrackCount()
    {
        return trackCount;
    }
    public void setTrackCount(int trackCount)
    {
        this.trackCount = trackCount;
    }

    //  회전각
    public int getRotation()
    {
        return rotation;
    }
    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }

    //  영상 크기
    public int getHeight()
    {
        return height;
    }
    public void setHeight(int height)
    {
        this.height = height;
    }
    public int getWidth()
    {
        return width;
    }
    public void setWidth(int width)
    {
        this.width = width;
    }

    //  종횡비
    public float getAspectRatio()
    {
        return aspectRatio;
    }
    public void setAspectRatio(float aspectRatio)
    {
        this.aspectRatio = aspectRatio;
    }

    //  재생 스케일
    public float getScale()
    {
        return scale;
    }
    public void setScale(float scale)
    {
        this.scale = scale;
    }

    //  선택된 트랙 번호
    public int getTrackIndex()
    {
        return trackIndex;
    }
    public void setTrackIndex(int trackIndex)
    {
        this.trackIndex = trackIndex;
    }


    /**
     * Only a subset of fields is printed. The audio and video arrays are never included.
     */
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
        sb.append(videoCodec);
        sb.append(", ");
        sb.append("DURATION = ");
        sb.append(duration);

        // The constructor sets an empty string here, but the setter or the parcel can leave null.
        if (subtitlePath != null)
        {
            sb.append(", ");
            sb.append("SUBTITLEPATH = ");
            sb.append(subtitlePath);
        }

        // Every entry is followed by ", ", so ["en", "ko"] prints "SUBTITLE_LANG = en, ko, ".
        if (subtitleLanguages != null)
        {
            sb.append(", ");
            sb.append("SUBTITLE_LANG = ");
            for (String _str1 : subtitleLanguages) {
                sb.append(_str1);
                sb.append(", ");
            }
        }

        // This section starts with a space rather than a comma, relying on the trailing ", " from
        // the previous section.
        if (subtitleNames != null)
        {
            sb.append(" SUBTITLE_NAME = ");
            for (String _str2 : subtitleNames) {
                sb.append(_str2);
                sb.append(", ");
            }
        }

        if (subtitleIndices != null) {
            sb.append(" SUBTITLE_INDEX = ");
            // Indices are separated by " , ", so [0, 2] prints "0 , 2 , ".
            for (int _int1 : subtitleIndices) {
                sb.append(_int1);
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

    /**
     * The read order must mirror writeToParcel field for field: 7 strings, 5 string arrays, 2
     * longs, 5 int arrays, 5 ints, 2 floats and 1 int. Any mismatch shifts every later field.
     */
    private MediaFileData(Parcel parcel)
    {
        displayName = parcel.readString();
        filePath = parcel.readString();
        folderPath = parcel.readString();
        subtitlePath = parcel.readString();
        previewPath = parcel.readString();
        otherInfo = parcel.readString();
        videoCodec = parcel.readString();

        // createStringArray returns null when the writer passed a null array.
        audioLanguages = parcel.createStringArray();
        audioTitles = parcel.createStringArray();
        subtitleFiles = parcel.createStringArray();
        subtitleLanguages = parcel.createStringArray();
        subtitleNames = parcel.createStringArray();

        fileSize = parcel.readLong();
        duration = parcel.readLong();

        audioSampleRates = parcel.createIntArray();
        audioChannels = parcel.createIntArray();
        videoBitrates = parcel.createIntArray();
        audioBitrates = parcel.createIntArray();

        subtitleIndices = parcel.createIntArray();

        frameCount = parcel.readInt();
        trackCount = parcel.readInt();
        rotation = parcel.readInt();

        // Height is read before width on both sides; swapping only one side swaps the dimensions.
        height = parcel.readInt();
        width = parcel.readInt();
        aspectRatio = parcel.readFloat();
        scale = parcel.readFloat();
        trackIndex = parcel.readInt();
    }

    /**
     * Must stay public static final and be named CREATOR for Parcelable lookup.
     */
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

    /**
     * A new field must be added at the same position here and in the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(displayName);
        dest.writeString(filePath);
        dest.writeString(folderPath);
        dest.writeString(subtitlePath);
        dest.writeString(previewPath);
        dest.writeString(otherInfo);
        dest.writeString(videoCodec);

        dest.writeStringArray(audioLanguages);
        dest.writeStringArray(audioTitles);
        dest.writeStringArray(subtitleFiles);
        dest.writeStringArray(subtitleLanguages);
        dest.writeStringArray(subtitleNames);

        dest.writeLong(fileSize);
        dest.writeLong(duration);

        dest.writeIntArray(audioSampleRates);
        dest.writeIntArray(audioChannels);
        dest.writeIntArray(videoBitrates);
        dest.writeIntArray(audioBitrates);

        dest.writeIntArray(subtitleIndices);

        dest.writeInt(frameCount);
        dest.writeInt(trackCount);
        dest.writeInt(rotation);

        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeFloat(aspectRatio);
        dest.writeFloat(scale);
        dest.writeInt(trackIndex);
    }
}
