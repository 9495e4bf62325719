/*
 * Parcelable subtitle cue holding an int start time, an int end time and the text for that span.
 * Setters let each value be changed after construction. It is passed between components through a
 * Parcel.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  Video Play시 Subtitle을 표시하기 위한 Data
public class SubtitleItemData extends BaseData implements Parcelable
{
    //  subtitle item 시작시간
    private int startTime;

    //  subtitle item 종료시간
    private int endTime;

    //  subtitle item 문자열
    private String text;

    public SubtitleItemData()
    {
        super();
        // Defaults to a cue from 0 to 0 with empty text rather than null.
        startTime = 0;
        endTime = 0;
        text = "";
    }

    public SubtitleItemData(int startTime, int endTime, String text)
    {
        super();

        // Stores the times and text as given, without comparing startTime with endTime.
        this.startTime  = startTime;
        this.endTime    = endTime;
        this.text       = text;
    }

    public int getStartTime()
    {
        return startTime;
    }
    public void setStartTime(int startTime)
    {
        this.startTime = startTime;
    }

    public int getEndTime()
    {
        return endTime;
    }
    public void setEndTime(int endTime)
    {
        this.endTime = endTime;
    }

    public String getText()
    {
        return text;
    }
    public void setText(String text)
    {
        this.text = text;
    }

    //  출력이 필요한 경우 사용.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Produces text such as [SubtitleItemData]START = 1000, END = 2500, TEXT = Hello.
        sb.append("[SubtitleItemData]");
        sb.append("START = ");
        sb.append(startTime);
        sb.append(", ");
        sb.append("END = ");
        sb.append(endTime);
        sb.append(", ");
        sb.append("TEXT = ");
        sb.append(text);

        return sb.toString();
    }

    //  ---- Parcel Interface ----
    @Override
    public int describeContents()
    {
        return 0;
    }

    private SubtitleItemData(Parcel parcel)
    {
        // Here the two ints come first and the text last, the same order writeToParcel uses.
        // Reordering only one side would read string data as ints.
        startTime   = parcel.readInt();
        endTime     = parcel.readInt();
        text        = parcel.readString();
    }

    public static final Creator<SubtitleItemData> CREATOR = new Creator<SubtitleItemData>()
    {
        @Override
        public SubtitleItemData createFromParcel(Parcel in)
        {
            return new SubtitleItemData(in);
        }

        @Override
        public SubtitleItemData[] newArray(int size)
        {
            return new SubtitleItemData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeString(text);
    }
}
