/*
 * Manages the app's Play expansion (OBB) file for Lua. It checks that the expected main file is
 * present and readable, runs the downloader service when it is not, unzips the file into a target
 * folder and removes old versions. initObbHelper must be called first, because every static method
 * reads the activity and the expected file list it stores. Download and unzip events are pushed to
 * Lua through YouAiSDKHelper, while byte progress is kept in two shared JSON objects that Lua
 * reads through the getters. launchDownloader connects the client stub, and the service then calls
 * back onServiceConnected, onDownloadProgress and onDownloadStateChanged.
 */
package com.meldelia.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ObbHelper implements IDownloaderClient {
    private static final String LOG_TAG = "ObbHelper";

    /**
     * One expected expansion file: whether it is the main or the patch file, its version, and the
     * exact byte size that xAPKFilesDelivered checks against.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
    /**
     * Filled only by initObbHelper. Until then it is null, so the loops in xAPKFilesDelivered,
     * xAPKFilesReadable and unzipObbFile would throw NullPointerException.
     */
    private static XAPKFile[] xAPKFiles = null;

    /**
     * Handler of the most recently started unzip thread; unzipObbFile replaces it for each file.
     */
    private static Handler mHandler;

    public static Activity sActivity = null;

    // size progress reported to Lua
    private static JSONObject downloadSizeJsonObj;
    /**
     * Created lazily when the first zip entry is read, then overwritten in place for each entry;
     * getUnzipSizeJsonObj returns null before any unzip has started.
     */
    private static JSONObject unzipSizeJsonObj;

    // Downloader Stub
    private IDownloaderService mRemoteService;
    /**
     * Set only when launchDownloader finds that a download is needed; onServiceConnected uses its
     * messenger and stopDownloader disconnects it.
     */
    private IStub mDownloaderClientStub;

    /**
     * Records the last state number passed to onDownloadStateChanged.
     */
    private int mState;
    private int mVersion;
    private long mFileSize;
    private boolean mStatePaused;

    public static void initObbHelper(
            Activity activity, int mainVersion,long mainFileSize) {
        Log.d(LOG_TAG,String.format(
                "initObbHelper:: mainVersion:%d, mainFileSize:%d",
                mainVersion,mainFileSize));

        sActivity = activity;
        // Only the main file is listed, so every loop over xAPKFiles checks exactly one file.
        xAPKFiles = new XAPKFile[1];
        xAPKFiles[0] = new XAPKFile(true,mainVersion,mainFileSize);
    }

    private void setState(int newState) {
        Log.d(LOG_TAG,String.format("setState:: newState:%d",newState));
        if (mState != newState) {
            mState = newState;
        }
    }

    public static boolean xAPKFilesDelivered() {
        Log.d(LOG_TAG,"xAPKFilesDelivered");
        // Returns true only if every listed file exists with its expected size; the first missing
        // or wrongly sized file returns false.
        for (XAPKFile xf : xAPKFiles) {
            String fileName = Helpers.getExpansionAPKFileName(sActivity, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(sActivity, fileName, xf.mFileSize, false)){
                Log.d(LOG_TAG,"xAPKFilesDelivered return false");
                return false;
            }
        }
        Log.d(LOG_TAG,"xAPKFilesDelivered return true");
        return true;
    }

    public static boolean xAPKFilesReadable(){
        Log.d(LOG_TAG,"xAPKFilesReadable");
        for(XAPKFile xf : xAPKFiles){
            String fileName = Helpers.getExpansionAPKFileName(sActivity, xf.mIsMain, xf.mFileVersion);
            int status = Helpers.getFileStatus(sActivity,fileName);
            // Only FILE_UNREADABLE fails the check; any other status returned by getFileStatus
            // counts as readable.
            if(status == Helpers.FILE_UNREADABLE){
                Log.d(LOG_TAG,"xAPKFilesReadable return false");
                return false;
            }
        }
        Log.d(LOG_TAG,"xAPKFilesReadable return true");
        return true;
    }

    public void launchDownloader(){
        Log.d(LOG_TAG,"launchDownloader");
        try {
            // The relaunch intent copies the action and categories of the intent that started the
            // activity, so tapping the download notification reopens it the same way. NEW_TASK
            // with CLEAR_TOP brings a running instance to the front instead of stacking a new one.
            Intent launchIntent = sActivity.getIntent();
            Intent intentToLaunchThisActivityFromNotification =
                    new Intent(sActivity, sActivity.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            // getCategories returns null when the launch intent has no categories.
            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // Build PendingIntent used to open this activity from
            // Notification
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    sActivity,
                    0, intentToLaunchThisActivityFromNotification,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Request to start the download
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(sActivity,
                    pendingIntent, ObbDownloaderService.class);

            // The stub connects only when a download is required. Otherwise none of the callbacks
            // arrive and stopDownloader has nothing to disconnect.
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                // The DownloaderService has started downloading the files,
                // connect to receive its progress
                mDownloaderClientStub =
                        DownloaderClientMarshaller.CreateStub(this, ObbDownloaderService.class);
                mDownloaderClientStub.connect(sActivity);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
    }

    public void stopDownloader(){
        Log.d(LOG_TAG,"stopDownloader");
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(sActivity);
        }
    }

    // pause download
    public void pauseDownload(){
        Log.d(LOG_TAG,"pauseDownload");
        // mRemoteService is set only in onServiceConnected; before the service connects there
        // is no download to pause.
        if (null != mRemoteService) {
            mRemoteService.requestPauseDownload();
        }
    }

    // continue download
    public void continueDownload(){
        Log.d(LOG_TAG,"continueDownload");
        if (null != mRemoteService) {
            mRemoteService.requestContinueDownload();
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        Log.d(LOG_TAG,"onServiceConnected");
        // The proxy lets this client control the service. Handing the service the stub's messenger
        // is what makes it send progress and state changes back here, which needs
        // mDownloaderClientStub to be set already, as launchDownloader does before connect.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        YouAiSDKHelper.sendObbDownloadStateToLua("download_start",null,false);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        Log.d(LOG_TAG,String.format(
                "onDownloadProgress:: nowSize:%d, totalSize:%d",
                progress.mOverallProgress,progress.mOverallTotal));

        // Each progress callback sends download_continue and then overwrites the shared size
        // object. For example, after 40,000,000 of 100,000,000 bytes Lua polling
        // getDownloadSizeJsonObj sees nowSize 40000000 and totalSize 100000000.
        YouAiSDKHelper.sendObbDownloadStateToLua("download_continue",null,false);
        try {
            if(downloadSizeJsonObj == null){
                downloadSizeJsonObj = new JSONObject();
            }
            downloadSizeJsonObj.put("nowSize",progress.mOverallProgress);
            downloadSizeJsonObj.put("totalSize",progress.mOverallTotal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getDownloadSizeJsonObj(){
        return downloadSizeJsonObj;
    }

    /**
     * Extracts every entry of oldFile under outPathString and finishes with unzip_complete, or
     * with unzip_fail on any IOException. Progress is the running sum of entry compressed sizes
     * against the whole archive length, recorded when each entry header is read and before its
     * data is written. Entries of 300 and 500 compressed bytes in a 2000-byte archive give nowSize
     * 300, then 800, against totalSize 2000. Headers are not counted, so nowSize stays below
     * totalSize.
     */
    public static void unzip(File oldFile,String outPathString) {
        Log.d(LOG_TAG,String.format(
                "unzip:: outPathString:%s",outPathString));
        ZipInputStream inZip = null;
        FileOutputStream out = null;
        try {
            createDirectoryIfNeeded(outPathString);
            File baseDir = new File(outPathString);
            long totalSize = oldFile.length();
            long compressedSize = 0;
            inZip = new ZipInputStream(new FileInputStream(oldFile));
            ZipEntry zipEntry;
            String szName = "";

            while ((zipEntry = inZip.getNextEntry()) != null) {
                compressedSize += zipEntry.getCompressedSize();

                try {
                    if (unzipSizeJsonObj == null) {
                        unzipSizeJsonObj = new JSONObject();
                    }
                    unzipSizeJsonObj.put("nowSize",compressedSize);
                    unzipSizeJsonObj.put("totalSize",totalSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                szName = zipEntry.getName();
                // Directory entry names end with a separator, so dropping the last character gives
                // the bare folder name, for example "res/" becomes "res".
                if (zipEntry.isDirectory()) {
                    // strip the trailing separator from the folder name
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(outPathString + File.separator + szName);
                    // Canonical paths are compared, so an entry such as "../x" that resolves
                    // outside outPathString is logged and skipped. A path that cannot be made
                    // canonical throws IOException, which ends the whole unzip with unzip_fail.
                    if (!isInsideDirectory(baseDir, folder)) {
                        Log.e(LOG_TAG, String.format("unzip:: skipping entry outside target:%s", zipEntry.getName()));
                        continue;
                    }
                    folder.mkdirs();
                } else {
                    File file = new File(outPathString + File.separator + szName);
                    if (!isInsideDirectory(baseDir, file)) {
                        Log.e(LOG_TAG, String.format("unzip:: skipping entry outside target:%s", szName));
                        continue;
                    }
                    // The parent is created here because a file entry can come before its
                    // directory entry, or have none at all.
                    createDirectoryIfNeeded(file.getParent());
                    file.createNewFile();
                    // get the output stream of the file
                    out = new FileOutputStream(file);
                    int len;
                    byte[] buffer = new byte[1024];
                    // read (len) bytes into buffer
                    while ((len = inZip.read(buffer)) != -1) {
                        // write (len) byte from buffer at the position 0
                        out.write(buffer, 0, len);
                        out.flush();
                    }
                    out.close();

                    long nTime = zipEntry.getTime(); //返回条目的时间，如果上没有上一次修改时间，则返回-1。
                    if (nTime > 0) //当大于0时设置文件的上一次修改时间
                    {
                        file.setLastModified(nTime); //if time is correct, set file modification time
                    }
                }
            }

            YouAiSDKHelper.sendObbUnzipStateToLua("unzip_complete",null,true);
            inZip.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            YouAiSDKHelper.sendObbUnzipStateToLua("unzip_fail",null,false);
        } finally {
            // Closes the streams an error left open; closing a closed stream does nothing.
            closeQuietly(out);
            closeQuietly(inZip);
        }
    }

    /**
     * Any error from close is ignored, so cleanup never replaces the exception or result that is
     * already set.
     */
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator is appended so that a sibling sharing the prefix does not pass: with base
        // /data/out, the path /data/out2/a fails, while /data/out/a passes.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    // 创建目录
    public static String createDirectoryIfNeeded(String path) {
        // mkdirs also creates missing parent folders. The path is returned unchanged whether or
        // not anything was created.
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        return path;
    }

    public static void unzipObbFile(final String toPath){
        // When the files are not delivered, nothing runs and Lua gets no unzip event. Each listed
        // file is unzipped into the same toPath.
        if(xAPKFilesDelivered()){
            for(XAPKFile xf: xAPKFiles){
                final String fileName = Helpers.getExpansionAPKFileName(sActivity, xf.mIsMain, xf.mFileVersion);

                // Each obb file gets its own background thread so the unzip stays off the caller's
                // thread; mHandler keeps only the last one. The thread ends after its unzip.
                final HandlerThread handlerThread = new HandlerThread("UnzipObbTaskThread");
                handlerThread.start();
                mHandler = new Handler(handlerThread.getLooper());

                Runnable unzipTaskRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // generateSaveFileName turns the bare obb name into its full path in the
                        // expansion save folder.
                        File file = new File(Helpers.generateSaveFileName(sActivity, fileName));
                        Log.d(LOG_TAG,String.format("unzipObbFile:: fileName:%s",fileName));
                        YouAiSDKHelper.sendObbUnzipStateToLua("unzip_start",null,false);
                        unzip(file,toPath);
                        // quitSafely lets the looper finish this runnable and then stops, so each
                        // thread ends after its single unzip.
                        handlerThread.quitSafely();
                    }
                };

                mHandler.post(unzipTaskRunnable);
            }
        }
    }

    public static JSONObject getUnzipSizeJsonObj(){
        return unzipSizeJsonObj;
    }

    @Override
    public void onDownloadStateChanged(final int newState) {
        Log.d(LOG_TAG,String.format("onDownloadStateChanged:: newState:%d",newState));
        setState(newState);

        // States are grouped by their raw numbers into four Lua events; any number not listed is
        // recorded by setState but sends nothing.
        switch (newState) {
            case 5:
                YouAiSDKHelper.sendObbDownloadStateToLua("download_complete",null,true);
                break;

            case 8:
            case 10:
            case 11:
                YouAiSDKHelper.sendObbDownloadStateToLua("download_wifi_disabled",null,false);
                break;

            case 9:
            case 12:
            case 14:
            case 18:
            case 19:
                YouAiSDKHelper.sendObbDownloadStateToLua("download_fail",null,false);
                break;

            case 15:
            case 16:
                YouAiSDKHelper.sendObbDownloadStateToLua("download_fail_break",null,false);
                break;

            default:
                break;
        }
    }

    /**
     * Deletes files in the expansion save folder whose names match main or patch, a version number
     * and this package. With delNowVersion true, every match is deleted.
     */
    public static void deleteAllObb(boolean delNowVersion){
        Log.d(LOG_TAG,String.format("deleteAllObb:: delNowVersion:%b",delNowVersion));
        String path = Helpers.getSaveFilePath(sActivity);
        Log.d(LOG_TAG,String.format("deleteAllObb:: savePath:%s",path));
        File file = new File(path);

        if(!file.exists()){
            Log.d(LOG_TAG,"deleteAllObb 保存路径不存在");
            return;
        }

        // listFiles returns null when the path is not a readable directory.
        File[] files = file.listFiles();
        if(files == null){
            Log.d(LOG_TAG,"deleteAllObb 保存路径没有遍历权限");
            return;
        }

        String packageName = sActivity.getPackageName();
        // matches the main and patch obb files of this package
        String regularExpression = "^(main|patch)\\.(\\d+)\\."+ packageName+"(\\.obb)*";

            Pattern p = Pattern.compile(regularExpression);
            for(File f:files){
                if(f.isFile()){
                    String fullName = f.getName();
                    String fullPath = f.getAbsolutePath();
                    // Drops the last four characters, meant for ".obb", before matching.
                    // "main.12.<package>.obb" becomes "main.12.<package>", and group 2 is "12".
                    String fileName = f.getName().substring(0, fullName.length()-4);
                    Log.d(LOG_TAG,String.format("deleteAllObb:: fileName:%s, filePath:%s",
                            fileName,fullPath));
                    Matcher m = p.matcher(fileName);
                    // With delNowVersion false, the current main file's version is kept.
                    if(m.find() && (delNowVersion || !m.group(2).equals(String.valueOf(xAPKFiles[0].mFileVersion)))){
                        f.delete();
                    }
                }
            }

    }
}
