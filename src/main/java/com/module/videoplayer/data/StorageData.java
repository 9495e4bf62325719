/*
 * Parcelable description of a storage location: its path, int read-only and removable values, and
 * an index. It is passed between components through a Parcel. Values are set only by a
 * constructor, and only the path has a getter.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  Storage Data. 스토리지 정보를 가져오기 위함임..
public class StorageData extends BaseData implements Parcelable
{
    private String path;
    private int readOnly;
    private int removable;
    /**
     * Printed under the label NUMBER in toString.
     */
    private int index;

    public StorageData()
    {
        super();
    }

    public StorageData(String path, int readOnly, int removable, int index)
    {
        super();

        // Arguments are stored exactly as given, with no checks on their values.
        this.path       = path;
        this.readOnly   = readOnly;
        this.removable  = removable;
        this.index      = index;
    }

    public String getPath()
    {
        return path;
    }

    //  출력이 필요한 경우 사용.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Produces text such as [StorageData] PATH = /storage/emulated/0, READONLY = 0, REMOVABLE
        // = 0, NUMBER = 0.
        sb.append("[StorageData]");
        sb.append(" PATH = ");
        sb.append(path);
        sb.append(", ");
        sb.append("READONLY = ");
        sb.append(readOnly);
        sb.append(", ");
        sb.append("REMOVABLE = ");
        sb.append(removable);
        sb.append(", ");
        sb.append("NUMBER = ");
        sb.append(index);

        return sb.toString();
    }

    //  ---- Parcel Interface ----
    @Override
    public int describeContents()
    {
        return 0;
    }

    private StorageData(Parcel parcel)
    {
        // Reads path, readOnly, removable and index in the order writeToParcel writes them. The
        // three ints cannot be told apart in the parcel, so swapping any of them on one side would
        // mix the values without an error.
        path = parcel.readString();
        readOnly = parcel.readInt();
        removable = parcel.readInt();
        index = parcel.readInt();
    }

    public static final Creator<StorageData> CREATOR = new Creator<StorageData>()
    {
        @Override
        public StorageData createFromParcel(Parcel in)
        {
            return new StorageData(in);
        }

        @Override
        public StorageData[] newArray(int size)
        {
            return new StorageData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(path);
        dest.writeInt(readOnly);
        dest.writeInt(removable);
        dest.writeInt(index);
    }
}
