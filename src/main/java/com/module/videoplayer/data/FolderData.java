package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

//  폴더 정보 Data Class.
public class FolderData extends BaseData implements Parcelable
{
    //  폴더 경로
    private String folderPath;

    //  폴더에 소속된 아이템 개수
    private int itemCount;

    //  New tag of the folder's files: 1 shows the new badge.
    private int newTag;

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

    public String getFolderPath()
    {
        return folderPath;
    }

    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
    }

    public int getNewTag()
    {
        return newTag;
    }

    public void setNewTag(int newTag)
    {
        this.newTag = newTag;
    }

    //  출력이 필요한 경우 사용.
    @Override
    public String toString()
    {
        // newTag is left out; the output is for logging only.
        StringBuilder sb = new StringBuilder();

        sb.append("[FOLDERDATA]");
        sb.append("FOLDER = ");
        sb.append(folderPath);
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
     * Reads path, item count and new tag in exactly the order writeToParcel writes them.
     * Changing one side requires the same change on the other.
     */
    private FolderData(Parcel parcel)
    {
        folderPath = parcel.readString();
        itemCount = parcel.readInt();
        newTag = parcel.readInt();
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
        dest.writeString(folderPath);
        dest.writeInt(itemCount);
        dest.writeInt(newTag);
    }
}
