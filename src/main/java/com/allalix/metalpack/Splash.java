/*
 * Launch screen that checks the update server, then prepares local ROM storage before opening
 * MainActivity. The fetched update.json either opens a blocking dialog or goes straight to start;
 * the dialog's cancel button also leads to start. start runs createDirectory, which makes
 * metalroms and metalroms/roms under the app's external files directory. When roms is first
 * created under an existing metalroms, loose files are moved into it, and the bundled neogeo
 * resource is copied to roms/neogeo.zip if absent. MainActivity starts once that file is present
 * or a copy attempt has opened its output file.
 */
package com.allalix.metalpack;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, because window features cannot change
        // once content is added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);
        RequestQueue requestQueue = Volley.newRequestQueue(Splash.this);
        String URL = server() + "update.json";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Anything other than popup_enabled true goes straight to start:
                            // false, a missing key, or a network error.
                            if (response.getBoolean("popup_enabled")) {
                                updateDialog(response);
                            } else {
                                start();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            start();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("olalla",""+error);
                start();
            }
        });
        // Caching is off, so every launch fetches update.json from the server instead of reusing
        // Volley's stored response.
        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);

    }

    /** The update notice and the ROMs are served from here: the system property metal.server, else the named host. */
    static String server() {
        // The default applies whenever the property is unset in this process, so an override must
        // be set with System.setProperty before onCreate runs.
        return System.getProperty("metal.server", "https://www.update-host.example/metal/");
    }

    /**
     * Reached from four places: the response handler, its JSON exception path, the error listener
     * and the dialog's cancel button.
     */
    private void start() {
        createDirectory();
    }

    //create directory to save roms files
    private void createDirectory() {

        File metalroms = new File(getExternalFilesDir(null), "metalroms");
        Log.e("hooooo",":::"+metalroms.getAbsolutePath());
        File roms = new File(getExternalFilesDir(null), "metalroms/roms");
        // Outcomes: with both directories and neogeo.zip present, MainActivity opens at once. With
        // both directories but no neogeo.zip, the file is copied first. With metalroms but no
        // roms, roms is created and old files are moved in. With neither, both are created, then
        // neogeo.zip is checked.
        if (metalroms.exists()) {
            if (roms.exists()) {
                if (isFilePresent("neogeo.zip"))
                    startActivity(new Intent(Splash.this, MainActivity.class));
                else
                    copyFiletoExternalStorage(R.raw.neogeo, "neogeo.zip");
            } else {
                // When mkdir fails, only a toast is shown and nothing starts MainActivity, so the
                // splash stays on screen.
                if (roms.mkdir())
                    movefiles();
                else
                    Toast.makeText(this, "rom directory failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            // mkdir creates one level only, so metalroms must exist before roms can be made inside
            // it.
            if (metalroms.mkdir()) {
                if (roms.mkdir()) {
                    if (isFilePresent("neogeo.zip"))
                        startActivity(new Intent(Splash.this, MainActivity.class));
                    else
                        copyFiletoExternalStorage(R.raw.neogeo, "neogeo.zip");
                } else {
                    Toast.makeText(this, "Failed to create directory roms", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Failed to create directory metalroms", Toast.LENGTH_SHORT).show();
            }
        }


    }

    //Copying [ neogeo ] zip file from raw directory to external storage
    private void copyFiletoExternalStorage(int resourceId, String resourceName) {
        // Concatenating the directory's string form gives the same location that isFilePresent
        // checks.
        String pathSDCard = getExternalFilesDir(null) + "/metalroms/roms/" + resourceName;
        try {
            InputStream in = getResources().openRawResource(resourceId);
            // If the output file cannot be opened, FileNotFoundException skips the inner try and
            // its finally, so MainActivity is not started.
            FileOutputStream out = new FileOutputStream(pathSDCard);
            byte[] buff = new byte[1024];
            int read = 0;
            try {
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // bytes actually read.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                in.close();
                out.close();
                // Being in the finally block, this starts MainActivity even when a read or write
                // throws partway through the copy.
                startActivity(new Intent(Splash.this, MainActivity.class));

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    //To check Existence of [ neogeo ] zip file
    public boolean isFilePresent(String fileName) {

        // Only existence is checked, not the file's size or contents.
        File file = new File(getExternalFilesDir(null), "metalroms/roms/" + fileName);
        return file.exists();
    }

    //Moving previous roms files to new directory
    private void movefiles() {
        File metalroms = new File(getExternalFilesDir(null), "metalroms");

        if (metalroms.isDirectory()) {
            // The listing includes the roms directory itself, which the isFile test skips. For
            // example, a.zip, b.zip and roms give a toast of 3 and two moved files.
            File[] files = metalroms.listFiles();
            Toast.makeText(this, "" + files.length, Toast.LENGTH_SHORT).show();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    try {
                        File ipfile = new File(getExternalFilesDir(null), "metalroms/" + files[i].getName());
                        File opfile = new File(getExternalFilesDir(null), "metalroms/roms/" + files[i].getName());
                        // Moves by copy then delete. The source is deleted only after both streams
                        // close without error, so a failed copy leaves the original in metalroms.
                        InputStream in = new FileInputStream(ipfile);
                        OutputStream out = new FileOutputStream(opfile);
                        byte[] buff = new byte[1024];
                        int length;
                        while ((length = in.read(buff)) > 0) {
                            out.write(buff, 0, length);
                        }
                        in.close();
                        out.close();
                        ipfile.delete();
                        Log.v("copystatus", files[i] + " " + "is copied successfully");
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

            }
            // Runs after the loop whatever it moved, writing neogeo.zip again and then starting
            // MainActivity from the copy's finally block.
            copyFiletoExternalStorage(R.raw.neogeo, "neogeo.zip");
        }

    }
    /**
     * All five keys are read first. A missing key throws before the dialog is built, and
     * onResponse then falls back to start.
     */
    private void updateDialog(JSONObject response) throws JSONException {
        final String text = response.getString("text_content");
        final String title = response.getString("title");
        final boolean download = response.getBoolean("download_button_enabled");
        final String download_button_url = response.getString("download_button_url");
        final boolean cancel = response.getBoolean("cancel_button_enabled");
        final Dialog dialog = new Dialog(Splash.this);
        // FEATURE_NO_TITLE must be requested before setContentView for the same reason as in
        // onCreate.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside touches cannot dismiss it, so the cancel button is the only
        // path to start. With cancel_button_enabled false the dialog stays open.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.update_app_popup);
        AutoLinkTextView text_content = dialog.findViewById(R.id.text);
        text_content.addAutoLinkMode(AutoLinkMode.MODE_URL);
        text_content.setAutoLinkText(text);
        TextView download_now = dialog.findViewById(R.id.download_now);
        TextView title_t = dialog.findViewById(R.id.title);
        title_t.setText(title);
        // GONE removes the download button from the layout, so it takes no space, instead of only
        // hiding it.
        if (download) {
            download_now.setVisibility(View.VISIBLE);
        } else {
            download_now.setVisibility(View.GONE);
        }

        download_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A chooser is shown so the user picks which app opens the configured URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(download_button_url));
                startActivity(Intent.createChooser(intent, "Choose browser"));
            }
        });
        TextView cancel_t = dialog.findViewById(R.id.cancel);

        if (cancel) {
            cancel_t.setVisibility(View.VISIBLE);
        } else {
            cancel_t.setVisibility(View.GONE);
        }

        cancel_t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss first, then continue with the same storage setup used when no popup is
                // shown.
                dialog.dismiss();
                start();
            }
        });
        text_content.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                // The matched link is trimmed before parsing so surrounding whitespace does not
                // end up in the Uri.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(matchedText.trim()));
                startActivity(Intent.createChooser(intent, "Choose browser"));

            }
        });
        dialog.show();
    }
}
