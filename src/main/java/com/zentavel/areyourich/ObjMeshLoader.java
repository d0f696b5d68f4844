/*
 * Turns a Wavefront OBJ text asset into one GL vertex buffer of interleaved positions and normals,
 * wrapped in MeshVbo for drawing. loadFromAssets reads "v", "vn" and "f" lines in one pass, splits
 * each face into a fan of triangles holding position and normal indices, can build smoothed
 * per-vertex normals, then flattens every triangle whose indices are in range into six floats per
 * vertex and uploads them. The GL calls in loadFromAssets, draw and release need a current GL
 * context, and the caller owns the buffer until release.
 */
package com.zentavel.areyourich;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 極簡 OBJ loader：多邊形面以扇形（fan）方式三角化。<br/>
 * 讀取 assets 內的 .obj。<br/>
 * 若缺少法線（vn）且未要求面法線，會用每頂點累加面法線並正規化（平滑陰影）。
 */
public final class ObjMeshLoader {
    private ObjMeshLoader() {}

    /**
     * Holds the GL buffer name, the vertex count (three per triangle), the Y range of all parsed
     * positions and a bounding radius measured from the model origin, not from the mesh centre.
     */
    public static final class MeshVbo {
        public final int vboId;
        public final int vertexCount;
        /**
         * minY and maxY cover every "v" line, including vertices that no kept triangle uses.
         */
        public final float minY;
        public final float maxY;
        public final float boundRadius;

        public MeshVbo(int vboId, int vertexCount, float minY, float maxY, float boundRadius) {
            this.vboId = vboId;
            this.vertexCount = vertexCount;
            this.minY = minY;
            this.maxY = maxY;
            this.boundRadius = boundRadius;
        }

        /**
         * Position is read at byte offset 0 and the normal at offset 12, with a 24-byte stride.
         * Attributes are disabled and the buffer unbound afterwards so later draws start from a
         * clean state.
         */
        public void draw(int aPositionLoc, int aNormalLoc) {
            if (vboId == 0 || vertexCount <= 0) return;
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
            // stride = 6 floats = 24 bytes
            GLES20.glEnableVertexAttribArray(aPositionLoc);
            GLES20.glVertexAttribPointer(aPositionLoc, 3, GLES20.GL_FLOAT, false, 6 * 4, 0);
            GLES20.glEnableVertexAttribArray(aNormalLoc);
            GLES20.glVertexAttribPointer(aNormalLoc, 3, GLES20.GL_FLOAT, false, 6 * 4, 3 * 4);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);

            GLES20.glDisableVertexAttribArray(aPositionLoc);
            GLES20.glDisableVertexAttribArray(aNormalLoc);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        public void release() {
            if (vboId != 0) {
                int[] ids = new int[]{vboId};
                GLES20.glDeleteBuffers(1, ids, 0);
            }
        }
    }

    /**
     * With preserveFaceShading false, a file without any "vn" lines gets smoothed vertex normals.
     */
    public static MeshVbo loadFromAssets(Context ctx, String assetPath) {
        return loadFromAssets(ctx, assetPath, false);
    }

    /**
     * Returns null for null arguments, any read or parse exception, a file with no positions or
     * faces, or one where no triangle has all indices in range.
     */
    public static MeshVbo loadFromAssets(Context ctx, String assetPath,
                                         boolean preserveFaceShading) {
        if (ctx == null || assetPath == null) return null;

        List<float[]> positions = new ArrayList<>(2048); // xyz
        List<float[]> normals = new ArrayList<>(2048);   // xyz
        List<int[]> tris = new ArrayList<>(2048);        // position indices
        List<int[]> normalTris = new ArrayList<>(2048);  // normal indices（-1 = 無）

        BufferedReader br = null;
        InputStream is = null;
        // The squared distance is tracked so only one square root is needed, at the end.
        float maxR2 = 0f;
        float minY = Float.MAX_VALUE;
        // Uses -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float, not the
        // most negative.
        float maxY = -Float.MAX_VALUE;
        try {
            is = ctx.getAssets().open(assetPath);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 16 * 1024);

            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.charAt(0) == '#') continue;

