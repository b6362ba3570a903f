/*
 * Holds one title and text pair for a notification and crosses process boundaries as a Parcelable
 * through CREATOR. The parcel constructor reads the two strings in the order that writeToParcel
 * writes them, so the two must change together.
 */
package com.siemens.notifier.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationEvent implements Parcelable {
	public String title;
	public String text;



	  public NotificationEvent(Parcel in) {
		  title = in.readString();
		  text = in.readString();
		    }


	  /**
	   * The parser builds events here with an empty title and the eventText as text.
	   */
	  public NotificationEvent(String title, String text){
		this.title = title;
		this.text = text;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getText(){
		return text;
	}


	  public static final Creator<NotificationEvent> CREATOR = new Creator<NotificationEvent>() {
	        @Override
	        public NotificationEvent createFromParcel(Parcel in) {
	            return new NotificationEvent(in);
	        }

	        @Override
	        public NotificationEvent[] newArray(int size) {
	            return new NotificationEvent[size];
	        }
	    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(title);
        dest.writeString(text);
	}
}
