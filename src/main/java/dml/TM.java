/*
 * Loads a Tag Manager container for the current Unity activity and reads typed values from it.
 * openContainer starts the load and wraps the pending result, so it must be called before any
 * getter. The first getter call blocks until the load finishes and caches the holder, which all
 * later getters reuse. Each getter returns the container's value whenever a container is present,
 * and the caller's default only when it is not.
 */
package dml;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.unity3d.player.UnityPlayer;

/**
 * Helper class for Google Tag Manager Service
 */
public class TM {
    static final String TAG = "dml.tm";
    /**
     * Set only through the constructor; openContainer passes it only when non-null.
     */
    PendingResult<ContainerHolder> pending;
    /**
     * Null until the first getter awaits the pending result; shared by all four getters after
     * that.
     */
    ContainerHolder holder;

    TM(PendingResult<ContainerHolder> pending) {
        this.pending = pending;
    }

    /**
     * Open Tag Manager Container
     * @param container_id container id
     * @return TM instance
     */
    static public TM openContainer(String container_id) {
        Activity activity = UnityPlayer.currentActivity;
        TagManager tm = TagManager.getInstance(activity);
        // getIdentifier returns 0 when no raw resource named tm exists in the app package.
        int resId = activity.getResources().getIdentifier("tm", "raw", activity.getPackageName());
        // The load still goes ahead with id 0, so only the bundled fallback is missing.
        if (resId == 0) Log.w(TAG, "no default container (res/raw/tm) found");
        // Prefers a saved or fetched container over the bundled default resource.
        PendingResult<ContainerHolder> pending = tm.loadContainerPreferNonDefault(container_id, resId);
        // A null pending result yields a null TM rather than a wrapper.
        return (pending != null) ? new TM(pending) : null;
    }

    /** Get String value */
    public String getString(String key, String default_ret) {
        if (pending != null) {
            // await blocks the calling thread until loading completes, so only the first call on
            // an instance waits.
            if (holder == null) holder = pending.await();
            Container c = holder.getContainer();
            // Once a container exists its value replaces the default, so the default does not
            // cover a key that is absent from the container.
            if (c != null) default_ret = c.getString(key);
        }
        return default_ret;
    }

    /** Get Boolean value */
    public boolean getBoolean(String key, boolean default_ret) {
        if (pending != null) {
            if (holder == null) holder = pending.await();
            Container c = holder.getContainer();
            if (c != null) default_ret = c.getBoolean(key);
        }
        return default_ret;
    }

    /** Get Long value */
    public long getLong(String key, long default_ret) {
        if (pending != null) {
            if (holder == null) holder = pending.await();
            Container c = holder.getContainer();
            if (c != null) default_ret = c.getLong(key);
        }
        return default_ret;
    }

    /** Get Double value */
    public double getDouble(String key, double default_ret) {
        if (pending != null) {
            if (holder == null) holder = pending.await();
            Container c = holder.getContainer();
            if (c != null) default_ret = c.getDouble(key);
        }
        return default_ret;
    }

}
