/*
 * Turns arbitrary objects into indented, readable text and offers reflective bean helpers. A
 * public dumpBean sets up a per-thread identity map of visited objects. The internal dumpBean then
 * picks a rendering by runtime type and hands each child (list item, map entry, getter result) to
 * dumpBeanValue, which writes one labelled line or recurses back. A static initializer reads
 * scutils.prop once to set the date format, the ASCII display mode and the ignored paths and
 * classes. Other helpers build SDO data objects from maps through a factory found by reflection
 * and cached in static fields, read and write properties by getter and setter name, compare and
 * hash beans by their getters, and write name/value pairs to an ObjectOutput.
 */
package com.solvano.util;

import commonj.sdo.DataObject;
import commonj.sdo.Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * General java-bean utility.
 *
 * <br>
 * 1. dumpBean() : Dump bean to string using bean getter methods<br>
 * 2. equals() : general equals (bean1.equals(bean2)) using bean getter method<br>
 * 3. hashCode() : general hashcode (bean1.hashcode()) using bean getter method<br>
 * 4. getValue() / setValue() / isValue() : general bean property access<br>
 * 5. convert(map) : convert map to data-object<br>
 * 6. writeExternal()<br>
 */
public class BeanUtil {

    protected static Logger log = Logger.getLogger(BeanUtil.class.getName());

    /**
     * One formatter shared by every dump of a Date or Calendar.
     */
    protected static SimpleDateFormat sdf  = null;
    /**
     * Per-thread identity map from each object being dumped to the path where it was first met.
     * Only the outermost public dumpBean call on a thread creates and clears it, so nested calls
     * on that thread share one map. Identity rather than equals is used, so two equal but distinct
     * objects are both dumped.
     */
    protected static ThreadLocal<Map<Object,Object>> stackTL = new ThreadLocal<Map<Object,Object>>();
    /**
     * When true, byte dumps are always quoted text with escapes; when false, text is used only if
     * enough bytes look like plain text, otherwise hex.
     */
    protected static boolean alwaysShowAscii = true;

    /**
     * Regexes from ignored-path.* keys; a node whose path fully matches one is left out. Paths use
     * .field for getters and map keys and [n] for 1-based positions, so .order.items[2] is the
     * second item of the order's items. Only values passed on to the recursive dumpBean are
     * checked, and dumpBeanValue has already written the label, so the line stays with an empty
     * value.
     */
    protected static Set<Pattern> ignoredPaths = new HashSet<Pattern>();
    /**
     * Fully qualified names from ignored-class.* keys; a matching value is dropped with no line at
     * all, both in dumpBeanValue and in dumpBean.
     */
    protected static Set<String> ignoredClasses = new HashSet<String>();

