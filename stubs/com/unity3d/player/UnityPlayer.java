// Stand-in for the Unity engine's UnityPlayer, which hands each message to a game object's method:
// this keeps each one, as "gameObject.method: message".
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
  public static final List<String> messages = new CopyOnWriteArrayList<>();

  public static void UnitySendMessage(String gameObject, String method, String message) {
    messages.add(gameObject + "." + method + ": " + message);
  }
}
