/*
 * Holds one entry of a selection list: a display name plus either a template info object or a file
 * with optional description and preview image, and an arbitrary attached object.
 */
package se.telsatia.map.main.newproject;

import java.awt.image.BufferedImage;
import java.io.File;

public class ItemClass {

    private final String name;
    private File file;
    private AbstractProjectInfo templateInfo = null;
    private String description = null;
    private BufferedImage image = null;
    private Object object;

    public ItemClass(String name, AbstractProjectInfo templateInfo) {
        this.name = name;
        this.templateInfo = templateInfo;
    }

    public ItemClass(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public ItemClass(String name, File file, String description, BufferedImage image) {
        this(name, file);
        this.description = description;
        this.image = image;
    }

    /**
     * When a template info is present, its wizard text is the description. The stored description
     * is set only by the file constructor with description and image, so it serves file items
     * alone.
     */
    public String getDescription() {
        if (templateInfo != null) {
            return templateInfo.getWizardInfo();
        }
        return description;
    }

    public File getFile() {
        return file;
    }

    public BufferedImage getImage() {
        return image;
    }

    public Object getObject() {
        return object;
    }

    public AbstractProjectInfo getTemplateInfo() {
        return templateInfo;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * Only the name is returned, because list renderers display an item through toString.
     */
    @Override
    public String toString() {
        return name;
    }
}
