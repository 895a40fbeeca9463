/*
 * Takes the place of the system's media session service inside the process, so MediaSession and
 * MediaController talk to each other under Robolectric. install swaps MediaSessionManager's
 * service field for a proxy whose createSession builds a Session; every other call to it returns
 * null or a primitive zero. Each Session owns an ISession proxy, which the app's MediaSession
 * drives, and an ISessionController proxy, which its controllers call. What the session sets is
 * stored under the matching controller getter's name and sent on to every registered controller
 * callback. Controller commands that are not getters go through forward to the session's
 * ISessionCallback, with the caller's pid and uid added. Each proxy is attached to its own local
 * Binder, so binder lookups return the proxy itself.
 */
package it.obvara.android.rmc.host;

import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process stand-in for the system's media session service. Robolectric gives every MediaSession a do-nothing
 * ISession/ISessionController, so transport controls never reach MediaSessionCompat.Callback and controllers never
 * see metadata. This routes controller commands X(pkg, args) to the session's ISessionCallback.onX(pkg, pid, uid,
 * args), keeps what the session sets for the controller's getters and tells the controllers' callbacks. Install it
 * before the first MediaSession is created, with the real MediaController (ShadowPassThroughMediaController).
 * Not handled: the queue and volume.
 */
public final class FakeMediaSessionService {
    private FakeMediaSessionService() {}

    public static void install(Context context) {
        // ShadowMediaSessionManager puts its own deep proxy in mService; a binder registered with
        // ShadowServiceManager is not used, so the field is replaced.
        MediaSessionManager msm = context.getSystemService(MediaSessionManager.class);
        // createSession receives the package, the session callback and the tag, in that order; the
        // ISession of the new Session is what the caller gets back.
        ReflectionHelpers.setField(msm, "mService", proxy(ISessionManager.class, (m, a) ->
                m.getName().equals("createSession")
                        ? new Session((String) a[0], (ISessionCallback) a[1], (String) a[2]).session : null));
    }

    /**
     * One per created session. It holds the controller callbacks, the last values set and the two
     * proxies.
     */
    private static final class Session {
        final String pkg, tag;
        final ISessionCallback callback;
        /**
         * A copy-on-write list lets tell iterate while a callback registers or unregisters
         * another.
         */
        final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        /**
         * A ConcurrentHashMap rejects null values, which is why put removes a key instead of
         * storing null.
         */
        final Map<String, Object> state = new ConcurrentHashMap<>();   // controller getter name -> value
        /**
         * The method references bind this, and callback is read only when a call arrives, so
         * assigning it in the constructor after these initializers is in time.
         */
        final ISessionController controller = proxy(ISessionController.class, this::onController);
        final ISession session = proxy(ISession.class, this::onSession);

        Session(String pkg, ISessionCallback callback, String tag) { this.pkg = pkg; this.callback = callback; this.tag = tag; }

        private Object onSession(Method m, Object[] a) throws Exception {
            switch (m.getName()) {
                // Returns the same controller each time, so every MediaController of this session
                // shares its listeners and state.
                case "getController": return controller;
                case "setMetadata": put("getMetadata", a[0]); tell("onMetadataChanged", a[0]); break;
                case "setPlaybackState": put("getPlaybackState", a[0]); tell("onPlaybackStateChanged", a[0]); break;
                case "setExtras": put("getExtras", a[0]); tell("onExtrasChanged", a[0]); break;
                case "setQueueTitle": put("getQueueTitle", a[0]); tell("onQueueTitleChanged", a[0]); break;
                // The int argument is widened to a Long, because a proxy that returned an Integer
                // for a long-typed getter would fail on unboxing.
                case "setFlags": put("getFlags", (long) (Integer) a[0]); break;
                case "setRatingType": put("getRatingType", a[0]); break;
                case "setLaunchPendingIntent": put("getLaunchPendingIntent", a[0]); break;
                case "sendEvent": tell("onEvent", a[0], a[1]); break;
                // Listeners are told that the session is gone but are not removed.
                case "destroySession": tell("onSessionDestroyed"); break;
                default: break;
            }
            return null;
        }

