package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  폴더 정보 Data Class.
public class FolderData extends BaseData implements Parcelable
{
    //  폴더 이름
    private String folderName;

    //  폴더에 소속된 아이템 개수
    private int itemCount;

    //  현재 선택된 인덱스 번호.
    private int selectedIndex;

    public FolderData()
    {
        super();
    }

    public int getItemCount()
    {
        return itemCount;
    }

    public void setItemCount(int itemCount)
    {
        this.itemCount = itemCount;
    }

    public String getFolderName()
    {
        return folderName;
    }

    public void setFolderName(String folderName)
    {
        this.folderName = folderName;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    //  출력이 필요한 경우 사용.
    @Override
    public String toString()
    {
        // selectedIndex is left out; the output is for logging only.
        StringBuilder sb = new StringBuilder();

        sb.append("[FOLDERDATA]");
        sb.append("FOLDER = ");
        sb.append(folderName);
        sb.append(", ");
        sb.append("ITEMS = ");
        sb.append(itemCount);

        return sb.toString();
    }

    //  ---- Parcel Interface ----
    @Override
    public int describeContents()
    {
        // Zero because no file descriptors are written to the parcel.
        return 0;
    }

    /**
     * Reads name, item count and selected index in exactly the order writeToParcel writes them.
     * Changing one side requires the same change on the other.
     */
    private FolderData(Parcel parcel)
    {
        folderName = parcel.readString();
        itemCount = parcel.readInt();
        selectedIndex = parcel.readInt();
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild instances from a
     * parcel.
     */
    public static final Creator<FolderData> CREATOR = new Creator<FolderData>()
    {
        @Override
        public FolderData createFromParcel(Parcel in)
        {
            return new FolderData(in);
        }

        @Override
        public FolderData[] newArray(int size)
        {
            return new FolderData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(folderName);
        dest.writeInt(itemCount);
        dest.writeInt(selectedIndex);
    }
}
