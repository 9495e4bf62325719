/*
 * Parcelable pair of a MIME type string and a codec name, passed between components through a
 * Parcel.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  Supported Codec Data 정보.
public class SupportedCodecData extends BaseData implements Parcelable
{
    //  mime type
    private String mimeType;

    //  codec 이름
    private String codecName;

    public SupportedCodecData()
    {
        // Leaves both strings null. The class has no setters, so values arrive only through the
        // Parcel constructor.
        super();
    }

    //  출력이 필요한 경우 사용.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Returns only the class label, without the MIME type or codec name.
        sb.append("SupportedCodecData");

        return sb.toString();
    }

    //  ---- Parcel Interface ----
    @Override
    public int describeContents()
    {
        return 0;
    }

    private SupportedCodecData(Parcel parcel)
    {
        // Reads the MIME type before the codec name, as writeToParcel writes them. Both are
        // strings, so swapping one side alone would exchange them silently.
        mimeType = parcel.readString();
        codecName = parcel.readString();
    }

    public static final Creator<SupportedCodecData> CREATOR = new Creator<SupportedCodecData>()
    {
        @Override
        public SupportedCodecData createFromParcel(Parcel in)
        {
            return new SupportedCodecData(in);
        }

        @Override
        public SupportedCodecData[] newArray(int size)
        {
            return new SupportedCodecData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mimeType);
        dest.writeString(codecName);
    }
}