        private Object onController(Method m, Object[] a) throws Exception {
            String name = m.getName();
            switch (name) {
                // registerCallback carries the callback as its second argument, while
                // unregisterCallback carries it as its first.
                case "registerCallback": listeners.add((ISessionControllerCallback) a[1]); return null;
                case "unregisterCallback":
                    // Callbacks are compared by their binder, since the object passed to
                    // unregister need not be the one that was registered.
                    listeners.removeIf(l -> l.asBinder() == ((IInterface) a[0]).asBinder());
                    return null;
                case "getPackageName": return pkg;
                case "getTag": return tag;
                default:
                    // A getter set earlier returns its stored value; one never set returns null,
                    // which the proxy turns into zero or false for primitive types. Any other name
                    // is a command for the session.
                    return name.startsWith("get") ? state.get(name) : forward(callback, m, a);
            }
        }

        private void put(String getter, Object value) {
            if (value == null) state.remove(getter); else state.put(getter, value);
        }

        /**
         * Every method of that name on the callback interface is invoked on every listener with
         * the same arguments.
         */
        private void tell(String method, Object... args) throws Exception {
            for (Method t : ISessionControllerCallback.class.getMethods()) {
                if (t.getName().equals(method)) for (ISessionControllerCallback l : listeners) t.invoke(l, args);
            }
        }
    }

    /** Controller command X(pkg, args..) -> ISessionCallback.onX(pkg, pid, uid, args..). */
    private static Object forward(ISessionCallback cb, Method m, Object[] a) throws Exception {
        // For example, a command (pkg, x) matches an onX with four parameters and is called as
        // onX(pkg, pid, uid, x); two names are mapped by hand, and every other name gets "on" plus
        // its capitalised form.
        String name = m.getName();
        int pid = Process.myPid(), uid = Process.myUid();
        if (name.equals("sendMediaButton")) {
            // A key event from the controller is wrapped in an ACTION_MEDIA_BUTTON intent, and the
            // command reports it as handled.
            cb.onMediaButtonFromController((String) a[0], pid, uid,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]));
            return true;
        }
        String target = name.equals("sendCommand") ? "onCommand"
                : name.equals("skipToQueueItem") ? "onSkipToTrack"
                : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method t : ISessionCallback.class.getMethods()) {
            // The parameter count tells overloads apart: exactly two more than the command, for
            // pid and uid.
            if (t.getName().equals(target) && t.getParameterCount() == a.length + 2) {
                Object[] args = new Object[a.length + 2];
                args[0] = a[0];
                args[1] = pid;
                args[2] = uid;
                System.arraycopy(a, 1, args, 3, a.length - 1);
                return t.invoke(cb, args);
            }
        }
        // With no matching method the command does nothing and returns null.
        return null;
    }

    interface Call { Object call(Method m, Object[] a) throws Exception; }

    /** A java.lang.reflect.Proxy for an AIDL interface, attached to a local Binder (queryLocalInterface finds it). */
    @SuppressWarnings("unchecked")
    private static <T extends IInterface> T proxy(Class<T> type, Call call) {
        Binder binder = new Binder();
        // hashCode, equals and toString are answered here by identity, so list removal and logging
        // never reach the session's handlers.
        T p = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            switch (m.getName()) {
                case "asBinder": return binder;
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == a[0];
                case "toString": return "fake " + type.getSimpleName();
                default:
                    // Java passes null for a method with no arguments, so the handler always gets
                    // an array.
                    Object r = call.call(m, a == null ? new Object[0] : a);
                    Class<?> t = m.getReturnType();
                    if (r != null || !t.isPrimitive() || t == void.class) return r;
                    // A null result cannot be unboxed into a primitive return type, so zero or
                    // false is returned instead; a primitive type not listed gets an int zero.
                    return t == boolean.class ? false : t == long.class ? 0L : t == float.class ? 0f
                            : t == double.class ? 0d : (Object) 0;
            }
        });
        // Attaching the proxy lets queryLocalInterface on the binder return it directly, so
        // callers use this object rather than a remote proxy.
        binder.attachInterface(p, type.getName());
        return p;
    }
}
