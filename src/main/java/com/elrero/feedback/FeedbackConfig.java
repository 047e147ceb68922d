/*
 * Holds the feedback screen's default tag, default sub-tag list and first page as a Parcelable so
 * Android components can pass it between each other. Setters fill it, writeToParcel flattens it,
 * and CREATOR rebuilds it through the Parcel constructor.
 */
package com.elrero.feedback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FeedbackConfig implements Parcelable {

    private String                          defaultTag;                 //默认标签
    private List<String>                    defaultSubTag;              //默认子标签
    private String                          firstPage;                  //首页

    public String getDefaultTag() {
        return defaultTag;
    }

    public void setDefaultTag(String defaultTag) {
        this.defaultTag = defaultTag;
    }

    public List<String> getDefaultSubTag() {
        return defaultSubTag;
    }

    public void setDefaultSubTag(List<String> defaultSubTag) {
        this.defaultSubTag = defaultSubTag;
    }

    public String getFirstPage() {
        return firstPage;
    }

    public void setFirstPage(String firstPage) {
        this.firstPage = firstPage;
    }

    public FeedbackConfig() {

    }

    /**
     * Reads the fields in the same order writeToParcel writes them (tag, sub-tag list, page);
     * changing one order without the other shifts every later value.
     */
    public FeedbackConfig(Parcel in) {
        this.defaultTag = in.readString();
        // A fresh list is needed because readStringList fills an existing list rather than
        // returning one.
        this.defaultSubTag = new ArrayList<>();
        in.readStringList(this.defaultSubTag);
        this.firstPage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(defaultTag);
        dest.writeStringList(defaultSubTag);
        dest.writeString(firstPage);
    }

    /**
     * Android uses this to rebuild single instances and arrays on the receiving side.
     */
    public static final Creator<FeedbackConfig> CREATOR = new Creator<FeedbackConfig>() {
        @Override
        public FeedbackConfig createFromParcel(Parcel source) {
            return new FeedbackConfig(source);
        }

        @Override
        public FeedbackConfig[] newArray(int size) {
            return new FeedbackConfig[size];
        }
    };
}
