/*
 * Maps script-visible function names to Java methods and invokes them by reflection, either on a
 * given tree object or, when none is given, on EvinceScriptCommands. callMethod looks up the
 * registered real name and tries several argument shapes in turn until findMethod returns a
 * fitting method. The shapes are the arguments as given, the arguments wrapped in one array, and
 * forms with a ProgressManager first. findMethod keeps a small cache of lookups. findMethodLocal
 * does the actual scan and records rejected same-named methods in availableMethods, so callMethod
 * can list them when no shape fits.
 */
package se.telsatia.map.main.script;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;

public class ScriptClass {

    private String scriptName = "";
    /**
     * Keys are the script names upper-cased by addMethod, so hasMethod, getMethod and callMethod
     * only find an entry when given the name already in upper case.
     */
    private final HashMap<String, ScriptMethod> methods = new HashMap<>();

    /**
    * Available methods if not found, for the error message
    */
   private final ArrayList<Method> availableMethods = new ArrayList<>();
   /**
    * Holds the most recent lookups, compared by class, method name and argument runtime classes
    * through MethodObject.equals; findMethod caps it at 20 entries.
    */
   private final ArrayList<MethodObject> methodObjectCacheList = new ArrayList<>();
   
   public ScriptClass(String name) {
       scriptName = name;
   }
   
   public void addMethod(String name, String realMethodName) {
       addMethod(name, realMethodName, null);
   }
   
   /**
    * Because the key is upper-cased, registering a name that differs from an existing one only in
    * case replaces the earlier entry.
    */
   public void addMethod(String name, String realMethodName, final Class methodclass) {
       methods.put(name.toUpperCase(), new ScriptMethod(name, realMethodName, methodclass));
   }
   
    /**
     * Resolves and invokes the registered method, searching EvinceScriptCommands when there is no
     * tree object and the tree object's runtime class otherwise. If no shape matches while both
     * progress and parameters are present, it retries once with progress prepended. Failures
     * surface as InvalidParametersException listing candidates, MethodCallException wrapping what
     * the called method threw, or MethodNotFoundException for an unknown name or a failed
     * reflective call.
     */
    public Object callMethod(ProgressManager progress, BasicTreeInterface datasetTreeModel, String method, Object[] parameters) throws MethodCallException
   {
       if (hasMethod(method)) {
           Object retObject = null;
           
           Method methodInstance = null;
           if (datasetTreeModel == null) {
            // First shape: the arguments exactly as given, one per Java parameter.
            methodInstance = findGlobalMethod(methods.get(method).realName, parameters);
            if (methodInstance == null) {
                // Second shape: the whole argument array as one parameter. When parameters is null
                // this is a one-element array holding null, which fits any one-parameter method
                // because null arguments are not type-checked.
                methodInstance = findGlobalMethod(methods.get(method).realName, new Object[] { parameters });
                if (methodInstance != null) {
                    // With no script arguments, a method taking only the ProgressManager is
                    // preferred over the single-null match found above, so f(ProgressManager)
                    // receives progress rather than null.
                    if (parameters == null) {
                        final Method methodInstanceWithoutProgress = findGlobalMethod(methods.get(method).realName, new Object[] { progress });
                        if (methodInstanceWithoutProgress != null) {
                            methodInstance = methodInstanceWithoutProgress;
                            parameters = new Object[] { progress };
                        } else {
                            parameters = new Object[] { parameters };
                        }
                    } else {
                        parameters = new Object[] { parameters };
                    }
                } else {
                    // Third shape: progress followed by the argument array as a single parameter.
                    methodInstance = findGlobalMethod(methods.get(method).realName, new Object[] { progress, parameters });
                    if (methodInstance != null) {                        
                        parameters = new Object[] { progress, parameters };
                    }
                }
            }
           } else {
               // Same order of shapes for a tree object, except that a null argument list goes
               // straight to the progress-only shape.
               methodInstance = findMethod(datasetTreeModel, methods.get(method).realName, parameters);
               if (methodInstance == null) {
                if (parameters != null) {
                    methodInstance = findMethod(datasetTreeModel, methods.get(method).realName, new Object[] { parameters });
                    if (methodInstance != null) {
                        parameters = new Object[] { parameters };
                    } else {
                        methodInstance = findMethod(datasetTreeModel, methods.get(method).realName, new Object[] { progress, parameters });
                        if (methodInstance != null) {
                            parameters = new Object[] { progress, parameters };
                        }
                    }
                } else {
                    methodInstance = findMethod(datasetTreeModel, methods.get(method).realName, new Object[] { progress });
                    if (methodInstance != null) {
                        parameters = new Object[] { progress };
                    }
                }
               }
        }
           //Add progress as the first parameter if necessary
           if (methodInstance == null && progress != null && parameters != null) {
            // For example, arguments ("a", 3) become (progress, "a", 3), and resolution runs again
            // with progress null, which keeps this branch from recursing a second time.
            int l = parameters.length + 1;
            final Object[] p = new Object[l];
            p[0] = progress;
            System.arraycopy(parameters, 0, p, 1, parameters.length);
            return callMethod(null, datasetTreeModel, method, p);
           }

           // Reached when no shape matched; the listing shows same-named methods rejected by the
           // last uncached lookup and leaves out ProgressManager parameters, which the script
           // never supplies.
           if (methodInstance == null) {                
            final StringBuilder text = new StringBuilder();
            text.append("Invalid parameters for function: " + method);
            
            for (int i = 0; i <  availableMethods.size(); i ++) {
                text.append("\n");
                if (i == 0) {
                    text.append("Available methods:\n");
                }
                final Method m = availableMethods.get(i);
                text.append(" * " + m.getName() + "(");
                final Class[] getParameterTypes = m.getParameterTypes();
                boolean first = true;
                for (final Class curClass : getParameterTypes) {
                    if (!first) {
                        text.append(", ");
                    }
                    if (!curClass.getSimpleName().equalsIgnoreCase("ProgressManager")) {
                        text.append(curClass.getSimpleName());
                        first = false;
                    }
                }
                text.append(")");
            }
            
            throw new InvalidParametersException(text.toString());
        }
           
           try
           {
           // For a global call the target is null, which Method.invoke accepts only for static
           // methods.
           retObject = methodInstance.invoke(datasetTreeModel, parameters);
           }
           catch (final InvocationTargetException e1) {
               // Unwraps the reflective wrapper so the message and cause are the exception thrown
               // inside the called method.
               Throwable cause = e1.getCause();
               if (cause == null) {
                cause = e1;
            }
               throw new MethodCallException("Method: " + method.toLowerCase() + "\nError: " + cause.getMessage(), cause);
           }
           catch (IllegalArgumentException | IllegalAccessException e) {
               // Argument or access failures at invoke time are reported as the method not being
               // found.
               throw new MethodNotFoundException(method, e);
           }
           
           return retObject;
       }
       else {
        throw new MethodNotFoundException(datasetTreeModel, method);
       }
   }

