/*
 * Writes a mesh as Wavefront OBJ text by acting as the vertex buffer that the mesh writes into;
 * every nine floats make one vertex of position, normal and color. Each vertex may open a group
 * from the mesh labels and a material from its color, then writes v and vn lines. After every
 * third vertex it writes a face, and the material names it collects feed buildMaterials. The GPU
 * buffer methods do nothing.
 */
package com.ml.planik.view.render;

import com.ml.planik.GeometryUtils;
import com.ml.planik.platform.Platform.VertexBuffer;

import java.util.HashSet;
import java.util.Set;

/**
 * Exports a scene as Wavefront Object model.
 */
public class ObjExporter implements VertexBuffer {
    private final StringBuilder out = new StringBuilder();
    /**
     * Color names used by non-glass faces, kept in a set, so each gets one material entry, in no
     * fixed order.
     */
    private final Set<String> materials = new HashSet<>();
    /**
     * The vertex in progress: slots 0-2 hold position, 3-5 the normal, and 6-8 color channels from
     * 0 to 1.
     */
    private float[] vertices = new float[9];
    private int faceIndex;
    private String currentGroup = null;
    private int groupIndex;
    private SceneBuilder.Mesh model;
    private int vertexCount;
    private String currentMaterial = null;
    private boolean glassPass;

    /**
     * Names filename.mtl as the material library, whose text is what buildMaterials returns.
     */
    public ObjExporter(String filename) {
        out.append("mtllib ");
        out.append(filename);
        out.append(".mtl\n");
    }

    private static void appendMaterial(StringBuilder builder, String name, String surfaceName, boolean isGlass) {
        builder.append("newmtl ");
        builder.append(surfaceName);
        builder.append("\n");
        int rgb = GeometryUtils.parseHexOr(name, 0);
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        builder.append("Ka ");
        builder.append(r);
        builder.append(" ");
        builder.append(g);
        builder.append(" ");
        builder.append(b);
        builder.append("\n");
        builder.append("Kd ");
        builder.append(r);
        builder.append(" ");
        builder.append(g);
        builder.append(" ");
        builder.append(b);
        builder.append("\n");
        // Glass gets a specular tint, 0.1 opacity and illumination model 4; other colors are
        // opaque, matte and use model 2.
        builder.append(isGlass ? "Ks 0.7 0.7 0.8\n" : "Ks 0.0 0.0 0.0\n");
        builder.append("d ");
        builder.append(isGlass ? "0.1" : "1.0");
        builder.append("\n");
        builder.append("Tr ");
        builder.append(isGlass ? "0.9" : "0.0");
        builder.append("\n");
        builder.append("Ns 10.0\n");
        builder.append("illum ");
        builder.append(isGlass ? 4 : 2);
        builder.append("\n");
    }

    /**
     * Each channel is scaled by 255, truncated and packed as 24-bit RGB, so (1, 0.5, 0) becomes
     * 0xFF7F00.
     */
    private String colorName() {
        return GeometryUtils.toHex(
                (((int) (255 * vertices[6]) & 0xff) << 16)
                        | (((int) (255 * vertices[7]) & 0xff) << 8)
                        | ((int) (255 * vertices[8]) & 0xff));
    }

    @Override
    public void put(float value) {
        vertices[faceIndex++] = value;
        vertexCount++;
        if (faceIndex == 9) {
            faceIndex = 0;
            int nextLabelStart = -1;
            if (groupIndex < model.labels.size()) {
                nextLabelStart = model.labelStarts.get(groupIndex);
            }
            // vertexCount is a multiple of 9 here, so the first vertex is tested against 0 and the
            // second against 3.
            if (nextLabelStart == (vertexCount - 9) / 3) {
                String nextLabel = model.labels.get(groupIndex++);
                // A label equal to the current group writes no new g line, and currentGroup
                // carries over between exported meshes.
                if (!nextLabel.equals(currentGroup)) {
                    out.append("g ");
                    out.append(nextLabel);
                    out.append("\n");
                    currentGroup = nextLabel;
                }
            }
            String colorName = colorName();
            // During a glass pass no usemtl is written, so every face keeps the glass material
            // that export set.
            if (!glassPass && !colorName.equals(currentMaterial)) {
                materials.add(colorName);
                out.append("usemtl ");
                out.append(colorName);
                out.append("\n");
                currentMaterial = colorName;
            }
            out.append("v ");
            out.append(vertices[0]);
            out.append(" ");
            out.append(vertices[1]);
            out.append(" ");
            out.append(vertices[2]);
            out.append("\n");
            out.append("vn ");
            out.append(vertices[3]);
            out.append(" ");
            out.append(vertices[4]);
            out.append(" ");
            out.append(vertices[5]);
            out.append("\n");
            // 27 floats make three vertices; the face uses negative indices that count back from
            // the last v and vn written.
            if (vertexCount > 0 && vertexCount % (3 * 9) == 0) {
                out.append("f -3//-3 -2//-2 -1//-1\n");
            }
        }
    }

    @Override
    public void upload() {
        // No-op
    }

    @Override
    public void uploadSub(int offset) {
        // No-op
    }

    @Override
    public void setPosition(int pos) {
        // No-op
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public void setLimit(int lim) {
        // No-op
    }

    @Override
    public void setAttribPointer(int attributeLocation, int size, int spread) {
        // No-op
    }

    void export(SceneBuilder.Mesh mesh, boolean glass) {
        if (mesh.vertexCount() == 0) {
            return;
        }
        if (glass) {
            out.append("usemtl glass\n");
            currentMaterial = "glass";
        }
        model = mesh;
        glassPass = glass;
        // Counters restart for each mesh, so label starts and faces count from that mesh's first
        // vertex.
        faceIndex = groupIndex = vertexCount = 0;
        mesh.write(this, null);
    }

    public String getOutput() {
        return out.toString();
    }

    public String buildMaterials() {
        StringBuilder builder = new StringBuilder();
        // The glass entry is always written first, whether or not any glass mesh was exported.
        appendMaterial(builder, "eeeeff", "glass", true);
        for (String name : materials) {
            appendMaterial(builder, name, name, false);
        }
        return builder.toString();
    }
}
