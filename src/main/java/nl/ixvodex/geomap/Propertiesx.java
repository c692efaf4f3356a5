/*
 * Adds checks and typed accessors to java.util.Properties. Keys must be non-null and non-empty,
 * and a missing key read with getProperty(key) throws unless setMissingAllowed(true) was called.
 * Int, float, file and whitespace-split array values are parsed from the stored strings. load
 * records the source file so error messages can name it, and load, save and setProperty keep a
 * changed flag telling whether content was set since the last load or save.
 */
package nl.ixvodex.geomap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.Transaction;

/** Extension of java.util.Properties with additional useful methods.
 */
public class Propertiesx extends Properties {

    /**
     * Defaults to false, so single-argument getProperty treats a missing key as an error.
     */
    private boolean missingAllowed = false;
    /**
     * Set by setProperty and by the typed and file setters that go through it; trimValues and
     * replaceTag edit entries directly and leave it untouched.
     */
    private boolean changed = false;
    /**
     * Last file given to load; it is null for instances built without one, and then error messages
     * end with "null".
     */
    private File file;

    public boolean isChanged() {
        return changed;
    }

    public Propertiesx() {
    }

    /**
     * Throws a RuntimeException when the file does not exist, as load does.
     */
    public Propertiesx(File file) {
        load(file);
    }

    public Propertiesx(String fileName) {
        load(new File(fileName));
    }

    public boolean isMissingAllowed() {
        return missingAllowed;
    }

    public void setMissingAllowed(boolean missingAllowed) {
        this.missingAllowed = missingAllowed;
    }

    /**
     * Keys not set here are looked up in defaults by the inherited getProperty, and a key found
     * there counts as present.
     */
    public Propertiesx(Properties defaults) {
        super(defaults);
    }

    /** Retrieves a property.
     * Fails if an empty key is set, if missing keys are forbidden, and if a missing key is accessed.
     */
    public String getProperty(String key) {
        if (key == null)
            throw new NullPointerException("key can't be null");
        if (key.equals(""))
            throw new IllegalArgumentException("key can't be empty");
        String res = super.getProperty(key);
        if (!isMissingAllowed() && res == null)
            throw new RuntimeException("key '" + key + "' not found" + "\n" + file);
        return res;
    }

    /** Retrieves a property.
     * Fails if an empty key is set.
     */
    public String getProperty(String key, String defaultValue) {
        if (key == null)
            throw new NullPointerException("key can't be null");
        if (key.equals(""))
            throw new IllegalArgumentException("key can't be empty");
        String res = super.getProperty(key);
        // The default is used only when the key is absent both here and in the defaults; an empty
        // stored value is returned as is.
        if (res == null)
            res = defaultValue;
        return res;
    }

    /** Sets a property.
     */
    public Object setProperty(String key, String value) {
        if (key == null)
            throw new NullPointerException("key can't be null");
        if (key.equals(""))
            throw new IllegalArgumentException("key can't be empty");
        changed = true;
        return super.setProperty(key, value);
    }

    public File getFileProperty(String key, File baseDir) {
        String filePath = getProperty(key);
        File result = FileUtils.getAbsoluteFile(baseDir, new File(filePath));
        // Unlike the overload with a default, this one requires the resolved file to exist.
        if (!result.exists())
            throw new RuntimeException(
                    "None existing file specified in" + "\n" + file + "\n" +
                            "File not found" + "\n" + result);
        return result;
    }

    public File getFileProperty(String key, String defaultValue, File baseDir) {
        File result = null;
        String filePath = getProperty(key, defaultValue);
        if (filePath == null)
            result = null;
        else {
            // A value of only spaces falls back to the default; e.g. "  " with default "out/a.txt"
            // and baseDir /p yields /p/out/a.txt, and no existence check is made.
            if (filePath.trim().length() == 0)
                filePath = defaultValue;
            if (filePath == null)
                result = null;
            else {
                File file = new File(filePath);
                if (file.isAbsolute())
                    result = file;
                else
                    result = new File(baseDir, filePath);
            }
        }
        return result;
    }

    public void setFileProperty(String key, String value, File baseDir) {
        setFileProperty(key, new File(value), baseDir);
    }

    public void setFileProperty(String key, File value, File baseDir) {
        if (key == null)
            throw new NullPointerException("key can't be null");
        if (key.equals(""))
            throw new IllegalArgumentException("key can't be empty");
        // Stores the path relative to baseDir when it lies inside it, with forward slashes. The
        // prefix test ignores case, e.g. C:/Data/x.txt under c:/data becomes x.txt; a path equal
        // to baseDir, or in a sibling whose name starts with its name, is kept as is.
        String longPath = value.getPath().replace('\\', '/');
        String shortPath = baseDir.getPath().replace('\\', '/');
        if (longPath.toUpperCase().startsWith(shortPath.toUpperCase() + "/") &&
                !longPath.equals(shortPath)) {
            longPath = longPath.substring(shortPath.length() + 1);
        }
        setProperty(key, longPath);
    }

