/*
 * Static helpers that each perform a single Android framework call, either constructing an object
 * or setting a field, and hold no state, so they can be called in any order.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class ApiModelHelper {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int channelImportance) {
        return new NotificationChannel(channelId, channelName, channelImportance);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        // The array reference itself is stored, so later writes into mimeTypes also show through
        // editorInfo.
        editorInfo.contentMimeTypes = mimeTypes;
    }
}
