/*
 * Parcelable pair of a language name and an int enabled value that can be passed between
 * components. It is written to and read from a Parcel in that order.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  Language Data Class.
public class LanguageData extends BaseData implements Parcelable
{
    //  언어 이름
    private String languageName;
    /**
     * Held as an int. setEnabled is the only way to change it after construction, because the name
     * has no setter.
     */
    private int enabled;

    public LanguageData()
    {
        super();
    }
    public LanguageData(String languageName, int enabled)
    {
        super();

        this.languageName = languageName;
        this.enabled = enabled;
    }

    public String getLanguageName()
    {
        return languageName;
    }

    public int getEnabled()
    {
        return enabled;
    }

    public void setEnabled(int enabled)
    {
        this.enabled = enabled;
    }

    //  출력이 필요한 경우 사용.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Produces text such as [LANGUAGE]LANG = English, ENABLE = 1, with no space after the tag.
        sb.append("[LANGUAGE]");
        sb.append("LANG = ");
        sb.append(languageName);
        sb.append(", ");
        sb.append("ENABLE = ");
        sb.append(enabled);

        return sb.toString();
    }

    //  ---- Parcel Interface ----
    @Override
    public int describeContents()
    {
        return 0;
    }

    private LanguageData(Parcel parcel)
    {
        // Reads the name and then the int, in the order writeToParcel writes them. Reordering only
        // one side would mismatch the fields.
        languageName = parcel.readString();
        enabled = parcel.readInt();
    }

    public static final Creator<LanguageData> CREATOR = new Creator<LanguageData>()
    {
        @Override
        public LanguageData createFromParcel(Parcel in)
        {
            return new LanguageData(in);
        }

        @Override
        public LanguageData[] newArray(int size)
        {
            return new LanguageData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(languageName);
        dest.writeInt(enabled);
    }
}