   /**
    * Finds method in EvinceScriptCommands.
    * @param realName
    * @param params
    * 
    * @return Method
    */
   public Method findGlobalMethod(final String realName, final Object[] params)
   {
       // Searches the public methods of EvinceScriptCommands, including inherited ones, through
       // the same cache as tree lookups.
       return findMethod(EvinceScriptCommands.class, realName, params);
   }
   
   public ScriptMethod getMethod(final String scriptMethodName)
   {
       return methods.get(scriptMethodName);
   }
   public HashMap<String, ScriptMethod> getMethods()
   {
       return methods;
   }
   public String getScriptName()
   {
       return scriptName;
   }
   /**
    * Copies the registered methods and orders the copy by real Java method name, case-sensitively;
    * the map itself is left as is.
    */
   public List<ScriptMethod> getSortedMethodList()
   {
       final ArrayList<ScriptMethod> list = new ArrayList<>();
       for (final Iterator<Entry<String, ScriptMethod>> it = methods.entrySet().iterator(); it.hasNext();) {
        final Map.Entry<String, ScriptMethod> e = it.next();
        list.add(e.getValue());
    }
       Collections.sort(list, (final ScriptMethod o1, final ScriptMethod o2) -> o1.realName.compareTo(o2.realName)
       );
       return list;
   }
   public boolean hasMethod(final String name)
   {
       return methods.containsKey(name);
   }
   /**
    * Prints each real method name to standard output in the map's iteration order.
    */
   public void printInfo()
   {
       for (final Iterator<Entry<String, ScriptMethod>> it = methods.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<String, ScriptMethod> e = it.next();
            final ScriptMethod m = e.getValue();
            System.out.println(m.realName);
        }
   }
   public void setScriptName(final String scriptName)
   {
       this.scriptName = scriptName;
   }
   
   /**
    * Uses the runtime class of the tree object, so public methods declared by a subclass are found
    * too.
    */
   private Method findMethod(final BasicTreeInterface datasetTreeModel, final String methodName, final Object[] params) {
    return findMethod(datasetTreeModel.getClass(), methodName, params);
   }

