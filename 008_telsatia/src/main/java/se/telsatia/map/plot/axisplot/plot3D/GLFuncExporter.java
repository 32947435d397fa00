/*
 * Lets drawing code written for GL2 run with no context or window behind it. Every call is
 * accepted and discarded: queries answer 0, false or null, and output arrays and buffers are left
 * exactly as passed. The getters for GL, GL2, GL2ES1, GL2ES2, GL2ES3, GL2GL3 and the root GL
 * return this object, and the isGL tests answer true for those same six profiles, so code that
 * picks a profile keeps calling the same exporter. No call stores state, so nothing set through
 * one method can be read back through another.
 */
package se.telsatia.map.plot.axisplot.plot3D;

import com.jogamp.opengl.GL2;

/**
 * GL2 that a 3D plot draws into when it is exported instead of shown (see GLFuncX3D and
 * VirtualDrawable). It takes every GL call and draws nothing: calls return 0, false or null, the
 * GL getters of this profile return the exporter itself, and a subclass overrides the calls whose
 * geometry it writes out.
 */
public abstract class GLFuncExporter implements GL2 {
    /**
     * No buffer object is ever bound, so every target reports 0, the name GL reserves for "no
     * buffer". This does not change after glBindBuffer, which stores nothing.
     */
    public int getBoundBuffer(int arg0) { return 0; }
    /**
     * Reports 0, the default framebuffer name in GL, for every target, including after
     * glBindFramebuffer.
     */
    public int getBoundFramebuffer(int arg0) { return 0; }
    /**
     * No storage exists for any buffer name, so a caller must check for null before reading a size
     * or mapped memory from the result.
     */
    public com.jogamp.opengl.GLBufferStorage getBufferStorage(int arg0) { return null; }
    /**
     * There is no GLContext behind the exporter. Calling a method on the returned value throws
     * NullPointerException, so code that reaches the context through gl.getContext() must check
     * for null.
     */
    public com.jogamp.opengl.GLContext getContext() { return null; }
    /**
     * The default draw and read buffers and framebuffers all answer 0. For a framebuffer, 0 means
     * the window-system framebuffer; for a draw or read buffer, 0 equals GL_NONE.
     */
    public int getDefaultDrawBuffer() { return 0; }
    public int getDefaultDrawFramebuffer() { return 0; }
    public int getDefaultReadBuffer() { return 0; }
    public int getDefaultReadFramebuffer() { return 0; }
    /**
     * There is no GL beneath this one to delegate to, so code that walks a pipeline through
     * getDownstreamGL stops at null here.
     */
    public com.jogamp.opengl.GL getDownstreamGL() throws com.jogamp.opengl.GLException { return null; }
    /**
     * No extension object is available under any name, which matches isExtensionAvailable
     * answering false further down.
     */
    public java.lang.Object getExtension(java.lang.String arg0) { return null; }
    /**
     * Returns the exporter itself, so chains such as getGL().getGL2() keep calling into the same
     * object and its overrides.
     */
    public com.jogamp.opengl.GL getGL() throws com.jogamp.opengl.GLException { return this; }
    public com.jogamp.opengl.GL2 getGL2() throws com.jogamp.opengl.GLException { return this; }
    public com.jogamp.opengl.GL2ES1 getGL2ES1() throws com.jogamp.opengl.GLException { return this; }
    public com.jogamp.opengl.GL2ES2 getGL2ES2() throws com.jogamp.opengl.GLException { return this; }
    public com.jogamp.opengl.GL2ES3 getGL2ES3() throws com.jogamp.opengl.GLException { return this; }
    public com.jogamp.opengl.GL2GL3 getGL2GL3() throws com.jogamp.opengl.GLException { return this; }
    /**
     * Profiles the exporter does not claim, GL3 and newer and the ES profiles, return null,
     * matching the false answers of isGL3, isGLES and the rest further down. Test the matching
     * isGL method before using what these return.
     */
    public com.jogamp.opengl.GL3 getGL3() throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GL3ES3 getGL3ES3() throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GL3bc getGL3bc() throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GL4 getGL4() throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GL4ES3 getGL4ES3() throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GL4bc getGL4bc() throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GLES1 getGLES1() throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GLES2 getGLES2() throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GLES3 getGLES3() throws com.jogamp.opengl.GLException { return null; }
    /**
     * No GLProfile is attached, so code that reads capabilities or a profile name from it must
     * handle null.
     */
    public com.jogamp.opengl.GLProfile getGLProfile() { return null; }
    /**
     * Reports 0, so any sample count a caller clamps to this maximum also becomes 0.
     */
    public int getMaxRenderbufferSamples() { return 0; }
    public java.lang.Object getPlatformGLExtensions() { return null; }
    /**
     * The root of the chain is the exporter itself, the same object getGL returns.
     */
    public com.jogamp.opengl.GL getRootGL() throws com.jogamp.opengl.GLException { return this; }
    /**
     * Always 0, whatever value setSwapInterval was given, because setSwapInterval at the end
     * stores nothing.
     */
    public int getSwapInterval() { return 0; }
    /**
     * From here on the gl methods follow in alphabetical order. None of them keeps state, so
     * enables, bindings, colours and matrices set through them cannot be read back later through
     * any getter.
     */
    public void glAccum(int arg0, float arg1) {}
    /**
     * Acquiring the keyed mutex always fails with false; there is no shared memory behind it.
     */
    public boolean glAcquireKeyedMutexWin32EXT(int arg0, long arg1, int arg2) { return false; }
    public void glActiveShaderProgram(int arg0, int arg1) {}
    public void glActiveStencilFaceEXT(int arg0) {}
    public void glActiveTexture(int arg0) {}
    public void glAlphaFunc(int arg0, float arg1) {}
    public void glAlphaToCoverageDitherControlNV(int arg0) {}
    public void glApplyFramebufferAttachmentCMAAINTEL() {}
    public void glApplyTextureEXT(int arg0) {}
    /**
     * Answers false and leaves the residence array or buffer as passed; both overloads behave the
     * same.
     */
    public boolean glAreTexturesResident(int arg0, int[] arg1, int arg2, byte[] arg3, int arg4) { return false; }
    public boolean glAreTexturesResident(int arg0, java.nio.IntBuffer arg1, java.nio.ByteBuffer arg2) { return false; }
    public void glArrayElement(int arg0) {}
    /**
     * The asynchronous copies start nothing and return 0, and the output arrays and buffers among
     * their arguments are not written.
     */
    public int glAsyncCopyBufferSubDataNVX(int arg0, int[] arg1, int arg2, long[] arg3, int arg4, int arg5, int arg6, int arg7, int arg8, long arg9, long arg10, long arg11, int arg12, int[] arg13, int arg14, long[] arg15, int arg16) { return 0; }
    public int glAsyncCopyBufferSubDataNVX(int arg0, java.nio.IntBuffer arg1, java.nio.LongBuffer arg2, int arg3, int arg4, int arg5, int arg6, long arg7, long arg8, long arg9, int arg10, java.nio.IntBuffer arg11, java.nio.LongBuffer arg12) { return 0; }
    public int glAsyncCopyImageSubDataNVX(int arg0, int[] arg1, int arg2, long[] arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13, int arg14, int arg15, int arg16, int arg17, int arg18, int arg19, int arg20, int arg21, int arg22, int[] arg23, int arg24, long[] arg25, int arg26) { return 0; }
    public int glAsyncCopyImageSubDataNVX(int arg0, java.nio.IntBuffer arg1, java.nio.LongBuffer arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13, int arg14, int arg15, int arg16, int arg17, int arg18, int arg19, int arg20, java.nio.IntBuffer arg21, java.nio.LongBuffer arg22) { return 0; }
    public void glAttachObjectARB(long arg0, long arg1) {}
    public void glAttachShader(int arg0, int arg1) {}
    /**
     * The primitive type passed here is not kept. A subclass that writes geometry and needs to
     * know whether the following vertices form points, lines, triangles or quads has to record it
     * by overriding this method.
     */
    public void glBegin(int arg0) {}
    public void glBeginConditionalRender(int arg0, int arg1) {}
    public void glBeginConditionalRenderNVX(int arg0) {}
    public void glBeginOcclusionQueryNV(int arg0) {}
    public void glBeginPerfQueryINTEL(int arg0) {}
    /**
     * Queries started here never produce results; the glGetQueryObject getters further down leave
     * their outputs untouched.
     */
    public void glBeginQuery(int arg0, int arg1) {}
    public void glBeginQueryIndexed(int arg0, int arg1, int arg2) {}
    public void glBeginTransformFeedback(int arg0) {}
    public void glBeginVertexShaderEXT() {}
    public void glBeginVideoCaptureNV(int arg0) {}
    /**
     * Attribute bindings are not kept; glGetAttribLocation later answers 0 for any name regardless
     * of what was bound.
     */
    public void glBindAttribLocation(int arg0, int arg1, java.lang.String arg2) {}
    /**
     * The binding is not remembered, so getBoundBuffer and isVBOArrayBound still report 0 and
     * false after this call.
     */
    public void glBindBuffer(int arg0, int arg1) {}
    public void glBindBufferBase(int arg0, int arg1, int arg2) {}
    public void glBindBufferRange(int arg0, int arg1, int arg2, long arg3, long arg4) {}
    public void glBindFragDataLocation(int arg0, int arg1, java.lang.String arg2) {}
    /**
     * Framebuffer binds are ignored, so getBoundFramebuffer and the framebuffer defaults at the
     * top keep answering 0.
     */
    public void glBindFramebuffer(int arg0, int arg1) {}
    public void glBindImageTexture(int arg0, int arg1, int arg2, boolean arg3, int arg4, int arg5, int arg6) {}
    /**
     * The EXT parameter-binding calls return 0 instead of a parameter id, and later calls that
     * pass that 0 back are ignored as well.
     */
    public int glBindLightParameterEXT(int arg0, int arg1) { return 0; }
    public int glBindMaterialParameterEXT(int arg0, int arg1) { return 0; }
    public void glBindMultiTextureEXT(int arg0, int arg1, int arg2) {}
    public int glBindParameterEXT(int arg0) { return 0; }
    public void glBindProgramARB(int arg0, int arg1) {}
    public void glBindProgramPipeline(int arg0) {}
    public void glBindRenderbuffer(int arg0, int arg1) {}
    public int glBindTexGenParameterEXT(int arg0, int arg1, int arg2) { return 0; }
    /**
     * Texture binds are ignored. Since glGenTextures writes no names, the name passed here is
     * whatever the caller's array held, 0 for a freshly created Java int array.
     */
    public void glBindTexture(int arg0, int arg1) {}
    public int glBindTextureUnitParameterEXT(int arg0, int arg1) { return 0; }
    public void glBindTransformFeedback(int arg0, int arg1) {}
    public void glBindTransformFeedbackNV(int arg0, int arg1) {}
    public void glBindVertexArray(int arg0) {}
    public void glBindVertexShaderEXT(int arg0) {}
    public void glBindVideoCaptureStreamBufferNV(int arg0, int arg1, int arg2, long arg3) {}
    public void glBindVideoCaptureStreamTextureNV(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    /**
     * The three glBitmap overloads take the bitmap from a byte array, an NIO buffer or a buffer
     * offset. All of them draw nothing and do not advance the raster position.
     */
    public void glBitmap(int arg0, int arg1, float arg2, float arg3, float arg4, float arg5, byte[] arg6, int arg7) {}
    public void glBitmap(int arg0, int arg1, float arg2, float arg3, float arg4, float arg5, java.nio.ByteBuffer arg6) {}
    public void glBitmap(int arg0, int arg1, float arg2, float arg3, float arg4, float arg5, long arg6) {}
    /**
     * The blend calls through glBlendFunci keep no equation, factor or colour, so blending set up
     * by the drawing code reaches nothing here unless a subclass overrides these calls.
     */
    public void glBlendBarrier() {}
    public void glBlendColor(float arg0, float arg1, float arg2, float arg3) {}
    public void glBlendEquation(int arg0) {}
    public void glBlendEquationIndexedAMD(int arg0, int arg1) {}
    public void glBlendEquationSeparate(int arg0, int arg1) {}
    public void glBlendEquationSeparateIndexedAMD(int arg0, int arg1, int arg2) {}
    public void glBlendEquationSeparatei(int arg0, int arg1, int arg2) {}
    public void glBlendEquationi(int arg0, int arg1) {}
    public void glBlendFunc(int arg0, int arg1) {}
    public void glBlendFuncIndexedAMD(int arg0, int arg1, int arg2) {}
    public void glBlendFuncSeparate(int arg0, int arg1, int arg2, int arg3) {}
    public void glBlendFuncSeparateIndexedAMD(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glBlendFuncSeparatei(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glBlendFunci(int arg0, int arg1, int arg2) {}
    /**
     * The blit calls copy no pixels between framebuffers; there is no framebuffer storage on
     * either side.
     */
    public void glBlitFramebuffer(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9) {}
    public void glBlitFramebufferLayerEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11) {}
    public void glBlitFramebufferLayersEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9) {}
    public void glBufferAddressRangeNV(int arg0, int arg1, long arg2, long arg3) {}
    /**
     * Vertex data uploaded to a buffer object is discarded. Geometry drawn from buffers goes
     * through glDrawArrays or glDrawElements, which are empty as well, so it never reaches an
     * override of the glVertex methods.
     */
    public void glBufferData(int arg0, long arg1, java.nio.Buffer arg2, int arg3) {}
    public void glBufferPageCommitmentARB(int arg0, long arg1, long arg2, boolean arg3) {}
    public void glBufferParameteri(int arg0, int arg1, int arg2) {}
    public void glBufferStorageExternalEXT(int arg0, long arg1, long arg2, java.nio.Buffer arg3, int arg4) {}
    public void glBufferStorageMemEXT(int arg0, long arg1, int arg2, long arg3) {}
    public void glBufferSubData(int arg0, long arg1, long arg2, java.nio.Buffer arg3) {}
    public void glCallCommandListNV(int arg0) {}
    /**
     * Display lists are not replayed, so calling any list draws nothing; see glNewList for what
     * happens to calls issued while a list is being built.
     */
    public void glCallList(int arg0) {}
    public void glCallLists(int arg0, int arg1, java.nio.Buffer arg2) {}
    /**
     * Returns 0, which is not GL_FRAMEBUFFER_COMPLETE; in GL a status of 0 means the check itself
     * failed. A caller that insists on a complete framebuffer will treat every framebuffer as
     * unusable.
     */
    public int glCheckFramebufferStatus(int arg0) { return 0; }
    public int glCheckNamedFramebufferStatusEXT(int arg0, int arg1) { return 0; }
    public void glClampColor(int arg0, int arg1) {}
    /**
     * Clearing does nothing, because there are no colour, depth or stencil buffers to clear.
     */
    public void glClear(int arg0) {}
    public void glClearAccum(float arg0, float arg1, float arg2, float arg3) {}
    public void glClearBufferData(int arg0, int arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glClearBufferSubData(int arg0, int arg1, long arg2, long arg3, int arg4, int arg5, java.nio.Buffer arg6) {}
    public void glClearBufferfi(int arg0, int arg1, float arg2, int arg3) {}
    public void glClearBufferfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glClearBufferfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glClearBufferiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glClearBufferiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glClearBufferuiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glClearBufferuiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * The background colour is not kept, so it cannot reach the exported result unless a subclass
     * overrides this call.
     */
    public void glClearColor(float arg0, float arg1, float arg2, float arg3) {}
    public void glClearColorIi(int arg0, int arg1, int arg2, int arg3) {}
    public void glClearColorIui(int arg0, int arg1, int arg2, int arg3) {}
    public void glClearDepth(double arg0) {}
    public void glClearDepthf(float arg0) {}
    public void glClearIndex(float arg0) {}
    public void glClearNamedBufferData(int arg0, int arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glClearNamedBufferSubData(int arg0, int arg1, long arg2, long arg3, int arg4, int arg5, java.nio.Buffer arg6) {}
    public void glClearStencil(int arg0) {}
    public void glClientActiveTexture(int arg0) {}
    public void glClientAttribDefaultEXT(int arg0) {}
    public void glClientWaitSemaphoreui64NVX(int arg0, int[] arg1, int arg2, long[] arg3, int arg4) {}
    public void glClientWaitSemaphoreui64NVX(int arg0, java.nio.IntBuffer arg1, java.nio.LongBuffer arg2) {}
    /**
     * Clip planes are ignored, so geometry lying outside a plane that the drawing code set still
     * reaches any vertex override.
     */
    public void glClipPlane(int arg0, double[] arg1, int arg2) {}
    public void glClipPlane(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glClipPlanef(int arg0, float[] arg1, int arg2) {}
    public void glClipPlanef(int arg0, java.nio.FloatBuffer arg1) {}
    /**
     * The glColor variants from here to glColor4usv each set the current colour and store nothing.
     * Each variant is a separate method: a subclass that overrides glColor3f does not catch
     * glColor4f or glColor3ub, so it must override the variants the drawing code actually calls.
     */
    public void glColor3b(byte arg0, byte arg1, byte arg2) {}
    public void glColor3bv(byte[] arg0, int arg1) {}
    public void glColor3bv(java.nio.ByteBuffer arg0) {}
    public void glColor3d(double arg0, double arg1, double arg2) {}
    public void glColor3dv(double[] arg0, int arg1) {}
    public void glColor3dv(java.nio.DoubleBuffer arg0) {}
    public void glColor3f(float arg0, float arg1, float arg2) {}
    public void glColor3fv(float[] arg0, int arg1) {}
    public void glColor3fv(java.nio.FloatBuffer arg0) {}
    public void glColor3h(short arg0, short arg1, short arg2) {}
    public void glColor3hv(short[] arg0, int arg1) {}
    public void glColor3hv(java.nio.ShortBuffer arg0) {}
    public void glColor3i(int arg0, int arg1, int arg2) {}
    public void glColor3iv(int[] arg0, int arg1) {}
    public void glColor3iv(java.nio.IntBuffer arg0) {}
    public void glColor3s(short arg0, short arg1, short arg2) {}
    public void glColor3sv(short[] arg0, int arg1) {}
    public void glColor3sv(java.nio.ShortBuffer arg0) {}
    public void glColor3ub(byte arg0, byte arg1, byte arg2) {}
    public void glColor3ubv(byte[] arg0, int arg1) {}
    public void glColor3ubv(java.nio.ByteBuffer arg0) {}
    public void glColor3ui(int arg0, int arg1, int arg2) {}
    public void glColor3uiv(int[] arg0, int arg1) {}
    public void glColor3uiv(java.nio.IntBuffer arg0) {}
    public void glColor3us(short arg0, short arg1, short arg2) {}
    public void glColor3usv(short[] arg0, int arg1) {}
    public void glColor3usv(java.nio.ShortBuffer arg0) {}
    public void glColor4b(byte arg0, byte arg1, byte arg2, byte arg3) {}
    public void glColor4bv(byte[] arg0, int arg1) {}
    public void glColor4bv(java.nio.ByteBuffer arg0) {}
    public void glColor4d(double arg0, double arg1, double arg2, double arg3) {}
    public void glColor4dv(double[] arg0, int arg1) {}
    public void glColor4dv(java.nio.DoubleBuffer arg0) {}
    public void glColor4f(float arg0, float arg1, float arg2, float arg3) {}
    public void glColor4fv(float[] arg0, int arg1) {}
    public void glColor4fv(java.nio.FloatBuffer arg0) {}
    public void glColor4h(short arg0, short arg1, short arg2, short arg3) {}
    public void glColor4hv(short[] arg0, int arg1) {}
    public void glColor4hv(java.nio.ShortBuffer arg0) {}
    public void glColor4i(int arg0, int arg1, int arg2, int arg3) {}
    public void glColor4iv(int[] arg0, int arg1) {}
    public void glColor4iv(java.nio.IntBuffer arg0) {}
    public void glColor4s(short arg0, short arg1, short arg2, short arg3) {}
    public void glColor4sv(short[] arg0, int arg1) {}
    public void glColor4sv(java.nio.ShortBuffer arg0) {}
    public void glColor4ub(byte arg0, byte arg1, byte arg2, byte arg3) {}
    public void glColor4ubv(byte[] arg0, int arg1) {}
    public void glColor4ubv(java.nio.ByteBuffer arg0) {}
    public void glColor4ui(int arg0, int arg1, int arg2, int arg3) {}
    public void glColor4uiv(int[] arg0, int arg1) {}
    public void glColor4uiv(java.nio.IntBuffer arg0) {}
    public void glColor4us(short arg0, short arg1, short arg2, short arg3) {}
    public void glColor4usv(short[] arg0, int arg1) {}
    public void glColor4usv(java.nio.ShortBuffer arg0) {}
    public void glColorFormatNV(int arg0, int arg1, int arg2) {}
    /**
     * Colour write masks are not applied; with no colour buffer there is nothing to mask.
     */
    public void glColorMask(boolean arg0, boolean arg1, boolean arg2, boolean arg3) {}
    public void glColorMaskIndexed(int arg0, boolean arg1, boolean arg2, boolean arg3, boolean arg4) {}
    public void glColorMaski(int arg0, boolean arg1, boolean arg2, boolean arg3, boolean arg4) {}
    /**
     * With no material or colour state kept, colour-material tracking links nothing.
     */
    public void glColorMaterial(int arg0, int arg1) {}
    /**
     * Client colour arrays passed through any of the three glColorPointer overloads are not held,
     * so a later draw call has no colours to read from them.
     */
    public void glColorPointer(com.jogamp.opengl.GLArrayData arg0) {}
    public void glColorPointer(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glColorPointer(int arg0, int arg1, int arg2, long arg3) {}
    /**
     * The colour-table calls keep no table, whether the data comes from an NIO buffer or a buffer
     * offset.
     */
    public void glColorSubTable(int arg0, int arg1, int arg2, int arg3, int arg4, java.nio.Buffer arg5) {}
    public void glColorSubTable(int arg0, int arg1, int arg2, int arg3, int arg4, long arg5) {}
    public void glColorTable(int arg0, int arg1, int arg2, int arg3, int arg4, java.nio.Buffer arg5) {}
    public void glColorTable(int arg0, int arg1, int arg2, int arg3, int arg4, long arg5) {}
    public void glColorTableParameterfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glColorTableParameterfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glColorTableParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glColorTableParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glCommandListSegmentsNV(int arg0, int arg1) {}
    public void glCompileCommandListNV(int arg0) {}
    /**
     * Compilation never runs. glGetShaderiv leaves its output untouched, so a caller that polls
     * GL_COMPILE_STATUS reads its own array's old value: 0 for a fresh int array, which GL reads
     * as GL_FALSE.
     */
    public void glCompileShader(int arg0) {}
    public void glCompileShaderARB(long arg0) {}
    public void glCompressedMultiTexImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, java.nio.Buffer arg7) {}
    public void glCompressedMultiTexImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, java.nio.Buffer arg8) {}
    public void glCompressedMultiTexImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.nio.Buffer arg9) {}
    public void glCompressedMultiTexSubImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, java.nio.Buffer arg7) {}
    public void glCompressedMultiTexSubImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.nio.Buffer arg9) {}
    public void glCompressedMultiTexSubImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, java.nio.Buffer arg11) {}
    /**
     * Compressed texture uploads are discarded in their 1D, 2D and 3D forms, whether the data
     * comes from an NIO buffer or a pixel-buffer offset.
     */
    public void glCompressedTexImage1D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, java.nio.Buffer arg6) {}
    public void glCompressedTexImage1D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6) {}
    public void glCompressedTexImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, java.nio.Buffer arg7) {}
    public void glCompressedTexImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, long arg7) {}
    public void glCompressedTexImage3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, java.nio.Buffer arg8) {}
    public void glCompressedTexImage3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, long arg8) {}
    public void glCompressedTexSubImage1D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, java.nio.Buffer arg6) {}
    public void glCompressedTexSubImage1D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6) {}
    public void glCompressedTexSubImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, java.nio.Buffer arg8) {}
    public void glCompressedTexSubImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, long arg8) {}
    public void glCompressedTexSubImage3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, java.nio.Buffer arg10) {}
    public void glCompressedTexSubImage3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, long arg10) {}
    public void glCompressedTextureImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, java.nio.Buffer arg7) {}
    public void glCompressedTextureImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, java.nio.Buffer arg8) {}
    public void glCompressedTextureImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.nio.Buffer arg9) {}
    public void glCompressedTextureSubImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, java.nio.Buffer arg7) {}
    public void glCompressedTextureSubImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.nio.Buffer arg9) {}
    public void glCompressedTextureSubImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, java.nio.Buffer arg11) {}
    public void glConservativeRasterParameterfNV(int arg0, float arg1) {}
    public void glConservativeRasterParameteriNV(int arg0, int arg1) {}
    /**
     * Convolution filters and their parameters are not kept; no pixel path exists for them to act
     * on.
     */
    public void glConvolutionFilter1D(int arg0, int arg1, int arg2, int arg3, int arg4, java.nio.Buffer arg5) {}
    public void glConvolutionFilter1D(int arg0, int arg1, int arg2, int arg3, int arg4, long arg5) {}
    public void glConvolutionFilter2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, java.nio.Buffer arg6) {}
    public void glConvolutionFilter2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6) {}
    public void glConvolutionParameterf(int arg0, int arg1, float arg2) {}
    public void glConvolutionParameterfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glConvolutionParameterfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glConvolutionParameteri(int arg0, int arg1, int arg2) {}
    public void glConvolutionParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glConvolutionParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Buffer-to-buffer copies move nothing, because no buffer holds data.
     */
    public void glCopyBufferSubData(int arg0, int arg1, long arg2, long arg3, long arg4) {}
    public void glCopyColorSubTable(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glCopyColorTable(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glCopyConvolutionFilter1D(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glCopyConvolutionFilter2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glCopyImageSubData(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13, int arg14) {}
    public void glCopyImageSubDataNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13, int arg14) {}
    public void glCopyMultiTexImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {}
    public void glCopyMultiTexImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {}
    public void glCopyMultiTexSubImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {}
    public void glCopyMultiTexSubImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {}
    public void glCopyMultiTexSubImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9) {}
    /**
     * Copying pixels has no source or destination here; nothing is read or written.
     */
    public void glCopyPixels(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glCopyTexImage1D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {}
    public void glCopyTexImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {}
    public void glCopyTexSubImage1D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glCopyTexSubImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {}
    public void glCopyTexSubImage3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {}
    public void glCopyTextureImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {}
    public void glCopyTextureImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {}
    public void glCopyTextureSubImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {}
    public void glCopyTextureSubImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {}
    public void glCopyTextureSubImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9) {}
    public void glCoverageModulationNV(int arg0) {}
    public void glCoverageModulationTableNV(int arg0, float[] arg1, int arg2) {}
    public void glCoverageModulationTableNV(int arg0, java.nio.FloatBuffer arg1) {}
    public void glCreateCommandListsNV(int arg0, int[] arg1, int arg2) {}
    public void glCreateCommandListsNV(int arg0, java.nio.IntBuffer arg1) {}
    public void glCreateMemoryObjectsEXT(int arg0, int[] arg1, int arg2) {}
    public void glCreateMemoryObjectsEXT(int arg0, java.nio.IntBuffer arg1) {}
    public void glCreatePerfQueryINTEL(int arg0, int[] arg1, int arg2) {}
    public void glCreatePerfQueryINTEL(int arg0, java.nio.IntBuffer arg1) {}
    /**
     * Program creation returns 0, the name GL reserves for "no object". Code that treats 0 as
     * failure sees creation fail; code that goes on passing 0 to the other shader calls reaches
     * methods that ignore it.
     */
    public int glCreateProgram() { return 0; }
    public long glCreateProgramObjectARB() { return 0; }
    public int glCreateProgressFenceNVX() { return 0; }
    /**
     * Shader creation also returns 0 for every type, so vertex and fragment shaders cannot be told
     * apart by name afterwards.
     */
    public int glCreateShader(int arg0) { return 0; }
    public long glCreateShaderObjectARB(int arg0) { return 0; }
    public int glCreateShaderProgramv(int arg0, int arg1, java.lang.String[] arg2) { return 0; }
    public void glCreateStatesNV(int arg0, int[] arg1, int arg2) {}
    public void glCreateStatesNV(int arg0, java.nio.IntBuffer arg1) {}
    /**
     * Face culling is not applied, so back faces reach a vertex override along with front faces.
     */
    public void glCullFace(int arg0) {}
    public void glCullParameterdvEXT(int arg0, double[] arg1, int arg2) {}
    public void glCullParameterdvEXT(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glCullParameterfvEXT(int arg0, float[] arg1, int arg2) {}
    public void glCullParameterfvEXT(int arg0, java.nio.FloatBuffer arg1) {}
    public void glCurrentPaletteMatrixARB(int arg0) {}
    /**
     * Debug output is not configured, and glGetDebugMessageLog further down reports no messages.
     */
    public void glDebugMessageControl(int arg0, int arg1, int arg2, int arg3, int[] arg4, int arg5, boolean arg6) {}
    public void glDebugMessageControl(int arg0, int arg1, int arg2, int arg3, java.nio.IntBuffer arg4, boolean arg5) {}
    public void glDebugMessageEnableAMD(int arg0, int arg1, int arg2, int[] arg3, int arg4, boolean arg5) {}
    public void glDebugMessageEnableAMD(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3, boolean arg4) {}
    public void glDebugMessageInsert(int arg0, int arg1, int arg2, int arg3, int arg4, java.lang.String arg5) {}
    public void glDebugMessageInsertAMD(int arg0, int arg1, int arg2, int arg3, java.lang.String arg4) {}
    /**
     * The delete calls for every object type do nothing. Nothing was created, so deleting any
     * name, including 0, has no effect.
     */
    public void glDeleteBuffers(int arg0, int[] arg1, int arg2) {}
    public void glDeleteBuffers(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteCommandListsNV(int arg0, int[] arg1, int arg2) {}
    public void glDeleteCommandListsNV(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteFramebuffers(int arg0, int[] arg1, int arg2) {}
    public void glDeleteFramebuffers(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteLists(int arg0, int arg1) {}
    public void glDeleteMemoryObjectsEXT(int arg0, int[] arg1, int arg2) {}
    public void glDeleteMemoryObjectsEXT(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteNamesAMD(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glDeleteNamesAMD(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glDeleteObjectARB(long arg0) {}
    public void glDeleteOcclusionQueriesNV(int arg0, int[] arg1, int arg2) {}
    public void glDeleteOcclusionQueriesNV(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeletePerfQueryINTEL(int arg0) {}
    public void glDeleteProgram(int arg0) {}
    public void glDeleteProgramPipelines(int arg0, int[] arg1, int arg2) {}
    public void glDeleteProgramPipelines(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteProgramsARB(int arg0, int[] arg1, int arg2) {}
    public void glDeleteProgramsARB(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteQueries(int arg0, int[] arg1, int arg2) {}
    public void glDeleteQueries(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteQueryResourceTagNV(int arg0, int[] arg1, int arg2) {}
    public void glDeleteQueryResourceTagNV(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteRenderbuffers(int arg0, int[] arg1, int arg2) {}
    public void glDeleteRenderbuffers(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteSemaphoresEXT(int arg0, int[] arg1, int arg2) {}
    public void glDeleteSemaphoresEXT(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteShader(int arg0) {}
    public void glDeleteStatesNV(int arg0, int[] arg1, int arg2) {}
    public void glDeleteStatesNV(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteTextures(int arg0, int[] arg1, int arg2) {}
    public void glDeleteTextures(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteTransformFeedbacks(int arg0, int[] arg1, int arg2) {}
    public void glDeleteTransformFeedbacks(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteTransformFeedbacksNV(int arg0, int[] arg1, int arg2) {}
    public void glDeleteTransformFeedbacksNV(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteVertexArrays(int arg0, int[] arg1, int arg2) {}
    public void glDeleteVertexArrays(int arg0, java.nio.IntBuffer arg1) {}
    public void glDeleteVertexShaderEXT(int arg0) {}
    public void glDepthBoundsEXT(double arg0, double arg1) {}
    /**
     * Depth testing is not applied; with no depth buffer no hidden-surface removal happens, and
     * every surface drawn reaches a subclass.
     */
    public void glDepthFunc(int arg0) {}
    public void glDepthMask(boolean arg0) {}
    /**
     * The depth range is not kept, so no window depth is computed from it.
     */
    public void glDepthRange(double arg0, double arg1) {}
    public void glDepthRangef(float arg0, float arg1) {}
    public void glDetachObjectARB(long arg0, long arg1) {}
    public void glDetachShader(int arg0, int arg1) {}
    /**
     * Capabilities switched off here are not recorded. glIsEnabled answers false for every
     * capability, whether or not glDisable or glEnable was called.
     */
    public void glDisable(int arg0) {}
    public void glDisableClientState(int arg0) {}
    public void glDisableClientStateIndexedEXT(int arg0, int arg1) {}
    public void glDisableClientStateiEXT(int arg0, int arg1) {}
    public void glDisableIndexed(int arg0, int arg1) {}
    public void glDisableVariantClientStateEXT(int arg0) {}
    public void glDisableVertexArrayAttribEXT(int arg0, int arg1) {}
    public void glDisableVertexArrayEXT(int arg0, int arg1) {}
    public void glDisableVertexAttribAPPLE(int arg0, int arg1) {}
    public void glDisableVertexAttribArray(int arg0) {}
    public void glDisableVertexAttribArrayARB(int arg0) {}
    public void glDisablei(int arg0, int arg1) {}
    /**
     * Geometry drawn from arrays is discarded here. A subclass that overrides only the glVertex
     * methods will not see it, because this method never feeds any vertex to them.
     */
    public void glDrawArrays(int arg0, int arg1, int arg2) {}
    public void glDrawArraysInstanced(int arg0, int arg1, int arg2, int arg3) {}
    public void glDrawArraysInstancedBaseInstance(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    /**
     * The draw-buffer choice is not kept; there is nothing to draw into.
     */
    public void glDrawBuffer(int arg0) {}
    public void glDrawBuffers(int arg0, int[] arg1, int arg2) {}
    public void glDrawBuffers(int arg0, java.nio.IntBuffer arg1) {}
    public void glDrawBuffersATI(int arg0, int[] arg1, int arg2) {}
    public void glDrawBuffersATI(int arg0, java.nio.IntBuffer arg1) {}
    public void glDrawCommandsAddressNV(int arg0, long[] arg1, int arg2, int[] arg3, int arg4, int arg5) {}
    public void glDrawCommandsAddressNV(int arg0, java.nio.LongBuffer arg1, java.nio.IntBuffer arg2, int arg3) {}
    public void glDrawCommandsNV(int arg0, int arg1, com.jogamp.common.nio.PointerBuffer arg2, int[] arg3, int arg4, int arg5) {}
    public void glDrawCommandsNV(int arg0, int arg1, com.jogamp.common.nio.PointerBuffer arg2, java.nio.IntBuffer arg3, int arg4) {}
    public void glDrawCommandsStatesAddressNV(long[] arg0, int arg1, int[] arg2, int arg3, int[] arg4, int arg5, int[] arg6, int arg7, int arg8) {}
    public void glDrawCommandsStatesAddressNV(java.nio.LongBuffer arg0, java.nio.IntBuffer arg1, java.nio.IntBuffer arg2, java.nio.IntBuffer arg3, int arg4) {}
    public void glDrawCommandsStatesNV(int arg0, com.jogamp.common.nio.PointerBuffer arg1, int[] arg2, int arg3, int[] arg4, int arg5, int[] arg6, int arg7, int arg8) {}
    public void glDrawCommandsStatesNV(int arg0, com.jogamp.common.nio.PointerBuffer arg1, java.nio.IntBuffer arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4, int arg5) {}
    /**
     * Indexed drawing is discarded like glDrawArrays, whether the indices come from an NIO buffer
     * or a buffer offset.
     */
    public void glDrawElements(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glDrawElements(int arg0, int arg1, int arg2, long arg3) {}
    public void glDrawElementsInstanced(int arg0, int arg1, int arg2, java.nio.Buffer arg3, int arg4) {}
    public void glDrawElementsInstanced(int arg0, int arg1, int arg2, long arg3, int arg4) {}
    public void glDrawElementsInstancedBaseInstance(int arg0, int arg1, int arg2, long arg3, int arg4, int arg5) {}
    public void glDrawElementsInstancedBaseVertexBaseInstance(int arg0, int arg1, int arg2, long arg3, int arg4, int arg5, int arg6) {}
    /**
     * Pixel rectangles are not drawn, and the pixel data is never read.
     */
    public void glDrawPixels(int arg0, int arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glDrawPixels(int arg0, int arg1, int arg2, int arg3, long arg4) {}
    public void glDrawRangeElements(int arg0, int arg1, int arg2, int arg3, int arg4, java.nio.Buffer arg5) {}
    public void glDrawRangeElements(int arg0, int arg1, int arg2, int arg3, int arg4, long arg5) {}
    public void glDrawTextureNV(int arg0, int arg1, float arg2, float arg3, float arg4, float arg5, float arg6, float arg7, float arg8, float arg9, float arg10) {}
    public void glDrawTransformFeedback(int arg0, int arg1) {}
    public void glDrawTransformFeedbackNV(int arg0, int arg1) {}
    public void glDrawTransformFeedbackStream(int arg0, int arg1, int arg2) {}
    /**
     * Edge flags are discarded; no polygon outline is derived from them.
     */
    public void glEdgeFlag(boolean arg0) {}
    public void glEdgeFlagFormatNV(int arg0) {}
    public void glEdgeFlagPointer(int arg0, java.nio.Buffer arg1) {}
    public void glEdgeFlagPointer(int arg0, long arg1) {}
    public void glEdgeFlagv(byte[] arg0, int arg1) {}
    public void glEdgeFlagv(java.nio.ByteBuffer arg0) {}
    /**
     * Enabling is not recorded either, so glIsEnabled answers false even for GL_DEPTH_TEST or
     * GL_LIGHTING straight after this call.
     */
    public void glEnable(int arg0) {}
    /**
     * Client arrays enabled here are not tracked, so the pointer calls and draw calls have no
     * enabled arrays to work with.
     */
    public void glEnableClientState(int arg0) {}
    public void glEnableClientStateIndexedEXT(int arg0, int arg1) {}
    public void glEnableClientStateiEXT(int arg0, int arg1) {}
    public void glEnableIndexed(int arg0, int arg1) {}
    public void glEnableVariantClientStateEXT(int arg0) {}
    public void glEnableVertexArrayAttribEXT(int arg0, int arg1) {}
    public void glEnableVertexArrayEXT(int arg0, int arg1) {}
    public void glEnableVertexAttribAPPLE(int arg0, int arg1) {}
    public void glEnableVertexAttribArray(int arg0) {}
    public void glEnableVertexAttribArrayARB(int arg0) {}
    public void glEnablei(int arg0, int arg1) {}
    /**
     * Ending a primitive does nothing. With glBegin also empty, calls are never checked for
     * pairing, and an unmatched glEnd raises no error because glGetError always answers 0.
     */
    public void glEnd() {}
    public void glEndConditionalRender() {}
    public void glEndConditionalRenderNVX() {}
    /**
     * Ends a list that was never recorded; see glNewList.
     */
    public void glEndList() {}
    public void glEndOcclusionQueryNV() {}
    public void glEndPerfQueryINTEL(int arg0) {}
    public void glEndQuery(int arg0) {}
    public void glEndQueryIndexed(int arg0, int arg1) {}
    public void glEndTransformFeedback() {}
    public void glEndVertexShaderEXT() {}
    public void glEndVideoCaptureNV(int arg0) {}
    /**
     * Evaluator calls produce no vertices here, so curves and surfaces built with glMap and
     * glEvalCoord or glEvalMesh never reach a vertex override.
     */
    public void glEvalCoord1d(double arg0) {}
    public void glEvalCoord1dv(double[] arg0, int arg1) {}
    public void glEvalCoord1dv(java.nio.DoubleBuffer arg0) {}
    public void glEvalCoord1f(float arg0) {}
    public void glEvalCoord1fv(float[] arg0, int arg1) {}
    public void glEvalCoord1fv(java.nio.FloatBuffer arg0) {}
    public void glEvalCoord2d(double arg0, double arg1) {}
    public void glEvalCoord2dv(double[] arg0, int arg1) {}
    public void glEvalCoord2dv(java.nio.DoubleBuffer arg0) {}
    public void glEvalCoord2f(float arg0, float arg1) {}
    public void glEvalCoord2fv(float[] arg0, int arg1) {}
    public void glEvalCoord2fv(java.nio.FloatBuffer arg0) {}
    public void glEvalMapsNV(int arg0, int arg1) {}
    public void glEvalMesh1(int arg0, int arg1, int arg2) {}
    public void glEvalMesh2(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glEvalPoint1(int arg0) {}
    public void glEvalPoint2(int arg0, int arg1) {}
    public void glExtractComponentEXT(int arg0, int arg1, int arg2) {}
    /**
     * Feedback mode, which in GL returns transformed vertices to the caller, fills nothing; the
     * FloatBuffer passed here keeps its contents.
     */
    public void glFeedbackBuffer(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    /**
     * Finish and flush return at once; there is no queued work to wait for.
     */
    public void glFinish() {}
    public void glFinishTextureSUNX() {}
    public void glFlush() {}
    public void glFlushMappedBufferRange(int arg0, long arg1, long arg2) {}
    public void glFlushMappedNamedBufferRangeEXT(int arg0, long arg1, long arg2) {}
    public void glFlushPixelDataRangeNV(int arg0) {}
    public void glFlushVertexArrayRangeAPPLE(int arg0, java.nio.Buffer arg1) {}
    public void glFogCoordFormatNV(int arg0, int arg1) {}
    public void glFogCoordPointer(int arg0, int arg1, java.nio.Buffer arg2) {}
    public void glFogCoordPointer(int arg0, int arg1, long arg2) {}
    /**
     * Fog coordinates are discarded in every type.
     */
    public void glFogCoordd(double arg0) {}
    public void glFogCoorddv(double[] arg0, int arg1) {}
    public void glFogCoorddv(java.nio.DoubleBuffer arg0) {}
    public void glFogCoordf(float arg0) {}
    public void glFogCoordfv(float[] arg0, int arg1) {}
    public void glFogCoordfv(java.nio.FloatBuffer arg0) {}
    public void glFogCoordh(short arg0) {}
    public void glFogCoordhv(short[] arg0, int arg1) {}
    public void glFogCoordhv(java.nio.ShortBuffer arg0) {}
    /**
     * Fog parameters are discarded in every float and int form, so no fog setting reaches a
     * subclass unless it overrides these calls.
     */
    public void glFogf(int arg0, float arg1) {}
    public void glFogfv(int arg0, float[] arg1, int arg2) {}
    public void glFogfv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glFogi(int arg0, int arg1) {}
    public void glFogiv(int arg0, int[] arg1, int arg2) {}
    public void glFogiv(int arg0, java.nio.IntBuffer arg1) {}
    public void glFrameTerminatorGREMEDY() {}
    public void glFramebufferDrawBufferEXT(int arg0, int arg1) {}
    public void glFramebufferDrawBuffersEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glFramebufferDrawBuffersEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glFramebufferFetchBarrierEXT() {}
    public void glFramebufferParameteri(int arg0, int arg1, int arg2) {}
    public void glFramebufferReadBufferEXT(int arg0, int arg1) {}
    public void glFramebufferRenderbuffer(int arg0, int arg1, int arg2, int arg3) {}
    public void glFramebufferSamplePositionsfvAMD(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glFramebufferSamplePositionsfvAMD(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glFramebufferTexture1D(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    /**
     * Framebuffer attachments are ignored, so a render-to-texture setup attaches nothing.
     */
    public void glFramebufferTexture2D(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glFramebufferTexture3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glFramebufferTextureEXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glFramebufferTextureFaceEXT(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glFramebufferTextureLayer(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glFramebufferTextureMultiviewOVR(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    /**
     * The winding order is not stored, so which side counts as the front face cannot be read back.
     */
    public void glFrontFace(int arg0) {}
    /**
     * Projections set through glFrustum or glOrtho are not applied. Coordinates reaching a vertex
     * override are exactly the values passed to the glVertex methods, untransformed by any matrix.
     */
    public void glFrustum(double arg0, double arg1, double arg2, double arg3, double arg4, double arg5) {}
    public void glFrustumf(float arg0, float arg1, float arg2, float arg3, float arg4, float arg5) {}
    /**
     * No names are written into the array or buffer. After glGenBuffers(1, ids, 0), ids[0] keeps
     * its previous value, 0 for a new array. The same holds for every glGen method that fills an
     * array.
     */
    public void glGenBuffers(int arg0, int[] arg1, int arg2) {}
    public void glGenBuffers(int arg0, java.nio.IntBuffer arg1) {}
    public void glGenFramebuffers(int arg0, int[] arg1, int arg2) {}
    public void glGenFramebuffers(int arg0, java.nio.IntBuffer arg1) {}
    /**
     * Returns 0, the value GL uses to report that no list range could be made. glNewList and
     * glCallList then receive 0 and ignore it.
     */
    public int glGenLists(int arg0) { return 0; }
    public void glGenNamesAMD(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGenNamesAMD(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGenOcclusionQueriesNV(int arg0, int[] arg1, int arg2) {}
    public void glGenOcclusionQueriesNV(int arg0, java.nio.IntBuffer arg1) {}
    public void glGenProgramPipelines(int arg0, int[] arg1, int arg2) {}
    public void glGenProgramPipelines(int arg0, java.nio.IntBuffer arg1) {}
    public void glGenProgramsARB(int arg0, int[] arg1, int arg2) {}
    public void glGenProgramsARB(int arg0, java.nio.IntBuffer arg1) {}
    public void glGenQueries(int arg0, int[] arg1, int arg2) {}
    public void glGenQueries(int arg0, java.nio.IntBuffer arg1) {}
    public void glGenQueryResourceTagNV(int arg0, int[] arg1, int arg2) {}
    public void glGenQueryResourceTagNV(int arg0, java.nio.IntBuffer arg1) {}
    public void glGenRenderbuffers(int arg0, int[] arg1, int arg2) {}
    public void glGenRenderbuffers(int arg0, java.nio.IntBuffer arg1) {}
    public void glGenSemaphoresEXT(int arg0, int[] arg1, int arg2) {}
    public void glGenSemaphoresEXT(int arg0, java.nio.IntBuffer arg1) {}
    public int glGenSymbolsEXT(int arg0, int arg1, int arg2, int arg3) { return 0; }
    /**
     * Writes no texture names, so later glBindTexture calls get whatever the caller's array held.
     */
    public void glGenTextures(int arg0, int[] arg1, int arg2) {}
    public void glGenTextures(int arg0, java.nio.IntBuffer arg1) {}
    public void glGenTransformFeedbacks(int arg0, int[] arg1, int arg2) {}
    public void glGenTransformFeedbacks(int arg0, java.nio.IntBuffer arg1) {}
    public void glGenTransformFeedbacksNV(int arg0, int[] arg1, int arg2) {}
    public void glGenTransformFeedbacksNV(int arg0, java.nio.IntBuffer arg1) {}
    /**
     * No vertex-array objects are named or created; later binds of the unchanged names are
     * ignored.
     */
    public void glGenVertexArrays(int arg0, int[] arg1, int arg2) {}
    public void glGenVertexArrays(int arg0, java.nio.IntBuffer arg1) {}
    public int glGenVertexShadersEXT(int arg0) { return 0; }
    /**
     * Mipmaps are not generated, since no texture image is stored.
     */
    public void glGenerateMipmap(int arg0) {}
    public void glGenerateMultiTexMipmapEXT(int arg0, int arg1) {}
    public void glGenerateTextureMipmapEXT(int arg0, int arg1) {}
    /**
     * From here the glGet methods fill no output: arrays and buffers come back unchanged, so a
     * caller reading them sees its own earlier contents.
     */
    public void glGetActiveAtomicCounterBufferiv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetActiveAtomicCounterBufferiv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    /**
     * The length, size, type and name outputs are untouched, so a name read from the byte array is
     * whatever the caller put there.
     */
    public void glGetActiveAttrib(int arg0, int arg1, int arg2, int[] arg3, int arg4, int[] arg5, int arg6, int[] arg7, int arg8, byte[] arg9, int arg10) {}
    public void glGetActiveAttrib(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4, java.nio.IntBuffer arg5, java.nio.ByteBuffer arg6) {}
    public void glGetActiveUniform(int arg0, int arg1, int arg2, int[] arg3, int arg4, int[] arg5, int arg6, int[] arg7, int arg8, byte[] arg9, int arg10) {}
    public void glGetActiveUniform(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4, java.nio.IntBuffer arg5, java.nio.ByteBuffer arg6) {}
    public void glGetActiveUniformARB(long arg0, int arg1, int arg2, int[] arg3, int arg4, int[] arg5, int arg6, int[] arg7, int arg8, byte[] arg9, int arg10) {}
    public void glGetActiveUniformARB(long arg0, int arg1, int arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4, java.nio.IntBuffer arg5, java.nio.ByteBuffer arg6) {}
    public void glGetActiveUniformBlockName(int arg0, int arg1, int arg2, int[] arg3, int arg4, byte[] arg5, int arg6) {}
    public void glGetActiveUniformBlockName(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3, java.nio.ByteBuffer arg4) {}
    public void glGetActiveUniformBlockiv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetActiveUniformBlockiv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetActiveUniformName(int arg0, int arg1, int arg2, int[] arg3, int arg4, byte[] arg5, int arg6) {}
    public void glGetActiveUniformName(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3, java.nio.ByteBuffer arg4) {}
    public void glGetActiveUniformsiv(int arg0, int arg1, int[] arg2, int arg3, int arg4, int[] arg5, int arg6) {}
    public void glGetActiveUniformsiv(int arg0, int arg1, java.nio.IntBuffer arg2, int arg3, java.nio.IntBuffer arg4) {}
    public void glGetAttachedObjectsARB(long arg0, int arg1, int[] arg2, int arg3, long[] arg4, int arg5) {}
    public void glGetAttachedObjectsARB(long arg0, int arg1, java.nio.IntBuffer arg2, java.nio.LongBuffer arg3) {}
    public void glGetAttachedShaders(int arg0, int arg1, int[] arg2, int arg3, int[] arg4, int arg5) {}
    public void glGetAttachedShaders(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.IntBuffer arg3) {}
    /**
     * Returns 0 for every attribute name. Location 0 is valid in GL, so two different names look
     * as if they share one slot; -1, the GL answer for an unknown name, is never returned.
     */
    public int glGetAttribLocation(int arg0, java.lang.String arg1) { return 0; }
    public void glGetBooleanIndexedv(int arg0, int arg1, byte[] arg2, int arg3) {}
    public void glGetBooleanIndexedv(int arg0, int arg1, java.nio.ByteBuffer arg2) {}
    public void glGetBooleani_v(int arg0, int arg1, byte[] arg2, int arg3) {}
    public void glGetBooleani_v(int arg0, int arg1, java.nio.ByteBuffer arg2) {}
    /**
     * Boolean state is not reported; the byte array or buffer keeps its contents.
     */
    public void glGetBooleanv(int arg0, byte[] arg1, int arg2) {}
    public void glGetBooleanv(int arg0, java.nio.ByteBuffer arg1) {}
    public void glGetBufferParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetBufferParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetBufferParameterui64vNV(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetBufferParameterui64vNV(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    /**
     * Reading back buffer contents fills nothing, because no buffer holds data.
     */
    public void glGetBufferSubData(int arg0, long arg1, long arg2, java.nio.Buffer arg3) {}
    public void glGetClipPlane(int arg0, double[] arg1, int arg2) {}
    public void glGetClipPlane(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glGetClipPlanef(int arg0, float[] arg1, int arg2) {}
    public void glGetClipPlanef(int arg0, java.nio.FloatBuffer arg1) {}
    public void glGetColorTable(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glGetColorTable(int arg0, int arg1, int arg2, long arg3) {}
    public void glGetColorTableParameterfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetColorTableParameterfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetColorTableParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetColorTableParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public int glGetCommandHeaderNV(int arg0, int arg1) { return 0; }
    public void glGetCompressedMultiTexImageEXT(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glGetCompressedTexImage(int arg0, int arg1, java.nio.Buffer arg2) {}
    public void glGetCompressedTexImage(int arg0, int arg1, long arg2) {}
    public void glGetCompressedTextureImageEXT(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glGetConvolutionFilter(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glGetConvolutionFilter(int arg0, int arg1, int arg2, long arg3) {}
    public void glGetConvolutionParameterfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetConvolutionParameterfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetConvolutionParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetConvolutionParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetCoverageModulationTableNV(int arg0, float[] arg1, int arg2) {}
    public void glGetCoverageModulationTableNV(int arg0, java.nio.FloatBuffer arg1) {}
    /**
     * Reports 0 messages and writes nothing, so a loop that drains the debug log stops at once.
     */
    public int glGetDebugMessageLog(int arg0, int arg1, int[] arg2, int arg3, int[] arg4, int arg5, int[] arg6, int arg7, int[] arg8, int arg9, int[] arg10, int arg11, byte[] arg12, int arg13) { return 0; }
    public int glGetDebugMessageLog(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4, java.nio.IntBuffer arg5, java.nio.IntBuffer arg6, java.nio.ByteBuffer arg7) { return 0; }
    public int glGetDebugMessageLogAMD(int arg0, int arg1, int[] arg2, int arg3, int[] arg4, int arg5, int[] arg6, int arg7, int[] arg8, int arg9, byte[] arg10, int arg11) { return 0; }
    public int glGetDebugMessageLogAMD(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4, java.nio.IntBuffer arg5, java.nio.ByteBuffer arg6) { return 0; }
    public void glGetDoubleIndexedvEXT(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glGetDoubleIndexedvEXT(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glGetDoublei_vEXT(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glGetDoublei_vEXT(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    /**
     * State queries return nothing. Asking for GL_MODELVIEW_MATRIX leaves the caller's array as it
     * was: a new double[16] stays all zero rather than becoming the identity.
     */
    public void glGetDoublev(int arg0, double[] arg1, int arg2) {}
    public void glGetDoublev(int arg0, java.nio.DoubleBuffer arg1) {}
    /**
     * Always returns 0, GL_NO_ERROR, so code that checks for errors after each call never finds
     * one, whatever arguments it passed.
     */
    public int glGetError() { return 0; }
    public void glGetFirstPerfQueryIdINTEL(int[] arg0, int arg1) {}
    public void glGetFirstPerfQueryIdINTEL(java.nio.IntBuffer arg0) {}
    public void glGetFloatIndexedvEXT(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetFloatIndexedvEXT(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetFloati_vEXT(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetFloati_vEXT(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    /**
     * Float state such as the current colour or line width is not reported back; the output stays
     * as passed.
     */
    public void glGetFloatv(int arg0, float[] arg1, int arg2) {}
    public void glGetFloatv(int arg0, java.nio.FloatBuffer arg1) {}
    /**
     * Every fragment output name maps to 0 rather than -1.
     */
    public int glGetFragDataLocation(int arg0, java.lang.String arg1) { return 0; }
    public void glGetFramebufferAttachmentParameteriv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetFramebufferAttachmentParameteriv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetFramebufferParameterfvAMD(int arg0, int arg1, int arg2, int arg3, int arg4, float[] arg5, int arg6) {}
    public void glGetFramebufferParameterfvAMD(int arg0, int arg1, int arg2, int arg3, int arg4, java.nio.FloatBuffer arg5) {}
    public void glGetFramebufferParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetFramebufferParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetFramebufferParameterivEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetFramebufferParameterivEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Returns 0, GL_NO_ERROR, which for this query means the context was never reset.
     */
    public int glGetGraphicsResetStatus() { return 0; }
    /**
     * No object handle exists for any type, so the answer is always 0.
     */
    public long glGetHandleARB(int arg0) { return 0; }
    public void glGetHistogram(int arg0, boolean arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glGetHistogram(int arg0, boolean arg1, int arg2, int arg3, long arg4) {}
    public void glGetHistogramParameterfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetHistogramParameterfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetHistogramParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetHistogramParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetInfoLogARB(long arg0, int arg1, int[] arg2, int arg3, byte[] arg4, int arg5) {}
    public void glGetInfoLogARB(long arg0, int arg1, java.nio.IntBuffer arg2, java.nio.ByteBuffer arg3) {}
    public void glGetInteger64v(int arg0, long[] arg1, int arg2) {}
    public void glGetInteger64v(int arg0, java.nio.LongBuffer arg1) {}
    public void glGetIntegerIndexedv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetIntegerIndexedv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetIntegeri_v(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetIntegeri_v(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetIntegerui64i_vNV(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetIntegerui64i_vNV(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glGetIntegerui64vNV(int arg0, long[] arg1, int arg2) {}
    public void glGetIntegerui64vNV(int arg0, java.nio.LongBuffer arg1) {}
    /**
     * A query such as glGetIntegerv(GL_VIEWPORT, v, 0) leaves v as passed, so code that sizes its
     * output from the viewport cannot rely on this call to fill it in.
     */
    public void glGetIntegerv(int arg0, int[] arg1, int arg2) {}
    public void glGetIntegerv(int arg0, java.nio.IntBuffer arg1) {}
    public void glGetInternalformati64v(int arg0, int arg1, int arg2, int arg3, long[] arg4, int arg5) {}
    public void glGetInternalformati64v(int arg0, int arg1, int arg2, int arg3, java.nio.LongBuffer arg4) {}
    public void glGetInternalformativ(int arg0, int arg1, int arg2, int arg3, int[] arg4, int arg5) {}
    public void glGetInternalformativ(int arg0, int arg1, int arg2, int arg3, java.nio.IntBuffer arg4) {}
    public void glGetInvariantBooleanvEXT(int arg0, int arg1, byte[] arg2, int arg3) {}
    public void glGetInvariantBooleanvEXT(int arg0, int arg1, java.nio.ByteBuffer arg2) {}
    public void glGetInvariantFloatvEXT(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetInvariantFloatvEXT(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetInvariantIntegervEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetInvariantIntegervEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Light parameters were never stored, so nothing is returned for any light.
     */
    public void glGetLightfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetLightfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetLightiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetLightiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetLocalConstantBooleanvEXT(int arg0, int arg1, byte[] arg2, int arg3) {}
    public void glGetLocalConstantBooleanvEXT(int arg0, int arg1, java.nio.ByteBuffer arg2) {}
    public void glGetLocalConstantFloatvEXT(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetLocalConstantFloatvEXT(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetLocalConstantIntegervEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetLocalConstantIntegervEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetMapAttribParameterfvNV(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glGetMapAttribParameterfvNV(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glGetMapAttribParameterivNV(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetMapAttribParameterivNV(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetMapControlPointsNV(int arg0, int arg1, int arg2, int arg3, int arg4, boolean arg5, java.nio.Buffer arg6) {}
    public void glGetMapParameterfvNV(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetMapParameterfvNV(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetMapParameterivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetMapParameterivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetMapdv(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glGetMapdv(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glGetMapfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetMapfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetMapiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetMapiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Material queries likewise return nothing; glMaterialf and the related calls stored no
     * values.
     */
    public void glGetMaterialfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetMaterialfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetMaterialiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetMaterialiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetMemoryObjectParameterivEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetMemoryObjectParameterivEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetMinmax(int arg0, boolean arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glGetMinmax(int arg0, boolean arg1, int arg2, int arg3, long arg4) {}
    public void glGetMinmaxParameterfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetMinmaxParameterfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetMinmaxParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetMinmaxParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetMultiTexEnvfvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glGetMultiTexEnvfvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glGetMultiTexEnvivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetMultiTexEnvivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetMultiTexGendvEXT(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glGetMultiTexGendvEXT(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glGetMultiTexGenfvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glGetMultiTexGenfvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glGetMultiTexGenivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetMultiTexGenivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetMultiTexImageEXT(int arg0, int arg1, int arg2, int arg3, int arg4, java.nio.Buffer arg5) {}
    public void glGetMultiTexLevelParameterfvEXT(int arg0, int arg1, int arg2, int arg3, float[] arg4, int arg5) {}
    public void glGetMultiTexLevelParameterfvEXT(int arg0, int arg1, int arg2, int arg3, java.nio.FloatBuffer arg4) {}
    public void glGetMultiTexLevelParameterivEXT(int arg0, int arg1, int arg2, int arg3, int[] arg4, int arg5) {}
    public void glGetMultiTexLevelParameterivEXT(int arg0, int arg1, int arg2, int arg3, java.nio.IntBuffer arg4) {}
    public void glGetMultiTexParameterIivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetMultiTexParameterIivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetMultiTexParameterIuivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetMultiTexParameterIuivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetMultiTexParameterfvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glGetMultiTexParameterfvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glGetMultiTexParameterivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetMultiTexParameterivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetMultisamplefv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetMultisamplefv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetMultisamplefvNV(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetMultisamplefvNV(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetNamedBufferParameterivEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetNamedBufferParameterivEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetNamedBufferParameterui64vNV(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetNamedBufferParameterui64vNV(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glGetNamedBufferSubDataEXT(int arg0, long arg1, long arg2, java.nio.Buffer arg3) {}
    public void glGetNamedFramebufferAttachmentParameterivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetNamedFramebufferAttachmentParameterivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetNamedFramebufferParameterfvAMD(int arg0, int arg1, int arg2, int arg3, int arg4, float[] arg5, int arg6) {}
    public void glGetNamedFramebufferParameterfvAMD(int arg0, int arg1, int arg2, int arg3, int arg4, java.nio.FloatBuffer arg5) {}
    public void glGetNamedFramebufferParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetNamedFramebufferParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetNamedProgramLocalParameterIivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetNamedProgramLocalParameterIivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetNamedProgramLocalParameterIuivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetNamedProgramLocalParameterIuivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetNamedProgramLocalParameterdvEXT(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glGetNamedProgramLocalParameterdvEXT(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glGetNamedProgramLocalParameterfvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glGetNamedProgramLocalParameterfvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glGetNamedProgramStringEXT(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glGetNamedProgramivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetNamedProgramivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetNamedRenderbufferParameterivEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetNamedRenderbufferParameterivEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetNextPerfQueryIdINTEL(int arg0, int[] arg1, int arg2) {}
    public void glGetNextPerfQueryIdINTEL(int arg0, java.nio.IntBuffer arg1) {}
    public void glGetObjectLabel(int arg0, int arg1, int arg2, int[] arg3, int arg4, byte[] arg5, int arg6) {}
    public void glGetObjectLabel(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3, java.nio.ByteBuffer arg4) {}
    public void glGetObjectParameterfvARB(long arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetObjectParameterfvARB(long arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetObjectParameterivAPPLE(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetObjectParameterivAPPLE(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetObjectParameterivARB(long arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetObjectParameterivARB(long arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetObjectPtrLabel(java.nio.Buffer arg0, int arg1, int[] arg2, int arg3, byte[] arg4, int arg5) {}
    public void glGetObjectPtrLabel(java.nio.Buffer arg0, int arg1, java.nio.IntBuffer arg2, java.nio.ByteBuffer arg3) {}
    public void glGetOcclusionQueryivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetOcclusionQueryivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetOcclusionQueryuivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetOcclusionQueryuivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetPerfCounterInfoINTEL(int arg0, int arg1, int arg2, byte[] arg3, int arg4, int arg5, byte[] arg6, int arg7, int[] arg8, int arg9, int[] arg10, int arg11, int[] arg12, int arg13, int[] arg14, int arg15, long[] arg16, int arg17) {}
    public void glGetPerfCounterInfoINTEL(int arg0, int arg1, int arg2, java.nio.ByteBuffer arg3, int arg4, java.nio.ByteBuffer arg5, java.nio.IntBuffer arg6, java.nio.IntBuffer arg7, java.nio.IntBuffer arg8, java.nio.IntBuffer arg9, java.nio.LongBuffer arg10) {}
    public void glGetPerfQueryDataINTEL(int arg0, int arg1, int arg2, java.nio.Buffer arg3, int[] arg4, int arg5) {}
    public void glGetPerfQueryDataINTEL(int arg0, int arg1, int arg2, java.nio.Buffer arg3, java.nio.IntBuffer arg4) {}
    public void glGetPerfQueryIdByNameINTEL(byte[] arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetPerfQueryIdByNameINTEL(java.nio.ByteBuffer arg0, java.nio.IntBuffer arg1) {}
    public void glGetPerfQueryInfoINTEL(int arg0, int arg1, byte[] arg2, int arg3, int[] arg4, int arg5, int[] arg6, int arg7, int[] arg8, int arg9, int[] arg10, int arg11) {}
    public void glGetPerfQueryInfoINTEL(int arg0, int arg1, java.nio.ByteBuffer arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4, java.nio.IntBuffer arg5, java.nio.IntBuffer arg6) {}
    public void glGetPixelMapfv(int arg0, float[] arg1, int arg2) {}
    public void glGetPixelMapfv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glGetPixelMapfv(int arg0, long arg1) {}
    public void glGetPixelMapuiv(int arg0, int[] arg1, int arg2) {}
    public void glGetPixelMapuiv(int arg0, java.nio.IntBuffer arg1) {}
    public void glGetPixelMapuiv(int arg0, long arg1) {}
    public void glGetPixelMapusv(int arg0, short[] arg1, int arg2) {}
    public void glGetPixelMapusv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glGetPixelMapusv(int arg0, long arg1) {}
    public void glGetPixelTransformParameterfvEXT(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetPixelTransformParameterfvEXT(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetPixelTransformParameterivEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetPixelTransformParameterivEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetPointeri_vEXT(int arg0, int arg1, com.jogamp.common.nio.PointerBuffer arg2) {}
    public void glGetPolygonStipple(byte[] arg0, int arg1) {}
    public void glGetPolygonStipple(java.nio.ByteBuffer arg0) {}
    public void glGetPolygonStipple(long arg0) {}
    public void glGetProgramBinary(int arg0, int arg1, int[] arg2, int arg3, int[] arg4, int arg5, java.nio.Buffer arg6) {}
    public void glGetProgramBinary(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.IntBuffer arg3, java.nio.Buffer arg4) {}
    public void glGetProgramEnvParameterIivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetProgramEnvParameterIivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetProgramEnvParameterIuivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetProgramEnvParameterIuivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetProgramEnvParameterdvARB(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glGetProgramEnvParameterdvARB(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glGetProgramEnvParameterfvARB(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetProgramEnvParameterfvARB(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    /**
     * Program info logs contain no text, and the length output keeps the caller's value.
     */
    public void glGetProgramInfoLog(int arg0, int arg1, int[] arg2, int arg3, byte[] arg4, int arg5) {}
    public void glGetProgramInfoLog(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.ByteBuffer arg3) {}
    public void glGetProgramLocalParameterIivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetProgramLocalParameterIivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetProgramLocalParameterIuivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetProgramLocalParameterIuivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetProgramLocalParameterdvARB(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glGetProgramLocalParameterdvARB(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glGetProgramLocalParameterfvARB(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetProgramLocalParameterfvARB(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetProgramPipelineInfoLog(int arg0, int arg1, int[] arg2, int arg3, byte[] arg4, int arg5) {}
    public void glGetProgramPipelineInfoLog(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.ByteBuffer arg3) {}
    public void glGetProgramPipelineiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetProgramPipelineiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetProgramStringARB(int arg0, int arg1, java.nio.Buffer arg2) {}
    public void glGetProgramSubroutineParameteruivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetProgramSubroutineParameteruivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Link-status queries leave the output untouched, so GL_LINK_STATUS reads as the caller's
     * starting value, GL_FALSE for a fresh array.
     */
    public void glGetProgramiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetProgramiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetProgramivARB(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetProgramivARB(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetQueryIndexediv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetQueryIndexediv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetQueryObjecti64v(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetQueryObjecti64v(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glGetQueryObjecti64vEXT(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetQueryObjecti64vEXT(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    /**
     * Query results are never produced; a caller waiting for GL_QUERY_RESULT_AVAILABLE reads only
     * the value it started with.
     */
    public void glGetQueryObjectiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetQueryObjectiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetQueryObjectui64v(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetQueryObjectui64v(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glGetQueryObjectui64vEXT(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetQueryObjectui64vEXT(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glGetQueryObjectuiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetQueryObjectuiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetQueryiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetQueryiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetRenderbufferParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetRenderbufferParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetSamplerParameterIiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetSamplerParameterIiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetSamplerParameterIuiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetSamplerParameterIuiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetSemaphoreParameterui64vEXT(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetSemaphoreParameterui64vEXT(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glGetSeparableFilter(int arg0, int arg1, int arg2, java.nio.Buffer arg3, java.nio.Buffer arg4, java.nio.Buffer arg5) {}
    public void glGetSeparableFilter(int arg0, int arg1, int arg2, long arg3, long arg4, long arg5) {}
    /**
     * Shader info logs are empty in the same way as program logs.
     */
    public void glGetShaderInfoLog(int arg0, int arg1, int[] arg2, int arg3, byte[] arg4, int arg5) {}
    public void glGetShaderInfoLog(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.ByteBuffer arg3) {}
    public void glGetShaderPrecisionFormat(int arg0, int arg1, int[] arg2, int arg3, int[] arg4, int arg5) {}
    public void glGetShaderPrecisionFormat(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.IntBuffer arg3) {}
    public void glGetShaderSource(int arg0, int arg1, int[] arg2, int arg3, byte[] arg4, int arg5) {}
    public void glGetShaderSource(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.ByteBuffer arg3) {}
    public void glGetShaderSourceARB(long arg0, int arg1, int[] arg2, int arg3, byte[] arg4, int arg5) {}
    public void glGetShaderSourceARB(long arg0, int arg1, java.nio.IntBuffer arg2, java.nio.ByteBuffer arg3) {}
    public void glGetShaderiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetShaderiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public short glGetStageIndexNV(int arg0) { return 0; }
    /**
     * GL_VENDOR, GL_VERSION, GL_EXTENSIONS and every other name give null, so code that parses the
     * version or searches the extension string must check for null first.
     */
    public java.lang.String glGetString(int arg0) { return null; }
    /**
     * Indexed strings give null too, whatever the index.
     */
    public java.lang.String glGetStringi(int arg0, int arg1) { return null; }
    public void glGetTexEnvfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetTexEnvfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetTexEnviv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetTexEnviv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetTexGendv(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glGetTexGendv(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glGetTexGenfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetTexGenfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetTexGeniv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetTexGeniv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Texture readback writes no pixels into the buffer, and no offset into a pixel buffer is
     * used.
     */
    public void glGetTexImage(int arg0, int arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glGetTexImage(int arg0, int arg1, int arg2, int arg3, long arg4) {}
    public void glGetTexLevelParameterfv(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glGetTexLevelParameterfv(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glGetTexLevelParameteriv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetTexLevelParameteriv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetTexParameterIiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetTexParameterIiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetTexParameterIuiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetTexParameterIuiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetTexParameterfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetTexParameterfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetTexParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetTexParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetTextureImageEXT(int arg0, int arg1, int arg2, int arg3, int arg4, java.nio.Buffer arg5) {}
    public void glGetTextureLevelParameterfvEXT(int arg0, int arg1, int arg2, int arg3, float[] arg4, int arg5) {}
    public void glGetTextureLevelParameterfvEXT(int arg0, int arg1, int arg2, int arg3, java.nio.FloatBuffer arg4) {}
    public void glGetTextureLevelParameterivEXT(int arg0, int arg1, int arg2, int arg3, int[] arg4, int arg5) {}
    public void glGetTextureLevelParameterivEXT(int arg0, int arg1, int arg2, int arg3, java.nio.IntBuffer arg4) {}
    public void glGetTextureParameterIivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetTextureParameterIivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetTextureParameterIuivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetTextureParameterIuivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetTextureParameterfvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glGetTextureParameterfvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glGetTextureParameterivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetTextureParameterivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetTransformFeedbackVarying(int arg0, int arg1, int arg2, int[] arg3, int arg4, int[] arg5, int arg6, int[] arg7, int arg8, byte[] arg9, int arg10) {}
    public void glGetTransformFeedbackVarying(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4, java.nio.IntBuffer arg5, java.nio.ByteBuffer arg6) {}
    /**
     * Every uniform block name maps to index 0.
     */
    public int glGetUniformBlockIndex(int arg0, java.lang.String arg1) { return 0; }
    public int glGetUniformBufferSizeEXT(int arg0, int arg1) { return 0; }
    public void glGetUniformIndices(int arg0, int arg1, java.lang.String[] arg2, int[] arg3, int arg4) {}
    public void glGetUniformIndices(int arg0, int arg1, java.lang.String[] arg2, java.nio.IntBuffer arg3) {}
    /**
     * Every uniform name maps to location 0 rather than -1, so the glUniform calls that follow
     * target location 0. Those calls are empty as well, so no value is set.
     */
    public int glGetUniformLocation(int arg0, java.lang.String arg1) { return 0; }
    public int glGetUniformLocationARB(long arg0, java.lang.String arg1) { return 0; }
    public long glGetUniformOffsetEXT(int arg0, int arg1) { return 0; }
    public void glGetUniformfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetUniformfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetUniformfvARB(long arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetUniformfvARB(long arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetUniformiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetUniformiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetUniformivARB(long arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetUniformivARB(long arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetUniformui64vNV(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetUniformui64vNV(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glGetUniformuiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetUniformuiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetUnsignedBytei_vEXT(int arg0, int arg1, byte[] arg2, int arg3) {}
    public void glGetUnsignedBytei_vEXT(int arg0, int arg1, java.nio.ByteBuffer arg2) {}
    public void glGetUnsignedBytevEXT(int arg0, byte[] arg1, int arg2) {}
    public void glGetUnsignedBytevEXT(int arg0, java.nio.ByteBuffer arg1) {}
    public void glGetVariantBooleanvEXT(int arg0, int arg1, byte[] arg2, int arg3) {}
    public void glGetVariantBooleanvEXT(int arg0, int arg1, java.nio.ByteBuffer arg2) {}
    public void glGetVariantFloatvEXT(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetVariantFloatvEXT(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetVariantIntegervEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetVariantIntegervEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetVertexArrayIntegeri_vEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetVertexArrayIntegeri_vEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetVertexArrayIntegervEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetVertexArrayIntegervEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetVertexArrayPointeri_vEXT(int arg0, int arg1, int arg2, com.jogamp.common.nio.PointerBuffer arg3) {}
    public void glGetVertexArrayPointervEXT(int arg0, int arg1, com.jogamp.common.nio.PointerBuffer arg2) {}
    public void glGetVertexAttribIiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetVertexAttribIiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetVertexAttribIuiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetVertexAttribIuiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetVertexAttribLdv(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glGetVertexAttribLdv(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glGetVertexAttribLi64vNV(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetVertexAttribLi64vNV(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glGetVertexAttribLui64vNV(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glGetVertexAttribLui64vNV(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glGetVertexAttribdv(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glGetVertexAttribdv(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glGetVertexAttribdvARB(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glGetVertexAttribdvARB(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glGetVertexAttribfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetVertexAttribfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetVertexAttribfvARB(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetVertexAttribfvARB(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetVertexAttribiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetVertexAttribiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetVertexAttribivARB(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetVertexAttribivARB(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetVideoCaptureStreamdvNV(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glGetVideoCaptureStreamdvNV(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glGetVideoCaptureStreamfvNV(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glGetVideoCaptureStreamfvNV(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glGetVideoCaptureStreamivNV(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetVideoCaptureStreamivNV(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetVideoCaptureivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetVideoCaptureivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * The size-checked glGetn variants behave like their plain counterparts: no output is written,
     * and the buffer-size argument is never compared with anything.
     */
    public void glGetnColorTable(int arg0, int arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glGetnCompressedTexImage(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glGetnConvolutionFilter(int arg0, int arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glGetnHistogram(int arg0, boolean arg1, int arg2, int arg3, int arg4, java.nio.Buffer arg5) {}
    public void glGetnMapdv(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glGetnMapdv(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glGetnMapfv(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glGetnMapfv(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glGetnMapiv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetnMapiv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetnMinmax(int arg0, boolean arg1, int arg2, int arg3, int arg4, java.nio.Buffer arg5) {}
    public void glGetnPixelMapfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glGetnPixelMapfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glGetnPixelMapuiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glGetnPixelMapuiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glGetnPixelMapusv(int arg0, int arg1, short[] arg2, int arg3) {}
    public void glGetnPixelMapusv(int arg0, int arg1, java.nio.ShortBuffer arg2) {}
    public void glGetnPolygonStipple(int arg0, byte[] arg1, int arg2) {}
    public void glGetnPolygonStipple(int arg0, java.nio.ByteBuffer arg1) {}
    public void glGetnSeparableFilter(int arg0, int arg1, int arg2, int arg3, java.nio.Buffer arg4, int arg5, java.nio.Buffer arg6, java.nio.Buffer arg7) {}
    public void glGetnTexImage(int arg0, int arg1, int arg2, int arg3, int arg4, java.nio.Buffer arg5) {}
    public void glGetnUniformdv(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glGetnUniformdv(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glGetnUniformfv(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glGetnUniformfv(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glGetnUniformiv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetnUniformiv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glGetnUniformuiv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glGetnUniformuiv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    /**
     * Hints are ignored; there is no implementation quality for them to choose between.
     */
    public void glHint(int arg0, int arg1) {}
    public void glHistogram(int arg0, int arg1, int arg2, boolean arg3) {}
    public void glImportMemoryFdEXT(int arg0, long arg1, int arg2, int arg3) {}
    public void glImportSemaphoreFdEXT(int arg0, int arg1, int arg2) {}
    /**
     * Importing a sync object returns 0, so there is no sync to wait on.
     */
    public long glImportSyncEXT(int arg0, long arg1, int arg2) { return 0; }
    public void glIndexFormatNV(int arg0, int arg1) {}
    public void glIndexFuncEXT(int arg0, float arg1) {}
    public void glIndexMask(int arg0) {}
    public void glIndexMaterialEXT(int arg0, int arg1) {}
    public void glIndexPointer(int arg0, int arg1, java.nio.Buffer arg2) {}
    public void glIndexd(double arg0) {}
    public void glIndexdv(double[] arg0, int arg1) {}
    public void glIndexdv(java.nio.DoubleBuffer arg0) {}
    public void glIndexf(float arg0) {}
    public void glIndexfv(float[] arg0, int arg1) {}
    public void glIndexfv(java.nio.FloatBuffer arg0) {}
    public void glIndexi(int arg0) {}
    public void glIndexiv(int[] arg0, int arg1) {}
    public void glIndexiv(java.nio.IntBuffer arg0) {}
    public void glIndexs(short arg0) {}
    public void glIndexsv(short[] arg0, int arg1) {}
    public void glIndexsv(java.nio.ShortBuffer arg0) {}
    public void glIndexub(byte arg0) {}
    public void glIndexubv(byte[] arg0, int arg1) {}
    public void glIndexubv(java.nio.ByteBuffer arg0) {}
    /**
     * Selection names are not kept, so the name-stack calls that follow (glLoadName, glPushName,
     * glPopName) tag nothing.
     */
    public void glInitNames() {}
    public void glInsertComponentEXT(int arg0, int arg1, int arg2) {}
    /**
     * Interleaved arrays are not unpacked, and later draw calls read nothing from them.
     */
    public void glInterleavedArrays(int arg0, int arg1, java.nio.Buffer arg2) {}
    public void glInterleavedArrays(int arg0, int arg1, long arg2) {}
    /**
     * Invalidation has nothing to discard.
     */
    public void glInvalidateBufferData(int arg0) {}
    public void glInvalidateBufferSubData(int arg0, long arg1, long arg2) {}
    public void glInvalidateFramebuffer(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glInvalidateFramebuffer(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glInvalidateSubFramebuffer(int arg0, int arg1, int[] arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {}
    public void glInvalidateSubFramebuffer(int arg0, int arg1, java.nio.IntBuffer arg2, int arg3, int arg4, int arg5, int arg6) {}
    public void glInvalidateTexImage(int arg0, int arg1) {}
    public void glInvalidateTexSubImage(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {}
    /**
     * The glIs tests answer false for every name, even one just passed to a bind call, because no
     * object is ever created.
     */
    public boolean glIsBuffer(int arg0) { return false; }
    public boolean glIsBufferResidentNV(int arg0) { return false; }
    public boolean glIsCommandListNV(int arg0) { return false; }
    /**
     * Returns false for every capability, including one switched on a moment earlier with
     * glEnable, because glEnable stores nothing.
     */
    public boolean glIsEnabled(int arg0) { return false; }
    public boolean glIsEnabledIndexed(int arg0, int arg1) { return false; }
    public boolean glIsEnabledi(int arg0, int arg1) { return false; }
    public boolean glIsFramebuffer(int arg0) { return false; }
    /**
     * No name is ever a display list, not even one passed to glNewList.
     */
    public boolean glIsList(int arg0) { return false; }
    public boolean glIsMemoryObjectEXT(int arg0) { return false; }
    public boolean glIsNameAMD(int arg0, int arg1) { return false; }
    public boolean glIsNamedBufferResidentNV(int arg0) { return false; }
    public boolean glIsOcclusionQueryNV(int arg0) { return false; }
    public boolean glIsProgram(int arg0) { return false; }
    public boolean glIsProgramARB(int arg0) { return false; }
    public boolean glIsProgramPipeline(int arg0) { return false; }
    public boolean glIsQuery(int arg0) { return false; }
    public boolean glIsRenderbuffer(int arg0) { return false; }
    public boolean glIsSemaphoreEXT(int arg0) { return false; }
    public boolean glIsShader(int arg0) { return false; }
    public boolean glIsStateNV(int arg0) { return false; }
    public boolean glIsTexture(int arg0) { return false; }
    public boolean glIsTransformFeedback(int arg0) { return false; }
    public boolean glIsTransformFeedbackNV(int arg0) { return false; }
    public boolean glIsVariantEnabledEXT(int arg0, int arg1) { return false; }
    public boolean glIsVertexArray(int arg0) { return false; }
    public boolean glIsVertexAttribEnabledAPPLE(int arg0, int arg1) { return false; }
    public void glLGPUCopyImageSubDataNVX(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13, int arg14, int arg15, int arg16) {}
    public void glLGPUInterlockNVX() {}
    public void glLGPUNamedBufferSubDataNVX(int arg0, int arg1, long arg2, long arg3, java.nio.Buffer arg4) {}
    /**
     * Lighting setup, from glLightModelf through glLightiv, is discarded. A subclass that writes
     * geometry gets no light information unless it overrides these calls.
     */
    public void glLightModelf(int arg0, float arg1) {}
    public void glLightModelfv(int arg0, float[] arg1, int arg2) {}
    public void glLightModelfv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glLightModeli(int arg0, int arg1) {}
    public void glLightModeliv(int arg0, int[] arg1, int arg2) {}
    public void glLightModeliv(int arg0, java.nio.IntBuffer arg1) {}
    public void glLightf(int arg0, int arg1, float arg2) {}
    public void glLightfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glLightfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glLighti(int arg0, int arg1, int arg2) {}
    public void glLightiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glLightiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Line stipple and width are not kept, so a subclass cannot look them up later.
     */
    public void glLineStipple(int arg0, short arg1) {}
    public void glLineWidth(float arg0) {}
    /**
     * Linking does nothing; the program name passed is usually the 0 that glCreateProgram
     * returned.
     */
    public void glLinkProgram(int arg0) {}
    public void glLinkProgramARB(long arg0) {}
    public void glListBase(int arg0) {}
    public void glListDrawCommandsStatesClientNV(int arg0, int arg1, com.jogamp.common.nio.PointerBuffer arg2, int[] arg3, int arg4, int[] arg5, int arg6, int[] arg7, int arg8, int arg9) {}
    public void glListDrawCommandsStatesClientNV(int arg0, int arg1, com.jogamp.common.nio.PointerBuffer arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4, java.nio.IntBuffer arg5, int arg6) {}
    /**
     * No matrix stack exists: glLoadIdentity, glLoadMatrix, glMultMatrix, glTranslate, glRotate
     * and glScale do nothing. A subclass that needs world coordinates has to track the transforms
     * itself by overriding these calls.
     */
    public void glLoadIdentity() {}
    public void glLoadMatrixd(double[] arg0, int arg1) {}
    public void glLoadMatrixd(java.nio.DoubleBuffer arg0) {}
    public void glLoadMatrixf(float[] arg0, int arg1) {}
    public void glLoadMatrixf(java.nio.FloatBuffer arg0) {}
    /**
     * Names loaded for picking are discarded; glRenderMode reports no hits.
     */
    public void glLoadName(int arg0) {}
    public void glLoadTransposeMatrixd(double[] arg0, int arg1) {}
    public void glLoadTransposeMatrixd(java.nio.DoubleBuffer arg0) {}
    public void glLoadTransposeMatrixf(float[] arg0, int arg1) {}
    public void glLoadTransposeMatrixf(java.nio.FloatBuffer arg0) {}
    public void glLockArraysEXT(int arg0, int arg1) {}
    /**
     * Logic operations have no pixels to combine.
     */
    public void glLogicOp(int arg0) {}
    public void glMakeBufferNonResidentNV(int arg0) {}
    public void glMakeBufferResidentNV(int arg0, int arg1) {}
    public void glMakeNamedBufferNonResidentNV(int arg0) {}
    public void glMakeNamedBufferResidentNV(int arg0, int arg1) {}
    /**
     * Evaluator maps are discarded, so glEvalCoord and glEvalMesh have nothing to evaluate.
     */
    public void glMap1d(int arg0, double arg1, double arg2, int arg3, int arg4, double[] arg5, int arg6) {}
    public void glMap1d(int arg0, double arg1, double arg2, int arg3, int arg4, java.nio.DoubleBuffer arg5) {}
    public void glMap1f(int arg0, float arg1, float arg2, int arg3, int arg4, float[] arg5, int arg6) {}
    public void glMap1f(int arg0, float arg1, float arg2, int arg3, int arg4, java.nio.FloatBuffer arg5) {}
    public void glMap2d(int arg0, double arg1, double arg2, int arg3, int arg4, double arg5, double arg6, int arg7, int arg8, double[] arg9, int arg10) {}
    public void glMap2d(int arg0, double arg1, double arg2, int arg3, int arg4, double arg5, double arg6, int arg7, int arg8, java.nio.DoubleBuffer arg9) {}
    public void glMap2f(int arg0, float arg1, float arg2, int arg3, int arg4, float arg5, float arg6, int arg7, int arg8, float[] arg9, int arg10) {}
    public void glMap2f(int arg0, float arg1, float arg2, int arg3, int arg4, float arg5, float arg6, int arg7, int arg8, java.nio.FloatBuffer arg9) {}
    /**
     * Mapping a buffer returns null instead of a ByteBuffer. Writing into the result without a
     * null check throws NullPointerException; the same holds for the other map calls returning
     * ByteBuffer.
     */
    public java.nio.ByteBuffer glMapBuffer(int arg0, int arg1) { return null; }
    public java.nio.ByteBuffer glMapBufferRange(int arg0, long arg1, long arg2, int arg3) { return null; }
    public void glMapControlPointsNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, boolean arg7, java.nio.Buffer arg8) {}
    /**
     * Evaluation grids are not kept.
     */
    public void glMapGrid1d(int arg0, double arg1, double arg2) {}
    public void glMapGrid1f(int arg0, float arg1, float arg2) {}
    public void glMapGrid2d(int arg0, double arg1, double arg2, int arg3, double arg4, double arg5) {}
    public void glMapGrid2f(int arg0, float arg1, float arg2, int arg3, float arg4, float arg5) {}
    public java.nio.ByteBuffer glMapNamedBufferEXT(int arg0, int arg1) { return null; }
    public java.nio.ByteBuffer glMapNamedBufferRangeEXT(int arg0, long arg1, long arg2, int arg3) { return null; }
    public void glMapParameterfvNV(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glMapParameterfvNV(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glMapParameterivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glMapParameterivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public java.nio.ByteBuffer glMapTexture2DINTEL(int arg0, int arg1, int arg2, int[] arg3, int arg4, int[] arg5, int arg6) { return null; }
    public java.nio.ByteBuffer glMapTexture2DINTEL(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4) { return null; }
    public void glMapVertexAttrib1dAPPLE(int arg0, int arg1, double arg2, double arg3, int arg4, int arg5, double[] arg6, int arg7) {}
    public void glMapVertexAttrib1dAPPLE(int arg0, int arg1, double arg2, double arg3, int arg4, int arg5, java.nio.DoubleBuffer arg6) {}
    public void glMapVertexAttrib1fAPPLE(int arg0, int arg1, float arg2, float arg3, int arg4, int arg5, float[] arg6, int arg7) {}
    public void glMapVertexAttrib1fAPPLE(int arg0, int arg1, float arg2, float arg3, int arg4, int arg5, java.nio.FloatBuffer arg6) {}
    public void glMapVertexAttrib2dAPPLE(int arg0, int arg1, double arg2, double arg3, int arg4, int arg5, double arg6, double arg7, int arg8, int arg9, double[] arg10, int arg11) {}
    public void glMapVertexAttrib2dAPPLE(int arg0, int arg1, double arg2, double arg3, int arg4, int arg5, double arg6, double arg7, int arg8, int arg9, java.nio.DoubleBuffer arg10) {}
    public void glMapVertexAttrib2fAPPLE(int arg0, int arg1, float arg2, float arg3, int arg4, int arg5, float arg6, float arg7, int arg8, int arg9, float[] arg10, int arg11) {}
    public void glMapVertexAttrib2fAPPLE(int arg0, int arg1, float arg2, float arg3, int arg4, int arg5, float arg6, float arg7, int arg8, int arg9, java.nio.FloatBuffer arg10) {}
    /**
     * Material properties are discarded in every form.
     */
    public void glMaterialf(int arg0, int arg1, float arg2) {}
    public void glMaterialfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glMaterialfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glMateriali(int arg0, int arg1, int arg2) {}
    public void glMaterialiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glMaterialiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * The direct-state matrix calls (glMatrix…EXT) are as empty as their glMatrixMode-based
     * counterparts; they take the target matrix as their first argument, and it is ignored too.
     */
    public void glMatrixFrustumEXT(int arg0, double arg1, double arg2, double arg3, double arg4, double arg5, double arg6) {}
    public void glMatrixIndexPointerARB(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glMatrixIndexPointerARB(int arg0, int arg1, int arg2, long arg3) {}
    public void glMatrixIndexubvARB(int arg0, byte[] arg1, int arg2) {}
    public void glMatrixIndexubvARB(int arg0, java.nio.ByteBuffer arg1) {}
    public void glMatrixIndexuivARB(int arg0, int[] arg1, int arg2) {}
    public void glMatrixIndexuivARB(int arg0, java.nio.IntBuffer arg1) {}
    public void glMatrixIndexusvARB(int arg0, short[] arg1, int arg2) {}
    public void glMatrixIndexusvARB(int arg0, java.nio.ShortBuffer arg1) {}
    public void glMatrixLoadIdentityEXT(int arg0) {}
    public void glMatrixLoadTransposedEXT(int arg0, double[] arg1, int arg2) {}
    public void glMatrixLoadTransposedEXT(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glMatrixLoadTransposefEXT(int arg0, float[] arg1, int arg2) {}
    public void glMatrixLoadTransposefEXT(int arg0, java.nio.FloatBuffer arg1) {}
    public void glMatrixLoaddEXT(int arg0, double[] arg1, int arg2) {}
    public void glMatrixLoaddEXT(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glMatrixLoadfEXT(int arg0, float[] arg1, int arg2) {}
    public void glMatrixLoadfEXT(int arg0, java.nio.FloatBuffer arg1) {}
    /**
     * The current matrix mode is not kept, so later matrix calls cannot be told apart by the
     * matrix they were meant for.
     */
    public void glMatrixMode(int arg0) {}
    public void glMatrixMultTransposedEXT(int arg0, double[] arg1, int arg2) {}
    public void glMatrixMultTransposedEXT(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glMatrixMultTransposefEXT(int arg0, float[] arg1, int arg2) {}
    public void glMatrixMultTransposefEXT(int arg0, java.nio.FloatBuffer arg1) {}
    public void glMatrixMultdEXT(int arg0, double[] arg1, int arg2) {}
    public void glMatrixMultdEXT(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glMatrixMultfEXT(int arg0, float[] arg1, int arg2) {}
    public void glMatrixMultfEXT(int arg0, java.nio.FloatBuffer arg1) {}
    public void glMatrixOrthoEXT(int arg0, double arg1, double arg2, double arg3, double arg4, double arg5, double arg6) {}
    public void glMatrixPopEXT(int arg0) {}
    public void glMatrixPushEXT(int arg0) {}
    public void glMatrixRotatedEXT(int arg0, double arg1, double arg2, double arg3, double arg4) {}
    public void glMatrixRotatefEXT(int arg0, float arg1, float arg2, float arg3, float arg4) {}
    public void glMatrixScaledEXT(int arg0, double arg1, double arg2, double arg3) {}
    public void glMatrixScalefEXT(int arg0, float arg1, float arg2, float arg3) {}
    public void glMatrixTranslatedEXT(int arg0, double arg1, double arg2, double arg3) {}
    public void glMatrixTranslatefEXT(int arg0, float arg1, float arg2, float arg3) {}
    public void glMaxShaderCompilerThreadsKHR(int arg0) {}
    /**
     * Barriers have no pending work to order.
     */
    public void glMemoryBarrier(int arg0) {}
    public void glMemoryObjectParameterivEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glMemoryObjectParameterivEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glMinSampleShading(float arg0) {}
    public void glMinmax(int arg0, int arg1, boolean arg2) {}
    /**
     * Matrix multiplication is not applied, in any of the double, float or transposed forms.
     */
    public void glMultMatrixd(double[] arg0, int arg1) {}
    public void glMultMatrixd(java.nio.DoubleBuffer arg0) {}
    public void glMultMatrixf(float[] arg0, int arg1) {}
    public void glMultMatrixf(java.nio.FloatBuffer arg0) {}
    public void glMultTransposeMatrixd(double[] arg0, int arg1) {}
    public void glMultTransposeMatrixd(java.nio.DoubleBuffer arg0) {}
    public void glMultTransposeMatrixf(float[] arg0, int arg1) {}
    public void glMultTransposeMatrixf(java.nio.FloatBuffer arg0) {}
    /**
     * Multi-draw calls are discarded like single draws, together with their vertex ranges.
     */
    public void glMultiDrawArrays(int arg0, int[] arg1, int arg2, int[] arg3, int arg4, int arg5) {}
    public void glMultiDrawArrays(int arg0, java.nio.IntBuffer arg1, java.nio.IntBuffer arg2, int arg3) {}
    public void glMultiDrawArraysIndirectAMD(int arg0, java.nio.Buffer arg1, int arg2, int arg3) {}
    public void glMultiDrawArraysIndirectBindlessCountNV(int arg0, java.nio.Buffer arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glMultiDrawArraysIndirectBindlessNV(int arg0, java.nio.Buffer arg1, int arg2, int arg3, int arg4) {}
    public void glMultiDrawElements(int arg0, java.nio.IntBuffer arg1, int arg2, com.jogamp.common.nio.PointerBuffer arg3, int arg4) {}
    public void glMultiDrawElementsIndirectAMD(int arg0, int arg1, java.nio.Buffer arg2, int arg3, int arg4) {}
    public void glMultiDrawElementsIndirectBindlessCountNV(int arg0, int arg1, java.nio.Buffer arg2, int arg3, int arg4, int arg5, int arg6) {}
    public void glMultiDrawElementsIndirectBindlessNV(int arg0, int arg1, java.nio.Buffer arg2, int arg3, int arg4, int arg5) {}
    public void glMultiTexBufferEXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glMultiTexCoord1bOES(int arg0, byte arg1) {}
    public void glMultiTexCoord1bvOES(int arg0, byte[] arg1, int arg2) {}
    public void glMultiTexCoord1bvOES(int arg0, java.nio.ByteBuffer arg1) {}
    /**
     * Texture coordinates for every unit are discarded, in every type and component count.
     */
    public void glMultiTexCoord1d(int arg0, double arg1) {}
    public void glMultiTexCoord1dv(int arg0, double[] arg1, int arg2) {}
    public void glMultiTexCoord1dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glMultiTexCoord1f(int arg0, float arg1) {}
    public void glMultiTexCoord1fv(int arg0, float[] arg1, int arg2) {}
    public void glMultiTexCoord1fv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glMultiTexCoord1h(int arg0, short arg1) {}
    public void glMultiTexCoord1hv(int arg0, short[] arg1, int arg2) {}
    public void glMultiTexCoord1hv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glMultiTexCoord1i(int arg0, int arg1) {}
    public void glMultiTexCoord1iv(int arg0, int[] arg1, int arg2) {}
    public void glMultiTexCoord1iv(int arg0, java.nio.IntBuffer arg1) {}
    public void glMultiTexCoord1s(int arg0, short arg1) {}
    public void glMultiTexCoord1sv(int arg0, short[] arg1, int arg2) {}
    public void glMultiTexCoord1sv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glMultiTexCoord2bOES(int arg0, byte arg1, byte arg2) {}
    public void glMultiTexCoord2bvOES(int arg0, byte[] arg1, int arg2) {}
    public void glMultiTexCoord2bvOES(int arg0, java.nio.ByteBuffer arg1) {}
    public void glMultiTexCoord2d(int arg0, double arg1, double arg2) {}
    public void glMultiTexCoord2dv(int arg0, double[] arg1, int arg2) {}
    public void glMultiTexCoord2dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glMultiTexCoord2f(int arg0, float arg1, float arg2) {}
    public void glMultiTexCoord2fv(int arg0, float[] arg1, int arg2) {}
    public void glMultiTexCoord2fv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glMultiTexCoord2h(int arg0, short arg1, short arg2) {}
    public void glMultiTexCoord2hv(int arg0, short[] arg1, int arg2) {}
    public void glMultiTexCoord2hv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glMultiTexCoord2i(int arg0, int arg1, int arg2) {}
    public void glMultiTexCoord2iv(int arg0, int[] arg1, int arg2) {}
    public void glMultiTexCoord2iv(int arg0, java.nio.IntBuffer arg1) {}
    public void glMultiTexCoord2s(int arg0, short arg1, short arg2) {}
    public void glMultiTexCoord2sv(int arg0, short[] arg1, int arg2) {}
    public void glMultiTexCoord2sv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glMultiTexCoord3bOES(int arg0, byte arg1, byte arg2, byte arg3) {}
    public void glMultiTexCoord3bvOES(int arg0, byte[] arg1, int arg2) {}
    public void glMultiTexCoord3bvOES(int arg0, java.nio.ByteBuffer arg1) {}
    public void glMultiTexCoord3d(int arg0, double arg1, double arg2, double arg3) {}
    public void glMultiTexCoord3dv(int arg0, double[] arg1, int arg2) {}
    public void glMultiTexCoord3dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glMultiTexCoord3f(int arg0, float arg1, float arg2, float arg3) {}
    public void glMultiTexCoord3fv(int arg0, float[] arg1, int arg2) {}
    public void glMultiTexCoord3fv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glMultiTexCoord3h(int arg0, short arg1, short arg2, short arg3) {}
    public void glMultiTexCoord3hv(int arg0, short[] arg1, int arg2) {}
    public void glMultiTexCoord3hv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glMultiTexCoord3i(int arg0, int arg1, int arg2, int arg3) {}
    public void glMultiTexCoord3iv(int arg0, int[] arg1, int arg2) {}
    public void glMultiTexCoord3iv(int arg0, java.nio.IntBuffer arg1) {}
    public void glMultiTexCoord3s(int arg0, short arg1, short arg2, short arg3) {}
    public void glMultiTexCoord3sv(int arg0, short[] arg1, int arg2) {}
    public void glMultiTexCoord3sv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glMultiTexCoord4bOES(int arg0, byte arg1, byte arg2, byte arg3, byte arg4) {}
    public void glMultiTexCoord4bvOES(int arg0, byte[] arg1, int arg2) {}
    public void glMultiTexCoord4bvOES(int arg0, java.nio.ByteBuffer arg1) {}
    public void glMultiTexCoord4d(int arg0, double arg1, double arg2, double arg3, double arg4) {}
    public void glMultiTexCoord4dv(int arg0, double[] arg1, int arg2) {}
    public void glMultiTexCoord4dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glMultiTexCoord4f(int arg0, float arg1, float arg2, float arg3, float arg4) {}
    public void glMultiTexCoord4fv(int arg0, float[] arg1, int arg2) {}
    public void glMultiTexCoord4fv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glMultiTexCoord4h(int arg0, short arg1, short arg2, short arg3, short arg4) {}
    public void glMultiTexCoord4hv(int arg0, short[] arg1, int arg2) {}
    public void glMultiTexCoord4hv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glMultiTexCoord4i(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glMultiTexCoord4iv(int arg0, int[] arg1, int arg2) {}
    public void glMultiTexCoord4iv(int arg0, java.nio.IntBuffer arg1) {}
    public void glMultiTexCoord4s(int arg0, short arg1, short arg2, short arg3, short arg4) {}
    public void glMultiTexCoord4sv(int arg0, short[] arg1, int arg2) {}
    public void glMultiTexCoord4sv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glMultiTexCoordPointerEXT(int arg0, int arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glMultiTexEnvfEXT(int arg0, int arg1, int arg2, float arg3) {}
    public void glMultiTexEnvfvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glMultiTexEnvfvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glMultiTexEnviEXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glMultiTexEnvivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glMultiTexEnvivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glMultiTexGendEXT(int arg0, int arg1, int arg2, double arg3) {}
    public void glMultiTexGendvEXT(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glMultiTexGendvEXT(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glMultiTexGenfEXT(int arg0, int arg1, int arg2, float arg3) {}
    public void glMultiTexGenfvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glMultiTexGenfvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glMultiTexGeniEXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glMultiTexGenivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glMultiTexGenivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    /**
     * Multi-texture images are discarded in their 1D, 2D and 3D forms.
     */
    public void glMultiTexImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, java.nio.Buffer arg8) {}
    public void glMultiTexImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.nio.Buffer arg9) {}
    public void glMultiTexImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, java.nio.Buffer arg10) {}
    public void glMultiTexParameterIivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glMultiTexParameterIivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glMultiTexParameterIuivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glMultiTexParameterIuivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glMultiTexParameterfEXT(int arg0, int arg1, int arg2, float arg3) {}
    public void glMultiTexParameterfvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glMultiTexParameterfvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glMultiTexParameteriEXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glMultiTexParameterivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glMultiTexParameterivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glMultiTexRenderbufferEXT(int arg0, int arg1, int arg2) {}
    public void glMultiTexSubImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, java.nio.Buffer arg7) {}
    public void glMultiTexSubImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.nio.Buffer arg9) {}
    public void glMultiTexSubImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, java.nio.Buffer arg11) {}
    public void glMulticastBarrierNV() {}
    public void glMulticastBlitFramebufferNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11) {}
    public void glMulticastBufferSubDataNV(int arg0, int arg1, long arg2, long arg3, java.nio.Buffer arg4) {}
    public void glMulticastCopyBufferSubDataNV(int arg0, int arg1, int arg2, int arg3, long arg4, long arg5, long arg6) {}
    public void glMulticastCopyImageSubDataNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13, int arg14, int arg15, int arg16) {}
    public void glMulticastFramebufferSampleLocationsfvNV(int arg0, int arg1, int arg2, int arg3, float[] arg4, int arg5) {}
    public void glMulticastFramebufferSampleLocationsfvNV(int arg0, int arg1, int arg2, int arg3, java.nio.FloatBuffer arg4) {}
    public void glMulticastGetQueryObjecti64vNV(int arg0, int arg1, int arg2, long[] arg3, int arg4) {}
    public void glMulticastGetQueryObjecti64vNV(int arg0, int arg1, int arg2, java.nio.LongBuffer arg3) {}
    public void glMulticastGetQueryObjectivNV(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glMulticastGetQueryObjectivNV(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glMulticastGetQueryObjectui64vNV(int arg0, int arg1, int arg2, long[] arg3, int arg4) {}
    public void glMulticastGetQueryObjectui64vNV(int arg0, int arg1, int arg2, java.nio.LongBuffer arg3) {}
    public void glMulticastGetQueryObjectuivNV(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glMulticastGetQueryObjectuivNV(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glMulticastScissorArrayvNVX(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glMulticastScissorArrayvNVX(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glMulticastViewportArrayvNVX(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glMulticastViewportArrayvNVX(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glMulticastViewportPositionWScaleNVX(int arg0, int arg1, float arg2, float arg3) {}
    public void glMulticastWaitSyncNV(int arg0, int arg1) {}
    /**
     * The named-buffer calls discard their data just as the bind-based buffer calls do.
     */
    public void glNamedBufferDataEXT(int arg0, long arg1, java.nio.Buffer arg2, int arg3) {}
    public void glNamedBufferPageCommitmentARB(int arg0, long arg1, long arg2, boolean arg3) {}
    public void glNamedBufferPageCommitmentEXT(int arg0, long arg1, long arg2, boolean arg3) {}
    public void glNamedBufferStorageEXT(int arg0, long arg1, java.nio.Buffer arg2, int arg3) {}
    public void glNamedBufferStorageExternalEXT(int arg0, long arg1, long arg2, java.nio.Buffer arg3, int arg4) {}
    public void glNamedBufferStorageMemEXT(int arg0, long arg1, int arg2, long arg3) {}
    public void glNamedBufferSubDataEXT(int arg0, long arg1, long arg2, java.nio.Buffer arg3) {}
    public void glNamedCopyBufferSubDataEXT(int arg0, int arg1, long arg2, long arg3, long arg4) {}
    public void glNamedFramebufferParameteri(int arg0, int arg1, int arg2) {}
    public void glNamedFramebufferRenderbufferEXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glNamedFramebufferSamplePositionsfvAMD(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glNamedFramebufferSamplePositionsfvAMD(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glNamedFramebufferTexture1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glNamedFramebufferTexture2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glNamedFramebufferTexture3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glNamedFramebufferTextureEXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glNamedFramebufferTextureFaceEXT(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glNamedFramebufferTextureLayerEXT(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glNamedFramebufferTextureMultiviewOVR(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glNamedProgramLocalParameter4dEXT(int arg0, int arg1, int arg2, double arg3, double arg4, double arg5, double arg6) {}
    public void glNamedProgramLocalParameter4dvEXT(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glNamedProgramLocalParameter4dvEXT(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glNamedProgramLocalParameter4fEXT(int arg0, int arg1, int arg2, float arg3, float arg4, float arg5, float arg6) {}
    public void glNamedProgramLocalParameter4fvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glNamedProgramLocalParameter4fvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glNamedProgramLocalParameterI4iEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {}
    public void glNamedProgramLocalParameterI4ivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glNamedProgramLocalParameterI4ivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glNamedProgramLocalParameterI4uiEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {}
    public void glNamedProgramLocalParameterI4uivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glNamedProgramLocalParameterI4uivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glNamedProgramLocalParameters4fvEXT(int arg0, int arg1, int arg2, int arg3, float[] arg4, int arg5) {}
    public void glNamedProgramLocalParameters4fvEXT(int arg0, int arg1, int arg2, int arg3, java.nio.FloatBuffer arg4) {}
    public void glNamedProgramLocalParametersI4ivEXT(int arg0, int arg1, int arg2, int arg3, int[] arg4, int arg5) {}
    public void glNamedProgramLocalParametersI4ivEXT(int arg0, int arg1, int arg2, int arg3, java.nio.IntBuffer arg4) {}
    public void glNamedProgramLocalParametersI4uivEXT(int arg0, int arg1, int arg2, int arg3, int[] arg4, int arg5) {}
    public void glNamedProgramLocalParametersI4uivEXT(int arg0, int arg1, int arg2, int arg3, java.nio.IntBuffer arg4) {}
    public void glNamedProgramStringEXT(int arg0, int arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glNamedRenderbufferStorageEXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glNamedRenderbufferStorageMultisampleAdvancedAMD(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glNamedRenderbufferStorageMultisampleCoverageEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glNamedRenderbufferStorageMultisampleEXT(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    /**
     * No list is compiled. Drawing calls made between glNewList and glEndList run at once instead
     * of being stored, so a subclass that overrides the glVertex methods sees that geometry while
     * the list is being built, and glCallList later replays nothing.
     */
    public void glNewList(int arg0, int arg1) {}
    /**
     * Normals are discarded in every form. Each variant is its own method, so overriding
     * glNormal3f does not catch glNormal3fv or glNormal3d.
     */
    public void glNormal3b(byte arg0, byte arg1, byte arg2) {}
    public void glNormal3bv(byte[] arg0, int arg1) {}
    public void glNormal3bv(java.nio.ByteBuffer arg0) {}
    public void glNormal3d(double arg0, double arg1, double arg2) {}
    public void glNormal3dv(double[] arg0, int arg1) {}
    public void glNormal3dv(java.nio.DoubleBuffer arg0) {}
    /**
     * A float normal with three components; like the colour and vertex variants, it is kept only
     * if a subclass overrides it.
     */
    public void glNormal3f(float arg0, float arg1, float arg2) {}
    public void glNormal3fv(float[] arg0, int arg1) {}
    public void glNormal3fv(java.nio.FloatBuffer arg0) {}
    public void glNormal3h(short arg0, short arg1, short arg2) {}
    public void glNormal3hv(short[] arg0, int arg1) {}
    public void glNormal3hv(java.nio.ShortBuffer arg0) {}
    public void glNormal3i(int arg0, int arg1, int arg2) {}
    public void glNormal3iv(int[] arg0, int arg1) {}
    public void glNormal3iv(java.nio.IntBuffer arg0) {}
    public void glNormal3s(short arg0, short arg1, short arg2) {}
    public void glNormal3sv(short[] arg0, int arg1) {}
    public void glNormal3sv(java.nio.ShortBuffer arg0) {}
    public void glNormalFormatNV(int arg0, int arg1) {}
    /**
     * Normal arrays set through the three glNormalPointer overloads are not held.
     */
    public void glNormalPointer(com.jogamp.opengl.GLArrayData arg0) {}
    public void glNormalPointer(int arg0, int arg1, java.nio.Buffer arg2) {}
    public void glNormalPointer(int arg0, int arg1, long arg2) {}
    /**
     * Object labels are not kept; glGetObjectLabel returns nothing.
     */
    public void glObjectLabel(int arg0, int arg1, int arg2, byte[] arg3, int arg4) {}
    public void glObjectLabel(int arg0, int arg1, int arg2, java.nio.ByteBuffer arg3) {}
    public void glObjectPtrLabel(java.nio.Buffer arg0, int arg1, byte[] arg2, int arg3) {}
    public void glObjectPtrLabel(java.nio.Buffer arg0, int arg1, java.nio.ByteBuffer arg2) {}
    public int glObjectPurgeableAPPLE(int arg0, int arg1, int arg2) { return 0; }
    public int glObjectUnpurgeableAPPLE(int arg0, int arg1, int arg2) { return 0; }
    /**
     * See glFrustum: orthographic projections are not applied either.
     */
    public void glOrtho(double arg0, double arg1, double arg2, double arg3, double arg4, double arg5) {}
    public void glOrthof(float arg0, float arg1, float arg2, float arg3, float arg4, float arg5) {}
    public void glPNTrianglesfATI(int arg0, float arg1) {}
    public void glPNTrianglesiATI(int arg0, int arg1) {}
    /**
     * Markers placed in a feedback stream go nowhere, since glFeedbackBuffer fills nothing.
     */
    public void glPassThrough(float arg0) {}
    public void glPauseTransformFeedback() {}
    public void glPauseTransformFeedbackNV() {}
    public void glPixelDataRangeNV(int arg0, int arg1, java.nio.Buffer arg2) {}
    public void glPixelMapfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glPixelMapfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glPixelMapfv(int arg0, int arg1, long arg2) {}
    public void glPixelMapuiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glPixelMapuiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glPixelMapuiv(int arg0, int arg1, long arg2) {}
    public void glPixelMapusv(int arg0, int arg1, short[] arg2, int arg3) {}
    public void glPixelMapusv(int arg0, int arg1, java.nio.ShortBuffer arg2) {}
    public void glPixelMapusv(int arg0, int arg1, long arg2) {}
    /**
     * Pixel pack and unpack settings are discarded; no pixels move, so alignment and row length
     * have no effect.
     */
    public void glPixelStoref(int arg0, float arg1) {}
    public void glPixelStorei(int arg0, int arg1) {}
    public void glPixelTransferf(int arg0, float arg1) {}
    public void glPixelTransferi(int arg0, int arg1) {}
    public void glPixelTransformParameterfEXT(int arg0, int arg1, float arg2) {}
    public void glPixelTransformParameterfvEXT(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glPixelTransformParameterfvEXT(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glPixelTransformParameteriEXT(int arg0, int arg1, int arg2) {}
    public void glPixelTransformParameterivEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glPixelTransformParameterivEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glPixelZoom(float arg0, float arg1) {}
    public void glPointParameterf(int arg0, float arg1) {}
    public void glPointParameterfv(int arg0, float[] arg1, int arg2) {}
    public void glPointParameterfv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glPointParameteri(int arg0, int arg1) {}
    public void glPointParameteriv(int arg0, int[] arg1, int arg2) {}
    public void glPointParameteriv(int arg0, java.nio.IntBuffer arg1) {}
    /**
     * Point sizes are not kept.
     */
    public void glPointSize(float arg0) {}
    /**
     * Fill, line or point mode is not stored, so wireframe drawing requested this way reaches a
     * subclass as ordinary polygons.
     */
    public void glPolygonMode(int arg0, int arg1) {}
    /**
     * Polygon offsets have no depth buffer to act on.
     */
    public void glPolygonOffset(float arg0, float arg1) {}
    public void glPolygonOffsetClampEXT(float arg0, float arg1, float arg2) {}
    /**
     * Stipple patterns are discarded in their array, buffer and offset forms.
     */
    public void glPolygonStipple(byte[] arg0, int arg1) {}
    public void glPolygonStipple(java.nio.ByteBuffer arg0) {}
    public void glPolygonStipple(long arg0) {}
    /**
     * Attribute and matrix stacks have no depth: pushes and pops never overflow or underflow, and
     * glGetError still answers 0 after an unmatched pop.
     */
    public void glPopAttrib() {}
    public void glPopClientAttrib() {}
    public void glPopDebugGroup() {}
    /**
     * Popping restores no matrix; nothing was pushed.
     */
    public void glPopMatrix() {}
    /**
     * See glInitNames: the name stack keeps nothing.
     */
    public void glPopName() {}
    public void glPrimitiveRestartIndex(int arg0) {}
    public void glPrimitiveRestartIndexNV(int arg0) {}
    public void glPrimitiveRestartNV() {}
    public void glPrioritizeTextures(int arg0, int[] arg1, int arg2, float[] arg3, int arg4) {}
    public void glPrioritizeTextures(int arg0, java.nio.IntBuffer arg1, java.nio.FloatBuffer arg2) {}
    /**
     * Program binaries are not loaded.
     */
    public void glProgramBinary(int arg0, int arg1, java.nio.Buffer arg2, int arg3) {}
    public void glProgramBufferParametersIivNV(int arg0, int arg1, int arg2, int arg3, int[] arg4, int arg5) {}
    public void glProgramBufferParametersIivNV(int arg0, int arg1, int arg2, int arg3, java.nio.IntBuffer arg4) {}
    public void glProgramBufferParametersIuivNV(int arg0, int arg1, int arg2, int arg3, int[] arg4, int arg5) {}
    public void glProgramBufferParametersIuivNV(int arg0, int arg1, int arg2, int arg3, java.nio.IntBuffer arg4) {}
    public void glProgramBufferParametersfvNV(int arg0, int arg1, int arg2, int arg3, float[] arg4, int arg5) {}
    public void glProgramBufferParametersfvNV(int arg0, int arg1, int arg2, int arg3, java.nio.FloatBuffer arg4) {}
    public void glProgramEnvParameter4dARB(int arg0, int arg1, double arg2, double arg3, double arg4, double arg5) {}
    public void glProgramEnvParameter4dvARB(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glProgramEnvParameter4dvARB(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glProgramEnvParameter4fARB(int arg0, int arg1, float arg2, float arg3, float arg4, float arg5) {}
    public void glProgramEnvParameter4fvARB(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glProgramEnvParameter4fvARB(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glProgramEnvParameterI4iNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glProgramEnvParameterI4ivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glProgramEnvParameterI4ivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glProgramEnvParameterI4uiNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glProgramEnvParameterI4uivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glProgramEnvParameterI4uivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glProgramEnvParameters4fvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glProgramEnvParameters4fvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glProgramEnvParametersI4ivNV(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramEnvParametersI4ivNV(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramEnvParametersI4uivNV(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramEnvParametersI4uivNV(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramLocalParameter4dARB(int arg0, int arg1, double arg2, double arg3, double arg4, double arg5) {}
    public void glProgramLocalParameter4dvARB(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glProgramLocalParameter4dvARB(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glProgramLocalParameter4fARB(int arg0, int arg1, float arg2, float arg3, float arg4, float arg5) {}
    public void glProgramLocalParameter4fvARB(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glProgramLocalParameter4fvARB(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glProgramLocalParameterI4iNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glProgramLocalParameterI4ivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glProgramLocalParameterI4ivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glProgramLocalParameterI4uiNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glProgramLocalParameterI4uivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glProgramLocalParameterI4uivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glProgramLocalParameters4fvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glProgramLocalParameters4fvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glProgramLocalParametersI4ivNV(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramLocalParametersI4ivNV(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramLocalParametersI4uivNV(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramLocalParametersI4uivNV(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramParameteri(int arg0, int arg1, int arg2) {}
    public void glProgramStringARB(int arg0, int arg1, int arg2, java.lang.String arg3) {}
    public void glProgramSubroutineParametersuivNV(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glProgramSubroutineParametersuivNV(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Uniforms set by program name are discarded in every type, vector size and matrix shape.
     */
    public void glProgramUniform1d(int arg0, int arg1, double arg2) {}
    public void glProgramUniform1dEXT(int arg0, int arg1, double arg2) {}
    public void glProgramUniform1dv(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glProgramUniform1dv(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glProgramUniform1dvEXT(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glProgramUniform1dvEXT(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glProgramUniform1f(int arg0, int arg1, float arg2) {}
    public void glProgramUniform1fv(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glProgramUniform1fv(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glProgramUniform1i(int arg0, int arg1, int arg2) {}
    public void glProgramUniform1iv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramUniform1iv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramUniform1ui(int arg0, int arg1, int arg2) {}
    public void glProgramUniform1uiv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramUniform1uiv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramUniform2d(int arg0, int arg1, double arg2, double arg3) {}
    public void glProgramUniform2dEXT(int arg0, int arg1, double arg2, double arg3) {}
    public void glProgramUniform2dv(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glProgramUniform2dv(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glProgramUniform2dvEXT(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glProgramUniform2dvEXT(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glProgramUniform2f(int arg0, int arg1, float arg2, float arg3) {}
    public void glProgramUniform2fv(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glProgramUniform2fv(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glProgramUniform2i(int arg0, int arg1, int arg2, int arg3) {}
    public void glProgramUniform2iv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramUniform2iv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramUniform2ui(int arg0, int arg1, int arg2, int arg3) {}
    public void glProgramUniform2uiv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramUniform2uiv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramUniform3d(int arg0, int arg1, double arg2, double arg3, double arg4) {}
    public void glProgramUniform3dEXT(int arg0, int arg1, double arg2, double arg3, double arg4) {}
    public void glProgramUniform3dv(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glProgramUniform3dv(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glProgramUniform3dvEXT(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glProgramUniform3dvEXT(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glProgramUniform3f(int arg0, int arg1, float arg2, float arg3, float arg4) {}
    public void glProgramUniform3fv(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glProgramUniform3fv(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glProgramUniform3i(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glProgramUniform3iv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramUniform3iv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramUniform3ui(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glProgramUniform3uiv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramUniform3uiv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramUniform4d(int arg0, int arg1, double arg2, double arg3, double arg4, double arg5) {}
    public void glProgramUniform4dEXT(int arg0, int arg1, double arg2, double arg3, double arg4, double arg5) {}
    public void glProgramUniform4dv(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glProgramUniform4dv(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glProgramUniform4dvEXT(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glProgramUniform4dvEXT(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glProgramUniform4f(int arg0, int arg1, float arg2, float arg3, float arg4, float arg5) {}
    public void glProgramUniform4fv(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glProgramUniform4fv(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glProgramUniform4i(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glProgramUniform4iv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramUniform4iv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glProgramUniform4ui(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glProgramUniform4uiv(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glProgramUniform4uiv(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    /**
     * Matrix uniforms, in every size and in float or double, are discarded the same way.
     */
    public void glProgramUniformMatrix2dv(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix2dv(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix2dvEXT(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix2dvEXT(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix2fv(int arg0, int arg1, int arg2, boolean arg3, float[] arg4, int arg5) {}
    public void glProgramUniformMatrix2fv(int arg0, int arg1, int arg2, boolean arg3, java.nio.FloatBuffer arg4) {}
    public void glProgramUniformMatrix2x3dv(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix2x3dv(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix2x3dvEXT(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix2x3dvEXT(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix2x3fv(int arg0, int arg1, int arg2, boolean arg3, float[] arg4, int arg5) {}
    public void glProgramUniformMatrix2x3fv(int arg0, int arg1, int arg2, boolean arg3, java.nio.FloatBuffer arg4) {}
    public void glProgramUniformMatrix2x4dv(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix2x4dv(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix2x4dvEXT(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix2x4dvEXT(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix2x4fv(int arg0, int arg1, int arg2, boolean arg3, float[] arg4, int arg5) {}
    public void glProgramUniformMatrix2x4fv(int arg0, int arg1, int arg2, boolean arg3, java.nio.FloatBuffer arg4) {}
    public void glProgramUniformMatrix3dv(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix3dv(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix3dvEXT(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix3dvEXT(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix3fv(int arg0, int arg1, int arg2, boolean arg3, float[] arg4, int arg5) {}
    public void glProgramUniformMatrix3fv(int arg0, int arg1, int arg2, boolean arg3, java.nio.FloatBuffer arg4) {}
    public void glProgramUniformMatrix3x2dv(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix3x2dv(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix3x2dvEXT(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix3x2dvEXT(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix3x2fv(int arg0, int arg1, int arg2, boolean arg3, float[] arg4, int arg5) {}
    public void glProgramUniformMatrix3x2fv(int arg0, int arg1, int arg2, boolean arg3, java.nio.FloatBuffer arg4) {}
    public void glProgramUniformMatrix3x4dv(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix3x4dv(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix3x4dvEXT(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix3x4dvEXT(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix3x4fv(int arg0, int arg1, int arg2, boolean arg3, float[] arg4, int arg5) {}
    public void glProgramUniformMatrix3x4fv(int arg0, int arg1, int arg2, boolean arg3, java.nio.FloatBuffer arg4) {}
    public void glProgramUniformMatrix4dv(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix4dv(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix4dvEXT(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix4dvEXT(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix4fv(int arg0, int arg1, int arg2, boolean arg3, float[] arg4, int arg5) {}
    public void glProgramUniformMatrix4fv(int arg0, int arg1, int arg2, boolean arg3, java.nio.FloatBuffer arg4) {}
    public void glProgramUniformMatrix4x2dv(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix4x2dv(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix4x2dvEXT(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix4x2dvEXT(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix4x2fv(int arg0, int arg1, int arg2, boolean arg3, float[] arg4, int arg5) {}
    public void glProgramUniformMatrix4x2fv(int arg0, int arg1, int arg2, boolean arg3, java.nio.FloatBuffer arg4) {}
    public void glProgramUniformMatrix4x3dv(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix4x3dv(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix4x3dvEXT(int arg0, int arg1, int arg2, boolean arg3, double[] arg4, int arg5) {}
    public void glProgramUniformMatrix4x3dvEXT(int arg0, int arg1, int arg2, boolean arg3, java.nio.DoubleBuffer arg4) {}
    public void glProgramUniformMatrix4x3fv(int arg0, int arg1, int arg2, boolean arg3, float[] arg4, int arg5) {}
    public void glProgramUniformMatrix4x3fv(int arg0, int arg1, int arg2, boolean arg3, java.nio.FloatBuffer arg4) {}
    public void glProgramUniformui64NV(int arg0, int arg1, long arg2) {}
    public void glProgramUniformui64vNV(int arg0, int arg1, int arg2, long[] arg3, int arg4) {}
    public void glProgramUniformui64vNV(int arg0, int arg1, int arg2, java.nio.LongBuffer arg3) {}
    public void glProgramVertexLimitNV(int arg0, int arg1) {}
    /**
     * Which vertex supplies a flat-shaded colour is not kept.
     */
    public void glProvokingVertex(int arg0) {}
    public void glProvokingVertexEXT(int arg0) {}
    /**
     * Pushed attribute groups save nothing.
     */
    public void glPushAttrib(int arg0) {}
    public void glPushClientAttrib(int arg0) {}
    public void glPushClientAttribDefaultEXT(int arg0) {}
    public void glPushDebugGroup(int arg0, int arg1, int arg2, byte[] arg3, int arg4) {}
    public void glPushDebugGroup(int arg0, int arg1, int arg2, java.nio.ByteBuffer arg3) {}
    /**
     * Pushing saves no matrix. A later glPopMatrix restores nothing, and since the matrix calls
     * are empty there is nothing to restore anyway.
     */
    public void glPushMatrix() {}
    public void glPushName(int arg0) {}
    /**
     * Timestamp queries record no time.
     */
    public void glQueryCounter(int arg0, int arg1) {}
    public int glQueryMatrixxOES(int[] arg0, int arg1, int[] arg2, int arg3) { return 0; }
    public int glQueryMatrixxOES(java.nio.IntBuffer arg0, java.nio.IntBuffer arg1) { return 0; }
    public void glQueryObjectParameteruiAMD(int arg0, int arg1, int arg2, int arg3) {}
    public int glQueryResourceNV(int arg0, int arg1, int arg2, int[] arg3, int arg4) { return 0; }
    public int glQueryResourceNV(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) { return 0; }
    public void glQueryResourceTagNV(int arg0, byte[] arg1, int arg2) {}
    public void glQueryResourceTagNV(int arg0, java.nio.ByteBuffer arg1) {}
    /**
     * Raster positions are discarded, so bitmaps or pixels placed with glRasterPos and glBitmap
     * leave no trace.
     */
    public void glRasterPos2d(double arg0, double arg1) {}
    public void glRasterPos2dv(double[] arg0, int arg1) {}
    public void glRasterPos2dv(java.nio.DoubleBuffer arg0) {}
    public void glRasterPos2f(float arg0, float arg1) {}
    public void glRasterPos2fv(float[] arg0, int arg1) {}
    public void glRasterPos2fv(java.nio.FloatBuffer arg0) {}
    public void glRasterPos2i(int arg0, int arg1) {}
    public void glRasterPos2iv(int[] arg0, int arg1) {}
    public void glRasterPos2iv(java.nio.IntBuffer arg0) {}
    public void glRasterPos2s(short arg0, short arg1) {}
    public void glRasterPos2sv(short[] arg0, int arg1) {}
    public void glRasterPos2sv(java.nio.ShortBuffer arg0) {}
    public void glRasterPos3d(double arg0, double arg1, double arg2) {}
    public void glRasterPos3dv(double[] arg0, int arg1) {}
    public void glRasterPos3dv(java.nio.DoubleBuffer arg0) {}
    public void glRasterPos3f(float arg0, float arg1, float arg2) {}
    public void glRasterPos3fv(float[] arg0, int arg1) {}
    public void glRasterPos3fv(java.nio.FloatBuffer arg0) {}
    public void glRasterPos3i(int arg0, int arg1, int arg2) {}
    public void glRasterPos3iv(int[] arg0, int arg1) {}
    public void glRasterPos3iv(java.nio.IntBuffer arg0) {}
    public void glRasterPos3s(short arg0, short arg1, short arg2) {}
    public void glRasterPos3sv(short[] arg0, int arg1) {}
    public void glRasterPos3sv(java.nio.ShortBuffer arg0) {}
    public void glRasterPos4d(double arg0, double arg1, double arg2, double arg3) {}
    public void glRasterPos4dv(double[] arg0, int arg1) {}
    public void glRasterPos4dv(java.nio.DoubleBuffer arg0) {}
    public void glRasterPos4f(float arg0, float arg1, float arg2, float arg3) {}
    public void glRasterPos4fv(float[] arg0, int arg1) {}
    public void glRasterPos4fv(java.nio.FloatBuffer arg0) {}
    public void glRasterPos4i(int arg0, int arg1, int arg2, int arg3) {}
    public void glRasterPos4iv(int[] arg0, int arg1) {}
    public void glRasterPos4iv(java.nio.IntBuffer arg0) {}
    public void glRasterPos4s(short arg0, short arg1, short arg2, short arg3) {}
    public void glRasterPos4sv(short[] arg0, int arg1) {}
    public void glRasterPos4sv(java.nio.ShortBuffer arg0) {}
    public void glRasterSamplesEXT(int arg0, boolean arg1) {}
    /**
     * The read buffer choice is not kept.
     */
    public void glReadBuffer(int arg0) {}
    /**
     * Reading pixels fills nothing. A ByteBuffer passed in keeps its contents and its position, so
     * a screenshot taken through the exporter is whatever the buffer already held.
     */
    public void glReadPixels(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, java.nio.Buffer arg6) {}
    public void glReadPixels(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6) {}
    public void glReadnPixels(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, java.nio.Buffer arg7) {}
    /**
     * Rectangles drawn with glRect do not go through glBegin and glVertex here, so a subclass that
     * captures vertices misses them unless it overrides these calls too.
     */
    public void glRectd(double arg0, double arg1, double arg2, double arg3) {}
    public void glRectdv(double[] arg0, int arg1, double[] arg2, int arg3) {}
    public void glRectdv(java.nio.DoubleBuffer arg0, java.nio.DoubleBuffer arg1) {}
    public void glRectf(float arg0, float arg1, float arg2, float arg3) {}
    public void glRectfv(float[] arg0, int arg1, float[] arg2, int arg3) {}
    public void glRectfv(java.nio.FloatBuffer arg0, java.nio.FloatBuffer arg1) {}
    public void glRecti(int arg0, int arg1, int arg2, int arg3) {}
    public void glRectiv(int[] arg0, int arg1, int[] arg2, int arg3) {}
    public void glRectiv(java.nio.IntBuffer arg0, java.nio.IntBuffer arg1) {}
    public void glRects(short arg0, short arg1, short arg2, short arg3) {}
    public void glRectsv(short[] arg0, int arg1, short[] arg2, int arg3) {}
    public void glRectsv(java.nio.ShortBuffer arg0, java.nio.ShortBuffer arg1) {}
    public boolean glReleaseKeyedMutexWin32EXT(int arg0, long arg1) { return false; }
    public void glReleaseShaderCompiler() {}
    public void glRenderGpuMaskNV(int arg0) {}
    /**
     * Returns 0. In GL this is the number of hits or feedback values when leaving selection or
     * feedback mode, so a picking loop reads no hits.
     */
    public int glRenderMode(int arg0) { return 0; }
    /**
     * Renderbuffer storage is never allocated, whatever size or sample count is asked for.
     */
    public void glRenderbufferStorage(int arg0, int arg1, int arg2, int arg3) {}
    public void glRenderbufferStorageMultisample(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glRenderbufferStorageMultisampleAdvancedAMD(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glRenderbufferStorageMultisampleCoverageNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glResetHistogram(int arg0) {}
    public void glResetMinmax(int arg0) {}
    public void glResumeTransformFeedback() {}
    public void glResumeTransformFeedbackNV() {}
    /**
     * Rotation is not applied; see glLoadIdentity for how matrix calls behave here.
     */
    public void glRotated(double arg0, double arg1, double arg2, double arg3) {}
    public void glRotatef(float arg0, float arg1, float arg2, float arg3) {}
    public void glSampleCoverage(float arg0, boolean arg1) {}
    public void glSampleMaskIndexedNV(int arg0, int arg1) {}
    public void glSampleMaski(int arg0, int arg1) {}
    public void glSamplerParameterIiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glSamplerParameterIiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glSamplerParameterIuiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glSamplerParameterIuiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Scaling is not applied either.
     */
    public void glScaled(double arg0, double arg1, double arg2) {}
    public void glScalef(float arg0, float arg1, float arg2) {}
    /**
     * The scissor box is not kept, so nothing is clipped to it.
     */
    public void glScissor(int arg0, int arg1, int arg2, int arg3) {}
    /**
     * Secondary colours are discarded in every type and form.
     */
    public void glSecondaryColor3b(byte arg0, byte arg1, byte arg2) {}
    public void glSecondaryColor3bv(byte[] arg0, int arg1) {}
    public void glSecondaryColor3bv(java.nio.ByteBuffer arg0) {}
    public void glSecondaryColor3d(double arg0, double arg1, double arg2) {}
    public void glSecondaryColor3dv(double[] arg0, int arg1) {}
    public void glSecondaryColor3dv(java.nio.DoubleBuffer arg0) {}
    public void glSecondaryColor3f(float arg0, float arg1, float arg2) {}
    public void glSecondaryColor3fv(float[] arg0, int arg1) {}
    public void glSecondaryColor3fv(java.nio.FloatBuffer arg0) {}
    public void glSecondaryColor3h(short arg0, short arg1, short arg2) {}
    public void glSecondaryColor3hv(short[] arg0, int arg1) {}
    public void glSecondaryColor3hv(java.nio.ShortBuffer arg0) {}
    public void glSecondaryColor3i(int arg0, int arg1, int arg2) {}
    public void glSecondaryColor3iv(int[] arg0, int arg1) {}
    public void glSecondaryColor3iv(java.nio.IntBuffer arg0) {}
    public void glSecondaryColor3s(short arg0, short arg1, short arg2) {}
    public void glSecondaryColor3sv(short[] arg0, int arg1) {}
    public void glSecondaryColor3sv(java.nio.ShortBuffer arg0) {}
    public void glSecondaryColor3ub(byte arg0, byte arg1, byte arg2) {}
    public void glSecondaryColor3ubv(byte[] arg0, int arg1) {}
    public void glSecondaryColor3ubv(java.nio.ByteBuffer arg0) {}
    public void glSecondaryColor3ui(int arg0, int arg1, int arg2) {}
    public void glSecondaryColor3uiv(int[] arg0, int arg1) {}
    public void glSecondaryColor3uiv(java.nio.IntBuffer arg0) {}
    public void glSecondaryColor3us(short arg0, short arg1, short arg2) {}
    public void glSecondaryColor3usv(short[] arg0, int arg1) {}
    public void glSecondaryColor3usv(java.nio.ShortBuffer arg0) {}
    public void glSecondaryColorFormatNV(int arg0, int arg1, int arg2) {}
    public void glSecondaryColorPointer(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glSecondaryColorPointer(int arg0, int arg1, int arg2, long arg3) {}
    /**
     * The selection buffer is never filled; the IntBuffer stays as passed, and glRenderMode
     * reports 0 hits.
     */
    public void glSelectBuffer(int arg0, java.nio.IntBuffer arg1) {}
    public void glSemaphoreParameterui64vEXT(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glSemaphoreParameterui64vEXT(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glSeparableFilter2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, java.nio.Buffer arg6, java.nio.Buffer arg7) {}
    public void glSeparableFilter2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6, long arg7) {}
    public void glSetInvariantEXT(int arg0, int arg1, java.nio.Buffer arg2) {}
    public void glSetLocalConstantEXT(int arg0, int arg1, java.nio.Buffer arg2) {}
    public void glSetMultisamplefvAMD(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glSetMultisamplefvAMD(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    /**
     * Flat or smooth shading is not recorded.
     */
    public void glShadeModel(int arg0) {}
    public void glShaderBinary(int arg0, int[] arg1, int arg2, int arg3, java.nio.Buffer arg4, int arg5) {}
    public void glShaderBinary(int arg0, java.nio.IntBuffer arg1, int arg2, java.nio.Buffer arg3, int arg4) {}
    public void glShaderOp1EXT(int arg0, int arg1, int arg2) {}
    public void glShaderOp2EXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glShaderOp3EXT(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    /**
     * Shader source strings are discarded; glGetShaderSource later returns none of them.
     */
    public void glShaderSource(int arg0, int arg1, java.lang.String[] arg2, int[] arg3, int arg4) {}
    public void glShaderSource(int arg0, int arg1, java.lang.String[] arg2, java.nio.IntBuffer arg3) {}
    public void glShaderSourceARB(long arg0, int arg1, java.lang.String[] arg2, int[] arg3, int arg4) {}
    public void glShaderSourceARB(long arg0, int arg1, java.lang.String[] arg2, java.nio.IntBuffer arg3) {}
    public void glSignalSemaphoreEXT(int arg0, int arg1, int[] arg2, int arg3, int arg4, int[] arg5, int arg6, int[] arg7, int arg8) {}
    public void glSignalSemaphoreEXT(int arg0, int arg1, java.nio.IntBuffer arg2, int arg3, java.nio.IntBuffer arg4, java.nio.IntBuffer arg5) {}
    public void glSignalSemaphoreui64NVX(int arg0, int arg1, int[] arg2, int arg3, long[] arg4, int arg5) {}
    public void glSignalSemaphoreui64NVX(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.LongBuffer arg3) {}
    public void glStateCaptureNV(int arg0, int arg1) {}
    public void glStencilClearTagEXT(int arg0, int arg1) {}
    /**
     * Stencil tests and writes have no effect, because there is no stencil buffer.
     */
    public void glStencilFunc(int arg0, int arg1, int arg2) {}
    public void glStencilFuncSeparate(int arg0, int arg1, int arg2, int arg3) {}
    public void glStencilMask(int arg0) {}
    public void glStencilMaskSeparate(int arg0, int arg1) {}
    public void glStencilOp(int arg0, int arg1, int arg2) {}
    public void glStencilOpSeparate(int arg0, int arg1, int arg2, int arg3) {}
    public void glStencilOpValueAMD(int arg0, int arg1) {}
    public void glStringMarkerGREMEDY(int arg0, java.nio.Buffer arg1) {}
    public void glSwizzleEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glSyncTextureINTEL(int arg0) {}
    public void glTessellationFactorAMD(float arg0) {}
    public void glTessellationModeAMD(int arg0) {}
    public void glTexBuffer(int arg0, int arg1, int arg2) {}
    /**
     * Texture coordinates are discarded in every form. A subclass that writes textured geometry
     * must override the variant the drawing code uses, since each variant is a separate method.
     */
    public void glTexCoord1bOES(byte arg0) {}
    public void glTexCoord1bvOES(byte[] arg0, int arg1) {}
    public void glTexCoord1bvOES(java.nio.ByteBuffer arg0) {}
    public void glTexCoord1d(double arg0) {}
    public void glTexCoord1dv(double[] arg0, int arg1) {}
    public void glTexCoord1dv(java.nio.DoubleBuffer arg0) {}
    public void glTexCoord1f(float arg0) {}
    public void glTexCoord1fv(float[] arg0, int arg1) {}
    public void glTexCoord1fv(java.nio.FloatBuffer arg0) {}
    public void glTexCoord1h(short arg0) {}
    public void glTexCoord1hv(short[] arg0, int arg1) {}
    public void glTexCoord1hv(java.nio.ShortBuffer arg0) {}
    public void glTexCoord1i(int arg0) {}
    public void glTexCoord1iv(int[] arg0, int arg1) {}
    public void glTexCoord1iv(java.nio.IntBuffer arg0) {}
    public void glTexCoord1s(short arg0) {}
    public void glTexCoord1sv(short[] arg0, int arg1) {}
    public void glTexCoord1sv(java.nio.ShortBuffer arg0) {}
    public void glTexCoord2bOES(byte arg0, byte arg1) {}
    public void glTexCoord2bvOES(byte[] arg0, int arg1) {}
    public void glTexCoord2bvOES(java.nio.ByteBuffer arg0) {}
    public void glTexCoord2d(double arg0, double arg1) {}
    public void glTexCoord2dv(double[] arg0, int arg1) {}
    public void glTexCoord2dv(java.nio.DoubleBuffer arg0) {}
    public void glTexCoord2f(float arg0, float arg1) {}
    public void glTexCoord2fv(float[] arg0, int arg1) {}
    public void glTexCoord2fv(java.nio.FloatBuffer arg0) {}
    public void glTexCoord2h(short arg0, short arg1) {}
    public void glTexCoord2hv(short[] arg0, int arg1) {}
    public void glTexCoord2hv(java.nio.ShortBuffer arg0) {}
    public void glTexCoord2i(int arg0, int arg1) {}
    public void glTexCoord2iv(int[] arg0, int arg1) {}
    public void glTexCoord2iv(java.nio.IntBuffer arg0) {}
    public void glTexCoord2s(short arg0, short arg1) {}
    public void glTexCoord2sv(short[] arg0, int arg1) {}
    public void glTexCoord2sv(java.nio.ShortBuffer arg0) {}
    public void glTexCoord3bOES(byte arg0, byte arg1, byte arg2) {}
    public void glTexCoord3bvOES(byte[] arg0, int arg1) {}
    public void glTexCoord3bvOES(java.nio.ByteBuffer arg0) {}
    public void glTexCoord3d(double arg0, double arg1, double arg2) {}
    public void glTexCoord3dv(double[] arg0, int arg1) {}
    public void glTexCoord3dv(java.nio.DoubleBuffer arg0) {}
    public void glTexCoord3f(float arg0, float arg1, float arg2) {}
    public void glTexCoord3fv(float[] arg0, int arg1) {}
    public void glTexCoord3fv(java.nio.FloatBuffer arg0) {}
    public void glTexCoord3h(short arg0, short arg1, short arg2) {}
    public void glTexCoord3hv(short[] arg0, int arg1) {}
    public void glTexCoord3hv(java.nio.ShortBuffer arg0) {}
    public void glTexCoord3i(int arg0, int arg1, int arg2) {}
    public void glTexCoord3iv(int[] arg0, int arg1) {}
    public void glTexCoord3iv(java.nio.IntBuffer arg0) {}
    public void glTexCoord3s(short arg0, short arg1, short arg2) {}
    public void glTexCoord3sv(short[] arg0, int arg1) {}
    public void glTexCoord3sv(java.nio.ShortBuffer arg0) {}
    public void glTexCoord4bOES(byte arg0, byte arg1, byte arg2, byte arg3) {}
    public void glTexCoord4bvOES(byte[] arg0, int arg1) {}
    public void glTexCoord4bvOES(java.nio.ByteBuffer arg0) {}
    public void glTexCoord4d(double arg0, double arg1, double arg2, double arg3) {}
    public void glTexCoord4dv(double[] arg0, int arg1) {}
    public void glTexCoord4dv(java.nio.DoubleBuffer arg0) {}
    public void glTexCoord4f(float arg0, float arg1, float arg2, float arg3) {}
    public void glTexCoord4fv(float[] arg0, int arg1) {}
    public void glTexCoord4fv(java.nio.FloatBuffer arg0) {}
    public void glTexCoord4h(short arg0, short arg1, short arg2, short arg3) {}
    public void glTexCoord4hv(short[] arg0, int arg1) {}
    public void glTexCoord4hv(java.nio.ShortBuffer arg0) {}
    public void glTexCoord4i(int arg0, int arg1, int arg2, int arg3) {}
    public void glTexCoord4iv(int[] arg0, int arg1) {}
    public void glTexCoord4iv(java.nio.IntBuffer arg0) {}
    public void glTexCoord4s(short arg0, short arg1, short arg2, short arg3) {}
    public void glTexCoord4sv(short[] arg0, int arg1) {}
    public void glTexCoord4sv(java.nio.ShortBuffer arg0) {}
    public void glTexCoordFormatNV(int arg0, int arg1, int arg2) {}
    /**
     * Texture-coordinate arrays set through the three overloads are not held.
     */
    public void glTexCoordPointer(com.jogamp.opengl.GLArrayData arg0) {}
    public void glTexCoordPointer(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glTexCoordPointer(int arg0, int arg1, int arg2, long arg3) {}
    /**
     * The texture environment is not kept.
     */
    public void glTexEnvf(int arg0, int arg1, float arg2) {}
    public void glTexEnvfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glTexEnvfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glTexEnvi(int arg0, int arg1, int arg2) {}
    public void glTexEnviv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glTexEnviv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Texture-coordinate generation is not applied, so no coordinates are produced from vertex
     * positions.
     */
    public void glTexGend(int arg0, int arg1, double arg2) {}
    public void glTexGendv(int arg0, int arg1, double[] arg2, int arg3) {}
    public void glTexGendv(int arg0, int arg1, java.nio.DoubleBuffer arg2) {}
    public void glTexGenf(int arg0, int arg1, float arg2) {}
    public void glTexGenfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glTexGenfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glTexGeni(int arg0, int arg1, int arg2) {}
    public void glTexGeniv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glTexGeniv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    /**
     * Texture images are discarded. Pixel data handed to glTexImage is never read, and the call
     * returns without touching the buffer.
     */
    public void glTexImage1D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, java.nio.Buffer arg7) {}
    public void glTexImage1D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, long arg7) {}
    public void glTexImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, java.nio.Buffer arg8) {}
    public void glTexImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, long arg8) {}
    public void glTexImage2DMultisample(int arg0, int arg1, int arg2, int arg3, int arg4, boolean arg5) {}
    public void glTexImage2DMultisampleCoverageNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, boolean arg6) {}
    public void glTexImage3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.nio.Buffer arg9) {}
    public void glTexImage3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, long arg9) {}
    public void glTexImage3DMultisample(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, boolean arg6) {}
    public void glTexImage3DMultisampleCoverageNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, boolean arg7) {}
    public void glTexPageCommitmentARB(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, boolean arg8) {}
    /**
     * Texture parameters such as filtering and wrapping are not kept.
     */
    public void glTexParameterIiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glTexParameterIiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glTexParameterIuiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glTexParameterIuiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glTexParameterf(int arg0, int arg1, float arg2) {}
    public void glTexParameterfv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glTexParameterfv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glTexParameteri(int arg0, int arg1, int arg2) {}
    public void glTexParameteriv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glTexParameteriv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glTexRenderbufferNV(int arg0, int arg1) {}
    /**
     * Immutable texture storage is never allocated.
     */
    public void glTexStorage1D(int arg0, int arg1, int arg2, int arg3) {}
    public void glTexStorage2D(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glTexStorage2DMultisample(int arg0, int arg1, int arg2, int arg3, int arg4, boolean arg5) {}
    public void glTexStorage3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glTexStorage3DMultisample(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, boolean arg6) {}
    public void glTexStorageMem2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6) {}
    public void glTexStorageMem2DMultisampleEXT(int arg0, int arg1, int arg2, int arg3, int arg4, boolean arg5, int arg6, long arg7) {}
    public void glTexStorageMem3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, long arg7) {}
    public void glTexStorageMem3DMultisampleEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, boolean arg6, int arg7, long arg8) {}
    public void glTexStorageSparseAMD(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {}
    /**
     * Sub-image updates touch no texture.
     */
    public void glTexSubImage1D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, java.nio.Buffer arg6) {}
    public void glTexSubImage1D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6) {}
    public void glTexSubImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, java.nio.Buffer arg8) {}
    public void glTexSubImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, long arg8) {}
    public void glTexSubImage3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, java.nio.Buffer arg10) {}
    public void glTexSubImage3D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, long arg10) {}
    public void glTextureBufferEXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glTextureBufferRangeEXT(int arg0, int arg1, int arg2, int arg3, long arg4, long arg5) {}
    public void glTextureImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, java.nio.Buffer arg8) {}
    public void glTextureImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, long arg8) {}
    public void glTextureImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.nio.Buffer arg9) {}
    public void glTextureImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, long arg9) {}
    public void glTextureImage2DMultisampleCoverageNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, boolean arg7) {}
    public void glTextureImage2DMultisampleNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, boolean arg6) {}
    public void glTextureImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, java.nio.Buffer arg10) {}
    public void glTextureImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, long arg10) {}
    public void glTextureImage3DMultisampleCoverageNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, boolean arg8) {}
    public void glTextureImage3DMultisampleNV(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, boolean arg7) {}
    public void glTextureLightEXT(int arg0) {}
    public void glTextureMaterialEXT(int arg0, int arg1) {}
    public void glTextureNormalEXT(int arg0) {}
    public void glTexturePageCommitmentEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, boolean arg8) {}
    public void glTextureParameterIivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glTextureParameterIivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glTextureParameterIuivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glTextureParameterIuivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glTextureParameterfEXT(int arg0, int arg1, int arg2, float arg3) {}
    public void glTextureParameterfvEXT(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glTextureParameterfvEXT(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glTextureParameteriEXT(int arg0, int arg1, int arg2, int arg3) {}
    public void glTextureParameterivEXT(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glTextureParameterivEXT(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    public void glTextureRangeAPPLE(int arg0, int arg1, java.nio.Buffer arg2) {}
    public void glTextureRenderbufferEXT(int arg0, int arg1, int arg2) {}
    public void glTextureStorage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glTextureStorage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    public void glTextureStorage2DMultisampleEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, boolean arg6) {}
    public void glTextureStorage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {}
    public void glTextureStorage3DMultisampleEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, boolean arg7) {}
    public void glTextureStorageMem2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6) {}
    public void glTextureStorageMem2DMultisampleEXT(int arg0, int arg1, int arg2, int arg3, int arg4, boolean arg5, int arg6, long arg7) {}
    public void glTextureStorageMem3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, long arg7) {}
    public void glTextureStorageMem3DMultisampleEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, boolean arg6, int arg7, long arg8) {}
    public void glTextureStorageSparseAMD(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {}
    public void glTextureSubImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, java.nio.Buffer arg7) {}
    public void glTextureSubImage1DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, long arg7) {}
    public void glTextureSubImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.nio.Buffer arg9) {}
    public void glTextureSubImage2DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, long arg9) {}
    public void glTextureSubImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, java.nio.Buffer arg11) {}
    public void glTextureSubImage3DEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, long arg11) {}
    /**
     * Transform-feedback varyings are not recorded, so feedback captures nothing.
     */
    public void glTransformFeedbackVaryings(int arg0, int arg1, java.lang.String[] arg2, int arg3) {}
    /**
     * Translation is not applied, in double or float.
     */
    public void glTranslated(double arg0, double arg1, double arg2) {}
    public void glTranslatef(float arg0, float arg1, float arg2) {}
    /**
     * The GLUniformData overload is as empty as the location-based glUniform calls below, so
     * uniform values reach nothing.
     */
    public void glUniform(com.jogamp.opengl.GLUniformData arg0) {}
    /**
     * Uniform values at any location are discarded, including location 0, which
     * glGetUniformLocation hands out for every name.
     */
    public void glUniform1f(int arg0, float arg1) {}
    public void glUniform1fARB(int arg0, float arg1) {}
    public void glUniform1fv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glUniform1fv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glUniform1fvARB(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glUniform1fvARB(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glUniform1i(int arg0, int arg1) {}
    public void glUniform1iARB(int arg0, int arg1) {}
    public void glUniform1iv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform1iv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform1ivARB(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform1ivARB(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform1ui(int arg0, int arg1) {}
    public void glUniform1uiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform1uiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform2f(int arg0, float arg1, float arg2) {}
    public void glUniform2fARB(int arg0, float arg1, float arg2) {}
    public void glUniform2fv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glUniform2fv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glUniform2fvARB(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glUniform2fvARB(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glUniform2i(int arg0, int arg1, int arg2) {}
    public void glUniform2iARB(int arg0, int arg1, int arg2) {}
    public void glUniform2iv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform2iv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform2ivARB(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform2ivARB(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform2ui(int arg0, int arg1, int arg2) {}
    public void glUniform2uiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform2uiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform3f(int arg0, float arg1, float arg2, float arg3) {}
    public void glUniform3fARB(int arg0, float arg1, float arg2, float arg3) {}
    public void glUniform3fv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glUniform3fv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glUniform3fvARB(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glUniform3fvARB(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glUniform3i(int arg0, int arg1, int arg2, int arg3) {}
    public void glUniform3iARB(int arg0, int arg1, int arg2, int arg3) {}
    public void glUniform3iv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform3iv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform3ivARB(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform3ivARB(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform3ui(int arg0, int arg1, int arg2, int arg3) {}
    public void glUniform3uiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform3uiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform4f(int arg0, float arg1, float arg2, float arg3, float arg4) {}
    public void glUniform4fARB(int arg0, float arg1, float arg2, float arg3, float arg4) {}
    public void glUniform4fv(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glUniform4fv(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glUniform4fvARB(int arg0, int arg1, float[] arg2, int arg3) {}
    public void glUniform4fvARB(int arg0, int arg1, java.nio.FloatBuffer arg2) {}
    public void glUniform4i(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glUniform4iARB(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glUniform4iv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform4iv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform4ivARB(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform4ivARB(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniform4ui(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glUniform4uiv(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glUniform4uiv(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glUniformBlockBinding(int arg0, int arg1, int arg2) {}
    public void glUniformBufferEXT(int arg0, int arg1, int arg2) {}
    /**
     * Matrix uniforms by location are discarded too, with or without the transpose flag.
     */
    public void glUniformMatrix2fv(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix2fv(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix2fvARB(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix2fvARB(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix2x3fv(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix2x3fv(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix2x4fv(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix2x4fv(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix3fv(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix3fv(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix3fvARB(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix3fvARB(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix3x2fv(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix3x2fv(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix3x4fv(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix3x4fv(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix4fv(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix4fv(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix4fvARB(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix4fvARB(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix4x2fv(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix4x2fv(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformMatrix4x3fv(int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {}
    public void glUniformMatrix4x3fv(int arg0, int arg1, boolean arg2, java.nio.FloatBuffer arg3) {}
    public void glUniformui64NV(int arg0, long arg1) {}
    public void glUniformui64vNV(int arg0, int arg1, long[] arg2, int arg3) {}
    public void glUniformui64vNV(int arg0, int arg1, java.nio.LongBuffer arg2) {}
    public void glUnlockArraysEXT() {}
    /**
     * Unmapping returns false, which in GL tells the caller the buffer contents became undefined
     * while mapped; glMapBuffer returned null here, so nothing was mapped.
     */
    public boolean glUnmapBuffer(int arg0) { return false; }
    public boolean glUnmapNamedBufferEXT(int arg0) { return false; }
    public void glUnmapTexture2DINTEL(int arg0, int arg1) {}
    public void glUploadGpuMaskNVX(int arg0) {}
    /**
     * Program 0, which glCreateProgram hands out here, is also the value GL uses for the
     * fixed-function pipeline; this call ignores it either way.
     */
    public void glUseProgram(int arg0) {}
    public void glUseProgramObjectARB(long arg0) {}
    public void glUseProgramStages(int arg0, int arg1, int arg2) {}
    public void glVDPAUFiniNV() {}
    public void glVDPAUGetSurfaceivNV(long arg0, int arg1, int arg2, int[] arg3, int arg4, int[] arg5, int arg6) {}
    public void glVDPAUGetSurfaceivNV(long arg0, int arg1, int arg2, java.nio.IntBuffer arg3, java.nio.IntBuffer arg4) {}
    public void glVDPAUInitNV(java.nio.Buffer arg0, java.nio.Buffer arg1) {}
    public boolean glVDPAUIsSurfaceNV(long arg0) { return false; }
    public void glVDPAUMapSurfacesNV(int arg0, com.jogamp.common.nio.PointerBuffer arg1) {}
    public long glVDPAURegisterOutputSurfaceNV(java.nio.Buffer arg0, int arg1, int arg2, int[] arg3, int arg4) { return 0; }
    public long glVDPAURegisterOutputSurfaceNV(java.nio.Buffer arg0, int arg1, int arg2, java.nio.IntBuffer arg3) { return 0; }
    public long glVDPAURegisterVideoSurfaceNV(java.nio.Buffer arg0, int arg1, int arg2, int[] arg3, int arg4) { return 0; }
    public long glVDPAURegisterVideoSurfaceNV(java.nio.Buffer arg0, int arg1, int arg2, java.nio.IntBuffer arg3) { return 0; }
    public long glVDPAURegisterVideoSurfaceWithPictureStructureNV(java.nio.Buffer arg0, int arg1, int arg2, int[] arg3, int arg4, boolean arg5) { return 0; }
    public long glVDPAURegisterVideoSurfaceWithPictureStructureNV(java.nio.Buffer arg0, int arg1, int arg2, java.nio.IntBuffer arg3, boolean arg4) { return 0; }
    public void glVDPAUSurfaceAccessNV(long arg0, int arg1) {}
    public void glVDPAUUnmapSurfacesNV(int arg0, com.jogamp.common.nio.PointerBuffer arg1) {}
    public void glVDPAUUnregisterSurfaceNV(long arg0) {}
    /**
     * Validation never runs, so a status query afterwards reads only the caller's starting value.
     */
    public void glValidateProgram(int arg0) {}
    public void glValidateProgramARB(long arg0) {}
    public void glValidateProgramPipeline(int arg0) {}
    public void glVariantPointerEXT(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glVariantPointerEXT(int arg0, int arg1, int arg2, long arg3) {}
    public void glVariantbvEXT(int arg0, byte[] arg1, int arg2) {}
    public void glVariantbvEXT(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVariantdvEXT(int arg0, double[] arg1, int arg2) {}
    public void glVariantdvEXT(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVariantfvEXT(int arg0, float[] arg1, int arg2) {}
    public void glVariantfvEXT(int arg0, java.nio.FloatBuffer arg1) {}
    public void glVariantivEXT(int arg0, int[] arg1, int arg2) {}
    public void glVariantivEXT(int arg0, java.nio.IntBuffer arg1) {}
    public void glVariantsvEXT(int arg0, short[] arg1, int arg2) {}
    public void glVariantsvEXT(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVariantubvEXT(int arg0, byte[] arg1, int arg2) {}
    public void glVariantubvEXT(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVariantuivEXT(int arg0, int[] arg1, int arg2) {}
    public void glVariantuivEXT(int arg0, java.nio.IntBuffer arg1) {}
    public void glVariantusvEXT(int arg0, short[] arg1, int arg2) {}
    public void glVariantusvEXT(int arg0, java.nio.ShortBuffer arg1) {}
    /**
     * The glVertex methods, with 2 to 4 components in byte, short, int, half, float and double,
     * from values, arrays or NIO buffers, are where immediate-mode geometry arrives. Each variant
     * is separate: overriding glVertex3f alone misses glVertex3d(1, 2, 3) and glVertex3fv(a, 0).
     */
    public void glVertex2bOES(byte arg0, byte arg1) {}
    public void glVertex2bvOES(byte[] arg0, int arg1) {}
    public void glVertex2bvOES(java.nio.ByteBuffer arg0) {}
    /**
     * Two-component forms: in GL they imply z = 0 and w = 1, so a subclass turning them into 3D
     * points has to supply the 0 itself.
     */
    public void glVertex2d(double arg0, double arg1) {}
    public void glVertex2dv(double[] arg0, int arg1) {}
    public void glVertex2dv(java.nio.DoubleBuffer arg0) {}
    public void glVertex2f(float arg0, float arg1) {}
    public void glVertex2fv(float[] arg0, int arg1) {}
    public void glVertex2fv(java.nio.FloatBuffer arg0) {}
    public void glVertex2h(short arg0, short arg1) {}
    public void glVertex2hv(short[] arg0, int arg1) {}
    public void glVertex2hv(java.nio.ShortBuffer arg0) {}
    public void glVertex2i(int arg0, int arg1) {}
    public void glVertex2iv(int[] arg0, int arg1) {}
    public void glVertex2iv(java.nio.IntBuffer arg0) {}
    public void glVertex2s(short arg0, short arg1) {}
    public void glVertex2sv(short[] arg0, int arg1) {}
    public void glVertex2sv(java.nio.ShortBuffer arg0) {}
    public void glVertex3bOES(byte arg0, byte arg1, byte arg2) {}
    public void glVertex3bvOES(byte[] arg0, int arg1) {}
    public void glVertex3bvOES(java.nio.ByteBuffer arg0) {}
    /**
     * The double form with three components, the common way to pass a full 3D point; w is taken as
     * 1 in GL.
     */
    public void glVertex3d(double arg0, double arg1, double arg2) {}
    public void glVertex3dv(double[] arg0, int arg1) {}
    public void glVertex3dv(java.nio.DoubleBuffer arg0) {}
    public void glVertex3f(float arg0, float arg1, float arg2) {}
    public void glVertex3fv(float[] arg0, int arg1) {}
    public void glVertex3fv(java.nio.FloatBuffer arg0) {}
    public void glVertex3h(short arg0, short arg1, short arg2) {}
    public void glVertex3hv(short[] arg0, int arg1) {}
    public void glVertex3hv(java.nio.ShortBuffer arg0) {}
    public void glVertex3i(int arg0, int arg1, int arg2) {}
    public void glVertex3iv(int[] arg0, int arg1) {}
    public void glVertex3iv(java.nio.IntBuffer arg0) {}
    public void glVertex3s(short arg0, short arg1, short arg2) {}
    public void glVertex3sv(short[] arg0, int arg1) {}
    public void glVertex3sv(java.nio.ShortBuffer arg0) {}
    public void glVertex4bOES(byte arg0, byte arg1, byte arg2, byte arg3) {}
    public void glVertex4bvOES(byte[] arg0, int arg1) {}
    public void glVertex4bvOES(java.nio.ByteBuffer arg0) {}
    /**
     * Homogeneous forms: a GL point (x, y, z, w) stands for (x/w, y/w, z/w), so (2, 4, 6, 2) is
     * (1, 2, 3). An override that ignores w misplaces any point whose w is not 1.
     */
    public void glVertex4d(double arg0, double arg1, double arg2, double arg3) {}
    public void glVertex4dv(double[] arg0, int arg1) {}
    public void glVertex4dv(java.nio.DoubleBuffer arg0) {}
    public void glVertex4f(float arg0, float arg1, float arg2, float arg3) {}
    public void glVertex4fv(float[] arg0, int arg1) {}
    public void glVertex4fv(java.nio.FloatBuffer arg0) {}
    public void glVertex4h(short arg0, short arg1, short arg2, short arg3) {}
    public void glVertex4hv(short[] arg0, int arg1) {}
    public void glVertex4hv(java.nio.ShortBuffer arg0) {}
    public void glVertex4i(int arg0, int arg1, int arg2, int arg3) {}
    public void glVertex4iv(int[] arg0, int arg1) {}
    public void glVertex4iv(java.nio.IntBuffer arg0) {}
    public void glVertex4s(short arg0, short arg1, short arg2, short arg3) {}
    public void glVertex4sv(short[] arg0, int arg1) {}
    public void glVertex4sv(java.nio.ShortBuffer arg0) {}
    /**
     * The vertex-array state calls (glVertexArray…EXT) keep no offsets or formats.
     */
    public void glVertexArrayBindVertexBufferEXT(int arg0, int arg1, int arg2, long arg3, int arg4) {}
    public void glVertexArrayColorOffsetEXT(int arg0, int arg1, int arg2, int arg3, int arg4, long arg5) {}
    public void glVertexArrayEdgeFlagOffsetEXT(int arg0, int arg1, int arg2, long arg3) {}
    public void glVertexArrayFogCoordOffsetEXT(int arg0, int arg1, int arg2, int arg3, long arg4) {}
    public void glVertexArrayIndexOffsetEXT(int arg0, int arg1, int arg2, int arg3, long arg4) {}
    public void glVertexArrayMultiTexCoordOffsetEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6) {}
    public void glVertexArrayNormalOffsetEXT(int arg0, int arg1, int arg2, int arg3, long arg4) {}
    public void glVertexArrayParameteriAPPLE(int arg0, int arg1) {}
    public void glVertexArrayRangeAPPLE(int arg0, java.nio.Buffer arg1) {}
    public void glVertexArraySecondaryColorOffsetEXT(int arg0, int arg1, int arg2, int arg3, int arg4, long arg5) {}
    public void glVertexArrayTexCoordOffsetEXT(int arg0, int arg1, int arg2, int arg3, int arg4, long arg5) {}
    public void glVertexArrayVertexAttribBindingEXT(int arg0, int arg1, int arg2) {}
    public void glVertexArrayVertexAttribDivisorEXT(int arg0, int arg1, int arg2) {}
    public void glVertexArrayVertexAttribFormatEXT(int arg0, int arg1, int arg2, int arg3, boolean arg4, int arg5) {}
    public void glVertexArrayVertexAttribIFormatEXT(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glVertexArrayVertexAttribIOffsetEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6) {}
    public void glVertexArrayVertexAttribLFormatEXT(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glVertexArrayVertexAttribLOffsetEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6) {}
    public void glVertexArrayVertexAttribOffsetEXT(int arg0, int arg1, int arg2, int arg3, int arg4, boolean arg5, int arg6, long arg7) {}
    public void glVertexArrayVertexBindingDivisorEXT(int arg0, int arg1, int arg2) {}
    public void glVertexArrayVertexOffsetEXT(int arg0, int arg1, int arg2, int arg3, int arg4, long arg5) {}
    /**
     * Generic vertex attributes are discarded, including attribute 0, which GL treats as the
     * vertex position. Shader-based geometry reaches a subclass only if it overrides these.
     */
    public void glVertexAttrib1d(int arg0, double arg1) {}
    public void glVertexAttrib1dARB(int arg0, double arg1) {}
    public void glVertexAttrib1dv(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttrib1dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttrib1dvARB(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttrib1dvARB(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttrib1f(int arg0, float arg1) {}
    public void glVertexAttrib1fARB(int arg0, float arg1) {}
    public void glVertexAttrib1fv(int arg0, float[] arg1, int arg2) {}
    public void glVertexAttrib1fv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glVertexAttrib1fvARB(int arg0, float[] arg1, int arg2) {}
    public void glVertexAttrib1fvARB(int arg0, java.nio.FloatBuffer arg1) {}
    public void glVertexAttrib1h(int arg0, short arg1) {}
    public void glVertexAttrib1hv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib1hv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib1s(int arg0, short arg1) {}
    public void glVertexAttrib1sARB(int arg0, short arg1) {}
    public void glVertexAttrib1sv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib1sv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib1svARB(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib1svARB(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib2d(int arg0, double arg1, double arg2) {}
    public void glVertexAttrib2dARB(int arg0, double arg1, double arg2) {}
    public void glVertexAttrib2dv(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttrib2dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttrib2dvARB(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttrib2dvARB(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttrib2f(int arg0, float arg1, float arg2) {}
    public void glVertexAttrib2fARB(int arg0, float arg1, float arg2) {}
    public void glVertexAttrib2fv(int arg0, float[] arg1, int arg2) {}
    public void glVertexAttrib2fv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glVertexAttrib2fvARB(int arg0, float[] arg1, int arg2) {}
    public void glVertexAttrib2fvARB(int arg0, java.nio.FloatBuffer arg1) {}
    public void glVertexAttrib2h(int arg0, short arg1, short arg2) {}
    public void glVertexAttrib2hv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib2hv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib2s(int arg0, short arg1, short arg2) {}
    public void glVertexAttrib2sARB(int arg0, short arg1, short arg2) {}
    public void glVertexAttrib2sv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib2sv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib2svARB(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib2svARB(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib3d(int arg0, double arg1, double arg2, double arg3) {}
    public void glVertexAttrib3dARB(int arg0, double arg1, double arg2, double arg3) {}
    public void glVertexAttrib3dv(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttrib3dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttrib3dvARB(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttrib3dvARB(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttrib3f(int arg0, float arg1, float arg2, float arg3) {}
    public void glVertexAttrib3fARB(int arg0, float arg1, float arg2, float arg3) {}
    public void glVertexAttrib3fv(int arg0, float[] arg1, int arg2) {}
    public void glVertexAttrib3fv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glVertexAttrib3fvARB(int arg0, float[] arg1, int arg2) {}
    public void glVertexAttrib3fvARB(int arg0, java.nio.FloatBuffer arg1) {}
    public void glVertexAttrib3h(int arg0, short arg1, short arg2, short arg3) {}
    public void glVertexAttrib3hv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib3hv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib3s(int arg0, short arg1, short arg2, short arg3) {}
    public void glVertexAttrib3sARB(int arg0, short arg1, short arg2, short arg3) {}
    public void glVertexAttrib3sv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib3sv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib3svARB(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib3svARB(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib4Nbv(int arg0, byte[] arg1, int arg2) {}
    public void glVertexAttrib4Nbv(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVertexAttrib4NbvARB(int arg0, byte[] arg1, int arg2) {}
    public void glVertexAttrib4NbvARB(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVertexAttrib4Niv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttrib4Niv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttrib4NivARB(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttrib4NivARB(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttrib4Nsv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib4Nsv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib4NsvARB(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib4NsvARB(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib4Nub(int arg0, byte arg1, byte arg2, byte arg3, byte arg4) {}
    public void glVertexAttrib4NubARB(int arg0, byte arg1, byte arg2, byte arg3, byte arg4) {}
    public void glVertexAttrib4Nubv(int arg0, byte[] arg1, int arg2) {}
    public void glVertexAttrib4Nubv(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVertexAttrib4NubvARB(int arg0, byte[] arg1, int arg2) {}
    public void glVertexAttrib4NubvARB(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVertexAttrib4Nuiv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttrib4Nuiv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttrib4NuivARB(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttrib4NuivARB(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttrib4Nusv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib4Nusv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib4NusvARB(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib4NusvARB(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib4bv(int arg0, byte[] arg1, int arg2) {}
    public void glVertexAttrib4bv(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVertexAttrib4bvARB(int arg0, byte[] arg1, int arg2) {}
    public void glVertexAttrib4bvARB(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVertexAttrib4d(int arg0, double arg1, double arg2, double arg3, double arg4) {}
    public void glVertexAttrib4dARB(int arg0, double arg1, double arg2, double arg3, double arg4) {}
    public void glVertexAttrib4dv(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttrib4dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttrib4dvARB(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttrib4dvARB(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttrib4f(int arg0, float arg1, float arg2, float arg3, float arg4) {}
    public void glVertexAttrib4fARB(int arg0, float arg1, float arg2, float arg3, float arg4) {}
    public void glVertexAttrib4fv(int arg0, float[] arg1, int arg2) {}
    public void glVertexAttrib4fv(int arg0, java.nio.FloatBuffer arg1) {}
    public void glVertexAttrib4fvARB(int arg0, float[] arg1, int arg2) {}
    public void glVertexAttrib4fvARB(int arg0, java.nio.FloatBuffer arg1) {}
    public void glVertexAttrib4h(int arg0, short arg1, short arg2, short arg3, short arg4) {}
    public void glVertexAttrib4hv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib4hv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib4iv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttrib4iv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttrib4ivARB(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttrib4ivARB(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttrib4s(int arg0, short arg1, short arg2, short arg3, short arg4) {}
    public void glVertexAttrib4sARB(int arg0, short arg1, short arg2, short arg3, short arg4) {}
    public void glVertexAttrib4sv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib4sv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib4svARB(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib4svARB(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib4ubv(int arg0, byte[] arg1, int arg2) {}
    public void glVertexAttrib4ubv(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVertexAttrib4ubvARB(int arg0, byte[] arg1, int arg2) {}
    public void glVertexAttrib4ubvARB(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVertexAttrib4uiv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttrib4uiv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttrib4uivARB(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttrib4uivARB(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttrib4usv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib4usv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttrib4usvARB(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttrib4usvARB(int arg0, java.nio.ShortBuffer arg1) {}
    /**
     * Instancing divisors are not kept.
     */
    public void glVertexAttribDivisor(int arg0, int arg1) {}
    public void glVertexAttribFormatNV(int arg0, int arg1, int arg2, boolean arg3, int arg4) {}
    public void glVertexAttribI1i(int arg0, int arg1) {}
    public void glVertexAttribI1iv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttribI1iv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttribI1ui(int arg0, int arg1) {}
    public void glVertexAttribI1uiv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttribI1uiv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttribI2i(int arg0, int arg1, int arg2) {}
    public void glVertexAttribI2iv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttribI2iv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttribI2ui(int arg0, int arg1, int arg2) {}
    public void glVertexAttribI2uiv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttribI2uiv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttribI3i(int arg0, int arg1, int arg2, int arg3) {}
    public void glVertexAttribI3iv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttribI3iv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttribI3ui(int arg0, int arg1, int arg2, int arg3) {}
    public void glVertexAttribI3uiv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttribI3uiv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttribI4bv(int arg0, byte[] arg1, int arg2) {}
    public void glVertexAttribI4bv(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVertexAttribI4i(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glVertexAttribI4iv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttribI4iv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttribI4sv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttribI4sv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttribI4ubv(int arg0, byte[] arg1, int arg2) {}
    public void glVertexAttribI4ubv(int arg0, java.nio.ByteBuffer arg1) {}
    public void glVertexAttribI4ui(int arg0, int arg1, int arg2, int arg3, int arg4) {}
    public void glVertexAttribI4uiv(int arg0, int[] arg1, int arg2) {}
    public void glVertexAttribI4uiv(int arg0, java.nio.IntBuffer arg1) {}
    public void glVertexAttribI4usv(int arg0, short[] arg1, int arg2) {}
    public void glVertexAttribI4usv(int arg0, java.nio.ShortBuffer arg1) {}
    public void glVertexAttribIFormatNV(int arg0, int arg1, int arg2, int arg3) {}
    public void glVertexAttribIPointer(int arg0, int arg1, int arg2, int arg3, java.nio.Buffer arg4) {}
    public void glVertexAttribIPointer(int arg0, int arg1, int arg2, int arg3, long arg4) {}
    public void glVertexAttribL1d(int arg0, double arg1) {}
    public void glVertexAttribL1dv(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttribL1dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttribL1i64NV(int arg0, long arg1) {}
    public void glVertexAttribL1i64vNV(int arg0, long[] arg1, int arg2) {}
    public void glVertexAttribL1i64vNV(int arg0, java.nio.LongBuffer arg1) {}
    public void glVertexAttribL1ui64NV(int arg0, long arg1) {}
    public void glVertexAttribL1ui64vNV(int arg0, long[] arg1, int arg2) {}
    public void glVertexAttribL1ui64vNV(int arg0, java.nio.LongBuffer arg1) {}
    public void glVertexAttribL2d(int arg0, double arg1, double arg2) {}
    public void glVertexAttribL2dv(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttribL2dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttribL2i64NV(int arg0, long arg1, long arg2) {}
    public void glVertexAttribL2i64vNV(int arg0, long[] arg1, int arg2) {}
    public void glVertexAttribL2i64vNV(int arg0, java.nio.LongBuffer arg1) {}
    public void glVertexAttribL2ui64NV(int arg0, long arg1, long arg2) {}
    public void glVertexAttribL2ui64vNV(int arg0, long[] arg1, int arg2) {}
    public void glVertexAttribL2ui64vNV(int arg0, java.nio.LongBuffer arg1) {}
    public void glVertexAttribL3d(int arg0, double arg1, double arg2, double arg3) {}
    public void glVertexAttribL3dv(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttribL3dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttribL3i64NV(int arg0, long arg1, long arg2, long arg3) {}
    public void glVertexAttribL3i64vNV(int arg0, long[] arg1, int arg2) {}
    public void glVertexAttribL3i64vNV(int arg0, java.nio.LongBuffer arg1) {}
    public void glVertexAttribL3ui64NV(int arg0, long arg1, long arg2, long arg3) {}
    public void glVertexAttribL3ui64vNV(int arg0, long[] arg1, int arg2) {}
    public void glVertexAttribL3ui64vNV(int arg0, java.nio.LongBuffer arg1) {}
    public void glVertexAttribL4d(int arg0, double arg1, double arg2, double arg3, double arg4) {}
    public void glVertexAttribL4dv(int arg0, double[] arg1, int arg2) {}
    public void glVertexAttribL4dv(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glVertexAttribL4i64NV(int arg0, long arg1, long arg2, long arg3, long arg4) {}
    public void glVertexAttribL4i64vNV(int arg0, long[] arg1, int arg2) {}
    public void glVertexAttribL4i64vNV(int arg0, java.nio.LongBuffer arg1) {}
    public void glVertexAttribL4ui64NV(int arg0, long arg1, long arg2, long arg3, long arg4) {}
    public void glVertexAttribL4ui64vNV(int arg0, long[] arg1, int arg2) {}
    public void glVertexAttribL4ui64vNV(int arg0, java.nio.LongBuffer arg1) {}
    public void glVertexAttribLFormatNV(int arg0, int arg1, int arg2, int arg3) {}
    public void glVertexAttribLPointer(int arg0, int arg1, int arg2, int arg3, long arg4) {}
    public void glVertexAttribParameteriAMD(int arg0, int arg1, int arg2) {}
    /**
     * Attribute arrays set through the pointer overloads are not held.
     */
    public void glVertexAttribPointer(com.jogamp.opengl.GLArrayData arg0) {}
    public void glVertexAttribPointer(int arg0, int arg1, int arg2, boolean arg3, int arg4, java.nio.Buffer arg5) {}
    public void glVertexAttribPointer(int arg0, int arg1, int arg2, boolean arg3, int arg4, long arg5) {}
    public void glVertexAttribPointerARB(int arg0, int arg1, int arg2, boolean arg3, int arg4, java.nio.Buffer arg5) {}
    public void glVertexAttribPointerARB(int arg0, int arg1, int arg2, boolean arg3, int arg4, long arg5) {}
    public void glVertexAttribs1hv(int arg0, int arg1, short[] arg2, int arg3) {}
    public void glVertexAttribs1hv(int arg0, int arg1, java.nio.ShortBuffer arg2) {}
    public void glVertexAttribs2hv(int arg0, int arg1, short[] arg2, int arg3) {}
    public void glVertexAttribs2hv(int arg0, int arg1, java.nio.ShortBuffer arg2) {}
    public void glVertexAttribs3hv(int arg0, int arg1, short[] arg2, int arg3) {}
    public void glVertexAttribs3hv(int arg0, int arg1, java.nio.ShortBuffer arg2) {}
    public void glVertexAttribs4hv(int arg0, int arg1, short[] arg2, int arg3) {}
    public void glVertexAttribs4hv(int arg0, int arg1, java.nio.ShortBuffer arg2) {}
    public void glVertexBlendARB(int arg0) {}
    public void glVertexFormatNV(int arg0, int arg1, int arg2) {}
    /**
     * Vertex arrays set here are not held. A subclass that overrides glDrawArrays or
     * glDrawElements but not the pointer calls has no positions to read.
     */
    public void glVertexPointer(com.jogamp.opengl.GLArrayData arg0) {}
    public void glVertexPointer(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glVertexPointer(int arg0, int arg1, int arg2, long arg3) {}
    public void glVertexWeightPointerEXT(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glVertexWeightPointerEXT(int arg0, int arg1, int arg2, long arg3) {}
    public void glVertexWeightfEXT(float arg0) {}
    public void glVertexWeightfvEXT(float[] arg0, int arg1) {}
    public void glVertexWeightfvEXT(java.nio.FloatBuffer arg0) {}
    public void glVertexWeighth(short arg0) {}
    public void glVertexWeighthv(short[] arg0, int arg1) {}
    public void glVertexWeighthv(java.nio.ShortBuffer arg0) {}
    public int glVideoCaptureNV(int arg0, int[] arg1, int arg2, long[] arg3, int arg4) { return 0; }
    public int glVideoCaptureNV(int arg0, java.nio.IntBuffer arg1, java.nio.LongBuffer arg2) { return 0; }
    public void glVideoCaptureStreamParameterdvNV(int arg0, int arg1, int arg2, double[] arg3, int arg4) {}
    public void glVideoCaptureStreamParameterdvNV(int arg0, int arg1, int arg2, java.nio.DoubleBuffer arg3) {}
    public void glVideoCaptureStreamParameterfvNV(int arg0, int arg1, int arg2, float[] arg3, int arg4) {}
    public void glVideoCaptureStreamParameterfvNV(int arg0, int arg1, int arg2, java.nio.FloatBuffer arg3) {}
    public void glVideoCaptureStreamParameterivNV(int arg0, int arg1, int arg2, int[] arg3, int arg4) {}
    public void glVideoCaptureStreamParameterivNV(int arg0, int arg1, int arg2, java.nio.IntBuffer arg3) {}
    /**
     * The viewport size is not stored, and glGetIntegerv(GL_VIEWPORT) will not report it back.
     */
    public void glViewport(int arg0, int arg1, int arg2, int arg3) {}
    public void glWaitSemaphoreEXT(int arg0, int arg1, int[] arg2, int arg3, int arg4, int[] arg5, int arg6, int[] arg7, int arg8) {}
    public void glWaitSemaphoreEXT(int arg0, int arg1, java.nio.IntBuffer arg2, int arg3, java.nio.IntBuffer arg4, java.nio.IntBuffer arg5) {}
    public void glWaitSemaphoreui64NVX(int arg0, int arg1, int[] arg2, int arg3, long[] arg4, int arg5) {}
    public void glWaitSemaphoreui64NVX(int arg0, int arg1, java.nio.IntBuffer arg2, java.nio.LongBuffer arg3) {}
    public void glWeightPointerARB(int arg0, int arg1, int arg2, java.nio.Buffer arg3) {}
    public void glWeightPointerARB(int arg0, int arg1, int arg2, long arg3) {}
    public void glWeightbvARB(int arg0, byte[] arg1, int arg2) {}
    public void glWeightbvARB(int arg0, java.nio.ByteBuffer arg1) {}
    public void glWeightdvARB(int arg0, double[] arg1, int arg2) {}
    public void glWeightdvARB(int arg0, java.nio.DoubleBuffer arg1) {}
    public void glWeightfvARB(int arg0, float[] arg1, int arg2) {}
    public void glWeightfvARB(int arg0, java.nio.FloatBuffer arg1) {}
    public void glWeightivARB(int arg0, int[] arg1, int arg2) {}
    public void glWeightivARB(int arg0, java.nio.IntBuffer arg1) {}
    public void glWeightsvARB(int arg0, short[] arg1, int arg2) {}
    public void glWeightsvARB(int arg0, java.nio.ShortBuffer arg1) {}
    public void glWeightubvARB(int arg0, byte[] arg1, int arg2) {}
    public void glWeightubvARB(int arg0, java.nio.ByteBuffer arg1) {}
    public void glWeightuivARB(int arg0, int[] arg1, int arg2) {}
    public void glWeightuivARB(int arg0, java.nio.IntBuffer arg1) {}
    public void glWeightusvARB(int arg0, short[] arg1, int arg2) {}
    public void glWeightusvARB(int arg0, java.nio.ShortBuffer arg1) {}
    /**
     * Window positions are discarded, like raster positions.
     */
    public void glWindowPos2d(double arg0, double arg1) {}
    public void glWindowPos2dv(double[] arg0, int arg1) {}
    public void glWindowPos2dv(java.nio.DoubleBuffer arg0) {}
    public void glWindowPos2f(float arg0, float arg1) {}
    public void glWindowPos2fv(float[] arg0, int arg1) {}
    public void glWindowPos2fv(java.nio.FloatBuffer arg0) {}
    public void glWindowPos2i(int arg0, int arg1) {}
    public void glWindowPos2iv(int[] arg0, int arg1) {}
    public void glWindowPos2iv(java.nio.IntBuffer arg0) {}
    public void glWindowPos2s(short arg0, short arg1) {}
    public void glWindowPos2sv(short[] arg0, int arg1) {}
    public void glWindowPos2sv(java.nio.ShortBuffer arg0) {}
    public void glWindowPos3d(double arg0, double arg1, double arg2) {}
    public void glWindowPos3dv(double[] arg0, int arg1) {}
    public void glWindowPos3dv(java.nio.DoubleBuffer arg0) {}
    public void glWindowPos3f(float arg0, float arg1, float arg2) {}
    public void glWindowPos3fv(float[] arg0, int arg1) {}
    public void glWindowPos3fv(java.nio.FloatBuffer arg0) {}
    public void glWindowPos3i(int arg0, int arg1, int arg2) {}
    public void glWindowPos3iv(int[] arg0, int arg1) {}
    public void glWindowPos3iv(java.nio.IntBuffer arg0) {}
    public void glWindowPos3s(short arg0, short arg1, short arg2) {}
    public void glWindowPos3sv(short[] arg0, int arg1) {}
    public void glWindowPos3sv(java.nio.ShortBuffer arg0) {}
    public void glWindowRectanglesEXT(int arg0, int arg1, int[] arg2, int arg3) {}
    public void glWindowRectanglesEXT(int arg0, int arg1, java.nio.IntBuffer arg2) {}
    public void glWriteMaskEXT(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {}
    /**
     * Framebuffer objects and GLSL are reported as unsupported, which steers capability-checking
     * code away from FBO and shader paths before it reaches their empty methods.
     */
    public boolean hasBasicFBOSupport() { return false; }
    public boolean hasFullFBOSupport() { return false; }
    public boolean hasGLSL() { return false; }
    /**
     * No extension and no function is available, whatever the name, so code that guards an
     * extension call with this test skips it.
     */
    public boolean isExtensionAvailable(java.lang.String arg0) { return false; }
    public boolean isFunctionAvailable(java.lang.String arg0) { return false; }
    /**
     * Each true answer here matches a getter near the top that returns this, so a cast such as
     * (GL2) gl after an isGL2 test holds.
     */
    public boolean isGL() { return true; }
    public boolean isGL2() { return true; }
    public boolean isGL2ES1() { return true; }
    public boolean isGL2ES2() { return true; }
    public boolean isGL2ES3() { return true; }
    public boolean isGL2GL3() { return true; }
    /**
     * GL3, GL4 and their core and compatibility forms answer false, matching the getters that
     * return null.
     */
    public boolean isGL3() { return false; }
    public boolean isGL3ES3() { return false; }
    public boolean isGL3bc() { return false; }
    public boolean isGL3core() { return false; }
    public boolean isGL4() { return false; }
    public boolean isGL4ES3() { return false; }
    public boolean isGL4bc() { return false; }
    public boolean isGL4core() { return false; }
    /**
     * No ES profile and no ES compatibility is claimed.
     */
    public boolean isGLES() { return false; }
    public boolean isGLES1() { return false; }
    public boolean isGLES2() { return false; }
    public boolean isGLES2Compatible() { return false; }
    public boolean isGLES3() { return false; }
    public boolean isGLES31Compatible() { return false; }
    public boolean isGLES32Compatible() { return false; }
    public boolean isGLES3Compatible() { return false; }
    public boolean isGLcore() { return false; }
    /**
     * Non-power-of-two textures are reported unavailable, whatever size is used; no texture is
     * stored anyway.
     */
    public boolean isNPOTTextureAvailable() { return false; }
    /**
     * No pixel buffer is ever bound for packing or unpacking, so these stay false after
     * glBindBuffer.
     */
    public boolean isPBOPackBound() { return false; }
    public boolean isPBOUnpackBound() { return false; }
    public boolean isTextureFormatBGRA8888Available() { return false; }
    /**
     * Array and element-array buffers also read as unbound, since binds are not remembered.
     */
    public boolean isVBOArrayBound() { return false; }
    public boolean isVBOElementArrayBound() { return false; }
    /**
     * The GLBufferStorage mapping helpers return null, like glMapBuffer.
     */
    public com.jogamp.opengl.GLBufferStorage mapBuffer(int arg0, int arg1) throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GLBufferStorage mapBufferRange(int arg0, long arg1, long arg2, int arg3) throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GLBufferStorage mapNamedBufferEXT(int arg0, int arg1) throws com.jogamp.opengl.GLException { return null; }
    public com.jogamp.opengl.GLBufferStorage mapNamedBufferRangeEXT(int arg0, long arg1, long arg2, int arg3) throws com.jogamp.opengl.GLException { return null; }
    /**
     * The interval is accepted and thrown away, which is why getSwapInterval near the top stays 0.
     */
    public void setSwapInterval(int arg0) throws com.jogamp.opengl.GLException {}
}
