/*
 * Holds the shared state of the rewarded-video ad: the creatives list from the last fill, the
 * indexes of the creative being downloaded, shown and played, and the comma-joined paths of
 * downloaded video files. getInstance lazily creates one shared object with double-checked locking
 * on the class, and the video code reads and writes its fields directly.
 */
package com.pelnotra.tgsdklib.reward;

import com.pelnotra.tgsdklib.TGADConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGADRewardConfig extends TGADConfig {

    public JSONArray creatives;
    public int currentAdTag = 0;       //当前正在播放的视频标识
    public int playedAdTag = 0;       //开始播放后的视频标识
    /**
     * Switches between 1 and 2 after each finished download, so successive downloads use
     * alternating file names.
     */
    int fileTag = 1;
    int downloadAdTag = 0;          //当前正在下载的视频标识
    public boolean playedAppInstalled = false;      //是否安装了 APP
    public JSONObject currentLinear;                //视频相关配置
    public JSONObject currentCompanion;                //H5图片相关配置
    /**
     * Position i in this list is the file for creative i of the current round; the list is cleared
     * when a download starts with downloadAdTag at 0.
     */
    public String currentADPath = "";     //已下载的视频文件路径集合(拼接为 String)
    public String playedADPath = "";      //开始播放后的视频文件名称集合 (拼接为 String)
    //有效期
    String expirationTime;

    String adTitle;

    private static volatile TGADRewardConfig instance;

    public static TGADRewardConfig getInstance() {
        if (instance == null) {
            synchronized (TGADRewardConfig.class) {
                if (instance == null) {
                    instance = new TGADRewardConfig();
                }
            }
        }
        return instance;
    }
}
