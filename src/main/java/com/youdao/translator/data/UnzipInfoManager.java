/*
 * Keeps unzip progress in one shared, unsynchronized object: a title, total and done counts, and a
 * finished flag, each set and read through plain accessors.
 */
package com.youdao.translator.data;

public class UnzipInfoManager {
    private static final String TAG = "UnzipInfoManager";
    /**
     * Created eagerly at class load, so getInstance never returns null and all callers share this
     * one object.
     */
    private static UnzipInfoManager instance = new UnzipInfoManager();

    private String title;
    private int total;
    private int done;
    private boolean isFinished = false;

    private UnzipInfoManager() {
    }

    public static UnzipInfoManager getInstance() {
        return instance;
    }

    public int getTotlaNum() {
        return total;
    }

    public void setTotlaNum(int totlaNum) {
        this.total = totlaNum;
    }

    public int getDoneNum() {
        return done;
    }

    public void setDoneNum(int doneNum) {
        this.done = doneNum;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public boolean isFinished(){
        return  isFinished;
    }
    
    public void setFinished(boolean isFinished){
    	this.isFinished = isFinished;
    }

}
