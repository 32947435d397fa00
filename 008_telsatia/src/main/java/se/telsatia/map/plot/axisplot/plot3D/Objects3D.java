/*
 * Builds and draws small marker shapes with fixed-function OpenGL display lists. There are
 * fourteen flat shapes in the XY plane and fourteen solid shapes, and each set is compiled into
 * its own block of consecutive lists by glCompile2DObjects and glCompile3DObjects. Shape numbers
 * from 14 up draw a textured square taken from the textures list. Both compile methods must run on
 * the current context before any draw call, because paintObject and paintObject3D call lists at
 * offsets from the stored base ids. drawObject and drawObject3D paint a shape and, when it is
 * selected, paint it again enlarged and translucent with a black wireframe on top. Every shape
 * shares one GLU quadric and fits in a box of about 0.04 units around the origin.
 */
package se.telsatia.map.plot.axisplot.plot3D;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureCoords;

import java.awt.Color;
import java.util.ArrayList;

import se.telsatia.map.common.resource.ResourceNode;

/**
 * Owns no GL resources beyond the two list blocks and the quadric, and is tied to the GL object
 * passed to the constructor.
 */
public class Objects3D {

    /**
     * Uniform scale for the selection shell, so a square of half-width 0.02 is redrawn with
     * half-width 0.024.
     */
    private static final float selectionRatio = 1.2f;

    /**
     * Every list is compiled into this context, so the list ids are only valid with it.
     */
    private final GL2 gl;

    /**
     * Comes from the GLFuncX3D wrapper when gl is one; otherwise a fresh GLU is created.
     */
    private GLU glu;

    /**
     * Shared by every quadric-built shape; the cone lists switch its orientation to inside for
     * their base disk and then set it back to outside so later shapes get outward normals.
     */
    private final GLUquadric quadric;

    /**
     * Base id of the fourteen 2D lists; paintObject adds the shape number (0 to 13) to it.
     */
    private int lists2d;

    /**
     * Base id of the fourteen 3D lists, used the same way by paintObject3D.
     */
    private int lists3d;

    /**
     * Yellow with RGB scaled to 0..1 and an alpha of about 0.39, so the selection shell is
     * see-through once blending is enabled.
     */
    private final float[] colorselection = {Color.yellow.getRed() / 255f,
            Color.yellow.getGreen() / 255f, Color.yellow.getBlue() / 255f, 0.39215687f};

    /**
     * Indexed by shape number minus 14; paintObject pads it with null entries on demand, and a
     * null entry draws nothing.
     */
    private final ArrayList<Texture> textures = new ArrayList<>();

    public Objects3D(GL2 gl, ResourceNode node) {

        this.gl = gl;
        // Reuses the wrapper's GLU when there is one, so both share the same helper.
        if (gl instanceof GLFuncX3D) glu = ((GLFuncX3D) gl).getGLU();
        else glu = new GLU();
        // Smooth normals give the sphere, cones and disks lighting that varies across their
        // surface instead of flat facets.
        quadric = glu.gluNewQuadric();
        glu.gluQuadricNormals(quadric, GL2.GL_SMOOTH);
    }

