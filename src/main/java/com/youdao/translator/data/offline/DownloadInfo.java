package com.youdao.translator.data.offline;

/**
 * One row of download_info: the byte range of a file and how much of it is written.
 */
public class DownloadInfo {
    /**
     * compeleteSize counts bytes already written inside the range: startPos 1000 with
     * compeleteSize 200 means bytes 1000 to 1199 are done.
     */
    private long startPos;
    private long endPos;
    private long compeleteSize;
    private String file;

    public DownloadInfo(long startPos, long endPos, long compeleteSize, String file) {
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.file = file;
    }

    public long getStartPos() {
        return startPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public long getCompeleteSize() {
        return compeleteSize;
    }

    public String getFile() {
        return file;
    }
}
