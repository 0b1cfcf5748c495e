/*
 * Robolectric tests drive GalsaTraActivity's document picker round trip. Each test calls
 * pickChibiDocument, takes the intent the activity started for a result, and feeds a result back
 * through the shadow. It then reads the reply the activity posts to UnityPlayer's message list.
 * The open helper registers a fake cursor and input stream under a content URI, so the activity
 * can read a display name and bytes, and it parses the JSON reply with its path and error fields.
 */
package com.galsatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GalsaTraActivityTest {
  /**
   * JUnit makes a new test instance for each test method, so each test gets its own set-up
   * activity.
   */
  private final GalsaTraActivity activity =
      Robolectric.buildActivity(GalsaTraActivity.class).setup().get();

  private IntentForResult pick(boolean save, String name) {
    activity.pickChibiDocument(save, name);
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /**
   * Clears old messages first, so a reply left by an earlier call is never returned here.
   */
  private String answer(IntentForResult picked, int result, Intent data) throws Exception {
    UnityPlayer.messages.clear();
    shadowOf(activity).receiveResult(picked.intent, result, data);
    // Polls up to 1000 times at 10 ms (about 10 s), since the reply may arrive from another
    // thread; if none comes, remove(0) throws IndexOutOfBoundsException.
    for (int i = 0; i < 1000 && UnityPlayer.messages.isEmpty(); i++) Thread.sleep(10);
    return UnityPlayer.messages.remove(0);
  }

  private JSONObject open(String name, byte[] content) throws Exception {
    Uri uri = Uri.parse("content://docs/" + content.length);
    shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
      // Every column answers with the given name, so any display-name lookup on this cursor
      // returns it.
      @Override public boolean moveToFirst() { return true; }
      @Override public String getString(int column) { return name; }
      @Override public void close() {}
    });
    shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
    // -1 is Activity.RESULT_OK and false asks for an open picker.
    String reply = answer(pick(false, null), -1, new Intent().setData(uri));
    // Replies look like "GalsaTraFiles.OnDocument: {...}", so cutting at the first brace leaves
    // only the JSON.
    return new JSONObject(reply.substring(reply.indexOf('{')));
  }

  @Test
  public void openCopiesTheDocumentIntoTheCache() throws Exception {
    JSONObject reply = open("chibi.psd", "layers".getBytes());
    File file = new File(reply.getString("path"));
    assertEquals("", reply.get("error"));
    assertEquals("chibi.psd", file.getName());
    // Two getParentFile calls, because each import lands in its own subfolder of GalsaTraImport.
    assertEquals(new File(activity.getCacheDir(), "GalsaTraImport"), file.getParentFile().getParentFile());
    assertEquals("layers", new String(Files.readAllBytes(file.toPath())));
  }

  @Test
  public void saveRepliesWithTheContentUri() throws Exception {
    IntentForResult picked = pick(true, "Chibi.PNG");
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picked.intent.getAction());
    assertEquals("Chibi.PNG", picked.intent.getStringExtra(Intent.EXTRA_TITLE));
    // org.json escapes each slash as \/, hence the escaped URI.
    assertEquals("GalsaTraFiles.OnDocument: {\"path\":\"content:\\/\\/docs\\/7\",\"error\":\"\"}",
        answer(picked, -1, new Intent().setData(Uri.parse("content://docs/7"))));
  }

  @Test
  public void cancelRepliesEmptyAndOtherRequestsNothing() throws Exception {
    String empty = "GalsaTraFiles.OnDocument: {\"path\":\"\",\"error\":\"\"}";
    assertEquals(empty, answer(pick(false, null), 0, null));
    // RESULT_OK with no data URI is expected to reply with an empty path, just like a cancel.
    assertEquals(empty, answer(pick(true, "a.txt"), -1, new Intent()));
    // A result under request code 1 is expected to produce no message at all.
    activity.onActivityResult(1, -1, new Intent().setData(Uri.parse("content://docs/1")));
    assertTrue(UnityPlayer.messages.isEmpty());
  }

  @Test
  public void displayNamesAreMadeSafe() throws Exception {
    String[] names = {"a\\b/c:d*e?f\"g<h>i|j", "..", "", null};
    // Each reserved character becomes an underscore, while "..", empty and null names all fall
    // back to import.bin.
    String[] safe = {"a_b_c_d_e_f_g_h_i_j", "import.bin", "import.bin", "import.bin"};
    for (int i = 0; i < names.length; i++)
      assertEquals(safe[i], new File(open(names[i], new byte[1]).getString("path")).getName());
  }

  @Test
  public void importsAreLimitedTo32MiB() throws Exception {
    // 32 * 1024 * 1024 = 33,554,432 bytes; exactly that many must copy whole, and one byte more
    // must fail.
    int limit = 32 * 1024 * 1024;
    assertEquals(limit, new File(open("full", new byte[limit]).getString("path")).length());
    assertEquals("{\"path\":\"\",\"error\":\"Файл больше 32 МБ\"}", open("big", new byte[limit + 1]).toString());
    // Checks that a rejected import leaves no partial file in any import folder.
    for (File folder : new File(activity.getCacheDir(), "GalsaTraImport").listFiles())
      assertFalse(new File(folder, "big").exists());
  }

  @Test
  public void openAndSaveTypes() {
    Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
    assertTrue(open.setType("*/*").filterEquals(pick(false, "a.png").intent));
    // Only the last extension counts, case-insensitively, so a.png.bin maps to octet-stream, and
    // so does a null name.
    String[][] types = {{"a.psd", "image/vnd.adobe.photoshop"}, {"a.svg", "image/svg+xml"},
        {"a.JPEG", "image/jpeg"}, {"a.txt", "text/plain"},
        {"a.png.bin", "application/octet-stream"}, {null, "application/octet-stream"}};
    for (String[] type : types) assertEquals(type[1], pick(true, type[0]).intent.getType());
  }
}
