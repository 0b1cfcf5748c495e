/*
 * Lets the Unity side choose a document through the system picker, either to open an existing file
 * or to create one to save into. pickChibiDocument launches the picker, and onActivityResult
 * receives the answer under one of two request codes. A save returns the chosen content URI. An
 * open copies the content into a fresh cache folder on a background thread, capped at 32 MiB, and
 * returns the local path. Results and errors go to the Unity object GalsaTraFiles as JSON with
 * path and error fields.
 */
package com.galsatra;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class GalsaTraActivity extends UnityPlayerActivity {
  /**
   * onActivityResult tells the two picker launches apart by these codes and ignores every other
   * code.
   */
  private static final int OPEN_DOCUMENT = 6411;
  private static final int SAVE_DOCUMENT = 6412;

  // save == true asks for a new document to write; otherwise any file is opened.
  public void pickChibiDocument(boolean save, String fileName) {
    // The launch is posted to the UI thread, so this method returns before the picker opens and
    // the answer arrives later through onActivityResult.
    runOnUiThread(() -> {
      try {
        Intent i = new Intent(save
            ? Intent.ACTION_CREATE_DOCUMENT
            : Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        // A null name yields no title and the generic type.
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        String type = "application/octet-stream";
        if (save) {
          // The save type follows the extension: for example, "Chibi.JPEG" lowercases to
          // "chibi.jpeg" and gives image/jpeg, while unknown endings keep octet-stream.
          if (lower.endsWith(".png")) type = "image/png";
          else if (lower.endsWith(".psd")) type = "image/vnd.adobe.photoshop";
          else if (lower.endsWith(".svg")) type = "image/svg+xml";
          else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) type = "image/jpeg";
          else if (lower.endsWith(".txt")) type = "text/plain";
        } else type = "*/*";

        i.setType(type);
        if (save) i.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(i, save ? SAVE_DOCUMENT : OPEN_DOCUMENT);
      } catch (Exception e) {
        reply(null, e.getMessage());
      }
    });
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != OPEN_DOCUMENT && request != SAVE_DOCUMENT) return;

    // A cancelled pick, or one without a URI, replies with both fields empty.
    if (result != RESULT_OK || data == null || data.getData() == null) {
      reply(null, null);
      return;
    }

    Uri uri = data.getData();
    if (request == SAVE_DOCUMENT) {
      // Nothing is written here; the caller receives only the content URI string, not a file path.
      reply(uri.toString(), null);
      return;
    }

    // Copy the opened document into a fresh cache folder, at most 32 MiB.
    new Thread(() -> {
      File out = null;
      try {
        String original = "import.bin";
        try (Cursor c = getContentResolver().query(
            uri,
            new String[]{OpenableColumns.DISPLAY_NAME},
            null,
            null,
            null)) {
          if (c != null && c.moveToFirst()) original = c.getString(0);
        }
        if (original == null) original = "import.bin";
        // Separators and reserved characters become underscores, so "a/b:c.png" becomes
        // "a_b_c.png" and the name stays inside the folder.
        original = original.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (original.equals(".") || original.equals("..") || original.isEmpty())
          original = "import.bin";

        // Each import gets its own random subfolder, so files with the same name never collide.
        File directory = new File(
            getCacheDir(), "GalsaTraImport/" + UUID.randomUUID());
        if (!directory.mkdirs())
          throw new IOException("Не удалось создать временную папку");
        out = new File(directory, original);
        long limit = 32L * 1024L * 1024L;
        long copied = 0;
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream sink = new FileOutputStream(out)) {
          if (in == null) throw new IOException("Файл недоступен");
          byte[] buffer = new byte[65536];
          int n;
          // Bytes are counted before each write, so a file of exactly 33554432 bytes passes and
          // the first byte beyond that fails.
          while ((n = in.read(buffer)) >= 0) {
            copied += n;
            if (copied > limit)
              throw new IOException("Файл больше 32 МБ");
            sink.write(buffer, 0, n);
          }
        }
        reply(out.getAbsolutePath(), null);
      } catch (Exception e) {
        // Only the partial file is removed; its folder remains.
        if (out != null) out.delete();
        reply(null, e.getMessage());
      }
    }, "GalsaTraImport").start();
  }

  private void reply(String path, String error) {
    try {
      JSONObject o = new JSONObject();
      // Absent values become empty strings, so a non-empty path marks success.
      o.put("path", path == null ? "" : path);
      o.put("error", error == null ? "" : error);
      UnityPlayer.UnitySendMessage("GalsaTraFiles", "OnDocument", o.toString());
    } catch (Exception e) {
      Log.e("GalsaTra", "Document callback failed", e);
    }
  }
}
