package com.module.videoplayer.data;

//  Element Data Class를 만들기 위한 기본 상속 클래스.
public class BaseData
{
    /**
     * Every data class in this package calls this through super().
     */
    public BaseData()
    {
    }
}