    /**
     * Splits the value String of the given key into a String array.
     * Splitting is done on white spaces, use double quotes to avoid splitting tokens which contain white spaces.
     */
    public String[] getStringArrayProperty(String key) {
        return TextUtils.split(getProperty(key), ' ', '\"');
    }

    /**
     * Splits the value String of the given key into a String array.
     * Splitting is done on white spaces, use double quotes to avoid splitting tokens which contain white spaces.
     */
    public String[] getStringArrayProperty(String key, String[] defaultValue) {
        // Passing a null default means an absent key yields defaultValue without the missing-key
        // check.
        String value = getProperty(key, null);
        if (value == null)
            return defaultValue;
        return TextUtils.split(value, ' ', '\"');
    }

    public void load(File file) {
        if (!file.exists())
            throw new RuntimeException("Properties file not found " + "\n" + file);
        // Recorded before reading, so it stays set even when reading fails.
        this.file = file;
        try (InputStream inputStream = FileUtils.newInputStream(file)) {
            load(inputStream);
        } catch (Exception e) {
            // Any failure, including I/O errors, is rethrown as a RuntimeException carrying only
            // the exception's text.
            throw new RuntimeException(e.toString());
        }
        // Cleared after loading because entries read from the stream count as unchanged.
        changed = false;
    }

    public void save(File file) {
        try (Transaction tr = new Transaction();
             OutputStream outputStream = FileUtils.newOutputStream(file, tr)) {
            store(outputStream, null);
            // Commit runs only after store has written everything; an exception skips it before
            // try-with-resources closes the transaction.
            tr.commit();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Reached only on success, so a failed save leaves the flag as it was.
        changed = false;
    }

    public void load(String fileName) {
        load(new File(fileName));
    }

    public void save(String fileName) {
        save(new File(fileName));
    }

    public void setIntPropety(String key, int value) {
        setProperty(key, String.valueOf(value));
    }

    /**
     * An absent key gives def, but a present non-numeric value still throws rather than falling
     * back.
     */
    public int getIntProperty(String key, int def) {
        int result;
        String property = getProperty(key, null);
        if (property == null)
            result = def;
        else {
            try {
                // parseInt does not trim, so a stored " 5" throws unless trimValues ran first.
                result = Integer.parseInt(property);
            } catch (NumberFormatException e) {
                throw new RuntimeException(
                        "key '" + key + "' has not a numeric value" + "\n" + file);
            }
        }
        return result;
    }

    public int getIntProperty(String key) {
        int result;
        final String valueString = getProperty(key, null);
        if (valueString == null) {
            throw new RuntimeException("key '" + key + "' not found" + file);
        } else {
            try {
                result = Integer.parseInt(valueString);
            } catch (NumberFormatException e) {
                throw new RuntimeException(
                        "key '" + key + "' has not a numeric value" + "\n" + file);
            }
        }
        return result;
    }

    public void setFloatPropety(String key, float value) {
        setProperty(key, String.valueOf(value));
    }

    public float getFloatProperty(String key, float def) {
        float result;
        final String valueString = getProperty(key, null);
        if (valueString == null)
            result = def;
        else {
            try {
                result = TextUtils.parseFloat(valueString);
            } catch (NumberFormatException e) {
                throw new RuntimeException("key '" + key + "' has not a numeric value" + "\n" + file);
            }
        }
        return result;
    }

    public float getFloatProperty(String key) {
        float result;
        final String valueString = getProperty(key, null);
        if (valueString == null) {
            throw new RuntimeException("key '" + key + "' not found" + "\n" + file);
        } else {
            try {
                result = TextUtils.parseFloat(valueString);
            } catch (NumberFormatException e) {
                throw new RuntimeException("key '" + key + "' has not a numeric value" + file);
            }
        }
        return result;
    }

    /** Removes leading and traling white space from all values.
     */
    public void trimValues() {
        for (Map.Entry<Object, Object> entry : entrySet()) {
            // Assumes every value is a String; an entry put through the inherited Hashtable
            // methods with another type throws ClassCastException.
            String value = (String) entry.getValue();
            String trimmedValue = value.trim();
            if (!trimmedValue.equals(value))
                entry.setValue(trimmedValue);
        }
    }

    public void replaceTag(String tag, String replacement) {
        for (Map.Entry<Object, Object> entry : entrySet()) {
            String value = (String) entry.getValue();
            // Only the first occurrence is replaced: with tag "${d}" and replacement "x",
            // "${d}/${d}" becomes "x/${d}". An empty tag matches at 0 and prefixes every value.
            int index = value.indexOf(tag);
            if (index >= 0) {
                StringBuffer updatedValue = new StringBuffer(value);
                updatedValue.replace(index, index + tag.length(), replacement);
                entry.setValue(updatedValue.toString());
            }
        }
    }
}
