package com.module.videoplayer.data;

import java.util.HashMap;

//  Element Data Class를 만들기 위한 기본 상속 클래스.
public class BaseData
{
    /**
     * Every data class in this package calls this through super().
     */
    public BaseData()
    {
        new HashMap<>();
    }
}
