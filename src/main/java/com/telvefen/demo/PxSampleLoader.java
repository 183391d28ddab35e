package com.telvefen.demo;

import com.telvefen.api.JPxImageFileLoader;
import com.telvefen.api.JPxImageFileMapper;
import com.telvefen.api.JPxImageFileTimes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

//
// JPxImageFileLoader sample - maps URLs to local file names
//
//  Each property whose key is a URL directory prefix maps that prefix to
//  a local path.  For example, "http://www.example-shop.example/images=/data/images"
//  would cause "http://www.example-shop.example/images/8frontpic.jpg" to map to
//  "/data/images/8frontpic.jpg".  The deepest matching prefix wins.  URLs that
//  can't be mapped or loaded from a file are fetched over HTTP.
//
//  Set telvefen.sampleloader.prefix= a prefix that every accepted URL must start
//  with.  If it is empty, telvefen.sampleloader.prefix.SITE_ID= is used instead.
//

public class PxSampleLoader
    implements JPxImageFileLoader,JPxImageFileMapper,JPxImageFileTimes {

    private Properties m_cProps;

    private String mapUrl (String strUrl) {
	String strCopy = strUrl;
	String strBest = "";
	String strBestFile = "";
	boolean fFound = false;
	int iBestDepth = 0;
	System.out.println("PxSample loader attempting to map: " + strUrl);

    if (null != m_cProps) {
      while( true ) {
        int i = strCopy.lastIndexOf("/");

        // if we can't find a slash, we're out of items to search for
        if (-1 == i) break;

	      // cut on slash and search
        strCopy = strCopy.substring(0,i);
        System.out.println ("Trying: " + strCopy );
        String strLocalPath = m_cProps.getProperty (strCopy);
        if ( null != strLocalPath ) {
          // count the directories to get the best match
          //  (this is needs to span all possible searches)
          fFound = true;
          int iDepth = 0;
          int last = 0;
          while ( (last = strCopy.indexOf("/",last)) != -1) {
            last += 1;
            iDepth += 1;
          }
          if (iDepth > iBestDepth) {
            iBestDepth = iDepth;
            strBest = strLocalPath;
            strBestFile = strBest.concat (strUrl.substring(i));
          }
        }
      }
    }

	if (fFound) {
	    System.out.println("PxSampleLoader mapped: " + strUrl + " to: " + strBestFile);
	    return strBestFile;
	}
	else {
	    return null;
	}
    }

    private JPxImageFileLoader.ImageFile tryGetFile(String strFile) {
	try {
	    File f = new File (strFile);
	    if (f.exists()) {
		byte[] buf = new byte[(int)f.length()];
		FileInputStream fis = new FileInputStream (strFile);
		fis.read(buf);
		fis.close();

		JPxImageFileLoader.ImageFile imgFile = new JPxImageFileLoader.ImageFile();
		imgFile.abyBuffer = buf;
		imgFile.bUsedCache = false;

		System.out.println("PxSampleLoader fetched image from: " + strFile);

		return imgFile;
	    }
	}
	catch (Throwable ex) {
	}
	return null;
    }

  public int Initialize(String strParms) throws Exception {
    m_cProps = new Properties();
    FileInputStream fis = new FileInputStream(strParms);
    try {
      m_cProps.load(fis);
      fis.close();
      try {
        fis = new FileInputStream(strParms + ".site");
        m_cProps.load(fis);
      }
      catch(IOException ex )
      {
        // okay -- that's to be expected
      }

      // dump all properties we will act on
      Enumeration e = m_cProps.propertyNames();
      while( e.hasMoreElements() )
      {
        String strProp = (String)e.nextElement();
        String strValue = m_cProps.getProperty(strProp);
        System.out.println("PxSample loader property: " + strProp + " = " + strValue);
      }
    }
    finally {
	    fis.close();
    }

    System.out.println ("PxSampleLoader initialized with: " + strParms );
    return 0;
  }


  //
  // if this indicates true, the engine will call GetImageFileFromURL(...)
  // on this ImageFileLoader.  We say yes unless a prefix is configured
  // and the URL doesn't start with it
  //
  public boolean IsValidURL(String strURL,
			    String strSession,
			    String strAlbum
			    ) throws Exception
  {
      boolean fValid = true;

      if( null != m_cProps )
      {
        String strPrefix = "telvefen.sampleloader.prefix";
        String strValue = m_cProps.getProperty (strPrefix, "");

        if( 0 == strValue.length() &&
           null != strSession )
        {
          strPrefix = strPrefix + "." + strSession;
          strValue = m_cProps.getProperty (strPrefix, "");
        }

        if( 0 != strValue.length() &&
           0 != strURL.indexOf (strValue) )
        {
          fValid = false;
        }
      }

      if( fValid )
      {
	    System.out.println ("PxSampleLoader validated: " + strURL  );
      }
      else
      {
        System.out.println ("PxSampleLoader rejected: " + strURL  );
      }
      return fValid;
  }


  //
  // in our case, we return the mapped file name if there is one,
  // otherwise the URL itself.  In some caches, it would be helpful to
  // look up an MD5 of the URL in the cache and return the resulting file name.
  //
  public String GetCannonicalName(
			  String strURL   // <I> the URL of the image to fetch
			  ) throws Exception
  {
    String strFile = mapUrl (strURL);
    if ( null != strFile) {
      return strFile;
    }
    else {
      return strURL;
    }
  }




//
// functions needed for purging based on time
  //  You may return -1 if you do not need to
  //  detect modifications in PxImageSupport
  //
  public long GetModifiedTime(
    String strURL
  )
  {
    return -1; // can't support this notion
  }

  //
  // returns the requested file.  If the requested URL is not loadable
  // by this loader, throw an exception.
  //
  public JPxImageFileLoader.ImageFile GetImageFileFromURL(
          String strURL,  // <I> the URL of the image to fetch
          String strSession, // <I> the session of the request
          int iMinImagePixelResolution,  // <I> minimum bounding box required
          int iMaxImageFileResolution // <I> chose an image at least as low as this resolution.
            // zero means choose the highest resolution.  For now, expect images
            // from a list of valid resolutions: thumb,screen,8x10,16x20,24x30
      )
      throws Exception
  {
	JPxImageFileLoader.ImageFile imgFile = null;
	String strFile = mapUrl (strURL);

	if ( null != strFile) {
	    imgFile = tryGetFile(strFile);
	}

	if (null == imgFile) {
	    // fall back to fetching the URL over HTTP
	    URL url = new URL(strURL);
	    int size = 8*1024;

	    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	    conn.setRequestMethod ("GET");
	    conn.setDoOutput(false);
	    conn.connect();

	    InputStream in = conn.getInputStream();
            byte[] buf = new byte[size];
	    int read, pos = 0;
            byte[] abyBuf = new byte[0];
	    try {
		while (-1 != (read = in.read(buf))) {
		    byte[] abyNewBuf = new byte[abyBuf.length+read];
		    System.arraycopy(abyBuf,0,abyNewBuf,0,abyBuf.length);
		    System.arraycopy(buf,0,abyNewBuf,abyBuf.length,read);
		    abyBuf = abyNewBuf;
		}
	    } finally {
		in.close();
	    }
	    imgFile = new JPxImageFileLoader.ImageFile();
	    imgFile.abyBuffer = abyBuf;
	    imgFile.bUsedCache = false;

	    System.out.println("PxSampleLoader fetched image from: " + strURL);
	}

        return imgFile;
  }

  // gets information about an image, if available
  public JPxImageFileLoader.ImageFileInfo GetImageInfoFromURL(String strURL,  // <I>
							      String strSession) // <I>
    throws Exception
  {
    return null;
  }

}
