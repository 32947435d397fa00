/*
 * Creates one instance of the loaded class through its public no-argument constructor, then serves
 * each interface call by looking up a public method by name and exact parameter types and invoking
 * it on that instance. Any lookup or invocation failure is shown in an error dialog and the call
 * returns null. Two wrappers are equal when their libraries are the same object.
 */
package se.telsatia.map.main.extclass;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * Forwards InitInterface calls by reflection to se.telsatia.<init>.InitClass, found by name at
 * run time.
 */
public class DynamicClass implements InitInterface {

   /**
    * Location (jar or class folder) that InitClass was loaded from.
    */
   private URL jar;
   private final Class<?> InitClass;
   private Object Instance;

   public DynamicClass(String init) throws ClassNotFoundException, IOException {
      // For init "abc" this loads se.telsatia.abc.InitClass; if that class is absent,
      // ClassNotFoundException leaves the constructor.
      InitClass = Class.forName("se.telsatia." + init + ".InitClass");
      jar = InitClass.getProtectionDomain().getCodeSource().getLocation();
      createInstance();
   }

   @Override
   public DataTreeExtLibInterface createExtLibNodeFromStream(Byte Key, RandomInputStream InputStream, MapProperty Prop) throws IOException, ExtLibException {
      // Parameter types must match the declaration exactly, so Byte.class does not find a method
      // that takes byte.
      return (DataTreeExtLibInterface) invokeMethod("createExtLibNodeFromStream", new Class[]{Byte.class, RandomInputStream.class, MapProperty.class}, new Object[]{Key, InputStream, Prop});
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof DynamicClass) {
         return ((DynamicClass) obj).getLibrary() == this.getLibrary();
      }
      return super.equals(obj);
   }

   public File getFile() {
      return new File(jar.getFile());
   }

   @Override
   public AbstractInfo[] getInfo(Byte Key) {
      return (AbstractInfo[]) invokeMethod("getInfo", new Class[]{Byte.class}, new Object[]{Key});
   }

   @Override
   public String getName() {
      try {
         // The catch sees only exceptions that escape invokeMethod, such as a failed cast; a
         // failed call itself yields null.
         return (String) invokeMethod("getName", null, null);
      } catch (Exception e) {
         return "N/A";
      }
   }

   @Override
   public ExtClassLoader.LicenseLibrary getLibrary() {
      return (ExtClassLoader.LicenseLibrary) invokeMethod("getLibrary", null, null);

   }

   public URL getURL() {
      return jar;
   }

   @Override
   public Integer getVersion() {
      try {
         return (Integer) invokeMethod("getVersion", null, null);
      } catch (Exception e) {
         return -1;
      }

   }

   @Override
   public String getVersionString() {
      return (String) invokeMethod("getVersionString", null, null);
   }

   @Override
   public void Init() {
      invokeMethod("Init", null, null);
   }

   public Object invokeMethod(String Method, Class[] Parameters, Object[] Values) {
      try {
         Class<?> cl = InitClass;
         Method method = cl.getMethod(Method, Parameters);
         // Allows invoking a public method declared in a class that is not itself public.
         method.setAccessible(true);
         return method.invoke(Instance, Values);
      } catch (InvocationTargetException ex) {
         // The target's own exception is unwrapped so the dialog shows its real cause.
         ErrorHandler.logAndShowEvinceErrorDialogForException(ex.getCause());
      } catch (Throwable e) {
         ErrorHandler.logAndShowEvinceErrorDialogForException(e);
      }
      return null;
   }

   @Override
   public String toString() {
      return getName();
   }

   private void createInstance() {
      try {
         Instance = InitClass.getConstructor().newInstance();
      } catch (Exception ex) {
         // Any construction failure becomes unchecked, so the DynamicClass constructor fails with
         // the class name.
         throw new RuntimeException("Cannot load library " + InitClass.getName());
      }
   }

}
