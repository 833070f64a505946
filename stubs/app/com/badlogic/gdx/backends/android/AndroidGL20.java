/*
 * Stand-in for libGDX's com.badlogic.gdx.backends.android.AndroidGL20 (gdx-backend-android, which
 * cannot start under Robolectric: no EGL, so no GL context). The headless backend sets no GL at
 * all, but SpriteBatch, SpriteCache, ShaderProgram and Texture need one to be created and used.
 * This GL draws nothing: it hands out object names, reports shaders as compiled and programs as
 * linked (with no active attributes or uniforms, so uniform locations are looked up by name), and
 * ignores every other call.
 */
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

final class AndroidGL20 {
    private AndroidGL20() {
    }

    static GL20 create() {
        final AtomicInteger names = new AtomicInteger();
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "glCreateShader":
                case "glCreateProgram":
                case "glGenBuffer":
                case "glGenTexture":
                case "glGenFramebuffer":
                case "glGenRenderbuffer":
                case "glGetUniformLocation":
                    return names.incrementAndGet();
                case "glGetAttribLocation":
                    return -1;
                case "glCheckFramebufferStatus":
                    return GL20.GL_FRAMEBUFFER_COMPLETE;
                case "glGetShaderiv":
                case "glGetProgramiv": {
                    int pname = (Integer) args[1];
                    boolean ok = pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS;
                    ((IntBuffer) args[2]).put(0, ok ? GL20.GL_TRUE : 0);
                    return null;
                }
                case "glGetString":
                case "glGetShaderInfoLog":
                case "glGetProgramInfoLog":
                    return "";
                case "toString":
                    return "AndroidGL20 (draws nothing)";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
            }
            Class<?> type = method.getReturnType();
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == float.class) return 0f;
            return null;
        });
    }
}
