/*
 * Stand-in for Unity's UnityPlayer (com.unity3d.player), the engine's view, which can't be had
 * here. It is the view the host activity shows, keeps the activity Unity runs in, and takes the
 * messages Java sends to the C# side: UnitySendMessage prints each one and keeps it in MESSAGES,
 * so a run can read what reached Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {

    /** One message sent to a C# method of a GameObject. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    /** The activity the player runs in, as Unity's Java plug-ins read it. */
    public static Activity currentActivity;

    /** Every message that reached Unity, in order. */
    public static final List<Message> MESSAGES = new CopyOnWriteArrayList<>();

    private boolean mQuit;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /**
     * Unlike Unity, where the engine runs the named method on the named GameObject, this stub
     * delivers the message nowhere; only the record and the printed line remain.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Message sent = new Message(gameObject, method, message);
        MESSAGES.add(sent);
        System.out.println("UnitySendMessage " + sent);
    }

    /** Stops the player once; later calls do nothing. */
    public void quit() {
        if (mQuit) {
            return;
        }
        mQuit = true;
        removeAllViews();
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }
}
