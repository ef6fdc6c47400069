// Stand-in for Jade's ITooltipRenderer (not the real class): the tooltip box being drawn.
package snownee.jade.api;

public interface ITooltipRenderer {
}
