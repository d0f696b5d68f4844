/*
 * Tests the OBJ mesh loader against the seven meshes the renderer loads and against small OBJ
 * files served as test assets. A Robolectric shadow of GLES20 records the floats given to
 * glBufferData, so the tests can read the uploaded vertex data. The index arithmetic below implies
 * six floats per vertex, with the position first.
 */
package com.zentavel.areyourich;

import android.content.Context;
import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ObjMeshLoaderTest.RecordingGLES20.class)
public class ObjMeshLoaderTest {

    /** Keeps the vertex data last uploaded, which the GL would otherwise hold. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 {
        /**
         * Each upload overwrites this, so a test must read it straight after the load it checks.
         */
        static float[] uploaded;

        @Implementation
        protected static void glBufferData(int target, int size, Buffer data, int usage) {
            // duplicate() has its own position, so copying out the floats leaves the caller's
            // buffer unchanged.
            FloatBuffer fb = ((FloatBuffer) data).duplicate();
            uploaded = new float[fb.remaining()];
            fb.get(uploaded);
        }
    }

    private static Context assets() throws Exception {
        Map<String, String> files = new HashMap<>();
        // Five positions and one normal; the faces are a triangle with normals, a quad, a triangle
        // given by negative indices, and one that names position 9, past the end.
        files.put("mixed.obj", "# tris, a quad, negative indices, normals\n"
                + "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 2 1\n"
                + "vn 0 0 1\n"
                + "f 1//1 2//1 3//1\n"
                + "f 1 2 3 4\n"
                + "f -5 -4 -1\n"
                + "f 1 2 9\n");
        // The second vertex has x for its y, which makes the whole file fail.
        files.put("bad.obj", "v 0 0 0\nv 1 x 0\nv 0 1 0\nf 1 2 3\n");
        return TestAssets.context(files);
    }

    private static ObjMeshLoader.MeshVbo mesh(Device d, String field) throws Exception {
        return (ObjMeshLoader.MeshVbo) Device.read(d.activity.renderer, field);
    }

    @Test
    public void theRendererLoadsItsSevenShippedMeshes() throws Exception {
        Device d = Device.launch();
        // One frame lets the renderer load its meshes before the fields are read.
        d.frames(0.05f);
        for (String field : new String[] { "meshCrownGold", "meshCrownGems", "meshDiamond", "meshPedestal",
                "meshColumn", "meshHaloRing", "meshGoldCoin" }) {
            assertNotNull(field, mesh(d, field));
        }
        // The octahedron's 8 faces; the 8-sided cylinder's two caps (6 triangles each) and 8 quads.
        ObjMeshLoader.MeshVbo diamond = mesh(d, "meshDiamond");
        assertEquals(24, diamond.vertexCount);
        assertEquals(-1f, diamond.minY, 0f);
        assertEquals(1f, diamond.boundRadius, 0f);
        ObjMeshLoader.MeshVbo coin = mesh(d, "meshGoldCoin");
        // 84 = (6 + 6 + 8 × 2) × 3 vertices.
        assertEquals(84, coin.vertexCount);
        assertEquals(0.5f, coin.maxY, 0f);
        assertEquals((float) Math.sqrt(0.5), coin.boundRadius, 1e-5f);
    }

    @Test
    public void negativeIndicesCountBackAndFacesPastTheEndAreDropped() throws Exception {
        ObjMeshLoader.MeshVbo m = ObjMeshLoader.loadFromAssets(assets(), "mixed.obj");
        // 1 triangle + a quad's 2 + the negative-index triangle; the face past the end is dropped.
        assertEquals(12, m.vertexCount);
        assertEquals(0f, m.minY, 0f);
        assertEquals(2f, m.maxY, 0f);
        // The farthest point, (0, 2, 1), lies sqrt(0 + 4 + 1) = sqrt(5) from the origin.
        assertEquals((float) Math.sqrt(5), m.boundRadius, 1e-6f);
        // The negative indices -5 -4 -1 name positions 1, 2 and 5.
        float[] d = RecordingGLES20.uploaded;
        // Vertex 11, the last of the 12, starts at 11 × 6 = 66 and holds position 5, which is (0,
        // 2, 1).
        assertArrayEquals(new float[] { 0, 2, 1 }, new float[] { d[66], d[67], d[68] }, 0f);
    }

    @Test
    public void withoutNormalsSharedCornersAreSmoothedUnlessFacesAreKept() {
        Context app = RuntimeEnvironment.getApplication();
        // The diamond's first corner is its top, shared by the four upper faces.
        ObjMeshLoader.loadFromAssets(app, "brilliant_diamond.obj", false);
        float[] d = RecordingGLES20.uploaded;
        // Floats 3 to 5 hold the first vertex's normal; averaged over the four upper faces, it
        // points straight up.
        assertArrayEquals(new float[] { 0, 1, 0 }, new float[] { d[3], d[4], d[5] }, 1e-6f);

        ObjMeshLoader.loadFromAssets(app, "brilliant_diamond.obj", true);
        d = RecordingGLES20.uploaded;
        float k = (float) (1 / Math.sqrt(3));
        // With faces kept flat, the first face's own normal (1, 1, 1)/√3 stays.
        assertArrayEquals(new float[] { k, k, k }, new float[] { d[3], d[4], d[5] }, 1e-6f);
    }

    @Test
    public void aMissingFileOrABadNumberGivesNoMesh() throws Exception {
        assertNull(ObjMeshLoader.loadFromAssets(assets(), "absent.obj"));
        // A missing file and an unparsable number both give null rather than an exception.
        assertNull(ObjMeshLoader.loadFromAssets(assets(), "bad.obj"));
    }
}
