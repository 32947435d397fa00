/*
 * Presents a GL2 object supplied from outside as both a GLContext and a GLAutoDrawable with a
 * fixed 500 by 500 surface, so GLEventListener code can be driven without a window. Construction
 * marks the instance as the thread's current context. Adding a listener runs its init at once and
 * flags a reshape. Each display call then reshapes every listener to the fixed size if that flag
 * is set, and draws the listeners in the order they were added. getGL returns the wrapped object,
 * which setGl can swap. Most remaining interface methods are empty or return null, false or zero,
 * so animators, runnables, debug output and buffer swapping are not supported.
 */
package se.telsatia.map.plot.axisplot.plot3D;

import com.jogamp.common.os.DynamicLibraryBundle;
import com.jogamp.common.util.locks.RecursiveLock;
import com.jogamp.nativewindow.NativeSurface;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAnimatorControl;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLCapabilitiesImmutable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDebugListener;
import com.jogamp.opengl.GLDrawable;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.GLRunnable;

import java.awt.Dimension;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class VirtualDrawable extends GLContext implements GLAutoDrawable {

	/**
	 * Read by getGL and replaced by setGl.
	 */
	private GL2 gl;
	/**
	 * Listeners are displayed in the order they were added. A listener added twice is kept twice,
	 * so it is initialised and drawn twice.
	 */
	private final ArrayList<GLEventListener> glListeners = new ArrayList<>();
	/**
	 * getSize hands out this mutable object. Changing it alters getSurfaceWidth and
	 * getSurfaceHeight, but does not flag a reshape.
	 */
	private final Dimension size = new Dimension(500,500);
	/**
	 * Set by addGLEventListener and cleared at the end of display.
	 */
	private boolean needReshape = false;

	public VirtualDrawable(final GL2 gl) {
		this.gl=gl;
		// makeCurrent registers this object as the current GLContext of the constructing thread.
		this.makeCurrent();
	}

	@Override
	public void addGLEventListener(final GLEventListener listener) {
		glListeners.add(listener);		
		// init runs at once on the caller's thread, before any display.
		listener.init(this);
		// The next display reshapes every listener, not only the new one. For example, adding A
		// and B before one display gives each a single reshape.
		needReshape=true;
	}

	@Override
	public void copy(final GLContext arg0, final int arg1) throws GLException {
		
		
	}

	@Override
	public GLContext createContext(final GLContext arg0) {
		
		return null;
	}

	@Override
	public void destroy() {
		
		
	}

	@Override
	public void display() {
		// Listeners get a reshape with the fixed size only after a listener was added
		for(final GLEventListener listener : glListeners) {
			// With the default size, each listener gets reshape(0, 0, 500, 500) just before its
			// display.
			if(needReshape) {		
				listener.reshape(this, 0,  0, size.width, size.height);
			}
			listener.display(this);
		}
		// The flag is cleared after the loop, so every listener sees the reshape; with no
		// listeners it is simply cleared.
		needReshape=false;
	}

	@Override
	public boolean getAutoSwapBufferMode() {
		
		return false;
	}

	@Override
	public GLCapabilities getChosenGLCapabilities() {
		
		return null;
	}

	@Override
	public GLContext getContext() {
		
		// Context and drawable are this same object.
		return this;
	}

	@Override
	public GL getGL() {
		
		return gl;
	}

	public GLContext getGLContext() {
		
		return null;
	}

	@Override
	public GLDrawable getGLDrawable() {
		
		return this;
	}

	@Override
	public int getSurfaceHeight() {
		
		return size.height;
	}

	public Dimension getSize() {
		return size;
	}
	
	@Override
	public int getSurfaceWidth() {
		
		return size.width;
	}

	@Override
	public int makeCurrent() throws GLException {
		// Reports CONTEXT_CURRENT without any lock or surface check.
		setCurrent(this);
		
		return CONTEXT_CURRENT;
	}

	@Override
	public void release() throws GLException {
		
		
	}

	@Override
	public GLEventListener removeGLEventListener(final GLEventListener listener) {
		// dispose is not called, and the argument is returned whether or not it was registered;
		// only its first occurrence is removed.
		glListeners.remove(listener);
		
		return listener;
	}

	@Override
	public void setAutoSwapBufferMode(final boolean arg0) {
		
		
	}

	/**
	 * Replaces the object getGL returns. The interface method setGL further down leaves it
	 * unchanged.
	 */
	public void setGl(final GL2 gl) {
		this.gl=gl;		
	}

	@Override
	public void setRealized(final boolean arg0) {
		
		
	}

	/**
	 * Does nothing, so display only issues the listeners' GL calls on the wrapped object.
	 */
	@Override
	public void swapBuffers() throws GLException {
		
		
	}

	@Override
	public GLDrawableFactory getFactory() {
		
		return null;
	}

	@Override
	public GLProfile getGLProfile() {
		
		return null;
	}

	@Override
	public NativeSurface getNativeSurface() {
		
		return null;
	}

	@Override
	public GLCapabilitiesImmutable getRequestedGLCapabilities() {
		
		return null;
	}

	@Override
	public boolean isGLOriented() {
		
		return false;
	}

	/**
	 * The drawable reports itself as not realized at all times.
	 */
	@Override
	public boolean isRealized() {
		
		return false;
	}

	/**
	 * Discards the listener; only the one-argument form stores listeners and runs their init.
	 */
	@Override
	public void addGLEventListener(final int arg0, final GLEventListener arg1)
			throws IndexOutOfBoundsException {


	}

	@Override
	public boolean areAllGLEventListenerInitialized() {

		return false;
	}

	@Override
	public GLEventListener disposeGLEventListener(
			final GLEventListener arg0, final boolean arg1) {

		return null;
	}

	@Override
	public void flushGLRunnables() {


	}

	@Override
	public GLAnimatorControl getAnimator() {

		return null;
	}

	@Override
	public GLDrawable getDelegatedDrawable() {

		return null;
	}

	@Override
	public Thread getExclusiveContextThread() {

		return null;
	}

	@Override
	public GLEventListener getGLEventListener(final int arg0)
			throws IndexOutOfBoundsException {

		return null;
	}

	@Override
	public int getGLEventListenerCount() {

		return 0;
	}

	@Override
	public boolean getGLEventListenerInitState(final GLEventListener arg0) {

		return false;
	}

	@Override
	public RecursiveLock getUpstreamLock() {

		return null;
	}

	@Override
	public Object getUpstreamWidget() {

		return null;
	}

	/**
	 * The runnable is never run and false is returned; the list form below behaves the same.
	 */
	@Override
	public boolean invoke(final boolean arg0, final GLRunnable arg1) throws IllegalStateException {

		return false;
	}

	@Override
	public boolean invoke(final boolean arg0, final List<GLRunnable> arg1) throws IllegalStateException {

		return false;
	}

	@Override
	public boolean isThreadGLCapable() {

		return false;
	}

	@Override
	public void setAnimator(final GLAnimatorControl arg0) throws GLException {


	}

	@Override
	public GLContext setContext(final GLContext arg0, final boolean arg1) {

		return null;
	}

	@Override
	public Thread setExclusiveContextThread(final Thread arg0) throws GLException {

		return null;
	}

	@Override
	public void setGLEventListenerInitState(final
			GLEventListener arg0, final boolean arg1) {

	}

	@Override
	public void addGLDebugListener(final GLDebugListener listener) {
		
	}

	@Override
	public void enableGLDebugMessage(final boolean arg0) throws GLException {
		
	}

	@Override
	public int getBoundFramebuffer(final int arg0) {
		
		return 0;
	}

	@Override
	public int getContextCreationFlags() {
		
		return 0;
	}

	@Override
	public int getDefaultDrawFramebuffer() {
		
		return 0;
	}

	@Override
	public int getDefaultPixelDataFormat() {
		
		return 0;
	}

	@Override
	public int getDefaultPixelDataType() {
		
		return 0;
	}

	@Override
	public int getDefaultReadBuffer() {
		
		return 0;
	}

	@Override
	public int getDefaultDrawBuffer() {
		
		return 0;
	}

	@Override
	public DynamicLibraryBundle getDynamicLibraryBundle() {
		
		return null;
	}

	@Override
	public int getDefaultReadFramebuffer() {
		
		return 0;
	}

	@Override
	public int getDefaultVAO() {
		
		return 0;
	}

	@Override
	public String getGLDebugMessageExtension() {
		
		return null;
	}

	@Override
	public int getGLExtensionCount() {
		
		return 0;
	}

	@Override
	public String getGLExtensionsString() {
		
		return null;
	}

	@Override
	public GLDrawable getGLReadDrawable() {
		
		return null;
	}

	@Override
	public int getPlatformExtensionCount() {
		
		return 0;
	}

	@Override
	public String getPlatformExtensionsString() {
		
		return null;
	}

	@Override
	public GL getRootGL() {
		
		return null;
	}

	@Override
	public void glDebugMessageControl(final int arg0, final int arg1, final int arg2, final int arg3,
			final IntBuffer arg4, final boolean arg5) {
		
		
	}

	@Override
	public void glDebugMessageControl(final int arg0, final int arg1, final int arg2, final int arg3,
			final int[] arg4, final int arg5, final boolean arg6) {
		
		
	}

	@Override
	public void glDebugMessageInsert(final int arg0, final int arg1, final int arg2, final int arg3,
			final String arg4) {
		
		
	}

	@Override
	public boolean isExtensionAvailable(final String arg0) {
		
		return false;
	}

	@Override
	public boolean isFunctionAvailable(final String arg0) {
		
		return false;
	}

	@Override
	public boolean isGLDebugMessageEnabled() {
		
		return false;
	}

	@Override
	public boolean isGLDebugSynchronous() {
		
		return false;
	}

	@Override
	public boolean isGLReadDrawableAvailable() {
		
		return false;
	}

	@Override
	public void removeGLDebugListener(final GLDebugListener arg0) {
		
		
	}

	@Override
	public void setContextCreationFlags(final int arg0) {
		
		
	}

	/**
	 * Returns null and keeps the current gl.
	 */
	@Override
	public GL setGL(final GL arg0) {
		
		return null;
	}

	@Override
	public void setGLDebugSynchronous(final boolean arg0) {
		
		
	}

	@Override
	public GLDrawable setGLDrawable(final GLDrawable arg0, final boolean arg1) {
		
		return null;
	}

	@Override
	public GLDrawable setGLReadDrawable(final GLDrawable arg0) {
		return null;
	}

}
