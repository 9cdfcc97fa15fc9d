package com.zenrelia.freeswipe.core.process;

import android.os.Parcel;
import android.os.Parcelable;

final class ProcessRunningInfo implements Parcelable {

	int type = 0;

	String processName = null;

	String[] packageNames;

	int[] pids;

	boolean foreground = false;

	int interval = 500;

	ProcessRunningInfo() {
	}

	private ProcessRunningInfo(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<ProcessRunningInfo> CREATOR = new Parcelable.Creator<ProcessRunningInfo>() {

		public ProcessRunningInfo createFromParcel(Parcel source) {
			return new ProcessRunningInfo(source);
		}

		public ProcessRunningInfo[] newArray(int size) {
			return new ProcessRunningInfo[size];
		}

	};

	/**
	 * Fields are read in exactly the order writeToParcelInternal writes them, so changing the
	 * order in only one method misreads every later field.
	 */
	void readFromParcel(Parcel in) {
		processName = in.readString();
		type = in.readInt();
		interval = in.readInt();
		packageNames = in.createStringArray();
		pids = in.createIntArray();
		// readBooleanArray requires an array of the written length, so this stays one element to
		// match the array written below.
		boolean[] dst = new boolean[1];
		in.readBooleanArray(dst);
		foreground = dst[0];
	}
	
	public void writeToParcelInternal(Parcel out) {
		out.writeString(processName);
		out.writeInt(type);
		out.writeInt(interval);
		out.writeStringArray(packageNames);
		out.writeIntArray(pids);
		out.writeBooleanArray(new boolean[] { foreground });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		writeToParcelInternal(out);
	}

	public String toString() {
		return super.toString();
	}
}
