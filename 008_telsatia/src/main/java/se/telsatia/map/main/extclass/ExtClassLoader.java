/*
 * Finds add-on libraries, tracks which of them are licensed, and reads update manifests.
 * findExtendedLibrariesByClassDir fills the shared dynClassList and serialLoaded set from the
 * registration info. The lookups getLibFromSerial, getInitInterfaceIterator, Init and
 * getAbstractInfoFromType all read that list, so discovery must run first or they see no
 * libraries. An info cache built before discovery keeps being returned afterwards.
 * collectUpdateInfo posts the user's identity to the update page and hands the reply to
 * checkUpdate, which decodes Block and FileBlock records into the caller's vectors.
 */
package se.telsatia.map.main.extclass;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.Digest;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.connection.Url;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.UniqueIdManager;

public class ExtClassLoader {

    /**
     * Binary record for one library entry in an update manifest. The stream constructor and write
     * use the same field order (int serial, int version, UTF versionString, UTF name, long size),
     * so a change to one needs the same change to the other.
     */
    public static class Block {
        public int serial;
        public int version;
        public String versionString;
        public String name;
        public long size;

        public Block() {
    	}

	public Block(DataInputStream stream) throws IOException {
            serial = stream.readInt();
            version = stream.readInt();
            versionString = stream.readUTF();
            name = stream.readUTF();
            size = stream.readLong();
	}

        public Block(int serial, int version, String versionString, String name, long size) {
            this.serial = serial;
            this.version = version;
            this.versionString = versionString;
            this.name = name;
            this.size = size;
    	}

	public void write(DataOutputStream stream) throws IOException {
            stream.writeInt(serial);
            stream.writeInt(version);
            stream.writeUTF(versionString);
            stream.writeUTF(name);
            stream.writeLong(size);
	}
    }

    /**
     * One file entry of a manifest: a relative path, a 16-byte digest and a long size, read and
     * written in that order. Entries read from a platform group are flagged native, which changes
     * how getLocalPath maps them.
     */
    public static class FileBlock {
        private final String path;
        public byte[] digest = new byte[16];
        public long size;
        private boolean isNative = false;

        public FileBlock(DataInputStream stream) throws IOException {
            this(stream, null);
        }

        public FileBlock(DataInputStream stream, String platformPrefix) throws IOException {
            // Only whether a prefix was given matters; its text is not kept.
            isNative = platformPrefix != null;
            path = stream.readUTF();
            // The path is checked before the digest is read, so a rejected path ends the whole
            // manifest parse with an IOException.
            checkRelativePath(path);
            for(int i=0; i<digest.length; i++) {
                digest[i] = stream.readByte();
            }
            size = stream.readLong();
        }

        /**
         * Rejects a leading slash or backslash, a drive letter such as "C:x", anything the local
         * File treats as absolute after separator conversion, and any ".." segment. So
         * "lib/../a.jar" fails while "lib/a.jar" passes.
         */
        private static void checkRelativePath(String p) throws IOException {
            if (p.startsWith("/") || p.startsWith("\\")
                    || (p.length() > 1 && p.charAt(1) == ':')
                    || new File(getOSPath(p)).isAbsolute()) {
                throw new IOException("Invalid file path: " + p);
            }
            for (String part : p.split("[\\\\/]")) {
                if (part.equals("..")) {
                    throw new IOException("Invalid file path: " + p);
                }
            }
        }

        public FileBlock(File file) {
            path = file.getPath();
            digest = Digest.calculate(file);
            size = file.length();
        }

        /**
         * For native entries the leading segment is dropped: "windows/x.dll" on a system whose
         * separator is "/" gives "x.dll". Only the default separator is searched, so if it does
         * not occur the path falls through to plain conversion.
         */
        public String getLocalPath() {
            if (isNative) {
                for (int i=0; i<path.length(); i++) {
                    if (path.charAt(i) == FileSystems.getDefault().getSeparator().toCharArray()[0]) {
                        return path.substring(i+1);
                    }
                }
            }
            return getOSPath(path);
        }