    /**
     * Returns the selected flag unchanged. When selected, the scale and shift are applied without
     * a push or pop of the matrix, so the caller must save the matrix first if it needs it
     * afterwards.
     */
    public final boolean drawObject(int object, boolean selected) {
        paintObject(object);
        if (selected) {
            // paint outline
            gl.glScalef(selectionRatio, selectionRatio, selectionRatio);
            // The shift is applied after the scale, so in unscaled units it moves the shell 0.12
            // along z, far more than the 0.02 size of the shape.
            gl.glTranslatef(0f, 0f, 0.1f);
            gl.glColor4fv(colorselection, 0);
            // Saves the enable and polygon-mode state so blending, lighting and fill mode come
            // back on glPopAttrib. The depth mask is not in these bits, which is why it is
            // switched back by hand.
            gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_POLYGON_BIT);
            gl.glEnable(GL.GL_BLEND);
            // With depth writes off, the translucent shell does not hide anything drawn after it.
            gl.glDepthMask(false);
            paintObject(object);
            // Depth writes must be on again before the wireframe pass so the outline depth-tests
            // and writes normally.
            gl.glDepthMask(true);
            // The outline is always 2D shape 1, the square, drawn as black unlit lines. Because
            // the colour is not part of the saved bits, the current colour stays black after
            // return.
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
            gl.glDisable(GL2.GL_LIGHTING);
            gl.glColor4f(0f, 0f, 0f, 1f);
            paintObject(1);
            gl.glPopAttrib();
        }
        return selected;
    }

    /**
     * Works like drawObject but keeps the shell transform inside a push and pop, with no z shift.
     * The outline uses 3D shape 1, the cube.
     */
    public final boolean drawObject3D(int object, boolean selected) {
        paintObject3D(object);
        if (selected) {
            // paint outline
            gl.glPushMatrix();
            gl.glScalef(selectionRatio, selectionRatio, selectionRatio);
            gl.glColor4fv(colorselection, 0);
            gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_POLYGON_BIT);
            gl.glEnable(GL.GL_BLEND);
            gl.glDepthMask(false);
            paintObject3D(object);
            gl.glDepthMask(true);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
            gl.glDisable(GL2.GL_LIGHTING);
            gl.glColor4f(0f, 0f, 0f, 1f);
            paintObject3D(1);
            gl.glPopAttrib();
            gl.glPopMatrix();
        }
        return selected;
    }

    /**
     * Each call asks GL for a new block of fourteen ids and overwrites lists2d. Every shape is
     * centred on the origin with a half-size of 0.02.
     */
    public void glCompile2DObjects() {

        float fh;

        lists2d = gl.glGenLists(14);
        gl.glNewList(lists2d, GL2.GL_COMPILE);
        // A fan around the centre makes a ten-sided disk. The rim starts at (0.02, 0), and each
        // later vertex is 36 degrees further on; for example i = 1 gives about (0.0162, 0.0118).
        // Repeating the first rim vertex at the end closes the last wedge.
        gl.glBegin(GL.GL_TRIANGLE_FAN);
        gl.glVertex2f(0, 0);
        // fh is assigned inline here and then serves as the radius for the rest of the ring.
        gl.glVertex2f(fh = .02f, 0);
        int n = 10;
        for (int i = 1; i < n; ++i) {
            double r = i * Math.PI * 2.0 / n;
            gl.glVertex2f(fh * (float) Math.cos(r), fh * (float) Math.sin(r));
        }
        gl.glVertex2f(fh, 0);
        gl.glEnd();
        gl.glEndList();

        // Filled square, 0.04 on a side.
        gl.glNewList(lists2d + 1, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2f(-0.02f, -0.02f);
        gl.glVertex2f(0.02f, -0.02f);
        gl.glVertex2f(0.02f, 0.02f);
        gl.glVertex2f(-0.02f, 0.02f);
        gl.glEnd();
        gl.glEndList();

        // Filled triangle with its apex up at y = 0.02.
        gl.glNewList(lists2d + 2, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLES);
        gl.glVertex2f(0, 0.02f);
        gl.glVertex2f(-0.02f, -0.02f);
        gl.glVertex2f(0.02f, -0.02f);
        gl.glEnd();
        gl.glEndList();

        // The same triangle mirrored, with its apex down.
        gl.glNewList(lists2d + 3, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLES);
        gl.glVertex2f(0, -0.02f);
        gl.glVertex2f(0.02f, 0.02f);
        gl.glVertex2f(-0.02f, 0.02f);
        gl.glEnd();
        gl.glEndList();

        // A square turned 45 degrees, with corners on the axes, giving a diamond.
        gl.glNewList(lists2d + 4, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2f(0, -0.02f);
        gl.glVertex2f(0.02f, 0);
        gl.glVertex2f(0, 0.02f);
        gl.glVertex2f(-0.02f, 0f);
        gl.glEnd();
        gl.glEndList();

        gl.glNewList(lists2d + 5, GL2.GL_COMPILE);
        // Ring from radius 0.008 to 0.02, split into twelve slices and one loop.
        glu.gluDisk(quadric, 0.008f, 0.02f, 12, 1);
        gl.glEndList();

        // a is the outer half-width and m the inner-to-outer ratio, so each hollow shape has an
        // inner edge at 0.4 x 0.02 = 0.008.
        float a = 0.02f;
        float m = 0.4f;

        // Square frame: the strip alternates outer and inner corners and repeats the first pair at
        // the end to close the band.
        gl.glNewList(lists2d + 6, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glVertex2f(-a, a);
        gl.glVertex2f(-m * a, m * a);
        gl.glVertex2f(a, a);
        gl.glVertex2f(m * a, m * a);
        gl.glVertex2f(a, -a);
        gl.glVertex2f(m * a, -m * a);
        gl.glVertex2f(-a, -a);
        gl.glVertex2f(-m * a, -m * a);
        gl.glVertex2f(-a, a);
        gl.glVertex2f(-m * a, m * a);
        gl.glEnd();
        gl.glEndList();

        // Hollow triangle. The outer apex is at (0, 0.02) and the inner apex at (0, 0.003); the
        // inner base corners sit at (±0.0056, -0.008). The strip closes by repeating the first
        // pair.
        gl.glNewList(lists2d + 7, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glVertex2f(0, a);
        gl.glVertex2f(0, a * 0.15f);
        gl.glVertex2f(a, -a);
        gl.glVertex2f(0.0056f, -m * a);
        gl.glVertex2f(-a, -a);
        gl.glVertex2f(-0.0056f, -m * a);
        gl.glVertex2f(0, a);
        gl.glVertex2f(0, a * 0.15f);
        gl.glEnd();
        gl.glEndList();

        // The glCallList is recorded, not expanded, so this list draws list 7 turned 180 degrees
        // about z whenever it runs. List 7 must still exist at that time.
        gl.glNewList(lists2d + 8, GL2.GL_COMPILE);
        gl.glPushMatrix();
        gl.glRotatef(180, 0, 0, 1);
        gl.glCallList(lists2d + 7);
        gl.glPopMatrix();
        gl.glEndList();

        // Hollow diamond, built from the same alternating outer and inner strip on the axes.
        gl.glNewList(lists2d + 9, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glVertex2f(0, a);
        gl.glVertex2f(0, m * a);
        gl.glVertex2f(a, 0);
        gl.glVertex2f(m * a, 0);
        gl.glVertex2f(0, -a);
        gl.glVertex2f(0, -m * a);
        gl.glVertex2f(-a, 0);
        gl.glVertex2f(-m * a, 0);
        gl.glVertex2f(0, a);
        gl.glVertex2f(0, m * a);
        gl.glEnd();
        gl.glEndList();

        // Plus sign as two GL lines, so its thickness comes from the line width and not from
        // geometry.
        gl.glNewList(lists2d + 10, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2f(-a, 0);
        gl.glVertex2f(+a, 0);
        gl.glVertex2f(0, -a);
        gl.glVertex2f(0, +a);
        gl.glEnd();
        gl.glEndList();

        // Diagonal cross from corner to corner.
        gl.glNewList(lists2d + 11, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2f(-a, -a);
        gl.glVertex2f(+a, +a);
        gl.glVertex2f(a, -a);
        gl.glVertex2f(-a, +a);
        gl.glEnd();
        gl.glEndList();

        // The plus and the diagonal cross together, eight line ends in all.
        gl.glNewList(lists2d + 12, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2f(-a, -a);
        gl.glVertex2f(+a, +a);
        gl.glVertex2f(a, -a);
        gl.glVertex2f(-a, +a);
        gl.glVertex2f(-a, 0);
        gl.glVertex2f(+a, 0);
        gl.glVertex2f(0, -a);
        gl.glVertex2f(0, +a);
        gl.glEnd();
        gl.glEndList();

        // Horizontal bar 0.04 long and 0.008 thick.
        gl.glNewList(lists2d + 13, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glVertex2f(-a, 0.004f);
        gl.glVertex2f(-a, -0.004f);
        gl.glVertex2f(a, 0.004f);
        gl.glVertex2f(a, -0.004f);
        gl.glEnd();
        gl.glEndList();
    }

    /**
     * Compiles the solid counterparts of the 2D block into a new block of fourteen ids. Shapes 10
     * to 13 are built from thin square prisms made by draw3DLine and not from GL lines.
     */
    public void glCompile3DObjects() {
        lists3d = gl.glGenLists(14);
        gl.glNewList(lists3d, GL2.GL_COMPILE);
        // Sphere of radius 0.02 with nine slices and eight stacks.
        glu.gluSphere(quadric, 0.02f, 9, 8);
        gl.glEndList();

        float a = 0.02f;

        // Cube with a single normal per face, so lighting is flat on each side.
        gl.glNewList(lists3d + 1, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_QUADS);
        gl.glNormal3f(0f, 0f, 1f);
        gl.glVertex3f(+a, +a, +a);
        gl.glVertex3f(-a, +a, +a);
        gl.glVertex3f(-a, -a, +a);
        gl.glVertex3f(+a, -a, +a);
        gl.glNormal3f(0f, 0f, -1f);
        gl.glVertex3f(-a, -a, -a);
        gl.glVertex3f(-a, +a, -a);
        gl.glVertex3f(a, +a, -a);
        gl.glVertex3f(a, -a, -a);
        gl.glNormal3f(0f, 1f, 0f);
        gl.glVertex3f(+a, +a, +a);
        gl.glVertex3f(a, +a, -a);
        gl.glVertex3f(-a, +a, -a);
        gl.glVertex3f(-a, +a, +a);
        gl.glNormal3f(0f, -1f, 0f);
        gl.glVertex3f(-a, -a, -a);
        gl.glVertex3f(a, -a, -a);
        gl.glVertex3f(a, -a, a);
        gl.glVertex3f(-a, -a, a);
        gl.glNormal3f(1f, 0f, 0f);
        gl.glVertex3f(+a, +a, +a);
        gl.glVertex3f(a, -a, a);
        gl.glVertex3f(a, -a, -a);
        gl.glVertex3f(a, +a, -a);
        gl.glNormal3f(-1f, 0f, 0f);
        gl.glVertex3f(-a, -a, -a);
        gl.glVertex3f(-a, -a, a);
        gl.glVertex3f(-a, +a, a);
        gl.glVertex3f(-a, +a, -a);
        gl.glEnd();
        gl.glEndList();

        // The quadric's cylinder runs along +z. Turning -90 degrees about x points it up +y, and
        // the -a shift centres it, so the cone spans y from -0.02 to 0.02 with a base radius of
        // 0.02 and a tip radius of 0.
        int n = 12;
        gl.glNewList(lists3d + 2, GL2.GL_COMPILE);
        gl.glPushMatrix();
        gl.glRotatef(-90, 1, 0, 0);
        gl.glTranslatef(0, 0, -a);
        glu.gluCylinder(quadric, a, 0, a * 2, n, 1);
        // Inside orientation makes the base disk's normals face away from the cone; resetting to
        // outside afterwards keeps other quadric shapes correct.
        glu.gluQuadricOrientation(quadric, GLU.GLU_INSIDE);
        glu.gluDisk(quadric, 0, a, n, 1);
        glu.gluQuadricOrientation(quadric, GLU.GLU_OUTSIDE);
        gl.glPopMatrix();
        gl.glEndList();

        gl.glNewList(lists3d + 3, GL2.GL_COMPILE);
        gl.glPushMatrix();
        // Same cone turned +90 degrees, so its tip points down -y.
        gl.glRotatef(90, 1, 0, 0);
        gl.glTranslatef(0, 0, -a);
        glu.gluCylinder(quadric, a, 0, a * 2, n, 1);
        glu.gluQuadricOrientation(quadric, GLU.GLU_INSIDE);
        glu.gluDisk(quadric, 0, a, n, 1);
        glu.gluQuadricOrientation(quadric, GLU.GLU_OUTSIDE);
        gl.glPopMatrix();
        gl.glEndList();

        // Octahedron with its tips at y = ±0.02 and a square belt at y = 0 with corners (±0.02, 0,
        // ±0.02). Each face gets one normal, and each tip belongs to four faces.
        gl.glNewList(lists3d + 4, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLES);

        gl.glNormal3f(0f, 1f / 2f, 1f / 2f);
        gl.glVertex3f(0, a, 0);
        gl.glVertex3f(-a, 0, a);
        gl.glVertex3f(+a, 0, a);
        gl.glNormal3f(0f, -1f / 2f, 1f / 2f);
        gl.glVertex3f(a, 0, a);
        gl.glVertex3f(-a, 0, a);
        gl.glVertex3f(0, -a, 0);

        gl.glNormal3f(1f / 2f, 1f / 2f, 0);
        gl.glVertex3f(0, a, 0);
        gl.glVertex3f(a, 0, a);
        gl.glVertex3f(a, 0, -a);
        gl.glNormal3f(1f / 2f, -1f / 2f, 0f);
        gl.glVertex3f(a, 0, -a);
        gl.glVertex3f(a, 0, a);
        gl.glVertex3f(0, -a, 0f);

        gl.glNormal3f(0, 1f / 2f, -1f / 2f);
        gl.glVertex3f(0f, a, 0);
        gl.glVertex3f(a, 0, -a);
        gl.glVertex3f(-a, 0, -a);
        gl.glNormal3f(0, -1f / 2f, -1f / 2f);
        gl.glVertex3f(-a, 0, -a);
        gl.glVertex3f(a, 0, -a);
        gl.glVertex3f(0, -a, 0f);

        gl.glNormal3f(-1f / 2f, 1f / 2f, 0);
        gl.glVertex3f(0f, a, 0);
        gl.glVertex3f(-a, 0, -a);
        gl.glVertex3f(-a, 0, a);
        gl.glNormal3f(-1f / 2f, -1f / 2f, 0f);
        gl.glVertex3f(-a, 0, a);
        gl.glVertex3f(-a, 0, -a);
        gl.glVertex3f(0, -a, 0f);

        gl.glEnd();
        gl.glEndList();

        // Ten rings of ten points with three floats each, which gives 300 slots filled in order by
        // the loops below.
        float[] x = new float[10 * 10 * 3];
        float[] y = new float[10 * 10 * 3];
        gl.glNewList(lists3d + 5, GL2.GL_COMPILE);
        int index = 0;

        // generating the normals (x) and points (y) of a torus
        for (float phi = 0f; phi < 2 * Math.PI; phi += (float) (2 * Math.PI / 10)) {
            float phiCos = (float) Math.cos(phi);
            float phiSin = (float) Math.sin(phi);
            float phiCos2 = (float) Math.cos(phi + 0.1);
            float phiSin2 = (float) Math.sin(phi + 0.1);

            // Each ring's radial direction is the normalised sum of the directions at phi and phi
            // + 0.1, which is the direction 0.05 radians past phi.
            float normX = phiCos2 + phiCos;
            float normY = phiSin2 + phiSin;
            float norm = 1.f / (float) Math.sqrt(normX * normX + normY * normY);
            normX *= norm;
            normY *= norm;

            for (float psi = 0f; psi < 2 * Math.PI; psi += (float) (2 * Math.PI / 10)) {
                x[index + 0] = normX * (float) Math.cos(psi);
                x[index + 1] = normY * (float) Math.cos(psi);
                x[index + 2] = (float) Math.sin(psi);
                // The ring centre sits at radius 0.014 and the tube radius is 0.006, so the torus
                // reaches out to 0.02 like the other shapes.
                y[index] = phiCos * 0.0139999995f + x[index] * 0.006f;
                y[index + 1] = phiSin * 0.0139999995f + x[index + 1] * 0.006f;
                y[index + 2] = x[index + 2] * 0.006f;
                index += 3;
            }
        }

        // 10 strips of vertices each with 11 pairs of vertices
        for (int i = 0; i < 10; i++) {
            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            // j runs to 10 with j % 10, so the eleventh pair repeats the first and seals the tube.
            // The (i + 1) % 10 index joins the last ring back to the first; for example i = 9, j =
            // 10 gives i1 = 270 and i2 = 0.
            for (int j = 0; j < 11; j++) {
                int i1 = 3 * ((i) * 10 + ((j) % 10));
                int i2 = 3 * (((i + 1) % 10) * 10 + ((j) % 10));
                gl.glNormal3f(x[i1 + 0], x[i1 + 1], x[i1 + 2]);
                gl.glVertex3f(y[i1 + 0], y[i1 + 1], y[i1 + 2]);
                gl.glNormal3f(x[i2 + 0], x[i2 + 1], x[i2 + 2]);
                gl.glVertex3f(y[i2 + 0], y[i2 + 1], y[i2 + 2]);

            }
            gl.glEnd();
        }
        gl.glEndList();

        // Same 0.4 ratio as the 2D frames, which gives holes of half-width 0.008.
        float m = 0.4f;

        // Hollow cube: the six strips below each draw one face as a frame around a square hole,
        // with the normal fixed along one axis.
        gl.glNewList(lists3d + 6, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glNormal3f(0f, 0f, 1f);
        gl.glVertex3f(-a, a, a);
        gl.glVertex3f(-m * a, m * a, a);
        gl.glVertex3f(a, a, a);
        gl.glVertex3f(m * a, m * a, a);
        gl.glVertex3f(a, -a, a);
        gl.glVertex3f(m * a, -m * a, a);
        gl.glVertex3f(-a, -a, a);
        gl.glVertex3f(-m * a, -m * a, a);
        gl.glVertex3f(-a, a, a);
        gl.glVertex3f(-m * a, m * a, a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glNormal3f(0f, 0f, -1f);
        gl.glVertex3f(-a, a, -a);
        gl.glVertex3f(-m * a, m * a, -a);
        gl.glVertex3f(-a, -a, -a);
        gl.glVertex3f(-m * a, -m * a, -a);
        gl.glVertex3f(a, -a, -a);
        gl.glVertex3f(m * a, -m * a, -a);
        gl.glVertex3f(a, a, -a);
        gl.glVertex3f(m * a, m * a, -a);
        gl.glVertex3f(-a, a, -a);
        gl.glVertex3f(-m * a, m * a, -a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glNormal3f(0f, 1f, 0f);
        gl.glVertex3f(-a, a, -a);
        gl.glVertex3f(-m * a, a, -m * a);
        gl.glVertex3f(a, a, -a);
        gl.glVertex3f(m * a, a, -m * a);
        gl.glVertex3f(a, a, a);
        gl.glVertex3f(m * a, a, m * a);
        gl.glVertex3f(-a, a, a);
        gl.glVertex3f(-m * a, a, m * a);
        gl.glVertex3f(-a, a, -a);
        gl.glVertex3f(-m * a, a, -m * a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glNormal3f(0f, -1f, 0f);
        gl.glVertex3f(-a, -a, a);
        gl.glVertex3f(-m * a, -a, m * a);
        gl.glVertex3f(a, -a, a);
        gl.glVertex3f(m * a, -a, m * a);
        gl.glVertex3f(a, -a, -a);
        gl.glVertex3f(m * a, -a, -m * a);
        gl.glVertex3f(-a, -a, -a);
        gl.glVertex3f(-m * a, -a, -m * a);
        gl.glVertex3f(-a, -a, a);
        gl.glVertex3f(-m * a, -a, m * a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glNormal3f(1f, 0f, 0f);
        gl.glVertex3f(a, a, a);
        gl.glVertex3f(a, m * a, m * a);
        gl.glVertex3f(a, a, -a);
        gl.glVertex3f(a, m * a, -m * a);
        gl.glVertex3f(a, -a, -a);
        gl.glVertex3f(a, -m * a, -m * a);
        gl.glVertex3f(a, -a, a);
        gl.glVertex3f(a, -m * a, m * a);
        gl.glVertex3f(a, a, a);
        gl.glVertex3f(a, m * a, m * a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        gl.glNormal3f(-1f, 0f, 0f);
        gl.glVertex3f(-a, a, -a);
        gl.glVertex3f(-a, m * a, -m * a);
        gl.glVertex3f(-a, a, a);
        gl.glVertex3f(-a, m * a, m * a);
        gl.glVertex3f(-a, -a, a);
        gl.glVertex3f(-a, -m * a, a);
        gl.glVertex3f(-a, -a, -a);
        gl.glVertex3f(-a, -m * a, -m * a);
        gl.glVertex3f(-a, a, -a);
        gl.glVertex3f(-a, m * a, -m * a);
        gl.glEnd();

        // These quads lie on the planes ±0.008 and form the walls of the three tunnels through the
        // holes; their normals point toward the cube centre.
        gl.glBegin(GL2.GL_QUADS);
        //'bottom'
        gl.glNormal3f(0f, 1f, 0f);
        gl.glVertex3f(-a, -m * a, -m * a);
        gl.glVertex3f(-a, -m * a, m * a);
        gl.glVertex3f(-m * a, -m * a, m * a);
        gl.glVertex3f(-m * a, -m * a, -m * a);
        gl.glVertex3f(-m * a, -m * a, m * a);
        gl.glVertex3f(-m * a, -m * a, a);
        gl.glVertex3f(m * a, -m * a, a);
        gl.glVertex3f(m * a, -m * a, m * a);
        gl.glVertex3f(m * a, -m * a, -m * a);
        gl.glVertex3f(m * a, -m * a, m * a);
        gl.glVertex3f(a, -m * a, m * a);
        gl.glVertex3f(a, -m * a, -m * a);
        gl.glVertex3f(-m * a, -m * a, -a);
        gl.glVertex3f(-m * a, -m * a, -m * a);
        gl.glVertex3f(m * a, -m * a, -m * a);
        gl.glVertex3f(m * a, -m * a, -a);
        //'top'
        gl.glNormal3f(0f, -1f, 0f);
        gl.glVertex3f(-a, m * a, -m * a);
        gl.glVertex3f(-m * a, m * a, -m * a);
        gl.glVertex3f(-m * a, m * a, m * a);
        gl.glVertex3f(-a, m * a, m * a);
        gl.glVertex3f(-m * a, m * a, m * a);
        gl.glVertex3f(m * a, m * a, m * a);
        gl.glVertex3f(m * a, m * a, a);
        gl.glVertex3f(-m * a, m * a, a);
        gl.glVertex3f(m * a, m * a, -m * a);
        gl.glVertex3f(a, m * a, -m * a);
        gl.glVertex3f(a, m * a, m * a);
        gl.glVertex3f(m * a, m * a, m * a);
        gl.glVertex3f(-m * a, m * a, -a);
        gl.glVertex3f(m * a, m * a, -a);
        gl.glVertex3f(m * a, m * a, -m * a);
        gl.glVertex3f(-m * a, m * a, -m * a);
        //'left'
        gl.glNormal3f(1f, 0f, 0f);
        gl.glVertex3f(-m * a, a, m * a);
        gl.glVertex3f(-m * a, m * a, m * a);
        gl.glVertex3f(-m * a, m * a, -m * a);
        gl.glVertex3f(-m * a, a, -m * a);
        gl.glVertex3f(-m * a, -m * a, m * a);
        gl.glVertex3f(-m * a, -a, m * a);
        gl.glVertex3f(-m * a, -a, -m * a);
        gl.glVertex3f(-m * a, -m * a, -m * a);
        gl.glVertex3f(-m * a, m * a, a);
        gl.glVertex3f(-m * a, -m * a, a);
        gl.glVertex3f(-m * a, -m * a, m * a);
        gl.glVertex3f(-m * a, m * a, m * a);
        gl.glVertex3f(-m * a, m * a, -m * a);
        gl.glVertex3f(-m * a, -m * a, -m * a);
        gl.glVertex3f(-m * a, -m * a, -a);
        gl.glVertex3f(-m * a, m * a, -a);
        //'right'
        gl.glNormal3f(-1f, 0f, 0f);
        gl.glVertex3f(m * a, a, m * a);
        gl.glVertex3f(m * a, m * a, m * a);
        gl.glVertex3f(m * a, m * a, -m * a);
        gl.glVertex3f(m * a, a, -m * a);
        gl.glVertex3f(m * a, -m * a, m * a);
        gl.glVertex3f(m * a, -a, m * a);
        gl.glVertex3f(m * a, -a, -m * a);
        gl.glVertex3f(m * a, -m * a, -m * a);
        gl.glVertex3f(m * a, m * a, a);
        gl.glVertex3f(m * a, -m * a, a);
        gl.glVertex3f(m * a, -m * a, m * a);
        gl.glVertex3f(m * a, m * a, m * a);
        gl.glVertex3f(m * a, m * a, -m * a);
        gl.glVertex3f(m * a, -m * a, -m * a);
        gl.glVertex3f(m * a, -m * a, -a);
        gl.glVertex3f(m * a, m * a, -a);
        //'front'
        gl.glNormal3f(0f, 0f, 1f);
        gl.glVertex3f(-m * a, a, -m * a);
        gl.glVertex3f(-m * a, m * a, -m * a);
        gl.glVertex3f(m * a, m * a, -m * a);
        gl.glVertex3f(m * a, a, -m * a);
        gl.glVertex3f(-m * a, -m * a, -m * a);
        gl.glVertex3f(-m * a, -a, -m * a);
        gl.glVertex3f(m * a, -a, -m * a);
        gl.glVertex3f(m * a, -m * a, -m * a);
        gl.glVertex3f(-a, m * a, -m * a);
        gl.glVertex3f(-a, -m * a, -m * a);
        gl.glVertex3f(-m * a, -m * a, -m * a);
        gl.glVertex3f(-m * a, m * a, -m * a);
        gl.glVertex3f(m * a, m * a, -m * a);
        gl.glVertex3f(m * a, -m * a, -m * a);
        gl.glVertex3f(a, -m * a, -m * a);
        gl.glVertex3f(a, m * a, -m * a);
        gl.glNormal3f(0f, 0f, -1f);
        gl.glVertex3f(m * a, a, m * a);
        gl.glVertex3f(-m * a, a, m * a);
        gl.glVertex3f(m * a, m * a, m * a);
        gl.glVertex3f(-m * a, m * a, m * a);
        gl.glVertex3f(-m * a, -m * a, m * a);
        gl.glVertex3f(m * a, -m * a, m * a);
        gl.glVertex3f(m * a, -a, m * a);
        gl.glVertex3f(-m * a, -a, m * a);
        gl.glVertex3f(-a, m * a, m * a);
        gl.glVertex3f(-m * a, m * a, m * a);
        gl.glVertex3f(-m * a, -m * a, m * a);
        gl.glVertex3f(-a, -m * a, m * a);
        gl.glVertex3f(m * a, m * a, m * a);
        gl.glVertex3f(a, m * a, m * a);
        gl.glVertex3f(a, -m * a, m * a);
        gl.glVertex3f(m * a, -m * a, m * a);
        gl.glEnd();
        gl.glEndList();

        // The four outer corners of a tetrahedron: one tip at y = 0.02 and three base corners at y
        // = -0.02.
        float[][] p = {
                {0.0f, +a, 0.0f,},
                {+a, -a, +a,},
                {-a, -a, +a,},
                {0.0f, -a, -a,}
        };

        // Inner vertices, one set for each face. The strips pair them with the corners in p to cut
        // a hole in each face, and the quads join them to build the inner walls.
        float[][] points = {
                {0f, 0.0029999996f, 0.0085f},
                {0.00425f, 0.0029999996f, 0f},
                {-0.00425f, 0.0029999996f, 0f},
                {0.00555f, -0.008099999f, 0.014049999f},
                {0.0098f, -0.008099999f, 0.00555f},
                {0.007249999f, -0.02f, 0.011499999f},
                {-0.00555f, -0.008099999f, 0.014049999f},
                {-0.0098f, -0.008099999f, 0.00555f},
                {-0.0038500004f, -0.02f, 0.011499999f},
                {0.00425f, -0.008099999f, -0.00555f},
                {-0.00425f, -0.008099999f, -0.00555f},
                {0.0016999996f, -0.02f, 0.0003999996f}
        };

        // Extra inner vertices shared by the wall quads below.
        float[][] midn = {
                {0f, 0.0029999996f, 0f},
                {0.00555f, -0.008099999f, 0.00555f},
                {0.00555f, -0.008099999f, 0.00555f},
                {0f, -0.008099999f, -0.00555f}
        };

        // Each strip walks around one face, alternating corner and inner vertex, and repeats the
        // first pair to close the frame. The quads after the strips fill in the inner walls.
        gl.glNewList(lists3d + 7, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(0f, 1f / 2f, 1f);
        gl.glVertex3fv(p[0], 0);
        gl.glVertex3fv(points[0], 0);
        gl.glVertex3fv(p[1], 0);
        gl.glVertex3fv(points[3], 0);
        gl.glVertex3fv(p[2], 0);
        gl.glVertex3fv(points[6], 0);
        gl.glVertex3fv(p[0], 0);
        gl.glVertex3fv(points[0], 0);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(1f / 2f, 1f / 2f, -1f / 2f);
        gl.glVertex3fv(p[0], 0);
        gl.glVertex3fv(points[1], 0);
        gl.glVertex3fv(p[3], 0);
        gl.glVertex3fv(points[9], 0);
        gl.glVertex3fv(p[1], 0);
        gl.glVertex3fv(points[4], 0);
        gl.glVertex3fv(p[0], 0);
        gl.glVertex3fv(points[1], 0);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(-1f / 2f, 1f / 2f, -1f / 2f);
        gl.glVertex3fv(p[0], 0);
        gl.glVertex3fv(points[2], 0);
        gl.glVertex3fv(p[2], 0);
        gl.glVertex3fv(points[7], 0);
        gl.glVertex3fv(p[3], 0);
        gl.glVertex3fv(points[10], 0);
        gl.glVertex3fv(p[0], 0);
        gl.glVertex3fv(points[2], 0);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(0f, -1f, 0f);
        gl.glVertex3fv(p[1], 0);
        gl.glVertex3fv(points[5], 0);
        gl.glVertex3fv(p[3], 0);
        gl.glVertex3fv(points[11], 0);
        gl.glVertex3fv(p[2], 0);
        gl.glVertex3fv(points[8], 0);
        gl.glVertex3fv(p[1], 0);
        gl.glVertex3fv(points[5], 0);
        gl.glEnd();
        gl.glBegin(GL2.GL_QUADS);

        gl.glNormal3f(0f, 1f, 0f);
        gl.glVertex3fv(points[10], 0);
        gl.glVertex3fv(points[7], 0);
        gl.glVertex3fv(midn[2], 0);
        gl.glVertex3fv(midn[3], 0);
        gl.glVertex3fv(midn[3], 0);
        gl.glVertex3fv(midn[1], 0);
        gl.glVertex3fv(points[4], 0);
        gl.glVertex3fv(points[9], 0);
        gl.glVertex3fv(midn[2], 0);
        gl.glVertex3fv(points[6], 0);
        gl.glVertex3fv(points[3], 0);
        gl.glVertex3fv(midn[1], 0);

        gl.glNormal3f(1f / 2f, -1f / 2f, 1f / 2f);
        gl.glVertex3fv(points[0], 0);
        gl.glVertex3fv(points[6], 0);
        gl.glVertex3fv(midn[2], 0);
        gl.glVertex3fv(midn[0], 0);
        gl.glVertex3fv(midn[2], 0);
        gl.glVertex3fv(points[8], 0);
        gl.glVertex3fv(points[11], 0);
        gl.glVertex3fv(midn[3], 0);
        gl.glVertex3fv(points[2], 0);
        gl.glVertex3fv(points[10], 0);
        gl.glVertex3fv(midn[3], 0);
        gl.glVertex3fv(midn[0], 0);

        gl.glNormal3f(-1f / 2f, -1f / 2f, 1f / 2f);
        gl.glVertex3fv(points[0], 0);
        gl.glVertex3fv(points[3], 0);
        gl.glVertex3fv(midn[1], 0);
        gl.glVertex3fv(midn[0], 0);
        gl.glVertex3fv(midn[1], 0);
        gl.glVertex3fv(points[5], 0);
        gl.glVertex3fv(points[11], 0);
        gl.glVertex3fv(midn[3], 0);
        gl.glVertex3fv(points[9], 0);
        gl.glVertex3fv(points[1], 0);
        gl.glVertex3fv(midn[0], 0);
        gl.glVertex3fv(midn[3], 0);

        gl.glNormal3f(0f, 0f, -1f);
        gl.glVertex3fv(midn[1], 0);
        gl.glVertex3fv(points[5], 0);
        gl.glVertex3fv(points[8], 0);
        gl.glVertex3fv(midn[2], 0);
        gl.glVertex3fv(midn[0], 0);
        gl.glVertex3fv(points[1], 0);
        gl.glVertex3fv(points[4], 0);
        gl.glVertex3fv(midn[1], 0);
        gl.glVertex3fv(points[2], 0);
        gl.glVertex3fv(midn[0], 0);
        gl.glVertex3fv(midn[2], 0);
        gl.glVertex3fv(points[7], 0);

        gl.glEnd();
        gl.glEndList();

        // Hollow tetrahedron from list 7 turned 180 degrees about z, so its tip points down. The
        // recorded call needs list 7 to exist when this list runs.
        gl.glNewList(lists3d + 8, GL2.GL_COMPILE);
        gl.glPushMatrix();
        gl.glRotatef(180, 0, 0, 1);
        gl.glCallList(lists3d + 7);
        gl.glPopMatrix();
        gl.glEndList();

        // Hollow octahedron: eight strips draw each face as a frame with inner vertices at 0.4 of
        // the size or at 0.012. Quads then line the cavity, and two squares at y = ±0.008 close
        // it.
        gl.glNewList(lists3d + 9, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(0f, 1f / 2f, 1f / 2f);
        gl.glVertex3f(-a, 0f, a);
        gl.glVertex3f(-m * a, 0f, a);
        gl.glVertex3f(0.f, a, 0.f);
        gl.glVertex3f(0f, m * a, 0.012f);
        gl.glVertex3f(a, 0f, a);
        gl.glVertex3f(m * a, 0f, a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(0f, -1f / 2f, 1f / 2f);
        gl.glVertex3f(a, 0f, a);
        gl.glVertex3f(m * a, 0f, a);
        gl.glVertex3f(0.f, -a, 0.f);
        gl.glVertex3f(0f, -m * a, 0.012f);
        gl.glVertex3f(-a, 0f, a);
        gl.glVertex3f(-m * a, 0f, a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(0f, 1f / 2f, -1f / 2f);
        gl.glVertex3f(a, 0f, -a);
        gl.glVertex3f(m * a, 0f, -a);
        gl.glVertex3f(0f, a, 0f);
        gl.glVertex3f(0f, m * a, -0.012f);
        gl.glVertex3f(-a, 0f, -a);
        gl.glVertex3f(-m * a, 0f, -a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(0f, -1f / 2f, -1f / 2f);
        gl.glVertex3f(-a, 0f, -a);
        gl.glVertex3f(-m * a, 0f, -a);
        gl.glVertex3f(0f, -a, 0f);
        gl.glVertex3f(0f, -m * a, -0.012f);
        gl.glVertex3f(a, 0f, -a);
        gl.glVertex3f(m * a, 0f, -a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(1f / 2f, 1f / 2f, 0f);
        gl.glVertex3f(a, 0f, a);
        gl.glVertex3f(a, 0f, m * a);
        gl.glVertex3f(0f, a, 0f);
        gl.glVertex3f(0.012f, m * a, 0f);
        gl.glVertex3f(a, 0f, -a);
        gl.glVertex3f(a, 0f, -m * a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(1f / 2f, -1f / 2f, 0f);
        gl.glVertex3f(a, 0f, -a);
        gl.glVertex3f(a, 0f, -m * a);
        gl.glVertex3f(0f, -a, 0f);
        gl.glVertex3f(0.012f, -m * a, 0f);
        gl.glVertex3f(a, 0f, a);
        gl.glVertex3f(a, 0f, m * a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(-1f / 2f, 1f / 2f, 0f);
        gl.glVertex3f(-a, 0f, -a);
        gl.glVertex3f(-a, 0f, -m * a);
        gl.glVertex3f(0f, a, 0f);
        gl.glVertex3f(-0.012f, m * a, 0f);
        gl.glVertex3f(-a, 0f, a);
        gl.glVertex3f(-a, 0f, m * a);
        gl.glEnd();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);

        gl.glNormal3f(-1f / 2f, -1f / 2f, 0f);
        gl.glVertex3f(-a, 0f, a);
        gl.glVertex3f(-a, 0f, m * a);
        gl.glVertex3f(-0.f, -a, 0.f);
        gl.glVertex3f(-0.012f, -m * a, 0f);
        gl.glVertex3f(-a, 0f, -a);
        gl.glVertex3f(-a, 0f, -m * a);
        gl.glEnd();

        gl.glBegin(GL2.GL_QUADS);

        gl.glNormal3f(1f / 2f, -1f / 2f, 1f / 2f);
        gl.glVertex3f(-0.012f, m * a, 0f);
        gl.glVertex3f(-a, 0f, -m * a);
        gl.glVertex3f(-m * a, 0f, -a);
        gl.glVertex3f(0f, m * a, -0.012f);
        gl.glNormal3f(1f / 2f, 1f / 2f, 1f / 2f);
        gl.glVertex3f(-a, 0f, -m * a);
        gl.glVertex3f(-0.012f, -m * a, 0f);
        gl.glVertex3f(0f, -m * a, -0.012f);
        gl.glVertex3f(-m * a, 0f, -a);
        gl.glNormal3f(-1f / 2f, -1f / 2f, 1f / 2f);
        gl.glVertex3f(0f, m * a, -0.012f);
        gl.glVertex3f(m * a, 0f, -a);
        gl.glVertex3f(a, 0f, -m * a);
        gl.glVertex3f(0.012f, m * a, 0f);
        gl.glNormal3f(-1f / 2f, 1f / 2f, 1f / 2f);
        gl.glVertex3f(m * a, 0f, -a);
        gl.glVertex3f(0f, -m * a, -0.012f);
        gl.glVertex3f(0.012f, -m * a, 0f);
        gl.glVertex3f(a, 0f, -m * a);
        gl.glNormal3f(-1f / 2f, -1f / 2f, -1f / 2f);
        gl.glVertex3f(0.012f, m * a, 0f);
        gl.glVertex3f(a, 0f, m * a);
        gl.glVertex3f(m * a, 0f, a);
        gl.glVertex3f(0f, m * a, 0.012f);
        gl.glNormal3f(-1f / 2f, 1f / 2f, -1f / 2f);
        gl.glVertex3f(a, 0f, m * a);
        gl.glVertex3f(0.012f, -m * a, 0f);
        gl.glVertex3f(0f, -m * a, 0.012f);
        gl.glVertex3f(m * a, 0f, a);
        gl.glNormal3f(1f / 2f, -1f / 2f, -1f / 2f);
        gl.glVertex3f(0f, m * a, 0.012f);
        gl.glVertex3f(-m * a, 0f, a);
        gl.glVertex3f(-a, 0f, m * a);
        gl.glVertex3f(-0.012f, m * a, 0f);
        gl.glNormal3f(1f / 2f, 1f / 2f, -1f / 2f);
        gl.glVertex3f(-m * a, 0f, a);
        gl.glVertex3f(0f, -m * a, 0.012f);
        gl.glVertex3f(-0.012f, -m * a, 0f);
        gl.glVertex3f(-a, 0f, m * a);

        gl.glNormal3f(0f, 1f, 0f);
        gl.glVertex3f(0f, -m * a, 0.012f);
        gl.glVertex3f(0.012f, -m * a, 0f);
        gl.glVertex3f(0f, -m * a, -0.012f);
        gl.glVertex3f(-0.012f, -m * a, 0f);
        gl.glNormal3f(0f, -1f, 0f);
        gl.glVertex3f(0f, m * a, 0.012f);
        gl.glVertex3f(-0.012f, m * a, 0f);
        gl.glVertex3f(0f, m * a, -0.012f);
        gl.glVertex3f(0.012f, m * a, 0f);

        gl.glEnd();
        gl.glEndList();

        // Three crossing prisms along the axes, each 0.04 long.
        gl.glNewList(lists3d + 10, GL2.GL_COMPILE);
        draw3DLine(-a, 0, 0, a, 0, 0);
        draw3DLine(0, -a, 0, 0, a, 0);
        draw3DLine(0, 0, -a, 0, 0, a);
        gl.glEndList();

        // Four prisms along the cube's body diagonals, each about 0.04 x √3 ≈ 0.069 long.
        gl.glNewList(lists3d + 11, GL2.GL_COMPILE);
        draw3DLine(-a, -a, -a, a, a, a);
        draw3DLine(a, -a, -a, -a, a, a);
        draw3DLine(-a, -a, a, a, a, -a);
        draw3DLine(a, -a, a, -a, a, -a);
        gl.glEndList();

        // The axis cross and the diagonal cross together, seven prisms in all.
        gl.glNewList(lists3d + 12, GL2.GL_COMPILE);
        draw3DLine(-a, -a, -a, a, a, a);
        draw3DLine(a, -a, -a, -a, a, a);
        draw3DLine(-a, -a, a, a, a, -a);
        draw3DLine(a, -a, a, -a, a, -a);
        draw3DLine(-a, 0, 0, a, 0, 0);
        draw3DLine(0, -a, 0, 0, a, 0);
        draw3DLine(0, 0, -a, 0, 0, a);
        gl.glEndList();

        // A single prism along x, the solid form of the 2D bar.
        gl.glNewList(lists3d + 13, GL2.GL_COMPILE);
        draw3DLine(-a, 0, 0, a, 0, 0);
        gl.glEndList();
    }

    /**
     * Numbers below 14 pick a list from the 3D block, and higher numbers fall through to the flat
     * textured square. The number must not be negative, since there is no lower bound check.
     */
    public final void paintObject3D(int object) {
        if (object < 14)
            gl.glCallList(lists3d + object);
        else paintObject(object);
    }

    /**
     * Only the direction and length of the segment are used, because the prism is always centred
     * on the origin. This matches every call here, where each segment is symmetric about the
     * origin.
     */
    private void draw3DLine(float x1, float y1, float z1, float x2, float y2, float z2) {
        float vx = x2 - x1;
        float vy = y2 - y1;
        float vz = z2 - z1;

        float[] a = {vx, vy, vz};
        float[] b = {0f, 0f, 1f};

        // length holds half the segment length, so vz / (2 x length) is the cosine of the angle
        // between the segment and the z axis. For example, (-a, 0, 0) to (a, 0, 0) gives length
        // 0.02 and an angle of 90 degrees.
        float length = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) / 2;
        float ang = (float) (Math.acos(vz / (2f * length)) * 180.0 / Math.PI);

        // The rotation axis is the cross product of the direction with z. For a line along z it is
        // zero, so norm becomes positive infinity and the guard below skips the rotation.
        float[] axis = MatrixFuncs.crossProduct(a, b);
        double norm = 1 / Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        axis[0] = (float) (axis[0] * norm);
        axis[1] = (float) (axis[1] * norm);
        axis[2] = (float) (axis[2] * norm);

        gl.glPushMatrix();
        // a line along the z axis has no rotation axis and needs no rotation
        if (!Double.isInfinite(norm))
            gl.glRotated(ang, axis[0], axis[1], axis[2]);
        // Shifts back by half the length so the prism runs from -length to +length along its local
        // z.
        gl.glTranslatef(0, 0, -length);
        // Four slices give a square prism of half-width 0.0024. gluCylinder leaves both ends open,
        // so the quads below cap them at the same four corners.
        glu.gluCylinder(quadric, 0.0023999999f, 0.0023999999f, length * 2, 4, 1);
        gl.glBegin(GL2.GL_QUADS);
        gl.glNormal3f(0f, 0f, 1f);
        gl.glVertex3f(0, 0.0023999999f, length * 2);
        gl.glVertex3f(-0.0023999999f, 0, length * 2);
        gl.glVertex3f(0, -0.0023999999f, length * 2);
        gl.glVertex3f(0.0023999999f, 0, length * 2);
        gl.glNormal3f(0f, 0f, -1f);
        gl.glVertex3f(0.0023999999f, 0, 0);
        gl.glVertex3f(0, -0.0023999999f, 0);
        gl.glVertex3f(-0.0023999999f, 0, 0);
        gl.glVertex3f(0, 0.0023999999f, 0);
        gl.glEnd();
        gl.glPopMatrix();
    }

    /**
     * Numbers below 14 call the 2D list. Any other number draws a 0.04 square textured from entry
     * object - 14; for example, object 16 uses index 2.
     */
    private final void paintObject(int object) {
        if (object < 14)
            gl.glCallList(lists2d + object);
        else {

            int index = object - 14;
            // Pads with nulls so get never goes out of range. A new index therefore adds empty
            // entries and draws nothing.
            while (index >= textures.size())
                textures.add(null);
            if (textures.get(index) == null) return;
            // The texture's image coordinates give the corners of the image region, so the square
            // shows the image without any padding and the right way up.
            TextureCoords texCoords = textures.get(index).getImageTexCoords();
            // Saves the enable bits so any enable state changed while drawing the square is
            // restored afterwards.
            gl.glPushAttrib(GL2.GL_ENABLE_BIT);
            gl.glBegin(GL2.GL_QUADS);
            gl.glNormal3f(0, 0, 0.5f);
            gl.glTexCoord2f(texCoords.left(), texCoords.bottom());
            gl.glVertex3f(-0.02f, -0.02f, 0);
            gl.glTexCoord2f(texCoords.right(), texCoords.bottom());
            gl.glVertex3f(+0.02f, -0.02f, 0);
            gl.glTexCoord2f(texCoords.right(), texCoords.top());
            gl.glVertex3f(+0.02f, +0.02f, 0);
            gl.glTexCoord2f(texCoords.left(), texCoords.top());
            gl.glVertex3f(-0.02f, +0.02f, 0);
            gl.glEnd();
            gl.glPopAttrib();
        }
    }
}
