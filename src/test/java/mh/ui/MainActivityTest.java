/*
 * Starts MainActivity under Robolectric and checks the Kernel state it sets up: the work, audio
 * and cache directories, the clearing of old previews, job ids and thread counts.
 */
package mh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import mh.core.Kernel;
import mh.core.TestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsTheCoreAndClearsOldPreviews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The external cache dir can be null, so the test falls back to the internal one, the same
        // choice Kernel.cacheDir is asserted to make.
        File cache = app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir();
        File work = new File(cache, "work");
        work.mkdirs();
        File oldPreview = new File(work, "ai_1a2b_live_vocal.wav");
        File freshPreview = new File(work, "ai_3c4d_live_inst.wav");
        File oldOther = new File(work, "dec_1234.wav");
        for (File f : new File[] {oldPreview, freshPreview, oldOther}) f.createNewFile();
        // Only the 25-hour-old ai_…_live_ file must go, while the fresh preview and the equally
        // old dec_ file must stay, so the clearing depends on both name and age.
        TestKit.age(oldPreview, 25);
        TestKit.age(oldOther, 25);

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(work.getAbsolutePath(), Kernel.workDir());
        assertTrue(new File(Kernel.workDir()).isDirectory());
        assertFalse(oldPreview.exists());
        assertTrue(freshPreview.exists());
        assertTrue(oldOther.exists());
        assertEquals("com.mhyy.tts", app.getPackageName());
        // Job ids are 32 lowercase hex characters.
        assertTrue(Kernel.newJobId().matches("[0-9a-f]{32}"));
        assertTrue(new File(Kernel.audioDir()).isDirectory());
        assertEquals(cache.getAbsolutePath(), Kernel.cacheDir());
        assertTrue(Kernel.cores() >= 1 && Kernel.bigCores() >= 1 && Kernel.bigCores() <= Kernel.cores());
        // The automatic thread count stays between 1 and 4.
        assertTrue(Kernel.autoThreads() >= 1 && Kernel.autoThreads() <= 4);
    }
}
