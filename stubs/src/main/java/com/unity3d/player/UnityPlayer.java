// Stand-in for Unity's UnityPlayer: Unity is not rebuilt here. It prints each call on one line,
// where a Unity game would call the named method on the named game object.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