                // The trailing space keeps "vn" and "vt" lines out of this branch. Texture
                // coordinates are never read.
                if (line.startsWith("v ")) {
                    String[] p = line.split("\\s+");
                    if (p.length >= 4) {
                        float x = Float.parseFloat(p[1]);
                        float y = Float.parseFloat(p[2]);
                        float z = Float.parseFloat(p[3]);
                        positions.add(new float[]{x, y, z});
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                        float r2 = x * x + y * y + z * z;
                        if (r2 > maxR2) maxR2 = r2;
                    }
                    continue;
                }
                if (line.startsWith("vn ")) {
                    String[] p = line.split("\\s+");
                    if (p.length >= 4) {
                        float x = Float.parseFloat(p[1]);
                        float y = Float.parseFloat(p[2]);
                        float z = Float.parseFloat(p[3]);
                        float len = (float) Math.sqrt(x * x + y * y + z * z);
                        // Normals are unit length once stored. A near-zero normal is replaced by
                        // +Y.
                        if (len > 1e-6f) normals.add(new float[]{x / len, y / len, z / len});
                        else normals.add(new float[]{0, 1, 0});
                    }
                    continue;
                }
                if (line.startsWith("f ")) {
                    // f v1/vt1/vn1 v2/... v3/...
                    String[] p = line.split("\\s+");
                    // p[0] is "f", so at least three vertex tokens are needed.
                    if (p.length >= 4) {
                        int[] pIdx = new int[p.length - 1];
                        int[] nIdx = new int[p.length - 1];
                        for (int i = 1; i < p.length; i++) {
                            String[] parts = p[i].split("/");
                            int vi = Integer.parseInt(parts[0]);
                            // OBJ indices start at 1, and negative ones count back from the
                            // positions read so far. With 10 positions, -1 resolves to 9 and 4
                            // resolves to 3.
                            pIdx[i - 1] = (vi < 0) ? (positions.size() + vi) : (vi - 1);
                            // Only the third slash field is the normal index. "v" and "v/vt"
                            // corners get -1; "v//vn" still has its index in parts[2].
                            if (parts.length >= 3 && !parts[2].isEmpty()) {
                                int ni = Integer.parseInt(parts[2]);
                                nIdx[i - 1] = (ni < 0) ? (normals.size() + ni) : (ni - 1);
                            } else {
                                nIdx[i - 1] = -1;
                            }
                        }
                        // 扇形三角化：(0, i, i+1)
                        for (int i = 1; i + 1 < pIdx.length; i++) {
                            // Fan split: a quad 0,1,2,3 gives (0,1,2) and (0,2,3), so an n-sided
                            // face yields n-2 triangles. normalTris is appended in step, so both
                            // lists share index t.
                            tris.add(new int[]{pIdx[0], pIdx[i], pIdx[i + 1]});
                            normalTris.add(new int[]{nIdx[0], nIdx[i], nIdx[i + 1]});
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // A missing asset or a malformed number abandons the whole mesh, not just the bad
            // line.
            return null;
        } finally {
            try {
                // Closing the reader also closes the stream it wraps. The stream is closed on its
                // own only if the reader was never built.
                if (br != null) br.close();
                else if (is != null) is.close();
            } catch (IOException ignored2) {
            }
        }
        if (positions.isEmpty() || tris.isEmpty()) return null;

        // 若沒有 normals 且未要求面法線，建立每頂點平滑法線。
        float[][] smoothN = null;
        // Smoothing runs only when the file has no "vn" lines at all. A file with some normals
        // falls back to face normals for corners that have no normal index.
        if (!preserveFaceShading && normals.isEmpty()) {
            smoothN = new float[positions.size()][3];
            for (int t = 0; t < tris.size(); t++) {
                int[] tri = tris.get(t);
                if (!validTriangle(tri, positions.size())) continue;
                float[] p0 = positions.get(tri[0]);
                float[] p1 = positions.get(tri[1]);
                float[] p2 = positions.get(tri[2]);
                // The cross product is left unnormalized, so larger triangles weigh more in each
                // vertex's sum.
                float[] n = computeCross(p0, p1, p2);
                for (int k = 0; k < 3; k++) {
                    float[] sn = smoothN[tri[k]];
                    sn[0] += n[0];
                    sn[1] += n[1];
                    sn[2] += n[2];
                }
            }
            for (int i = 0; i < smoothN.length; i++) {
                float[] n = smoothN[i];
                float len = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
                if (len > 1e-6f) {
                    n[0] /= len;
                    n[1] /= len;
                    n[2] /= len;
                } else {
                    // Vertices touched by no valid triangle, or whose sums cancel, point along +Y.
                    // Their x and z are already near zero.
                    n[1] = 1;
                }
            }
        }

        // 展平為 interleaved VBO
        int validTriCount = 0;
        // Counting first sizes the array exactly. The fill loop below skips the same out-of-range
        // triangles.
        for (int t = 0; t < tris.size(); t++) {
            if (validTriangle(tris.get(t), positions.size())) validTriCount++;
        }
        if (validTriCount == 0) return null;
        int vertCount = validTriCount * 3;
        float[] data = new float[vertCount * 6]; // xyz + nxnynz
        int di = 0;
        for (int t = 0; t < tris.size(); t++) {
            int[] tri = tris.get(t);
            if (!validTriangle(tri, positions.size())) continue;
            int[] nrmIdx = normalTris.get(t);
            // The unit face normal follows the right-hand rule over p0, p1, p2. It is the fallback
            // for every corner of this triangle.
            float[] n0 = computeNormalizedNormal(positions.get(tri[0]), positions.get(tri[1]), positions.get(tri[2]));
            for (int k = 0; k < 3; k++) {
                float[] p = positions.get(tri[k]);
                // preserveFaceShading forces the face normal even when the file has normals.
                // Otherwise an in-range file normal wins, then the smoothed normal if one was
                // built, then the face normal.
                float[] n = preserveFaceShading ? n0 :
                        ((nrmIdx[k] < 0 || nrmIdx[k] >= normals.size())
                                ? ((smoothN != null) ? smoothN[tri[k]] : n0)
                                : normals.get(nrmIdx[k]));
                data[di++] = p[0];
                data[di++] = p[1];
                data[di++] = p[2];
                data[di++] = n[0];
                data[di++] = n[1];
                data[di++] = n[2];
            }
        }

        // 上傳 VBO
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        fb.put(data);
        // The position is rewound so glBufferData reads the data from its first float.
        fb.position(0);

        int[] bufs = new int[1];
        GLES20.glGenBuffers(1, bufs, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufs[0]);
        // The size is in bytes, four per float. GL_STATIC_DRAW matches data that is uploaded once
        // and drawn many times.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * 4, fb, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        return new MeshVbo(bufs[0], vertCount, minY, maxY, (float) Math.sqrt(maxR2));
    }

    private static boolean validTriangle(int[] tri, int positionCount) {
        return tri[0] >= 0 && tri[0] < positionCount &&
                tri[1] >= 0 && tri[1] < positionCount &&
                tri[2] >= 0 && tri[2] < positionCount;
    }

    /**
     * Returns (p1−p0)×(p2−p0), whose length is twice the triangle's area. For example, (0,0,0),
     * (1,0,0), (0,1,0) gives (0,0,1).
     */
    private static float[] computeCross(float[] p0, float[] p1, float[] p2) {
        float ux = p1[0] - p0[0], uy = p1[1] - p0[1], uz = p1[2] - p0[2];
        float vx = p2[0] - p0[0], vy = p2[1] - p0[1], vz = p2[2] - p0[2];
        return new float[]{
                uy * vz - uz * vy,
                uz * vx - ux * vz,
                ux * vy - uy * vx
        };
    }

    /**
     * Degenerate triangles, whose cross length is at most 1e-6, get +Y instead of dividing by near
     * zero.
     */
    private static float[] computeNormalizedNormal(float[] p0, float[] p1, float[] p2) {
        float[] n = computeCross(p0, p1, p2);
        float len = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        if (len > 1e-6f) {
            n[0] /= len;
            n[1] /= len;
            n[2] /= len;
        } else {
            n[0] = 0;
            n[1] = 1;
            n[2] = 0;
        }
        return n;
    }
}
