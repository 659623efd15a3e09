/*
 * A plain house-ad record, built from the ad source's JSON and carried to the ad activities inside
 * an Intent through Parcelable. The JSON constructor fills every field except videoPath, which
 * VideoAdLoader sets after the download. The Parcel constructor and writeToParcel handle all
 * eleven fields in one fixed order.
 */
package com.daldarel.adhub.daldarel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One house ad, as the ad source answers it in JSON (keys are the field names).
 */
public class Ad implements Parcelable {
  public String ad_title;
  public String ad_descr;
  public String ad_cta;
  public String ad_img;
  public String ad_img_icon;
  /**
   * Where a click goes.
   */
  public String ad_url;
  public String ad_video;
  public String ad_click_track_url;
  public String ad_impression_track_url;
  /**
   * 1 for a portrait video, anything else for landscape.
   */
  public int screen;
  /**
   * The local file of the downloaded ad_video.
   */
  public String videoPath;

  /**
   * optString yields an empty string rather than null for a missing key, and optInt yields 0, so
   * an ad with no screen key counts as landscape.
   */
  public Ad(JSONObject json) {
    ad_title = json.optString("ad_title");
    ad_descr = json.optString("ad_descr");
    ad_cta = json.optString("ad_cta");
    ad_img = json.optString("ad_img");
    ad_img_icon = json.optString("ad_img_icon");
    ad_url = json.optString("ad_url");
    ad_video = json.optString("ad_video");
    ad_click_track_url = json.optString("ad_click_track_url");
    ad_impression_track_url = json.optString("ad_impression_track_url");
    screen = json.optInt("screen");
  }

  /**
   * Reads in exactly the order writeToParcel writes, so a new field must be added at the same
   * place in both.
   */
  private Ad(Parcel in) {
    ad_title = in.readString();
    ad_descr = in.readString();
    ad_cta = in.readString();
    ad_img = in.readString();
    ad_img_icon = in.readString();
    ad_url = in.readString();
    ad_video = in.readString();
    ad_click_track_url = in.readString();
    ad_impression_track_url = in.readString();
    screen = in.readInt();
    videoPath = in.readString();
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(ad_title);
    dest.writeString(ad_descr);
    dest.writeString(ad_cta);
    dest.writeString(ad_img);
    dest.writeString(ad_img_icon);
    dest.writeString(ad_url);
    dest.writeString(ad_video);
    dest.writeString(ad_click_track_url);
    dest.writeString(ad_impression_track_url);
    dest.writeInt(screen);
    // videoPath travels with the parcel, so an activity receiving the Ad still knows where the
    // downloaded file is.
    dest.writeString(videoPath);
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Parcelable requires this; an intent extra holding an Ad is rebuilt through it.
   */
  public static final Creator<Ad> CREATOR = new Creator<Ad>() {
    @Override public Ad createFromParcel(Parcel in) {
      return new Ad(in);
    }

    @Override public Ad[] newArray(int size) {
      return new Ad[size];
    }
  };
}
