package com.jallafen.android.common.providers;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.activeandroid.content.ContentProvider;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PDFProvider extends ContentProvider {

    public static String getURIString(String file) {
        String scheme = "content";
        String authority = Application.getInstance().getPackageName();
        String urlStr = file;
        String uriStr = String.format("%s://%s/%s", scheme, authority, urlStr);
        return uriStr;
    }
    
	public static Uri getURI(String file) {
		Uri uri = Uri.parse(getURIString(file));
		return uri;
	}
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
	throws FileNotFoundException {
		String str = uri.toString();
		String pathURI = str.replace("content://"
				+ Application.getInstance().getPackageName() + "/", "");
		if (pathURI == null)
		{
		    throw new IllegalArgumentException("Not a Path");
		}
		// Android 11+ hands the URI over with "//" made "/", so the path may have lost its leading "/"
		File f = new File("/" + pathURI);
		// Only the files the app saved in its own files folder are served.
		if (!isInside(f, getContext().getFilesDir())) {
			throw new FileNotFoundException(pathURI);
		}
		// Only r, rw and rwt are mapped; any other mode string, such as w, is rejected with an
		// IllegalArgumentException.
		int mod = 0;

		if ("r".equals(mode))
			mod = ParcelFileDescriptor.MODE_READ_ONLY;
		else if ("rw".equals(mode))
			mod = ParcelFileDescriptor.MODE_READ_WRITE;
		else if ("rwt".equals(mode))
			mod = ParcelFileDescriptor.MODE_READ_WRITE
			| ParcelFileDescriptor.MODE_TRUNCATE;
		else {
			throw new IllegalArgumentException("Invalid mode");
		}
		return ParcelFileDescriptor.open(f, mod);
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {
		 String str = uri.toString();
		 String pathURI = str.replace("content://"
		       + Application.getInstance().getPackageName() + "/", "");
		 
           // Remote URLs are replaced by the result of createFilePathWithCRC before the folder
           // check, so both the check and the asset fallback then use that local path.
           if (pathURI.startsWith("http")) {
               // Remote URLs map to a local file path derived from the URL
        	   pathURI = FileUtils.createFilePathWithCRC(getContext(), pathURI, 128); 
           }
           
           AssetFileDescriptor afd = null;
           try {
               File file = new File("/" + pathURI);
               if (!isInside(file, getContext().getFilesDir()) && !isInside(file, getContext().getCacheDir())) {
                   throw new FileNotFoundException(pathURI);
               }
               afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                       ParcelFileDescriptor.MODE_READ_ONLY), 0,
                       AssetFileDescriptor.UNKNOWN_LENGTH);
           } catch (Throwable e) {
        	   // Reached both when the file cannot be opened and when it lies outside the files
        	   // and cache folders, since that check throws inside the try; the same path is then
        	   // looked up among the bundled assets.
        	   try {
        	       // the file could not be opened, fall back to the bundled assets
                   AssetManager assets = Application.getInstance().getAssets();
                   afd = assets.openFd(pathURI);
               } catch (Throwable t) {
            	   t.printStackTrace();
            	   throw new FileNotFoundException(pathURI);
               }
			e.printStackTrace();
           }
           return afd;
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. Appending the
	 * separator means a sibling such as files2, or the folder itself, does not count as inside. An
	 * IOException counts as outside.
	 */
	private static boolean isInside(File file, File folder) {
		try {
			return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getType(Uri uri) {
		return "application/pdf";
	}
}