        /**
         * Returns the stored path unchanged, in the separator form it was read or created with.
         */
        public String getZipPath() {
            return path;
        }

        public void write(DataOutputStream stream) throws IOException {
            stream.writeUTF(path);
            for (byte elem : digest) {
                stream.writeByte(elem);
            }
            stream.writeLong(size);
        }
    }


    /**
     * Answers every java.net authentication request with the fixed user name and password given at
     * construction.
     */
    public static class SimpleAuthenticator extends Authenticator {
        private final String username, password;

        public SimpleAuthenticator(String user, String pwd) {
            this.username = user;
            this.password = pwd;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password.toCharArray());
        }
    }

    //-- All libraries provided from extended libraries should be added here --//
    public enum LicenseLibrary {
        /**
         * Each constant pairs a class directory, which findExtendedLibrariesByClassDir tries to
         * load, with the serial used to look it up. Constants with an empty directory are still
         * tried.
         */
        EVINCE("map",1000),
        MDA("mda", 1004),
        IMAGE("image", 1008),
        STATISTICAL("statistical", 1011),
        BREEZE("breeze", 1014),
        BREEZEAPI("",1015),
        SUPPORT("",1016),
        NONE("",0);

        private final String classDir;
        private final int serial;

        private LicenseLibrary(String classDir, int serial) {
                this.classDir = classDir;
                this.serial = serial;
        }

        public String getClassDir() {
                return this.classDir;
        }

        public int getSerial() {
                return this.serial;
        }

        /**
         * Linear search over the constants; an unknown serial, like 0, maps to NONE.
         */
        public static LicenseLibrary parseBySerial(int serial) {
            for (LicenseLibrary lib : LicenseLibrary.values()) {
                    if (lib.getSerial() == serial) {
                            return lib;
                    }
            }
            return NONE;
        }
    }



    /**
     * Libraries whose licence had not expired at discovery, marked whether or not their classes
     * loaded.
     */
    private static final HashSet<LicenseLibrary> serialLoaded = new HashSet<LicenseLibrary>();
    /**
     * Per-type info lists, filled once per type on first request and never cleared.
     */
    private static final HashMap<Byte,List<AbstractInfo>> infoCacheMap = new HashMap<Byte,List<AbstractInfo>>();
    /**
     * Libraries whose classes loaded, in discovery order; Init and getAbstractInfoFromType follow
     * this order.
     */
    private static List<DynamicClass> dynClassList = new ArrayList<DynamicClass>();

    /**
     * Reads a manifest: an int format version, then a count and that many Blocks, then a count and
     * that many FileBlocks, and from version 2 on a list of platform groups. Results are appended
     * to the given vectors, so earlier contents stay.
     */
    public static void checkUpdate(Vector<Block> blocks, Vector<FileBlock> files, InputStream input) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(input);
        DataInputStream dis = new DataInputStream(bis);

        int version = dis.readInt();
        int binCount = dis.readInt();
        for (int i=0; i<binCount; i++) {
            blocks.addElement(new Block(dis));
        }
        int fileCount = dis.readInt();
        for (int i=0; i<fileCount; i++) {
            files.addElement(new FileBlock(dis));
        }

        // Builds the two keys a platform group may match. For example, os.name "Windows 10" and
        // os.arch "amd64" give "windows.amd64" and "windows"; a missing os.name counts as windows.
        if (version > 1) {
            String tmp = System.getProperty("os.name");
            if (tmp == null) {
                tmp = "windows";
            }
            tmp = tmp.toLowerCase().split(" ", 2)[0];
            String platform_prefix = tmp;
            String osName = tmp;
            tmp = System.getProperty("os.arch");
            if (tmp == null) {
                tmp = "";
            }
            tmp = tmp.toLowerCase();
            platform_prefix += "."+tmp;

            int size = dis.readInt();
            boolean done = false;
            // The first group whose key matches either form is taken and its entries marked
            // native; reading then stops, leaving later groups unread. Groups before it are still
            // parsed so the stream position advances, and their entries are discarded.
            for (int i=0; i<size && !done; i++) {
                String key = dis.readUTF();
                int count = dis.readInt();
                if (platform_prefix.equals(key) ||
                    osName.equals(key)) {
                        done = true;
                        for (int j=0; j<count; j++) {
                            files.addElement(new FileBlock(dis, key));
                        }
                } else {
                    for (int j=0; j<count; j++) {
                        new FileBlock(dis);
                    }
                }
            }
        }

        bis.close();
        dis.close();
    }

    /**
     * Posts user_id, type and a freshly generated uac as a form body, then parses the reply with
     * checkUpdate. Any failure, a malformed reply included, is logged and gives false, possibly
     * with some records already added. Otherwise true means at least one Block or FileBlock
     * arrived.
     */
    public static boolean collectUpdateInfo(Vector<Block> blocks, Vector<FileBlock> files, String type) {
        try {
            Url url = new Url(IniManager.getWebSite("evince/updateinfo.jsp"),true,true);
            DataOutputStream dos;
            dos = new DataOutputStream(url.getOutputStream());
            dos.writeBytes("user_id=" + RegisterKeyManager.getRegInfo().ID);
            dos.writeBytes("&type=" + type);
            dos.writeBytes("&uac=" + UniqueIdManager.generateOneUniqueId());
            dos.flush();
            dos.close();

            checkUpdate(blocks, files, url.getInputStream());

        } catch(Exception e) {
            Logg.error("Cannot connect to Telsatia Evince server");
            return false;
        }
        return (blocks.size() > 0) || (files.size() > 0);
    }

    /**
     * Delegates to the library owning installationSerialNumber, and throws ExtLibException when no
     * loaded library has that serial.
     */
    public static DataTreeExtLibInterface createExtLibNodeFromStream(int installationSerialNumber, byte type,
		RandomInputStream randomInputStream,MapProperty property)  throws IOException, ExtLibException {
	return getInitInterfaceFromSerial(installationSerialNumber).createExtLibNodeFromStream(type, randomInputStream, property);
    }

    /**
     * Does nothing without registration info. Each loaded DynamicClass is appended unless an equal
     * one is already listed, so repeated calls add no duplicates. The licence mark is set
     * separately, so a library can count as loaded even when its classes failed to load.
     */
    public static void findExtendedLibrariesByClassDir() {
        RegInfo ri = RegisterKeyManager.getRegInfo();
        if(ri != null) {
                LicenseLibrary[] libs = LicenseLibrary.values();

                for(LicenseLibrary lib : libs) {
                        DynamicClass dclass = getDynamicClass(lib.getClassDir());
                        if(dclass != null) {
                                if(!dynClassList.contains(dclass))  {
                                        dynClassList.add(dclass);
                                }
                        }

                        // mark library as loaded if not expired
                        if(!ri.hasLibraryExpired(lib)) {
                                serialLoaded.add(lib);

                        }
                }
        }

    }

    /**
     * The default order sorts by toString text; items that are not AbstractInfo compare as equal.
     */
    public static List<AbstractInfo> getAbstractInfoFromType(byte type) {
        return getAbstractInfoFromType(type,new Comparator(){
            public int compare(Object o1, Object o2) {
                if(o1 instanceof AbstractInfo && o2 instanceof AbstractInfo) {
                    return ((AbstractInfo)o1).toString().compareTo(((AbstractInfo)o2).toString());
                }
                return 0;
            }});

    }

    /**
     * The comparator only takes effect on the first call for a type. That call gathers items from
     * every loaded library, skipping null arrays and null items, then caches them; later calls
     * reuse that order. Callers get clones, so changing them leaves the cache intact. An item
     * whose clone fails is logged and left out.
     */
    public static List<AbstractInfo> getAbstractInfoFromType(byte type, Comparator comparator) {

        List<AbstractInfo> infoList = infoCacheMap.get(type);
        if(infoList == null) {
            infoList = new ArrayList<AbstractInfo>();
            Iterator it = getInitInterfaceIterator();
            while(it.hasNext()) {
                InitInterface initInterface = (InitInterface)it.next();
                AbstractInfo[] infos = initInterface.getInfo(type);
                if(infos != null) {
                    for(AbstractInfo info : infos) {
                        if(info != null) {
                            infoList.add(info);
                        }
                    }
                }
            }

            if(comparator != null) {
                Collections.sort(infoList, comparator);
            }
            infoCacheMap.put(type, infoList);
        }
        List<AbstractInfo> retInfoList = new ArrayList<AbstractInfo>();

        for(AbstractInfo info : infoList) {
            try {
                retInfoList.add((AbstractInfo)info.clone());

            } catch (CloneNotSupportedException ex) {
                ErrorHandler.logAndReportException(ex);
            }
        }

        return retInfoList;
    }

    /**
     * Any Throwable while loading, linkage errors included, gives null, so a broken library is
     * skipped instead of stopping discovery.
     */
    public static DynamicClass getDynamicClass(String dir) {

        try {
                return new DynamicClass(dir);
        }
        catch (Throwable ex) {
                //-- If we got here something is wrong with found library. So we just
                //-- don't load it
                return null;
        }
    }

    /**
     * The built-in serial (1000) gets a new InitClass on every call and needs no discovery; any
     * other serial must be in dynClassList.
     */
    public static InitInterface getInitInterfaceFromSerial(int serial) throws ExtLibException {

	if (serial == LicenseLibrary.EVINCE.getSerial()) {
	    return new InitClass();
	}
	DynamicClass dclass = getLibFromSerial(serial);

	if(dclass == null) {
	    throw new ExtLibException("Library with serial " + serial + " was not found!");
	}

	return dclass;
    }

    public static Iterator<DynamicClass> getInitInterfaceIterator() {
	return ExtClassLoader.dynClassList.iterator();
    }

    /**
     * Returns the first loaded library with that serial, or null.
     */
    public static DynamicClass getLibFromSerial(int serial) {
	for (DynamicClass dc:dynClassList) {
	    if (dc.getLibrary().getSerial() == serial) {
		return dc;
	    }
	}
	return null;
    }

    /**
     * If the path holds any backslash, only backslashes are replaced; otherwise forward slashes
     * are. So on Unix "lib\a.jar" becomes "lib/a.jar", and a path mixing both keeps its forward
     * slashes.
     */
    public static String getOSPath(String inPath) {
	String outPath;

	if (inPath.contains(String.valueOf('\\'))){
	     outPath = inPath.replace('\\',FileSystems.getDefault().getSeparator().toCharArray()[0]);
	} else {
	     outPath = inPath.replace('/',FileSystems.getDefault().getSeparator().toCharArray()[0]);
	}
	return outPath;
    }

    /**
     * Calls Init on each discovered library in list order; the built-in InitClass is not in that
     * list and is not initialised here.
     */
    public static void Init() {
	Iterator it = ExtClassLoader.getInitInterfaceIterator();
	while(it.hasNext()) {
	    InitInterface active = (InitInterface) it.next();
	    active.Init();
	}
    }

    /**
     * True when every serial is marked loaded, and also for an empty set. Unknown serials are
     * checked as NONE, so for them the answer follows whether NONE was marked.
     */
    public static boolean isLibrariesLoaded(HashSet<Integer> serials) {
            boolean libLoaded = true;
            for(Integer serial : serials) {
                if(!serialLoaded.contains(LicenseLibrary.parseBySerial(serial))) {
                        libLoaded = false; // library was not loaded
                        break;
                }
            }

            return libLoaded;
    }

    public static boolean isLibraryLoaded(LicenseLibrary library) {
		return serialLoaded.contains(library);
    }
}
