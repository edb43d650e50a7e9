/*
 * Plain holder for one package entry. img, md5, charge and order have setters but no getters, so
 * these values can be stored here but not read back through this class.
 */
package com.youdao.translator.data;

/**
 * One offline package of the package list.
 */
public class OfflinePackageData {
    private int id;
    private String name;
    private String desc;
    private String file;
    private String img;
    /**
     * Held as a long, so sizes beyond the int range fit.
     */
    private long size;
    private String md5;
    /**
     * Held as a long, like size. It is stored as given and not checked here.
     */
    private long time;
    private int charge;
    private int order;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