    static {
        Properties props = new Properties();
        // A missing resource gives a null stream, so load throws and is caught; each setting then
        // takes its default below.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("scutils.prop")) {
            props.load(in);
        } catch (Exception ex) {
        }
        try {
            // A pattern that SimpleDateFormat rejects is logged and leaves sdf null.
            sdf = new SimpleDateFormat(props.getProperty("date-format", "HH:mm:ss.SSS dd/MM/yyyy"));
        } catch (Exception ex) {
            log.log(Level.WARNING, "get scutils.prop 'date-format' "+ex.getMessage(), ex);
        }
        try {
            alwaysShowAscii = Boolean.parseBoolean(props.getProperty("always-show-ascii", "true"));
        } catch (Exception ex) {
            log.log(Level.WARNING, ex.getMessage(), ex);
        }
        try {
            // Each key starting with ignored-path. adds one compiled regex; the rest of the key
            // only keeps keys distinct. A bad regex ends the loop at that key, keeping any
            // patterns already added.
            Iterator<Object> itr = props.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String)itr.next();
                if (key.startsWith("ignored-path.")) ignoredPaths.add(Pattern.compile(props.getProperty(key)));
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, "get scutils.prop 'ignored-path.???' "+ex.getMessage(), ex);
        }
        try {
            // Same scan for ignored-class. keys; values are compared with Class.getName, so nested
            // classes need the $ form.
            Iterator<Object> itr = props.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String)itr.next();
                if (key.startsWith("ignored-class.")) ignoredClasses.add(props.getProperty(key));
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, "get scutils.prop 'ignored-class.???' "+ex.getMessage(), ex);
        }
    }

    /**
     * Dump bean to string as log text representation.
     */
    public static String dumpBean(Object bean) {
        // Null gives [null]; otherwise the output is "(type) " followed by the rendering with no
        // indent. init records whether this call created the per-thread map, so the finally block
        // clears only a map this call owns.
        if (bean==null) return "[null]";
        StringBuffer out = new StringBuffer();
        boolean init = false;
        try {
            Map<Object,Object> dstack;
            synchronized(stackTL) {
                dstack = stackTL.get();
                init = dstack==null;
                if (init) stackTL.set(dstack=new IdentityHashMap<Object,Object>());
            }
            if (bean==null) out.append("null");
            else {
                out.append("("+getTypeName(bean.getClass())+") ");
                dumpBean(dstack, "", out, "", bean);
            }
            return out.toString();
        } finally {
            if (init) {
                synchronized(stackTL) {
                    stackTL.set(null);
                }
            }
        }
    }
    /**
     * Renders len bytes from pos, clipped to the array end. Each byte is cast to char after sign
     * extension, so -1 becomes 0xFFFF and prints as \xFF in text or FF in hex. Example with bytes
     * 0x41 0x0A 0x01: text form gives (len:3) "A\n\x01", hex form gives (len:3) [41 0A 01].
     */
    public static String dumpBean(byte[] b, int pos, int len) {
        if (b==null) return "[null]";
        StringBuffer out = new StringBuffer();
        int asciil = 0;
        // Counts letters, digits, spaces, periods and commas; text is chosen only if the count
        // exceeds 70% of len, so 8 of 10 such bytes give text but 7 give hex.
        if (!alwaysShowAscii) {
            for (int i=pos,il=Math.min(pos+len,b.length);i<il;i++) {
                char ch = (char)b[i];
                if (Character.isLetterOrDigit(ch) || ch==' ' || ch=='.' || ch==','){
                    asciil++;
                }
            }
        }
        out.append("(len:"+(Math.min(len, b.length-pos))+") ");
        if (alwaysShowAscii || asciil > len*0.7) {
            out.append('"');
            for (int i=pos,il=Math.min(pos+len,b.length);i<il;i++) {
                char ch = (char)b[i];
                // Printable ASCII passes through, newline, return and tab get backslash escapes,
                // and any other value becomes \x plus two uppercase hex digits of its low byte.
                if (ch>=32 && ch < 128) {
                    out.append(ch);
                } else if (ch=='\n') {
                    out.append("\\n");
                } else if (ch=='\r') {
                    out.append("\\r");
                } else if (ch=='\t') {
                    out.append("\\t");
                } else {
                    out.append("\\x");
                    int cx = (ch/16)&0x0F;
                    out.append((char)(cx >= 10 ? cx-10+'A' : cx+'0'));
                    cx = ch&0x0F;
                    out.append((char)(cx >= 10 ? cx-10+'A' : cx+'0'));
                }
            }
            out.append('"');
        } else {
            out.append('[');
            for (int i=pos,il=Math.min(pos+len,b.length);i<il;i++) {
                char ch = (char)b[i];
                int cx = (ch/16)&0x0F;
                if (i>pos) out.append(' ');
                out.append((char)(cx >= 10 ? cx-10+'A' : cx+'0'));
                cx = ch&0x0F;
                out.append((char)(cx >= 10 ? cx-10+'A' : cx+'0'));
            }
            out.append(']');
        }
        return out.toString();
    }
    /**
     * Dump bean to string as log text representation.
     */
    public static String dumpBean(Object bean, String tab) {
        // Same as the one-argument form except nested lines get tab as their prefix, and null
        // gives "null" rather than "[null]".
        StringBuffer out = new StringBuffer();
        boolean init = false;
        try {
            Map<Object,Object> dstack;
            synchronized(stackTL) {
                dstack = stackTL.get();
                init = dstack==null;
                if (init) stackTL.set(dstack=new IdentityHashMap<Object,Object>());
            }
            if (bean==null) out.append("null");
            else {
                out.append("("+getTypeName(bean.getClass())+") ");
                dumpBean(dstack, "", out, tab, bean);
            }
            return out.toString();
        } finally {
            if (init) {
                synchronized(stackTL) {
                    stackTL.set(null);
                }
            }
        }
    }

    /**
     * Short labels for common value types; arrays recurse on the component type, so String[][]
     * gives string[][] and int[] gives int[]. Other classes keep their fully qualified name.
     */
    protected static String getTypeName(Class<?> type) {
        if (type.isArray()) return getTypeName(type.getComponentType())+"[]";
        if (type.equals(String.class)) return "string";
        if (type.equals(Integer.class)) return "integer";
        if (type.equals(Long.class)) return "long";
        if (type.equals(BigDecimal.class)) return "decimal";
        if (type.equals(Date.class)) return "date";
        return type.getName();
    }

    /**
     * The factory service and its two create methods, filled together by the first
     * createDataObject call of either overload and reused afterwards.
     */
    protected static Object bof = null;
    protected static Method bofCreate = null;
    protected static Method bofCreateByType = null;
    /**
     * Writes the data object as XML by looking up a serializer service by name through the service
     * manager's static INSTANCE, all by reflection, into an in-memory buffer that is then
     * appended. Any failure, including the class not being loadable, is logged as a warning and
     * the object's toString is appended instead.
     */
    protected static void dumpDataObject(StringBuffer out, String tab, DataObject obj) {
        try {
            Class cl = Class.forName("com.ibm.websphere.sca.ServiceManager");
            Object instance = cl.getField("INSTANCE").get(null);
            Method m = cl.getMethod("locateService", String.class);
            Object xmlser = m.invoke(instance, "com/ibm/websphere/bo/BOXMLSerializer");
            m = xmlser.getClass().getMethod("writeDataObject", DataObject.class, String.class, String.class, OutputStream.class);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            m.invoke(xmlser, obj, obj.getType().getURI(), obj.getType().getName(), bout);
            out.append(bout.toString());
        } catch (Throwable e) {
            log.log(Level.WARNING, "ERROR: "+e.getMessage(), e);
            out.append(obj.toString());
        }
    }
    /**
     * Writes one labelled entry for a child. type is the getter's declared return type when known,
     * else the value's class. Simple values take one line: key age with Integer 5 and tab "" gives
     * "   [age] (integer) : [5]". Other values get the label, then the nested dump indented three
     * more spaces, then a newline; an exception inside the nested dump is written as error -
     * message.
     */
    protected static void dumpBeanValue(Map<Object,Object> dumpStack, String path, StringBuffer out, String tab, String key, Class<?> type, Object value) {
        if (type==null&&value!=null) type=value.getClass();
        if (type != null && ignoredClasses.contains(type.getName())) return;

        // Checks run in order: no type, null value, already visited, date, simple value, nested
        // dump. A value already in dumpStack shows the path where it was first seen instead of
        // recursing, which stops cycles; a shared object reached a second time is shown the same
        // way.
        if (type==null) out.append(tab+"   ["+key+"] () : null\n");
        else if (value==null) out.append(tab+"   ["+key+"] ("+getTypeName(type)+") : null\n");
        else if (dumpStack.containsKey(value)) out.append(tab+"   ["+key+"] ("+getTypeName(type)+") : --RECURSIVE-- ("+dumpStack.get(value)+")\n");
        else if (Date.class.isAssignableFrom(type) && value instanceof Date) out.append(tab+"   "+key+" ("+getTypeName(type)+") : ["+sdf.format(value)+"]\n");
        else if (String.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type) || type.getName().startsWith("oracle."))
            out.append(tab+"   ["+key+"] ("+getTypeName(type)+") : ["+value+"]\n");
        else {
            // Primitive getter types also land here, since Number.class does not accept int.class:
            // getAge() returning 5 prints "   [age] (int) : " and then [5] from the nested dump.
            out.append(tab+"   ["+key+"] ("+getTypeName(type)+") : ");
            try {
                dumpBean(dumpStack, path, out, tab+"   ", value);
            } catch (Throwable ex) {
                out.append("error - "+ex.getMessage()+"\n");
            }
            out.append("\n");
        }
    }
    /**
     * Holds the DataObject class when it can be loaded, else null, in which case the data-object
     * branch below is skipped.
     */
    protected static Class dataObjectClass = null;
    static {
        dataObjectClass = null;
        try {
            dataObjectClass = Class.forName("commonj.sdo.DataObject");
        } catch (Exception ex) {
        }
    }
    /**
     * Tests run in a fixed order: ignored path or class, null, already visited, byte array, byte
     * stream, string, other simple values, dates, calendars, DOM documents and nodes, then
     * containers and beans. Only containers and beans are put in dumpStack, and no entry is
     * removed during one top-level dump. Container output ends at the closing brace without a
     * newline; dumpBeanValue adds it.
     */
    protected static void dumpBean(Map<Object,Object> dumpStack, String path, StringBuffer out, String tab, Object bean) {
        Class<?> bc = bean != null ? bean.getClass() : null;
        String bcn = bc != null ? bc.getName() : "";
        // matches() needs the whole path to match, so .*\.internal hides every internal property
        // at any depth; the root has the empty path.
        for (Pattern p:ignoredPaths) {
            if (p.matcher(path).matches()) return;
        }
        if (ignoredClasses.contains(bcn)) return;

        if (bean==null) out.append("null");
        else if (dumpStack.containsKey(bean)) out.append("--RECURSIVE-- ("+dumpStack.get(bean)+")");
        else if (bean instanceof byte[]) {
            byte[] b = (byte[])bean;
            out.append(dumpBean(b, 0, b.length));
        } else if (bean instanceof ByteArrayInputStream) {
            ByteArrayInputStream bis = (ByteArrayInputStream)bean;
            // The bytes are read and the stream reset to where it was, so the caller can still
            // read them. An empty stream prints only "{available: 0}".
            int bl = bis.available();
            if (bl > 0) {
                byte[] b = new byte[bl];
                int l;
                try {
                    // If the read fails, l is 0 and a zero-length dump comes before the available
                    // count.
                    bis.mark(bl);
                    l = bis.read(b);
                    bis.reset();
                } catch (Exception ex) {
                    l = 0;
                }
                out.append(dumpBean(b, 0, l));
            }
            out.append("{available: "+bl+"}");
        } else if (String.class.isAssignableFrom(bc)) {
            // Strings go through the byte renderer using the platform default charset, so "ab"
            // prints as (len:2) "ab" and non-ASCII characters come out as escaped bytes.
            byte[] b = ((String)bean).getBytes();
            out.append(dumpBean(b, 0, b.length));
        }
        else if (String.class.isAssignableFrom(bc) || Number.class.isAssignableFrom(bc) || Boolean.class.isAssignableFrom(bc) || bcn.startsWith("oracle."))
            out.append("["+bean+"]");
        else if (Date.class.isAssignableFrom(bc)) out.append("["+sdf.format((Date)bean)+"]");
        else if (Calendar.class.isAssignableFrom(bc)) {
            // Shows the formatted instant and the time zone's display name in the default locale.
            Calendar cal = ((Calendar)bean);
            TimeZone tz = cal.getTimeZone();
            out.append("["+sdf.format(cal.getTime())+" - "+(tz==null?"NO-TIMEZONE":tz.getDisplayName())+"]");
        }
        else if (Document.class.isAssignableFrom(bc)) {
            // State 1 means a newline was just copied; the indent goes in before the next
            // character at or above space, so each following line is indented while blank lines
            // and other control characters stay as they are.
            String str = XMLUtil.dumpXML((Document)bean);
            for (int i=0,il=str.length(),state=0,ch;i<il;i++) {
                ch = str.charAt(i);
                if (state==0) {
                    if (ch=='\n') state = 1;
                } else if (state==1) {
                    if (ch >= ' ') { out.append(tab); state = 0; }
                }
                out.append((char)ch);
            }
            return;
        } else if (Node.class.isAssignableFrom(bc)) {
            // Same indentation pass for a single DOM node.
            String str = XMLUtil.dumpXML((Node)bean);
            for (int i=0,il=str.length(),state=0,ch;i<il;i++) {
                ch = str.charAt(i);
                if (state==0) {
                    if (ch=='\n') state = 1;
                } else if (state==1) {
                    if (ch >= ' ') { out.append(tab); state = 0; }
                }
                out.append((char)ch);
            }
            return;
        } else {
            // Recording before descending lets a child that points back here print --RECURSIVE--
            // with this path instead of looping.
            dumpStack.put(bean, path);
            if (bean instanceof List) {
                List<?> bcol = (List<?>)bean;
                out.append("(size:"+(bcol.size())+") {\n");
                int i = 0;
                // Labels start at 1, so the first element gets key [1] and path suffix [1].
                int idx = 1;
                while (i < bcol.size()) {
                    dumpBeanValue(dumpStack, path+"["+idx+"]", out, tab, "["+idx+"]", null, bcol.get(i));
                    i++;idx++;
                }
                out.append(tab+"}");
            } else if (bean instanceof Collection) {
                Collection<?> bcol = (Collection<?>)bean;
                out.append("(size:"+(bcol.size())+") {\n");
                Iterator<?> itr = bcol.iterator();
                int idx = 1;
                while (itr.hasNext()) {
                    dumpBeanValue(dumpStack, path+"["+idx+"]", out, tab, "["+idx+"]", null, itr.next());
                    idx++;
                }
                out.append(tab+"}");
            } else if (bean instanceof Object[]) {
                Object[] barr = (Object[])bean;
                // Object arrays add their Class.getName before the size, so a String[] shows
                // ([Ljava.lang.String;).
                out.append("("+bcn+") (size:"+(barr.length)+") {\n");
                for (int i=0,il=barr.length;i<il;i++) {
                    dumpBeanValue(dumpStack, path+"["+(i+1)+"]", out, tab, "["+(i+1)+"]", null, barr[i]);
                }
                out.append(tab+"}");
            } else if (bean instanceof Map) {
                Map<?,?> bmap = (Map<?,?>)bean;
                out.append("(size:"+(bmap.size())+") {\n");
                //It's use List for sorting
                List bmapSet = new LinkedList(bmap.keySet());
                // Sorting needs mutually comparable keys; mixing String and Integer keys throws
                // ClassCastException, which a nested dump writes as an error line and a top-level
                // dump passes to its caller.
                Collections.sort(bmapSet);
                Iterator<?> itr = bmapSet.iterator();
                while (itr.hasNext()) {
                    Object key = itr.next();
                    // Keys become labels and path parts through toString, so entries appear in
                    // sorted order with paths like .name.
                    String keyStr = key.toString();
                    dumpBeanValue(dumpStack, path+"."+keyStr, out, tab, keyStr, null, bmap.get(key));
                }
                out.append(tab+"}");
            } else if (dataObjectClass != null && dataObjectClass.isAssignableFrom(bean.getClass())) {
                dumpDataObject(out, tab, (DataObject)bean);
            } else {
                out.append("{\n");
                // getDeclaredMethods returns only the bean's own class's methods, not inherited
                // ones, in no guaranteed order, so property order in the dump can vary between
                // JVMs.
                Method[] ms = bean.getClass().getDeclaredMethods();
                for (int i=0,il=ms.length;i<il;i++) {
                   Method m = ms[i];
                   // A getter needs a name longer than get, no parameters and an uppercase fourth
                   // letter: getName gives name and getURL gives uRL, while getter is skipped.
                   // Non-public declared getters are included too; if invoking one fails, the
                   // failure is printed as its value.
                   if (m.getName().length() > 3 && m.getName().startsWith("get") && m.getParameterTypes().length == 0 && m.getName().charAt(3) >= 'A' && m.getName().charAt(3) <= 'Z') {
                       Class<?> retType = m.getReturnType();
                       String fn = m.getName().substring(3,4).toLowerCase()+m.getName().substring(4);
                       try {
                           Object bv;
                           // The per-thread map is cleared while the getter runs, so a getter that
                           // itself calls dumpBean starts a fresh dump instead of seeing this
                           // one's visited objects; finally restores it even if the getter throws.
                           Map<Object,Object> dstack = stackTL.get();
                           try {
                               stackTL.set(null);
                               bv = m.invoke(bean);
                           } finally {
                               stackTL.set(dstack);
                           }
                           dumpBeanValue(dumpStack, path+"."+fn, out, tab, fn, retType, bv);
                       } catch (Throwable ex) {
                           // A throwing getter is still listed, with its declared return type and
                           // the text error - message as its value.
                           dumpBeanValue(dumpStack, path+"."+fn, out, tab, fn, retType, "error - "+ex.getMessage());
                       }
                   } else if (m.getName().length() > 2 && m.getName().startsWith("is") && m.getParameterTypes().length == 0 && m.getName().charAt(2) >= 'A' && m.getName().charAt(2) <= 'Z') {
                       Class<?> retType = m.getReturnType();
                       // Same rule with the two-letter prefix: isActive gives active; the return
                       // type is not checked.
                       String fn = m.getName().substring(2,3).toLowerCase()+m.getName().substring(3);
                       try {
                           Object bv;
                           Map<Object,Object> dstack = stackTL.get();
                           try {
                               stackTL.set(null);
                               bv = m.invoke(bean);
                           } finally {
                               stackTL.set(dstack);
                           }
                           dumpBeanValue(dumpStack, path+"."+fn, out, tab, fn, retType, bv);
                       } catch (Throwable ex) {
                           dumpBeanValue(dumpStack, path+"."+fn, out, tab, fn, retType, "error - "+ex.getMessage());
                       }
                   }
                }
                out.append(tab+"}");
            }
        }
    }

    /**
     * Travese recursive all bean object in list collection, or bean object.
     */
    public static Object deepTraversal(Object bean) {
        // Starts at path / with a fresh identity map and returns the same object, so the call can
        // be chained.
        deepTraversal(new IdentityHashMap(), "/", bean);
        return bean;
    }
    
    /**
     * Walks map keys then values, collection elements and getter results, calling getters only for
     * their effects; results are not kept. Only beans are recorded as visited, and meeting one
     * twice throws. That throw is caught along with getter errors when a getter call lies between
     * it and the root, so it reaches the caller only when the repeat is met through maps and
     * collections alone.
     */
    protected static Object deepTraversal(Map dumpStack, String path, Object bean) {
        if (bean!=null) {
            if (dumpStack.containsKey(bean)) {
                throw new RuntimeException("Recursive object '"+path+"'");
            } else if (bean instanceof Map) {
                deepTraversal(dumpStack, path+"{MAP-KEYS}/", ((Map)bean).keySet());
                deepTraversal(dumpStack, path+"{MAP-VALUES}/", ((Map)bean).values());
            } else if (bean instanceof Collection) {
                Iterator itr = ((Collection)bean).iterator();
                while (itr.hasNext()) deepTraversal(dumpStack, path+"{LIST}/", itr.next());
            } else {
                // Only the key's presence is used; the stored value is never read.
                dumpStack.put(bean, "xxx");
                Method[] ms = bean.getClass().getDeclaredMethods();
                for (int i=0,il=ms.length;i<il;i++) {
                   Method m = ms[i];
                   if (m.getName().length() > 3 && m.getName().startsWith("get") && m.getParameterTypes().length == 0 && m.getName().charAt(3) >= 'A' && m.getName().charAt(3) <= 'Z') {
                       Class retType = m.getReturnType();
                       String fn = m.getName().substring(3,4).toLowerCase()+m.getName().substring(4);
                       // Getters returning a java.lang or java.math type, such as String or
                       // BigDecimal, are called but not descended. Primitive return types have
                       // names like int, so they take the other branch and the boxed result is
                       // walked as a bean.
                       if (retType.getName().startsWith("java.lang.") || retType.getName().startsWith("java.math.")) {
                           try {
                               m.invoke(bean, new Object[0]);
                           } catch (Throwable ex) {
                           }
                       } else {
                           try {
                               deepTraversal(dumpStack, path+"/"+fn, m.invoke(bean, new Object[0]));
                           } catch (Throwable ex) {
                           }
                       }
                   } else if (m.getName().length() > 2 && m.getName().startsWith("is") && m.getParameterTypes().length == 0 && m.getName().charAt(2) >= 'A' && m.getName().charAt(2) <= 'Z'
                       && Boolean.class.isAssignableFrom(m.getReturnType())) {
                       // Called only when the declared return type is the Boolean wrapper; a
                       // primitive boolean return fails isAssignableFrom, so such getters are
                       // skipped.
                       try {
                           m.invoke(bean, new Object[0]);
                       } catch (Throwable ex) {
                       }
                   }
                }
            }
        }
        return bean;
    }
    /**
     * Create data-object instance.
     * @param type
     * @return DataObject
     */
    public static DataObject createDataObject(Type type) throws Exception {
        // On the first call the factory service is located by name through the service manager's
        // static INSTANCE, and both create methods are cached. If that lookup fails, bof stays
        // null so a later call tries again, and the invoke below fails and is rethrown as a
        // RuntimeException.
        if (bof == null) {
            try {
                Class cl = Class.forName("com.ibm.websphere.sca.ServiceManager");
                Object instance = cl.getField("INSTANCE").get(null);
                Method m = cl.getMethod("locateService", String.class);
                bof = m.invoke(instance, "com/ibm/websphere/bo/BOFactory");
                bofCreate = bof.getClass().getMethod("create", String.class, String.class);
                bofCreateByType = bof.getClass().getMethod("createByType", Type.class);
            } catch (Throwable e) {
                log.log(Level.WARNING, "Error in get BOFactory "+e.getMessage(), e);
                bof = null;
            }
        }
        try {
            // Errors from the factory arrive wrapped by reflection and are rethrown unchecked with
            // the wrapper's message.
            return (DataObject)bofCreateByType.invoke(bof, type);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    /**
     * Create data-object instance.
     * @param uri
     * @param name
     * @return DataObject
     */
    public static DataObject createDataObject(String uri, String name) {
        // Same lazy lookup as the Type overload; either one fills the cache for both.
        if (bof == null) {
            try {
                Class cl = Class.forName("com.ibm.websphere.sca.ServiceManager");
                Object instance = cl.getField("INSTANCE").get(null);
                Method m = cl.getMethod("locateService", String.class);
                bof = m.invoke(instance, "com/ibm/websphere/bo/BOFactory");
                bofCreate = bof.getClass().getMethod("create", String.class, String.class);
                bofCreateByType = bof.getClass().getMethod("createByType", Type.class);
            } catch (Throwable e) {
                log.log(Level.WARNING, "Error in get BOFactory "+e.getMessage(), e);
                bof = null;
            }
        }
        try {
            // Creates by namespace URI and type name, the pair that convert derives from an
            // entity's full-name.
            return (DataObject)bofCreate.invoke(bof, uri, name);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Caches $type$ values already resolved to a {uri, name} pair, synchronized for concurrent
     * convert calls. Types without a full-name are not cached and are looked up again on each
     * call.
     */
    protected static Map<String,String[]> dtypeMap = Collections.synchronizedMap(new HashMap<String,String[]>());
    /**
     * Builds a data object from a map, recursing into nested maps and into maps inside
     * collections; the $type$ entry names the entity, and a null map gives null.
     */
    public static DataObject convert(Map m) {
        if (m==null) return null;
        String mtype = (String)m.get("$type$");
        String[] mt = dtypeMap.get(mtype);
        if (mt==null) {
            // The full-name attribute is split at its last slash into URI and type name:
            // urn:shop/Order gives {urn:shop, Order}.
            Element ne = HibernateUtil.getEntityConfig("", mtype);
            String fn = ne.getAttribute("full-name");
            if (fn!=null&&fn.length()>0) {
                int ix = fn.lastIndexOf('/');
                mt = new String[] { fn.substring(0, ix), fn.substring(ix+1) };
                dtypeMap.put(mtype, mt);
            }
        }
        if (log.isLoggable(Level.FINE))
            log.log(Level.FINE, "Convert type ["+mtype+"]  "+(mt!=null?"["+mt[0]+"]  ["+mt[1]+"]":"---"));
        DataObject dobj;
        // Typed path: only keys that are properties of the created type are copied, so $type$ and
        // unknown keys are dropped unless the type defines them. Nested maps become child data
        // objects, collections are copied into a new list with map elements converted, and other
        // values are set as they are.
        if (mt != null) {
            dobj = createDataObject(mt[0], mt[1]);
            if (dobj == null) throw new RuntimeException("Unknown type '"+mtype+"' ["+mt[0]+"]  ["+mt[1]+"]");
            Type type = dobj.getType();
            for (Iterator itr = m.entrySet().iterator();itr.hasNext();) {
                Map.Entry me = (Map.Entry)itr.next();
                String mk = (String)me.getKey();
                if (type.getProperty(mk)!=null) {
                    Object v = me.getValue();
                    if (v instanceof Map) {
                        dobj.setDataObject(mk, convert((Map)v));
                    } else if (v instanceof Collection) {
                        List lst = new LinkedList();
                        for (Iterator itr2 = ((Collection)v).iterator();itr2.hasNext();) {
                            Object cv = itr2.next();
                            if (cv instanceof Map) lst.add(convert((Map)cv));
                            else lst.add(cv);
                        }
                        dobj.setList(mk, lst);
                    } else dobj.set(mk, v);
                }
            }
        } else {
            // Untyped path: every entry, $type$ included, becomes a NameValue item holding the key
            // in name and the converted value in value, and the items go into the items list of a
            // NameValueArray.
            dobj = createDataObject("http://service.zenlabex.co.id/persistance", "NameValueArray");
            List items = new LinkedList();
            for (Iterator itr = m.entrySet().iterator();itr.hasNext();) {
                Map.Entry me = (Map.Entry)itr.next();
                String mk = (String)me.getKey();
                DataObject io = createDataObject("http://service.zenlabex.co.id/persistance", "NameValue");
                io.setString("name", mk);
                Object v = me.getValue();
                if (v instanceof Map) {
                    io.setDataObject("value", convert((Map)v));
                } else if (v instanceof Collection) {
                    List lst = new LinkedList();
                    for (Iterator itr2 = ((Collection)v).iterator();itr2.hasNext();) {
                        Object cv = itr2.next();
                        if (cv instanceof Map) lst.add(convert((Map)cv));
                        else lst.add(cv);
                    }
                    io.set("value", lst);
                } else io.set("value", v);
                items.add(io);
            }
            dobj.setList("items", items);
        }
        return dobj;
    }

    /**
     * Set bean value.
     */
    public static void setValue(Object bean, String fieldName, Object value) throws Exception {
        Method m;
        try {
            // Tries first a setter whose parameter is exactly the value's runtime class, or Object
            // for null, then any setter that takes the value, a primitive one taking its wrapper.
            // fieldName must be non-empty: "name" becomes setName.
            m = bean.getClass().getDeclaredMethod("set"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1), value!=null ? value.getClass() : Object.class);
        } catch (NoSuchMethodException ex) {
            // Only the class's own declared methods are searched, in array order, and the first
            // match wins. Example: setAge(int) is missed by the exact lookup for Integer 5 but
            // matches here because int wraps to Integer.
            Method[] ms = bean.getClass().getDeclaredMethods();
            m = null;
            for (int i=0,il=ms.length;i<il&&m==null;i++) {
               Method mx = ms[i];
               if (mx.getName().equals("set"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1))
                   && mx.getParameterTypes().length == 1 && (value==null||MethodType.methodType(mx.getParameterTypes()[0]).wrap().returnType().isInstance(value))) m = mx;
            }
        }
        m.invoke(bean, value);
    }
    /**
     * Get bean value.
     */
    public static Object getValue(Object bean, String fieldName) throws Exception {
        // Only getters declared by the bean's own class are found, with the first letter of
        // fieldName uppercased: name calls getName. An inherited getter gives
        // NoSuchMethodException and an empty fieldName an index exception.
        Method m = bean.getClass().getDeclaredMethod("get"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1));
        return m.invoke(bean);
    }
    /**
     * Get bean value as boolean.
     */
    public static Boolean isValue(Object bean, String fieldName) throws Exception {
        // Same lookup with the is prefix; the result is cast to Boolean, so a primitive boolean
        // arrives boxed and any other type throws ClassCastException.
        Method m = bean.getClass().getDeclaredMethod("is"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1));
        return (Boolean)m.invoke(bean);
    }

    /**
     * Calculate bean hashcode based on general-beanutil property getter methods.
     */
    public static int hashCode(Object bean) {
        // XORs the hashes of all public no-argument get methods, inherited ones included, so the
        // order getMethods returns does not matter; getClass counts too. A getter that throws, or
        // returns null and so fails on hashCode, adds nothing. Equal values cancel: two getters
        // with hash 5 give 0.
        if (bean == null) return 0;
        try {
            int hc = 0;
            Method[] ms = bean.getClass().getMethods();
            for (int i=0,il=ms.length;i<il;i++) {
                Method m = ms[i];
                if (m.getName().startsWith("get") && m.getParameterTypes().length == 0) {
                    try {
                        Object v = m.invoke(bean);
                        hc = hc ^ v.hashCode();
                    } catch (Exception ex) {
                    }
                }
            }
            return hc;
        } catch (Exception ex) {
            log.log(Level.WARNING, ex.getMessage(), ex);
            return 0;
        }
    }
    /**
     * Compare to bean based on general-beanutil.
     */
    public static boolean equals(Object bean, Object bean2) {
        // Null on either side gives false, even for two nulls. bean2 must be of bean's class or a
        // subclass, and since getClass is among the getters compared, a subclass instance still
        // gives false.
        if (bean == null || bean2 == null) return false;
        else if (!bean.getClass().isAssignableFrom(bean2.getClass())) return false;
        try {
            Method[] ms = bean.getClass().getMethods();
            for (int i=0,il=ms.length;i<il;i++) {
                Method m = ms[i];
                // Each public no-argument get method is called on both beans and compared with
                // equals; two nulls match, and any getter exception makes the result false after a
                // warning.
                if (m.getName().startsWith("get") && m.getParameterTypes().length == 0) {
                    Object v = m.invoke(bean);
                    Object v2 = m.invoke(bean2);
                    if (v == null && v2 == null) {}
                    else if (v == null || !v.equals(v2)) return false;
                }
            }
            return true;
        } catch (Exception ex) {
            log.log(Level.WARNING, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Writes only the two bytes {} whatever value is.
     */
    public static void writeExternal(ObjectOutput out, Object value) throws IOException {
        out.write('{');
        out.write('}');
    }
    /**
     * Writes name=value with the name escaped. Strings and Integers go in double quotes as escaped
     * text, so name id with 42 gives id="42". Externalizable values become S(class-name:...)
     * around their own writeExternal output; anything else, null included, becomes Z(...) around
     * writeObject's serialized form.
     */
    public static void writeExternal(ObjectOutput out, String name, Object value) throws IOException {
        writeExternalString(out, name);
        out.write('=');
        if (value instanceof String) {
            out.write('"');
            writeExternalString(out, (String)value);
            out.write('"');
        } else if (value instanceof Integer) {
            out.write('"');
            writeExternalString(out, String.valueOf(value));
            out.write('"');
        } else if (value instanceof Externalizable) {
            out.write('S');
            out.write('(');
            writeExternalString(out, value.getClass().getName());
            out.write(':');
            ((Externalizable)value).writeExternal(out);
            out.write(')');
        } else {
            out.write('Z');
            out.write('(');
            out.writeObject(value);
            out.write(')');
        }
    }

    /**
     * Writes each char as one byte: a backslash is doubled, and control characters, characters
     * from 127 up, =, [ and " become \x plus two hex digits of bits 4-7 and 0-3. So = gives \x3D
     * and é (0xE9) gives \xE9; a char above 0xFF is written as the escape of its low byte.
     */
    protected static void writeExternalString(ObjectOutput out, String str) throws IOException {
        for (int i=0,il=str.length();i<il;i++) {
            char ch = str.charAt(i);
            if (ch=='\\') { out.write(ch); out.write(ch); }
            else if (ch<32 || ch>=127 || ch == '=' || ch == '[' || ch == '"') {
                out.write('\\');out.write('x');
                int b = (ch>>4)&0x0F;out.write(b>9?(b-10+'A'):b+'0');
                b = ch&0x0F;out.write(b>9?(b-10+'A'):b+'0');
            } else out.write(ch);
        }
    }

    /**
     * Returns nv only when v is null; an empty v is returned as it is.
     */
    public static String nvl(String v, String nv) {
        return v!=null ? v : nv;
    }
}
