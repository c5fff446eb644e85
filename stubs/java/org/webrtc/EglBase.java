// Stand-in for WebRTC's EglBase: no EGL on this JVM; the base only hands out a context object that
// renderers take as their shared context.
package org.webrtc;

public interface EglBase {
    int[] CONFIG_PLAIN = {};

    interface Context {
    }

    static EglBase create() {
        return new EglBase() {
            private final Context context = new Context() {
            };
            private volatile boolean released;

            @Override
            public Context getEglBaseContext() {
                if (released) {
                    throw new IllegalStateException("EglBase has been released");
                }
                return context;
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
