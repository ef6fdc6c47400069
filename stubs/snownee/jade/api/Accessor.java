// Stand-in for Jade's Accessor (not the real class): what the tooltip is about (block or entity).
package snownee.jade.api;

public interface Accessor<T> {
}
