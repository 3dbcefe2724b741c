/*
 * Checks MainActivity's ROM list against files that setUp writes: a one-entry zip as mslug.zip,
 * plain text as mslug2.zip, and nothing for the third catalogue entry. Rows are read through the
 * RecyclerView's view holders after the main looper has idled. Taps are judged by the intent or
 * toast they leave behind. The last test binds a RecyclerAdapter to a bare UnifiedNativeAd to
 * check the ad card layout.
 */
package com.allalix.metalpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File roms;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        roms = new File(app.getExternalFilesDir(null), "metalroms/roms");
        roms.mkdirs();
        // A real zip with one entry makes row 0 open the chooser when tapped.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(roms, "mslug.zip")))) {
            zip.putNextEntry(new ZipEntry("rom.bin"));
            zip.write(1);
        }
        // Bytes that are not a zip make row 1 the corrupt case.
        Files.write(new File(roms, "mslug2.zip").toPath(), "not a zip".getBytes());
        // setup() runs through onResume, so refresh has already given the list its adapter.
        list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recycler_view);
        // View holders exist only after the layout pass that idling runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView name(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // idle first.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.file_name);
    }

    /**
     * Idling after the click runs the work it posts, such as the list being rebuilt.
     */
    private void tap(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsPresentAndMissingRomsApart() {
        // There are three catalogue entries, whether or not their files exist.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Metal Slug", name(0).getText().toString());
        // A present file shows in light yellow, while row 2, with no file, shows in gray.
        assertEquals(app.getColor(R.color.lightyellow), name(0).getCurrentTextColor());
        ImageView icon = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.file_icon);
        assertEquals(R.drawable.mslugpack, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(Color.GRAY, name(2).getCurrentTextColor());
    }

    @Test
    public void validRomGoesToAnEmulator() {
        tap(0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The authority is the package name followed by .provider, as onGameClick builds it.
        assertEquals("content://com.allalix.metalpack.provider/roms/mslug.zip", view.getDataString());
        // Without this flag, the chosen emulator could not open the content Uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void corruptRomIsDeletedAndThenDownloaded() {
        // The first tap on a corrupt file shows the toast, deletes the file and rebuilds the list.
        tap(1);
        assertEquals("Metal Slug 2 is corrupt: tap it again to download it", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(roms, "mslug2.zip").exists());
        // The file is gone, so the rebuilt row turns gray.
        assertEquals(Color.GRAY, name(1).getCurrentTextColor());

        // A second tap now finds no file and asks for a download.
        tap(1);
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("Metal Slug 2", download.getStringExtra("romname"));
        assertEquals("mslug2.zip", download.getStringExtra("filename"));
        assertEquals(new File(roms, "mslug2.zip").getAbsolutePath(), download.getStringExtra("file"));
    }

    @Test
    public void adEntryRendersAsAdCard() {
        // UnifiedNativeAd is abstract here, so an empty anonymous subclass stands in for an ad. No
        // listener is needed because nothing is tapped.
        RecyclerAdapter adapter = new RecyclerAdapter(app, Arrays.asList(new UnifiedNativeAd() { }), null);
        FrameLayout parent = new FrameLayout(app);
        // getItemViewType picks the ad layout for this entry.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        assertTrue(holder.itemView.findViewById(R.id.my_template) instanceof TemplateView);
    }
}
