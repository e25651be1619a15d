// Working replacement for EasyHttp (com.hjq.http): builds an OkHttp call and delivers its result.
package com.hjq.http.request;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.hjq.http.EasyConfig;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.exception.HttpException;
import com.hjq.http.listener.OnHttpListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The call runs on an OkHttp thread; onStart, onSucceed/onFail and onEnd reach the listener on the
 * main thread, and not at all once the owner is DESTROYED. The configured IRequestHandler turns the
 * reply into the listener's type.
 */
public abstract class BaseRequest<R extends BaseRequest<R>> {
    private final LifecycleOwner owner;
    private String api = "";
    IRequestApi requestApi;

    BaseRequest(LifecycleOwner owner) {
        this.owner = owner;
    }

    /** A path joined to the server, or an absolute URL. */
    public R api(String api) {
        this.api = api;
        requestApi = null;
        return self();
    }

    /** Its path, and its fields when no body is given. */
    public R api(IRequestApi requestApi) {
        // Only the path is read here, and PostRequest reads the fields later, for a FORM object
        // alone, while the library also sends the fields of other requests, such as the query of a
        // GET.
        this.requestApi = requestApi;
        this.api = requestApi.getApi();
        return self();
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    /** Sets the method, the body and any query of this kind of request. */
    abstract void build(Request.Builder builder, HttpUrl url);

    @SuppressWarnings("unchecked")
    public void request(OnHttpListener<?> listener) {
        OnHttpListener<Object> target = (OnHttpListener<Object>) listener;
        EasyConfig config = EasyConfig.getInstance();
        Type type = resultType(listener.getClass(), new HashMap<>());
        Request.Builder builder = new Request.Builder();
        for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        String url = url(config.getServer());
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Exception e = failure(new HttpException("Bad URL: " + url));
            deliver(() -> target.onFail(e));
            return;
        }
        build(builder, httpUrl);
        Call call = config.getClient().newCall(builder.build());
        deliver(() -> target.onStart(call));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                fail(target, call, new HttpException(e.getMessage(), e));
            }

            @Override
            public void onResponse(Call c, Response response) {
                Object result;
                try (Response r = response) {
                    result = config.getHandler().requestSucceed(r, type);
                } catch (Exception e) {
                    fail(target, call, e);
                    return;
                }
                deliver(() -> {
                    target.onSucceed(result);
                    target.onEnd(call);
                });
            }
        });
    }

    private String url(String server) {
        if (api.startsWith("http://") || api.startsWith("https://")) {
            return api;
        }
        if (server.endsWith("/") && api.startsWith("/")) {
            return server + api.substring(1);
        }
        return server + api;
    }

    private static Exception failure(Exception e) {
        return EasyConfig.getInstance().getHandler().requestFail(e);
    }

    private void fail(OnHttpListener<Object> target, Call call, Exception e) {
        Exception x = failure(e);
        deliver(() -> {
            target.onFail(x);
            target.onEnd(call);
        });
    }

    private void deliver(Runnable r) {
        Runnable guarded = () -> {
            // A destroyed owner only silences the callbacks here, and the call still runs to its
            // end, while the library cancels an owner's calls once the owner is destroyed.
            if (owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                r.run();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            guarded.run();
        } else {
            new Handler(Looper.getMainLooper()).post(guarded);
        }
    }

    /** The T of OnHttpListener<T> as bound somewhere in the type's hierarchy; Object when unbound. */
    private static Type resultType(Type type, Map<TypeVariable<?>, Type> vars) {
        Class<?> raw;
        Type[] args = new Type[0];
        if (type instanceof ParameterizedType) {
            raw = (Class<?>) ((ParameterizedType) type).getRawType();
            args = ((ParameterizedType) type).getActualTypeArguments();
        } else if (type instanceof Class) {
            raw = (Class<?>) type;
        } else {
            return null;
        }
        if (!OnHttpListener.class.isAssignableFrom(raw)) {
            return null;
        }
        TypeVariable<?>[] params = raw.getTypeParameters();
        Map<TypeVariable<?>, Type> own = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            own.put(params[i], vars.getOrDefault(args[i], args[i]));
        }
        if (raw == OnHttpListener.class) {
            Type t = own.get(params[0]);
            return t == null || t instanceof TypeVariable ? Object.class : t;
        }
        List<Type> supers = new ArrayList<>(Arrays.asList(raw.getGenericInterfaces()));
        if (raw.getGenericSuperclass() != null) {
            supers.add(raw.getGenericSuperclass());
        }
        for (Type s : supers) {
            Type t = resultType(s, own);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Each non-null instance field of the request object, superclasses included. */
    static void fields(Object o, BiConsumer<String, Object> action) {
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                try {
                    Object value = f.get(o);
                    if (value != null) {
                        action.accept(f.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
