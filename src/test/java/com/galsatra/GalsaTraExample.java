/*
 * Runs one open and one save round trip by hand, printing each intent and reply. The file to open
 * comes from the open system property and the save title from the save property.
 */
package com.galsatra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start, run as mvn -q test -Dtest=GalsaTraExample -Dopen=FILE -Dsave=NAME: under Robolectric
// it plays the game scripts' and the system picker's parts.
@RunWith(RobolectricTestRunner.class)
public class GalsaTraExample {
  @Test
  public void run() throws Exception {
    GalsaTraActivity activity = Robolectric.buildActivity(GalsaTraActivity.class).setup().get();

    activity.pickChibiDocument(false, null);
    Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
    System.out.println(open);
    Uri file = Uri.fromFile(new File(System.getProperty("open")));
    shadowOf(activity).receiveResult(open, -1, new Intent().setData(file));
    while (UnityPlayer.messages.isEmpty()) Thread.sleep(10);
    System.out.println(UnityPlayer.messages.remove(0));

    String name = System.getProperty("save");
    activity.pickChibiDocument(true, name);
    Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
    System.out.println(save.getType() + " titled " + save.getStringExtra(Intent.EXTRA_TITLE));
    // The created URI embeds the encoded title, so the printed reply shows which name was saved.
    Uri created = Uri.parse("content://documents/" + Uri.encode(name));
    shadowOf(activity).receiveResult(save, -1, new Intent().setData(created));
    // There is no polling here, so the save reply must already be posted when receiveResult
    // returns, or remove(0) throws.
    System.out.println(UnityPlayer.messages.remove(0));
  }
}
