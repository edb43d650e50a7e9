/*
 * Adapts an NMTContext into an Android Context, so code that needs a real Context can be given the
 * toolkit's context object. openRawResourceFd, openFd, getFilesDir, getExternalStorageDirectory,
 * listAssets, getAppContext and getNativeContext go to the wrapped NMTContext. Every Android
 * Context method overridden here goes to the native Android context that the NMTContext exposes.
 * Because getFilesDir is answered by the NMTContext, its result comes from that implementation and
 * not from the Android context.
 */
package com.ixnotec.dragon.toolkit.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The default implementation of the NMTContextAndroid. This does not need to implement JavaDocs as these all override
 * the base Android class(es) and are simply wrapper methods.
 * 
 */
public class NMTContextAndroid extends ContextWrapper implements NMTContext {

    /**
     * Target of every Android Context override; taken from the NMTContext's native context, the
     * same source as the ContextWrapper base.
     */
    private final Context _context;
    /**
     * Wrapped toolkit context that answers the toolkit-side methods.
     */
    private final NMTContext _nmtContext;

    /**
     * Precondition: nmtContext is non-null and its getNativeContext() returns an
     * android.content.Context; otherwise construction fails with a NullPointerException or
     * ClassCastException.
     */
    NMTContextAndroid(NMTContext nmtContext) {
        // Context methods not overridden below reach the native context through ContextWrapper.
        super((Context) nmtContext.getNativeContext());
        _nmtContext = nmtContext;
        // getNativeContext() is asked a second time here, so the field and the wrapper base are
        // the same object only if the NMTContext returns the same instance on each call.
        _context = (Context) nmtContext.getNativeContext();
    }

    @Override
    public NMTAssetFileDescriptor openRawResourceFd(int id) {
        // Descriptors come back as NMTAssetFileDescriptor from the NMTContext, not as Android's
        // AssetFileDescriptor.
        return _nmtContext.openRawResourceFd(id);
    }

    @Override
    public NMTAssetFileDescriptor openFd(String fileName) {
        return _nmtContext.openFd(fileName);
    }

    @Override
    public File getFilesDir() {
        // Goes to the NMTContext instead of the Android context, so files-directory lookups follow
        // whatever location that implementation reports.
        return _nmtContext.getFilesDir();
    }

    @Override
    public File getExternalStorageDirectory() {
        return _nmtContext.getExternalStorageDirectory();
    }

    @Override
    public String[] listAssets(String path) {
        return _nmtContext.listAssets(path);
    }

    @Override
    public NMTContext getAppContext() {
        // Returns the toolkit-level application context, unlike getApplicationContext below, which
        // returns the Android one.
        return _nmtContext.getAppContext();
    }

    @Override
    public Object getNativeContext() {
        // Gives back the wrapped NMTContext's native object, the same source this wrapper was
        // built from.
        return _nmtContext.getNativeContext();
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Returns false when the system cannot bind; ServiceConnection callbacks arrive on the
        // main thread.
        return _context.bindService(service, conn, flags);
    }

    @Override
    public int checkCallingOrSelfPermission(String permission) {
        // Permission checks return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED; the
        // calling-or-self form grants when either the IPC caller or this process holds the
        // permission.
        return _context.checkCallingOrSelfPermission(permission);
    }

    @Override
    public int checkCallingOrSelfUriPermission(Uri uri, int modeFlags) {
        return _context.checkCallingOrSelfUriPermission(uri, modeFlags);
    }

    @Override
    public int checkCallingPermission(String permission) {
        // Denies whenever the current thread is not handling an incoming IPC, so it cannot test
        // this process's own permissions.
        return _context.checkCallingPermission(permission);
    }

    @Override
    public int checkCallingUriPermission(Uri uri, int modeFlags) {
        return _context.checkCallingUriPermission(uri, modeFlags);
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        // Checks an explicit pid and uid instead of the current caller.
        return _context.checkPermission(permission, pid, uid);
    }

