/*
 * Holds an entry's persisted metadata: uid, name, created and modified dates, creator and the
 * start-page pin. It builds that metadata for a new entry, reads it from an XML element's
 * attributes (optionally as a renamed duplicate), and writes it back. Dates go to XML as
 * yyyyMMddHHmmss through the shared format and are shown to users as yyyy-MM-dd HH:mm:ss. Both
 * formats are shared static instances, made safe to share by locking.
 */
package se.telsatia.breeze.entry;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import lombok.Getter;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ListHelper;

@Getter
public class EntryData {

    /**
     * SimpleDateFormat is not thread safe, and these instances are shared by all threads (entries
     * load on a worker while the event thread saves), so each format and parse holds the lock.
     */
    public static final SimpleDateFormat viewformat = new SharedDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat format = new SharedDateFormat("yyyyMMddHHmmss");

    /**
     * DateFormat's single-argument format and parse delegate to these two overloads, so locking
     * them also covers the calls this class makes.
     */
    private static class SharedDateFormat extends SimpleDateFormat {
        SharedDateFormat(String pattern) {
            super(pattern);
        }

        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    }

    private String uid;
    private String name;
    private Date createdDate;
    private Date modifiedDate;
    private String createdBy = "N/A";
    private boolean pinnedToStartPage;

    public EntryData(String name, File parentFolder) {
        // The trimmed name must be valid, and the same trimmed name names the folder to check.
        FileHelper.checkValidNameOrThrow(name.trim());
        this.uid = UniqueUID.getUniqueId();
        this.name = name.trim();
        File folder = new File(parentFolder, this.name);
        // An existing but empty folder is accepted; only a folder that already has content is
        // treated as a name clash.
        if (folder.exists() && Objects.requireNonNull(folder.listFiles()).length > 0) {
            throw new RuntimeException(String.format("Entry with name %s already exist", this.name), new FileAlreadyExistsException(folder.getAbsolutePath()));
        }
        this.createdDate = new Date();
        this.modifiedDate = new Date();
        this.createdBy = BreezeProperties.getInstance().getLoginUser().getUsername();
    }

    /**
     * Builds an entry that keeps the uid and attributes stored in the XML.
     */
    public EntryData(Node xmlRoot, String name) {
        this(xmlRoot, name, null);
    }

    /**
     * Sets only the name first and leaves the uid and dates to the XML attributes.
     */
    public EntryData(Node xmlRoot, String name, String newNameForDuplication) {
        this(name);
        setAttributesAndNewName(xmlRoot, newNameForDuplication);
    }

    /**
     * The data of a new entry named name in parentFolder.
     */
    public EntryData(Entry entry, String name, File parentFolder) {
        this(name, parentFolder);
    }

    /**
     * An entry read from disk: the attributes come after through setAttributesAndNewName.
     */
    public EntryData(String name) {
        this.name = name;
    }

    public void setAttributesAndNewName(Node xmlRoot, String newNameForDuplication) {
        NamedNodeMap attributes = xmlRoot.getAttributes();
        // The id attribute is read unconditionally, while the other attributes are optional and
        // leave their field unchanged when missing.
        this.uid = attributes.getNamedItem("id").getNodeValue();
        if (attributes.getNamedItem("createdby") != null) {
            setCreatedBy(attributes.getNamedItem("createdby").getNodeValue());
        }
        if (attributes.getNamedItem("createddate") != null) {
            setCreatedDate(attributes.getNamedItem("createddate").getNodeValue());
        }
        if (attributes.getNamedItem("modifieddate") != null) {
            setModifiedDate(attributes.getNamedItem("modifieddate").getNodeValue());
        }
        // The presence of the attribute alone pins the entry; its value is not read.
        if (attributes.getNamedItem("pinnedToStartPage") != null) {
            setPinnedToStartPage(true);
        }
        // A duplicate gets a fresh uid, the new name and current dates, but keeps the creator read
        // from the source XML.
        if(newNameForDuplication != null){
            this.uid = UniqueUID.getUniqueId();
            this.name = newNameForDuplication;
            setCreatedDate();
            setModifiedDate();
        }
    }
    
    /**
     * Refreshes only the modified date; other fields keep their in-memory values.
     */
    public void reload(Node xmlRoot) {
    	NamedNodeMap attributes = xmlRoot.getAttributes();        
    	if (attributes.getNamedItem("modifieddate") != null) {
    		setModifiedDate(attributes.getNamedItem("modifieddate").getNodeValue());
    	}
	}

