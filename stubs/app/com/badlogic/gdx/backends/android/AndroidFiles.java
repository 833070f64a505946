/*
 * Stand-in for libGDX's com.badlogic.gdx.backends.android.AndroidFiles (gdx-backend-android,
 * which cannot start under Robolectric: no EGL). As on Android, internal files are the app's
 * assets, local files live in the app's files folder and external files in its external files
 * folder.
 */
package com.badlogic.gdx.backends.android;

import android.content.res.AssetManager;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;

class AndroidFiles implements Files {
    private final AssetManager assets;
    private final String localPath;
    private final String externalPath;

    AndroidFiles(AssetManager assets, String filesDir, File externalFilesDir) {
        this.assets = assets;
        this.localPath = filesDir.endsWith("/") ? filesDir : filesDir + "/";
        this.externalPath = externalFilesDir == null ? null : externalFilesDir.getAbsolutePath() + "/";
    }

    @Override
    public FileHandle getFileHandle(String path, FileType type) {
        return new AndroidFileHandle(type == FileType.Internal ? assets : null, path, type);
    }

    @Override
    public FileHandle classpath(String path) {
        return getFileHandle(path, FileType.Classpath);
    }

    @Override
    public FileHandle internal(String path) {
        return getFileHandle(path, FileType.Internal);
    }

    @Override
    public FileHandle external(String path) {
        return getFileHandle(path, FileType.External);
    }

    @Override
    public FileHandle absolute(String path) {
        return getFileHandle(path, FileType.Absolute);
    }

    @Override
    public FileHandle local(String path) {
        return getFileHandle(path, FileType.Local);
    }

    @Override
    public String getExternalStoragePath() {
        return externalPath;
    }

    @Override
    public boolean isExternalStorageAvailable() {
        // Counts as available whenever the app has an external files folder, whereas libGDX's
        // AndroidFiles checks that external storage is mounted.
        return externalPath != null;
    }

    @Override
    public String getLocalStoragePath() {
        return localPath;
    }

    @Override
    public boolean isLocalStorageAvailable() {
        return true;
    }
}
