/*
 * Stand-in for the device's cast services (the cast framework's module inside the platform's
 * services, which this host has not got) and a cast receiver on the network: a Robolectric shadow
 * of the cast framework's CastContext, which the tests' Robolectric host registers
 * (src/test/resources/robolectric.properties). The shared context gives the default receiver's route
 * selector and the cast state; the cast session starts when the user selects that selector's route in
 * the media router (the cast button's chooser) and ends when the route is unselected (stop casting).
 */
package stubs.server;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CastContext.class)
public class CastDevice {

    private static CastContext shared;
    private static int castState = CastState.NOT_CONNECTED;
    private static final List<CastStateListener> listeners = new CopyOnWriteArrayList<>();
    private static final MediaRouteSelector selector = new MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
            .build();
    /** Held here: the media router keeps its routers weakly. */
    private MediaRouter router;

    @Implementation
    protected void __constructor__(Context context, CastOptions options, List<SessionProvider> providers) {
        router = MediaRouter.getInstance(context.getApplicationContext());
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                setCastState(CastState.CONNECTED);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                setCastState(CastState.NOT_CONNECTED);
            }
        });
    }

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        if (shared == null) {
            shared = ReflectionHelpers.callConstructor(CastContext.class, ClassParameter.from(Context.class, context),
                    ClassParameter.from(CastOptions.class, null), ClassParameter.from(List.class, null));
        }
        return shared;
    }

    /** The cast button's way to the shared context. */
    @Implementation
    protected static CastContext zza(Context context) {
        return getSharedInstance(context);
    }

    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return selector;
    }

    @Implementation
    protected int getCastState() {
        return castState;
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    @Implementation
    protected void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    private static void setCastState(int state) {
        castState = state;
        for (CastStateListener listener : listeners) {
            listener.onCastStateChanged(state);
        }
    }

    @Resetter
    public static void reset() {
        shared = null;
        castState = CastState.NOT_CONNECTED;
        listeners.clear();
    }
}
