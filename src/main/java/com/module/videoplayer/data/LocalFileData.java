/*
 * Parcelable record of a file or directory path with an int directory type and an int flags value,
 * passed between components through a Parcel. Fields are set only by a constructor, since the
 * class has no setters.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  Local File List를 표시하기 위한 Data Class
public class LocalFileData extends BaseData implements Parcelable
{
    //  디렉토리 경로 (또는 파일경로)
    private String filePath;

    //  디렉토리 타입
    private int directoryType;

    /**
     * Carried through the parcel, but it has no getter and toString leaves it out.
     */
    private int flags;

    public LocalFileData()
    {
        super();
    }

    public LocalFileData(String filePath, int directoryType, int flags)
    {
        super();
        this.filePath = filePath;
        this.directoryType = directoryType;
        this.flags = flags;
    }

    public String getFilePath()
    {
        return filePath;
    }


    public int getDirectoryType()
    {
        return directoryType;
    }

    //  출력이 필요한 경우 사용.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Produces text such as [LOCALFILEDATA]PATH = /mnt/sdcard, DIR = 1, without the flags
        // value.
        sb.append("[LOCALFILEDATA]");
        sb.append("PATH = ");
        sb.append(filePath);
        sb.append(", ");
        sb.append("DIR = ");
        sb.append(directoryType);

        return sb.toString();
    }

    //  ---- Parcel Interface ----
    @Override
    public int describeContents()
    {
        return 0;
    }

    private LocalFileData(Parcel parcel)
    {
        // Reads path, directory type and flags in the order writeToParcel writes them. The two
        // ints cannot be told apart in the parcel, so swapping them on one side would exchange
        // them silently.
        filePath = parcel.readString();
        directoryType = parcel.readInt();
        flags = parcel.readInt();
    }

    public static final Creator<LocalFileData> CREATOR = new Creator<LocalFileData>()
    {
        @Override
        public LocalFileData createFromParcel(Parcel in)
        {
            return new LocalFileData(in);
        }

        @Override
        public LocalFileData[] newArray(int size)
        {
            return new LocalFileData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(filePath);
        dest.writeInt(directoryType);
        // this.flags is required here because the method parameter named flags shadows the field.
        // The bare name would store the parcel write flags instead.
        dest.writeInt(this.flags);
    }
}
