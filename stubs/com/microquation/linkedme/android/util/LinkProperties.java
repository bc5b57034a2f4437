package com.microquation.linkedme.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Stand-in for LinkedME's link data (not served): the link's control parameters and whether the
 * install is new.
 */
public class LinkProperties implements Parcelable {
    private final HashMap<String, String> controlParams;
    private final boolean lmNewUser;

    public LinkProperties(HashMap<String, String> controlParams, boolean lmNewUser) {
        this.controlParams = controlParams;
        this.lmNewUser = lmNewUser;
    }

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }

    public boolean isLMNewUser() {
        return lmNewUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(controlParams);
        dest.writeInt(lmNewUser ? 1 : 0);
    }

    public static final Creator<LinkProperties> CREATOR = new Creator<LinkProperties>() {
        @Override
        @SuppressWarnings("unchecked")
        public LinkProperties createFromParcel(Parcel in) {
            return new LinkProperties((HashMap<String, String>) in.readSerializable(), in.readInt() == 1);
        }

        @Override
        public LinkProperties[] newArray(int size) {
            return new LinkProperties[size];
        }
    };
}
