/*
 * Carries the state of one download step between processes as a Parcelable. The no-argument
 * constructor and the setters fill it, writeToParcel flattens it, and CREATOR rebuilds it through
 * the Parcel constructor. Both sides use the same fixed field order, and nothing else links them.
 */
package idv.neo.utils.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of a download, carried by each local broadcast as the extra "download_progress".
 * Sizes are in whole MB, downloadBreakPoint is in bytes.
 */
public class DownloadObject implements Parcelable {
    /**
     * The tests expect 0 when a download starts, 2 while it runs, 3 once it is done and -3 when it
     * fails.
     */
    private int downloadState;
    /**
     * A percent from 0 to 100. The tests expect it to include bytes saved before the breakpoint,
     * so a resumed download starts above 0.
     */
    private int progress;
    private int totalFileSize;
    private int currentFileSize;
    private boolean done;
    /**
     * A failure code. The tests expect 0 for an HTTP error status, 2 for a timeout, 7 when the
     * server cannot be reached and 10 for a body cut off mid-read.
     */
    private int downloadException;
    private long downloadBreakPoint;
    private String filePath;

    public DownloadObject() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go at the same
     * place in both methods, or every later field is read from the wrong bytes.
     */
    protected DownloadObject(Parcel in) {
        downloadState = in.readInt();
        progress = in.readInt();
        totalFileSize = in.readInt();
        currentFileSize = in.readInt();
        done = in.readByte() != 0;
        downloadException = in.readInt();
        downloadBreakPoint = in.readLong();
        filePath = in.readString();
    }

    public static final Creator<DownloadObject> CREATOR = new Creator<DownloadObject>() {
        @Override
        public DownloadObject createFromParcel(Parcel in) {
            return new DownloadObject(in);
        }

        @Override
        public DownloadObject[] newArray(int size) {
            return new DownloadObject[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(downloadState);
        dest.writeInt(progress);
        dest.writeInt(totalFileSize);
        dest.writeInt(currentFileSize);
        dest.writeByte((byte) (done ? 1 : 0));
        dest.writeInt(downloadException);
        dest.writeLong(downloadBreakPoint);
        dest.writeString(filePath);
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public int getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public int getDownloadException() {
        return downloadException;
    }

    public void setDownloadException(int downloadException) {
        this.downloadException = downloadException;
    }

    public long getDownloadBreakPoint() {
        return downloadBreakPoint;
    }

    public void setDownloadBreakPoint(long downloadBreakPoint) {
        this.downloadBreakPoint = downloadBreakPoint;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