   /**
    * Cache lookup by linear indexOf. A miss runs findMethodLocal and stores the result even when
    * it is null, so a failed shape is not rescanned while it stays cached. Past 20 entries the
    * oldest is dropped, and a hit does not move its entry.
    */
   private Method findMethod(final Class class1, final String methodName, final Object[] params) {
    MethodObject methodObject = new MethodObject(class1, methodName, params);
    final int i = methodObjectCacheList.indexOf(methodObject);
    if (i < 0) {
        Method m = findMethodLocal(class1, methodName, params);
        methodObject.setMethod(m);
        methodObjectCacheList.add(methodObject);
        if (methodObjectCacheList.size() > 20) {
            methodObjectCacheList.remove(0);
        }
        
        return methodObject.getMethod();
    } else {
        methodObject = methodObjectCacheList.get(i);
    }
    
    return methodObject.getMethod();
   }
   
   /**
    * Scans the public methods of class1 and keeps those named methodName, ignoring case, whose
    * parameters fit params. Matching looks for ".name(" in Method.toString, so ".print(" finds
    * print(java.lang.String) but not reprint(...).
    */
   private Method findMethodLocal(final Class class1, String methodName, final Object[] params) {
        final Method[] methods = class1.getMethods();
        methodName = methodName.toLowerCase();
        Method methodInstance = null;
        final ArrayList<Method> methodList = new ArrayList<>();
        // Cleared on every scan, so the list describes only this call's class and name.
        availableMethods.clear();
        for (int i = 0; i < methods.length; i++) {
            final String str = methods[i].toString().toLowerCase();
            if (str.indexOf("." + methodName + "(") != -1) {
                methodInstance = methods[i];
                final Class[] classes = methodInstance.getParameterTypes();
                boolean ok = false;
                // A null argument list fits only a method with no parameters.
                if (params == null) {
                    if (classes == null || classes.length == 0) {
                        ok = true;
                    }
                }
                else if (classes.length == params.length) {
                    // Counts must match exactly; variable-arity methods get no expansion.
                    ok = true;
                    for (int j = 0; j < params.length; j++) {
                        // A null argument is accepted for any parameter type; a non-null one must
                        // be an instance of a reference parameter type or one of its subtypes.
                        if (params[j] != null) {
                            // No widening applies, so an Integer fits int but a Long does not.
                            if (classes[j].isPrimitive()) {
                                // A boxed argument is compared with the wrapper class of the
                                // primitive parameter type.
                                if (!MethodType.methodType(classes[j]).wrap().returnType().equals(params[j].getClass())) {
                                    ok = false;
                                    break;
                                }
                            }
                            else if (!classes[j].isInstance(params[j])) {
                                        ok = false;
                                        break;
                                    }
                        }
                    }
                }
                // Same-named methods that do not fit are kept for the error text built in
                // callMethod.
                if (!ok) {
                    availableMethods.add(methodInstance);
                }
                else {
                    methodList.add(methodInstance);
                }
            }
        }
        if (methodList.isEmpty()) {
            return null;
        }
        // With several fits the first in Class.getMethods order is used, an order the JDK does not
        // specify.
        if (methodList.size() > 1) 
            Logg.warn("Ambiguous method call. More than one matching method found {} {} {}", class1, methodName, params);
        
        methodInstance = methodList.get(0);
        return methodInstance;
    }
   
   /**
    * Cache key and result. Equality looks only at the runtime classes of the arguments, not their
    * values, so calls with ("a", 1) and ("b", 2) share one entry.
    */
   private class MethodObject {
    private final Class methodclass;
    private final String methodName;
    private final Object[] params;
    private Method method;

    MethodObject(final Class methodclass, final String methodName, final Object[] params) {
        this.methodclass = methodclass;
        this.methodName = methodName;
        this.params = params;
    }

    /**
     * Keys are equal when class and name match exactly (name case-sensitively) and either both
     * argument lists are null or both have the same length with nulls at the same positions and
     * equal classes elsewhere. Any other pair falls back to identity.
     */
    @Override
       public boolean equals(final Object obj2) {
        if (obj2 instanceof MethodObject) {
            final MethodObject m2 = (MethodObject) obj2;
            if (methodclass.equals(m2.methodclass) && methodName.equals(m2.methodName)) {
                if (params == null && m2.params == null) {
                       return true;
                   }
                   else if (params != null && m2.params != null) {
                       if (params.length == m2.params.length) {
                           for (int i = 0; i < params.length; i++) {
                                   if (params[i] != null || m2.params[i] != null) {
                                       if (params[i] != null && m2.params[i] == null || params[i] == null && m2.params[i] != null || !params[i].getClass().equals(m2.params[i].getClass())) {
                                           return false;
                                       }
                                   }
                               }
                           return true;
                       }
                   }
            }
        }
        return super.equals(obj2);
       }

       public Method getMethod() {
        return method;
    }

       public void setMethod(final Method method) {
        this.method = method;
    }

}
}
