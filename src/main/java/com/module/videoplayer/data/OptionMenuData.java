/*
 * Parcelable pair of a menu name and an int enabled value, passed between components through a
 * Parcel. Both fields are set only by a constructor, since the class has no setters.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  Option Menu Data Class.
public class OptionMenuData extends BaseData implements Parcelable
{
    //  메뉴 이름
    private String menuName;
    /**
     * Held as an int and printed as ENABLE in toString.
     */
    private int enabled;

    public OptionMenuData()
    {
        super();
    }
    public OptionMenuData(String menuName, int enabled)
    {
        super();

        this.menuName = menuName;
        this.enabled = enabled;
    }

    public String getMenuName()
    {
        return menuName;
    }

    public int getEnabled()
    {
        return enabled;
    }

    //  출력이 필요한 경우 사용.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Produces text such as [OPTIONMENU]MENU = Speed, ENABLE = 0, with no space after the tag.
        sb.append("[OPTIONMENU]");
        sb.append("MENU = ");
        sb.append(menuName);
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

    private OptionMenuData(Parcel parcel)
    {
        // Reads the name and then the int, in the order writeToParcel writes them. Reordering only
        // one side would mismatch the fields.
        menuName = parcel.readString();
        enabled = parcel.readInt();
    }

    public static final Creator<OptionMenuData> CREATOR = new Creator<OptionMenuData>()
    {
        @Override
        public OptionMenuData createFromParcel(Parcel in)
        {
            return new OptionMenuData(in);
        }

        @Override
        public OptionMenuData[] newArray(int size)
        {
            return new OptionMenuData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(menuName);
        dest.writeInt(enabled);
    }
}
