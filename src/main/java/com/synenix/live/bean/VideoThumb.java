package com.synenix.live.bean;

import java.io.Serializable;

/**
 * 视频封面或图片
 */
public class VideoThumb implements Serializable {
    /**
     * 视频图片id
     */
    public int vid;

    /**
     * 封面标题
     */
    public String title;

    /**
     * 点击数量
     */
    public int click;

    /**
     * 封面图片地址
     */
    public String thumb;
}
