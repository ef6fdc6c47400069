// Stand-in for Minecraft's ModelPart (not the real class): one bone of an entity model: its pose
// (offset in model pixels, rotation in radians, scale), its boxes and its named children. Boxes
// are written out as quads (six faces, box-unwrapped UVs) to whatever VertexConsumer is given.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    /** Moves the pose to this part's pivot and turns it by the part's rotation and scale. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(pose.last(), consumer, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, color);
        pose.popPose();
    }

    /** Walks this part and its children, giving each box with its pose, path ("" then "/name"...) and index. */
    public void visit(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(last, path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(pose, visitor, prefix + name));
        pose.popPose();
    }

    /** Receives each box of a part tree. */
    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box of a part: corners in model pixels, and its place on the texture. */
    public static final class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        private final float[][] faces;

        public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            minX = x;
            minY = y;
            minZ = z;
            maxX = x + w;
            maxY = y + h;
            maxZ = z + d;
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            // A mirrored box only swaps its x bounds here; the game also reverses each face's
            // corner order and negates the x of its normal.
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            float u = texU, v = texV;
            float su = 1.0F / texWidth, sv = 1.0F / texHeight;
            // Each face: normal, four corners (x, y, z) and its texture rectangle (u0, v0, u1, v1).
            faces = new float[][] {
                face(0, -1, 0, x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0, u + d, v, u + d + w, v + d, su, sv),
                face(0, 1, 0, x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1, u + d + w, v + d, u + d + w + w, v, su, sv),
                face(-1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u, v + d, u + d, v + d + h, su, sv),
                face(0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u + d, v + d, u + d + w, v + d + h, su, sv),
                face(1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u + d + w, v + d, u + d + w + d, v + d + h, su, sv),
                face(0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u + d + w + d, v + d, u + d + w + d + w, v + d + h, su, sv),
            };
        }

        private static float[] face(float nx, float ny, float nz,
                                    float ax, float ay, float az, float bx, float by, float bz,
                                    float cx, float cy, float cz, float ex, float ey, float ez,
                                    float u0, float v0, float u1, float v1, float su, float sv) {
            return new float[] {nx, ny, nz, ax, ay, az, bx, by, bz, cx, cy, cz, ex, ey, ez,
                    u1 * su, v0 * sv, u0 * su, v1 * sv};
        }

        /** Writes the six faces as quads, placed by the pose (positions in blocks: pixels / 16). */
        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Matrix4f m = pose.pose();
            Matrix3f nm = pose.normal();
            Vector3f n = new Vector3f();
            Vector3f p = new Vector3f();
            for (float[] f : faces) {
                nm.transform(f[0], f[1], f[2], n);
                float uA = f[15], vA = f[16], uB = f[17], vB = f[18];
                float[][] uv = {{uA, vB}, {uB, vB}, {uB, vA}, {uA, vA}};
                for (int k = 0; k < 4; k++) {
                    m.transformPosition(f[3 + k * 3] / 16.0F, f[4 + k * 3] / 16.0F, f[5 + k * 3] / 16.0F, p);
                    consumer.addVertex(p.x(), p.y(), p.z(), color, uv[k][0], uv[k][1], overlay, light, n.x(), n.y(), n.z());
                }
            }
        }
    }
}
