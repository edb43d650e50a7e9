/*
 * Holds one page visit and passes between components as a Parcelable. writeToParcel and the
 * private Parcel constructor must keep the same field order: name, start, end, duration and
 * collector, then a 0/1 flag and, when the flag is 1, the extra map.
 */
package com.youdao.logstats.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One visit of a page: name, start and end times, duration, the collector (Server JSON) and extra
 * parameters.
 */
public class PageLog implements Parcelable {

	private String pageName;
	private long startTime;
	private long endTime;
	/**
	 * Duration is kept apart from start and end; nothing here derives it from them.
	 */
	private long duration;
	private String logServer;
	private Map<String, String> extraParams;

	public PageLog() {
	}

	private PageLog(Parcel in) {
		pageName = in.readString();
		startTime = in.readLong();
		endTime = in.readLong();
		duration = in.readLong();
		logServer = in.readString();
		// The flag tells whether a map follows, so a null map comes back as null rather than
		// empty.
		if (in.readInt() == 1) {
			extraParams = new HashMap<String, String>();
			in.readMap(extraParams, PageLog.class.getClassLoader());
		}
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getLogServer() {
		return logServer;
	}

	public void setLogServer(String logServer) {
		this.logServer = logServer;
	}

	public Map<String, String> getExtraParams() {
		return extraParams;
	}

	public void setExtraParams(Map<String, String> extraParams) {
		this.extraParams = extraParams;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pageName);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeLong(duration);
		dest.writeString(logServer);
		// Any change here must be matched in the Parcel constructor, or later fields are read from
		// the wrong positions.
		dest.writeInt(extraParams == null ? 0 : 1);
		if (extraParams != null) {
			dest.writeMap(extraParams);
		}
	}

	/**
	 * Android uses the CREATOR field to rebuild a PageLog from a Parcel, and newArray to size
	 * arrays for typed lists.
	 */
	public static final Creator<PageLog> CREATOR = new Creator<PageLog>() {
		@Override
		public PageLog createFromParcel(Parcel in) {
			return new PageLog(in);
		}

		@Override
		public PageLog[] newArray(int size) {
			return new PageLog[size];
		}
	};
}
