/*
 * Builds a test Context whose assets come from a map of path to text. Each entry is zipped under
 * assets/ into a temporary APK, and an AssetManager is pointed at that file. A ContextWrapper
 * around the Robolectric application returns that manager and passes every other call through.
 */
package com.zentavel.areyourich;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A context whose assets are the given files, packed as an APK's assets would be. */
final class TestAssets {
    private TestAssets() {}

    static Context context(Map<String, String> files) throws Exception {
        File apk = File.createTempFile("assets", ".apk");
        // The temporary APK is removed only when the JVM exits.
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry("assets/" + f.getKey()));
                // Contents are written as UTF-8, and map keys are paths relative to assets/.
                zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
        };
    }
}
