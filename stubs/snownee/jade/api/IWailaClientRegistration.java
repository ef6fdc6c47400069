// Stand-in for Jade's IWailaClientRegistration (not the real class): where a plugin hooks the tooltip rendering.
package snownee.jade.api;

import snownee.jade.api.callback.JadeAfterRenderCallback;
import snownee.jade.api.callback.JadeBeforeRenderCallback;

public interface IWailaClientRegistration {
    void addBeforeRenderCallback(JadeBeforeRenderCallback callback);

    void addAfterRenderCallback(JadeAfterRenderCallback callback);
}
