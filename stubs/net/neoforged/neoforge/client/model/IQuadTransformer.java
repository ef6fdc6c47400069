// Stand-in for NeoForge's IQuadTransformer (not the real class): the layout of a baked quad's
// vertex data (ints per vertex, and the offset of each element in a vertex).
package net.neoforged.neoforge.client.model;

/**
 * Only the vertex layout offsets live here, where NeoForge's interface also declares
 * processInPlace and other transform methods.
 */
public interface IQuadTransformer {
    int STRIDE = 8;
    int POSITION = 0;
    int COLOR = 3;
    int UV0 = 4;
    int UV2 = 6;
    int NORMAL = 7;
}
