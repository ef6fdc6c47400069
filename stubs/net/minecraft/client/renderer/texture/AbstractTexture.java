// Stand-in for Minecraft's AbstractTexture (not the real class): a texture with a GPU id. Ids
// are handed out in order; binding, filtering and releasing do nothing on a GPU here.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public int getId() {
        if (id == -1) id = NEXT_ID.getAndIncrement();
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    public void bind() {
    }

    @Override
    public void close() {
    }
}
