/*
 * Parcelable record of a file path and a long last-played time, passed between components through
 * a Parcel.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  Recent Played File Data Class.
public class RecentPlayedData extends BaseData implements Parcelable
{
    //  파일 경로
    private String filePath;

    //  마지막 플레이 날짜+시간
    private long lastPlayedTime;

    /**
     * Leaves filePath null and lastPlayedTime 0. The class has no setters or getters, so the
     * fields hold other values only when restored from a Parcel.
     */
    public RecentPlayedData()
    {
        super();
    }

    //  출력이 필요한 경우 사용.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("[RecentPlayedData]");
        sb.append("FILEPATH = ");
        sb.append(filePath);
        sb.append(", ");
        sb.append("TIME = ");
        sb.append(lastPlayedTime);

        return sb.toString();
    }

    //  ---- Parcel Interface ----
    @Override
    public int describeContents()
    {
        return 0;
    }

    private RecentPlayedData(Parcel parcel)
    {
        // Reads the path and then the long, in the order writeToParcel writes them. A long read
        // must pair with a long write.
        filePath = parcel.readString();
        lastPlayedTime = parcel.readLong();
    }

    public static final Creator<RecentPlayedData> CREATOR = new Creator<RecentPlayedData>()
    {
        @Override
        public RecentPlayedData createFromParcel(Parcel in)
        {
            return new RecentPlayedData(in);
        }

        @Override
        public RecentPlayedData[] newArray(int size)
        {
            return new RecentPlayedData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(filePath);
        dest.writeLong(lastPlayedTime);
    }
}