	public void setName(String name) {
		this.name = name;
	}

    public String getSimpleCreatedDate() {
        if(createdDate == null) {
            return "NA";
        }
        // A null date becomes "NA", which writeXmlAttributes stores as createddate; reading it
        // back fails to parse and becomes the current time.
        return format.format(createdDate);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void  renewUid() {
        uid = UniqueUID.getUniqueId();
    }

    public String getViewCreatedDate() {
        if(createdDate == null) {
            return "NA";
        }
        return viewformat.format(createdDate);
    }

    /**
     * Falls back to the created date when no modified date is set, and returns null only when both
     * are null.
     */
    public  Date getModifiedOrCreatedDate() {
        if (modifiedDate != null) {
            return modifiedDate;
        }
        return createdDate;
    }

    public String getViewModifiedDate() {
        if (modifiedDate == null) {
            return "NA";
        }
        return viewformat.format(modifiedDate);
    }

    /**
     * Any parse failure, such as "NA" or a malformed value, gives the current time instead of
     * null, so loaded dates are not null.
     */
    private Date parseSimpleDate(String dateString) {
        try {
            return format.parse(dateString);
        } catch (Exception e) {
            return new Date();
        }
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }


    public void setCreatedDate() {
        setCreatedDate(new Date());
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setCreatedDate(String createdDate) {
        setCreatedDate(parseSimpleDate(createdDate));
    }


    public void setModifiedDate() {
        setModifiedDate(new Date());
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        setModifiedDate(parseSimpleDate(modifiedDate));
    }

    public void setPinnedToStartPage(String pinnedBoolString) {
        setPinnedToStartPage(Boolean.parseBoolean(pinnedBoolString));
    }

    public void setPinnedToStartPage(boolean pinned) {
        this.pinnedToStartPage = pinned;
    }


    /**
     * Keeps the uid; only the name and both dates change.
     */
    public void setNameAndNewDate(String newName) {
        this.name = newName;
        this.createdDate = new Date();
        this.modifiedDate = new Date();
    }

    /**
     * Files.move without options fails if the target already exists, and the name changes only
     * after a successful move, so a failure leaves it unchanged.
     */
    public void rename(String newName, File folder, File parentFolder) throws IOException {
        newName = newName.trim();
        Files.move(folder.toPath(), new File(parentFolder, newName).toPath());
        this.name = newName;
    }

    @Override
    public String toString() {
        if (name == null) {
            return super.toString();
        }
        return name;
    }

    public void writeXmlAttributes(Element root, String namespace) {
        root.setAttribute("id", getUid());
        root.setAttribute("createdby", getCreatedBy());
        root.setAttribute("createddate", getSimpleCreatedDate());
        // Every write stamps the modified date with the current time, so saving always counts as a
        // modification, even in memory.
        this.modifiedDate = new Date();
        root.setAttribute("modifieddate", format.format(modifiedDate));
        if (pinnedToStartPage) {
            root.setAttribute("pinnedToStartPage", "true");
        }

        if (namespace != null) {
            // For namespace "Group" the value is "Telsatia.XML.GroupXml"; a null namespace writes
            // no xmlns:xsi attribute.
            root.setAttribute("xmlns:xsi", "Telsatia.XML." + namespace + "Xml");
        }
    }

    /**
     * The date of the chosen sort type decides the order, ascending. If either date is null, the
     * dates are equal, or the type is something else, case-insensitive name order decides, so two
     * entries created at the same second sort "alpha" before "Beta".
     */
    public int compareTo(ListHelper.SortType type, EntryData entryData) {
        int result = 0;
        if(type.equals(ListHelper.SortType.Created)) {
            if((getCreatedDate() != null) && (entryData.getCreatedDate() != null)) {
                result = getCreatedDate().compareTo(entryData.getCreatedDate());
            }
        }
        if(type.equals(ListHelper.SortType.Modified)) {
            if((getModifiedDate() != null) && (entryData.getModifiedDate() != null)) {
                result = getModifiedDate().compareTo(entryData.getModifiedDate());
            }
        }
        if(result != 0) {
            return result;
        }
        return getName().compareToIgnoreCase(entryData.getName());
    }
}
