/*
 * Holds one stream-quality preset: encoder settings, frame-rate limits, sound and output size. It
 * can be passed between Android components as a Parcelable and sorted by its level field.
 * DeviceRequest fills it from server JSON through the setters, and game2SWPlayer turns it into the
 * player's VideoLevel. That conversion reads width, height and compression type through getters
 * that supply fallbacks. A zero width or height is replaced from a table keyed by resolution, and
 * compression type is normalised to 1 or 2 when read.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortetec.play.SWPlayInfo;

import org.json.JSONObject;

/**
 * Comparable is used without a type argument, so compareTo casts its argument; comparing with
 * anything other than a GameQualityInfo throws ClassCastException.
 */
public class GameQualityInfo implements Parcelable, Comparable {
    /**
     * The source JSON is kept for callers, but writeToParcel does not write it, so an instance
     * rebuilt from a Parcel has raw set to null.
     */
    JSONObject raw;
    /**
     * Kept apart from resolution: it is only handed to VideoLevel, while resolution picks the
     * fallback width and height.
     */
    int resolutionLevel;

    int resolution;
    int gop;
    int bitRate;
    int compressionType;
    int maxDescentFrame;
    int maxFrameRate;
    int minDescentFrame;
    int minFrameRate;
    boolean sound;
    int width;
    int height;

    /**
     * Sort key for compareTo; DeviceRequest sorts parsed preset lists by it.
     */
    int level;

    public GameQualityInfo() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, with sound as a single
     * byte; any change to one side has to be mirrored in the other.
     */
    protected GameQualityInfo(Parcel in) {
        resolutionLevel = in.readInt();
        resolution = in.readInt();
        gop = in.readInt();
        bitRate = in.readInt();
        compressionType = in.readInt();
        maxDescentFrame = in.readInt();
        maxFrameRate = in.readInt();
        minDescentFrame = in.readInt();
        minFrameRate = in.readInt();
        sound = in.readByte() != 0;
        width = in.readInt();
        height = in.readInt();
        level = in.readInt();
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw;
    }

    public JSONObject getRaw() {
        return raw;
    }

    public int getGOP() {
        return gop;
    }

    public void setGOP(int gop) {
        this.gop = gop;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * Any value other than 1, including 0 from a missing JSON field, is stored back as 2. toString
     * and writeToParcel show the normalised value only after this getter has run once.
     */
    public int getCompressionType() {
        if (compressionType == 1) {
            compressionType = 1;
        } else {
            compressionType = 2;
        }
        return compressionType;
    }

    public void setCompressionType(int compressionType) {
        this.compressionType = compressionType;
    }

    public int getMaxDescentFrame() {
        return maxDescentFrame;
    }

    public void setMaxDescentFrame(int maxDescentFrame) {
        this.maxDescentFrame = maxDescentFrame;
    }

    public int getMinDescentFrame() {
        return minDescentFrame;
    }

    public void setMinDescentFrame(int minDescentFrame) {
        this.minDescentFrame = minDescentFrame;
    }

    public int getMaxFrameRate() {
        return maxFrameRate;
    }

    public void setMaxFrameRate(int maxFrameRate) {
        this.maxFrameRate = maxFrameRate;
    }

    public int getMinFrameRate() {
        return minFrameRate;
    }

    public void setMinFrameRate(int minFrameRate) {
        this.minFrameRate = minFrameRate;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * A zero width fills both width and height from the resolution table. For example, resolution
     * 3 with width 0 yields 720 and sets height to 1280 as well.
     */
    public int getWidth() {
        if(width == 0){
            getDefaultWidthHight();
        }
        return width;
    }

    /**
     * Despite its name it returns nothing and only assigns fields. Resolution 1 to 4 map to
     * 432x768, 576x1024, 720x1280 and 1080x1920. Any other value, including an unset 0, falls back
     * to 720x1280.
     */
    public void getDefaultWidthHight(){
        switch (getResolution()) {
            case 1:
                width = 432;
                height = 768;
                break;
            case 2:
                width = 576;
                height = 1024;
                break;
            case 3:
                width = 720;
                height = 1280;
                break;
            case 4:
                width = 1080;
                height = 1920;
                break;
            default:
                width = 720;
                height = 1280;
                break;
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        if(height == 0){
            getDefaultWidthHight();
        }
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Uses the getters rather than the fields, so compression normalisation and the width and
     * height fallback apply before the values reach VideoLevel. The literal zeros fill the
     * positions this class has no value for.
     */
    public SWPlayInfo.VideoLevel game2SWPlayer(){
        return new SWPlayInfo.VideoLevel(getCompressionType(), getWidth(), getHeight(), getMaxFrameRate(),
                getMinFrameRate(), getBitRate(), getGOP(), 0, resolutionLevel, 0, 0);
    }

    public int getResolutionLevel() {
        return resolutionLevel;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public boolean getSound() {
        return sound;
    }

    /**
     * Any non-zero value turns sound on; for example, a voiceStatus of 2 becomes true.
     */
    public void setSound(int soundInt) {
        if (soundInt == 0) {
            sound = false;
        } else {
            sound = true;
        }
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * Reads and writes the same gop field as getGOP and setGOP.
     */
    public int getGop() {
        return gop;
    }

    public void setGop(int gop) {
        this.gop = gop;
    }

    @Override
    public String toString() {
        return "GameQualityInfo{" +
                "raw=" + raw +
                ", resolutionLevel=" + resolutionLevel +
                ", resolution=" + resolution +
                ", gop=" + gop +
                ", bitRate=" + bitRate +
                ", compressionType=" + compressionType +
                ", maxDescentFrame=" + maxDescentFrame +
                ", maxFrameRate=" + maxFrameRate +
                ", minDescentFrame=" + minDescentFrame +
                ", minFrameRate=" + minFrameRate +
                ", sound=" + sound +
                ", width=" + width +
                ", height=" + height +
                ", level=" + level +
                '}';
    }

    public static final Creator<GameQualityInfo> CREATOR = new Creator<GameQualityInfo>() {
        @Override
        public GameQualityInfo createFromParcel(Parcel in) {
            return new GameQualityInfo(in);
        }

        @Override
        public GameQualityInfo[] newArray(int size) {
            return new GameQualityInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format read back by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resolutionLevel);
        dest.writeInt(resolution);
        dest.writeInt(gop);
        dest.writeInt(bitRate);
        dest.writeInt(compressionType);
        dest.writeInt(maxDescentFrame);
        dest.writeInt(maxFrameRate);
        dest.writeInt(minDescentFrame);
        dest.writeInt(minFrameRate);
        dest.writeByte((byte) (sound ? 1 : 0));
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(level);
    }

    /**
     * Orders presets by ascending level; for example, levels 3, 1 and 2 sort to 1, 2 and 3.
     */
    @Override
    public int compareTo(Object o) {
        return level - ((GameQualityInfo)o).level;
    }
}
