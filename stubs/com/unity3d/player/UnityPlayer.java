// Stand-in for Unity's com.unity3d.player.UnityPlayer: Unity is a whole engine and is not rebuilt here.
// It only puts each message that the plug-in sends to the game on the log (tag "Unity") and answers nothing.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String methodName, String param)
	{
		Log.i("Unity", gameObject + "." + methodName + "(" + param + ")");
	}
}
