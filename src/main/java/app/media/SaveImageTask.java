/*
 * Compresses the bitmap on a background thread and asks the media scanner to index the new file.
 * Then, on the main thread, it either returns the file to the editor's caller or shows a failure
 * toast. The activity and the bitmap stay referenced for the whole run.
 */
package app.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.widget.Toast;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the edited photo as a JPEG into the output folder, then finishes the editor with result
 * 412 and the file's path and title. On failure it sets result 413 and stays open.
 */
public class SaveImageTask extends AsyncTask<Void, Void, File> {
    private final Activity activity;
    private final Bitmap bitmap;
    private final String outputFolder;

    public SaveImageTask(Activity activity, Bitmap bitmap, String outputFolder) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.outputFolder = outputFolder;
    }

    @Override
    protected File doInBackground(Void... params) {
        File folder = new File(outputFolder);
        // The result is ignored: if the folder cannot be made, opening the stream fails and the
        // task reports failure.
        folder.mkdirs();
        // The name only has one-second resolution, so two saves in the same second share a name
        // and the later one overwrites the earlier.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality is 95 of 100, and a false from compress leads to the failure path.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The scan is started and not waited for.
        MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            // The result is set without finishing, so the editor stays open and the user can try
            // again.
            activity.setResult(413);
            Toast.makeText(activity, R.string.save_image_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("image_output_path", file.getAbsolutePath());
        data.putExtra("image_output_title", file.getName());
        activity.setResult(412, data);
        activity.finish();
    }
}
