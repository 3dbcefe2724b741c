package com.allalix.metalpack;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The ROM list: one Pojo for each ROM of the catalogue in res/values/arrays.xml, its file at metalroms/roms/<file>.
 * Taps come back through RomCorruptListener.
 */
public class MainActivity extends AppCompatActivity implements RecyclerAdapter.RomCorruptListener {
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        recyclerView = findViewById(R.id.recycler_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Built again each time the screen comes back, so that a finished download shows.
        refresh();
    }

    private void refresh() {
        String[] names = getResources().getStringArray(R.array.rom_names);
        String[] files = getResources().getStringArray(R.array.rom_files);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            items.add(new Pojo(names[i], new File(getExternalFilesDir(null), "metalroms/roms/" + files[i])));
        }
        recyclerView.setAdapter(new RecyclerAdapter(this, items, this));
    }

    @Override
    public void onItemClick(String romname, File file) {
        Toast.makeText(this, romname + " is corrupt: tap it again to download it", Toast.LENGTH_LONG).show();
        file.delete();
        refresh();
    }

    @Override
    public void onGameClick(String romname, int iconId, File file) {
        // A file Uri may not leave the app: FileProvider hands the emulator a content Uri instead.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/zip");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Choose emulator"));
    }

    @Override
    public void onDownload(String romname, int iconId, File file, String filename) {
        Intent intent = new Intent(MainActivity.this, DownloadActivity.class);
        intent.putExtra("romname", romname);
        intent.putExtra("iconId", iconId);
        intent.putExtra("file", file.getAbsolutePath());
        intent.putExtra("filename", filename);
        startActivity(intent);
    }
}