    @Override
    public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
        return _context.checkUriPermission(uri, pid, uid, modeFlags);
    }

    @Override
    public int checkUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid,
            int modeFlags) {
        return _context.checkUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags);
    }

    @Override
    public void clearWallpaper() throws IOException {
        // Needs the SET_WALLPAPER permission and throws IOException when the wallpaper cannot be
        // cleared.
        _context.clearWallpaper();

    }

    @Override
    public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when no package with that name is installed.
        return _context.createPackageContext(packageName, flags);
    }

    @Override
    public String[] databaseList() {
        // Lists the names of the databases in this application's private storage.
        return _context.databaseList();
    }

    @Override
    public boolean deleteDatabase(String name) {
        return _context.deleteDatabase(name);
    }

    @Override
    public boolean deleteFile(String name) {
        // The name is a plain file name in private storage, not a path; the result is false when
        // nothing was deleted.
        return _context.deleteFile(name);
    }

    @Override
    public void enforceCallingOrSelfPermission(String permission, String message) {
        // Each enforce method throws a SecurityException carrying the given message when the
        // matching check would deny.
        _context.enforceCallingOrSelfPermission(permission, message);
    }

    @Override
    public void enforceCallingOrSelfUriPermission(Uri uri, int modeFlags, String message) {
        _context.enforceCallingOrSelfUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforceCallingPermission(String permission, String message) {
        _context.enforceCallingPermission(permission, message);
    }

    @Override
    public void enforceCallingUriPermission(Uri uri, int modeFlags, String message) {
        _context.enforceCallingUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforcePermission(String permission, int pid, int uid, String message) {
        _context.enforcePermission(permission, pid, uid, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, int pid, int uid, int modeFlags, String message) {
        _context.enforceUriPermission(uri, pid, uid, modeFlags, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid,
            int modeFlags, String message) {
        _context.enforceUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags, message);
    }

    @Override
    public String[] fileList() {
        // Lists the private files, as created through openFileOutput.
        return _context.fileList();
    }

    @Override
    public Context getApplicationContext() {
        // Returns the process-wide Android context, which is not wrapped, so callers lose the
        // NMTContext view.
        return _context.getApplicationContext();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return _context.getApplicationInfo();
    }

    @Override
    public AssetManager getAssets() {
        // Android's asset manager for the native context; it is separate from listAssets above,
        // which the NMTContext answers.
        return _context.getAssets();
    }

    @Override
    public File getCacheDir() {
        return _context.getCacheDir();
    }

    @Override
    public ClassLoader getClassLoader() {
        return _context.getClassLoader();
    }

    @Override
    public ContentResolver getContentResolver() {
        return _context.getContentResolver();
    }

    @Override
    public File getDatabasePath(String name) {
        return _context.getDatabasePath(name);
    }

    @Override
    public File getDir(String name, int mode) {
        // Creates the named directory when it does not yet exist.
        return _context.getDir(name, mode);
    }

    @Override
    public File getExternalCacheDir() {
        // Returns null while external storage is not available.
        return _context.getExternalCacheDir();
    }

    @Override
    public File getExternalFilesDir(String type) {
        return _context.getExternalFilesDir(type);
    }

    @Override
    public File getFileStreamPath(String name) {
        return _context.getFileStreamPath(name);
    }

    @Override
    public Looper getMainLooper() {
        // The looper of the application's main thread.
        return _context.getMainLooper();
    }

    @Override
    public String getPackageCodePath() {
        return _context.getPackageCodePath();
    }

    @Override
    public PackageManager getPackageManager() {
        return _context.getPackageManager();
    }

    @Override
    public String getPackageName() {
        return _context.getPackageName();
    }

    @Override
    public String getPackageResourcePath() {
        return _context.getPackageResourcePath();
    }

    @Override
    public Resources getResources() {
        return _context.getResources();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return _context.getSharedPreferences(name, mode);
    }

    @Override
    public Object getSystemService(String name) {
        // Returns null for an unknown service name; callers cast the result to the service type.
        return _context.getSystemService(name);
    }

    @Override
    public Resources.Theme getTheme() {
        return _context.getTheme();
    }

    @Override
    public Drawable getWallpaper() {
        // Wallpaper reads and writes act on the device wallpaper, not on this context alone.
        return _context.getWallpaper();
    }

    @Override
    public int getWallpaperDesiredMinimumHeight() {
        return _context.getWallpaperDesiredMinimumHeight();
    }

    @Override
    public int getWallpaperDesiredMinimumWidth() {
        return _context.getWallpaperDesiredMinimumWidth();
    }

    @Override
    public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
        _context.grantUriPermission(toPackage, uri, modeFlags);
    }

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return _context.openFileInput(name);
    }

    @Override
    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        // The mode chooses private or append behaviour, for example Context.MODE_PRIVATE or
        // Context.MODE_APPEND.
        return _context.openFileOutput(name, mode);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Opens the named private database, creating it first when missing.
        return _context.openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public Drawable peekWallpaper() {
        return _context.peekWallpaper();
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Returns the current sticky Intent matching the filter, or null; this form runs the
        // receiver on the main thread.
        return _context.registerReceiver(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission,
            Handler scheduler) {
        // The permission limits which senders reach the receiver, and the handler's thread runs
        // it.
        return _context.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public void removeStickyBroadcast(Intent intent) {
        // Drops a sticky broadcast so later registrations no longer receive it.
        _context.removeStickyBroadcast(intent);
    }

    @Override
    public void revokeUriPermission(Uri uri, int modeFlags) {
        _context.revokeUriPermission(uri, modeFlags);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Asynchronous: it returns before receivers run.
        _context.sendBroadcast(intent);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        _context.sendBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        // Ordered delivery reaches one receiver at a time in priority order, so each can change or
        // abort the result.
        _context.sendOrderedBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver,
            Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        _context.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData,
                initialExtras);

    }

    @Override
    public void sendStickyBroadcast(Intent intent) {
        // The sent Intent stays available to later registerReceiver calls until removed.
        _context.sendStickyBroadcast(intent);
    }

    @Override
    public void sendStickyOrderedBroadcast(Intent intent, BroadcastReceiver resultReceiver, Handler scheduler,
            int initialCode, String initialData, Bundle initialExtras) {
        _context.sendStickyOrderedBroadcast(intent, resultReceiver, scheduler, initialCode, initialData,
                initialExtras);
    }

    @Override
    public void setTheme(int resid) {
        _context.setTheme(resid);
    }

    @Override
    public void setWallpaper(Bitmap bitmap) throws IOException {
        _context.setWallpaper(bitmap);

    }

    @Override
    public void setWallpaper(InputStream data) throws IOException {
        _context.setWallpaper(data);
    }

    @Override
    public void startActivity(Intent intent) {
        // From a context that is not an Activity, the Intent needs FLAG_ACTIVITY_NEW_TASK.
        _context.startActivity(intent);
    }

    @Override
    public boolean startInstrumentation(ComponentName className, String profileFile, Bundle arguments) {
        return _context.startInstrumentation(className, profileFile, arguments);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues,
            int extraFlags) throws IntentSender.SendIntentException {
        _context.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    public ComponentName startService(Intent service) {
        // Returns the started service's component, or null when no such service exists.
        return _context.startService(service);
    }

    @Override
    public boolean stopService(Intent service) {
        // Returns true only when a running service was stopped.
        return _context.stopService(service);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // The connection must be one passed to bindService; an unknown connection throws
        // IllegalArgumentException.
        _context.unbindService(conn);

    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // A receiver that is not registered throws IllegalArgumentException.
        _context.unregisterReceiver(receiver);
    }
}
