package com.youdao.downloadprovider.notification;

/**
 * The notification a download shows, chosen per request. Downloads go through the system download
 * manager, which draws its own notification; the request keeps the show type.
 */
public class DownloadNotification {
}
