/*
 * Caches a single Serializable object in memory and in a private app file. The constructor reads
 * the file straight away, and getData retries the read while nothing is loaded. setData with null
 * erases the file. Any other value is written through save. Reads go through an ObjectInputStream
 * subclass that rewrites stored class names before resolving them, so objects saved under older
 * package or class names still load.
 */
package com.jallafen.android.common.caches;

import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.FZLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class SingleObjectCache<OBJECT_CLASS extends Serializable> {

    protected String mFile;

    OBJECT_CLASS mObject;

    public SingleObjectCache(String file) {
        mFile = file;
        // Loaded at construction, so hasData can be true before getData is ever called.
        fetchData();
    }

    @SuppressWarnings("unchecked")
    protected OBJECT_CLASS fetchData() {
        if (mObject == null) {
            InputStream in = null;
            try {
                in = Application.getInstance().openFileInput(mFile);
                ObjectInputStream objectin = new CachedObjectInputStream(in);
                mObject = (OBJECT_CLASS) objectin.readObject();
            } catch (Throwable e) {
                // A missing file or failed read is only logged; the cached object stays null.
                FZLog.d("SingleObjectCache", getClass() + " :" + e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return mObject;
    }

    /**
     * While nothing is loaded, each call tries the file again.
     */
    public OBJECT_CLASS getData() {
        return mObject == null ? fetchData() : mObject;
    }

    public void setData(OBJECT_CLASS object) {
        mObject = object;
        if (mObject == null) {
            erase();
        } else {
            save();
        }
    }

    public void erase() {
        mObject = null;
        Application.getInstance().deleteFile(mFile);
    }

    public void save() {
        try {
            ObjectOutputStream stream = new ObjectOutputStream(Application.getInstance().openFileOutput(mFile,
                    Application.MODE_PRIVATE));
            stream.writeObject(mObject);
            stream.close();
        } catch (Throwable e) {
            // Unlike the read path, a write failure is rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports only what is in memory and never touches the file.
     */
    public boolean hasData() {
        return mObject != null;
    }


    private class CachedObjectInputStream extends ObjectInputStream {
        public CachedObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            // Each stored class name is remapped before lookup:
            // "com.x.weighttraining.objects.WTObject" becomes "com.x.common.objects.WTObject" and
            // then "com.x.common.objects.AppObject". The ".WT" check is broader than the replace,
            // so a name like ".WTFoo" passes the check but is left unchanged.
            ObjectStreamClass desc = super.readClassDescriptor();

            // Lets see if we can find the class locally
            String newClassName = desc.getName();

            // Map classes from the weight training package to the common package
            if (newClassName.contains("weighttraining")) {
                newClassName = newClassName.replace("weighttraining", "common");
            }

            // Map the renamed WTObject class to AppObject
            if (newClassName.contains(".WT")) {
                newClassName = newClassName.replace(".WTObject", ".AppObject");
            }

            //Process the new Class name incase it needed changing
            Class newClass = Class.forName(newClassName);
            // The local class's descriptor is returned, so deserialization uses the remapped class
            // and not the stored name.
            return ObjectStreamClass.lookup(newClass);
        }
    }
}
