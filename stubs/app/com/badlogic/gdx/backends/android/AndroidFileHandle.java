/*
 * Stand-in for libGDX's com.badlogic.gdx.backends.android.AndroidFileHandle (gdx-backend-android,
 * which cannot start under Robolectric: no EGL). Internal files are read from the app's assets;
 * every other type is a plain file, resolved by FileHandle against Gdx.files' local and external
 * paths.
 */
package com.badlogic.gdx.backends.android;

import android.content.res.AssetManager;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class AndroidFileHandle extends FileHandle {
    private final AssetManager assets;

    /**
     * Internal paths are normalized as in libGDX's AndroidFileHandle, but APK expansion files are
     * never searched, since this stub's AndroidFiles has no expansion file.
     */
    AndroidFileHandle(AssetManager assets, String path, FileType type) {
        super(path.replace('\\', '/'), type);
        this.assets = assets;
    }

    private AndroidFileHandle(AssetManager assets, File file, FileType type) {
        super(file, type);
        this.assets = assets;
    }

    private String assetPath() {
        return file.getPath().replace('\\', '/');
    }

    @Override
    public FileHandle child(String name) {
        name = name.replace('\\', '/');
        if (file.getPath().length() == 0) return new AndroidFileHandle(assets, new File(name), type);
        return new AndroidFileHandle(assets, new File(file, name), type);
    }

    @Override
    public FileHandle sibling(String name) {
        name = name.replace('\\', '/');
        if (file.getPath().length() == 0) throw new GdxRuntimeException("Cannot get the sibling of the root.");
        return new AndroidFileHandle(assets, new File(file.getParent() == null ? "" : file.getParent(), name), type);
    }

    @Override
    public FileHandle parent() {
        File parent = file.getParentFile();
        if (parent == null) parent = new File(type == FileType.Absolute ? "/" : "");
        return new AndroidFileHandle(assets, parent, type);
    }

    @Override
    public InputStream read() {
        if (type != FileType.Internal) return super.read();
        try {
            return assets.open(assetPath());
        } catch (IOException ex) {
            throw new GdxRuntimeException("Error reading file: " + file + " (" + type + ")", ex);
        }
    }

    @Override
    public boolean exists() {
        if (type != FileType.Internal) return super.exists();
        try {
            assets.open(assetPath()).close();
            return true;
        } catch (IOException ex) {
            return isDirectory();
        }
    }

    @Override
    public boolean isDirectory() {
        if (type != FileType.Internal) return super.isDirectory();
        try {
            String[] names = assets.list(assetPath());
            return names != null && names.length > 0;
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public FileHandle[] list() {
        if (type != FileType.Internal) return super.list();
        try {
            String[] names = assets.list(assetPath());
            FileHandle[] handles = new FileHandle[names == null ? 0 : names.length];
            for (int i = 0; i < handles.length; i++) handles[i] = child(names[i]);
            return handles;
        } catch (IOException ex) {
            throw new GdxRuntimeException("Error listing children: " + file + " (" + type + ")", ex);
        }
    }

    /**
     * A local file lies in the app's files folder, as on Android (FileHandle itself resolves only
     * external files).
     */
    @Override
    public File file() {
        if (type == FileType.Local) return new File(Gdx.files.getLocalStoragePath(), file.getPath());
        return super.file();
    }

    /**
     * Internal files always report 0 here, whereas libGDX's AndroidFileHandle returns the asset's
     * real length.
     */
    @Override
    public long length() {
        // Assets may be compressed, so their length is not known before reading.
        return type == FileType.Internal ? 0 : super.length();
    }
}
