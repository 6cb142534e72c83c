/*
 * Serves localized words by numeric id from a language file held in memory, and reads the language
 * list, labels and purchase settings from application properties. loadBabble picks a language,
 * loads the file into babbleData and wraps it in babbleStream, and readWord then finds each word
 * through an offset table at the start of that data. loadBabble must run before any getWord, and
 * GameSettings.loadSettings must run before getWord for configFlag262 to turn on caching.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class Strings extends TextBase
{
	/**
	 * Position in this array is the language index; languageNames and softKeyLabels use the same
	 * order.
	 */
	public static final String[] localeCodes = {
		"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"
	};
	
	public static String[] languageNames = {
		"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"
	};
	
	public static String[] softKeyLabels = {
		"(Q) OK", "(A) OK", "(Q) OK", "(Q) OK", "(Q) OK"
	};
	
	static Hashtable wordCache = new Hashtable();
	
	public static Strings instance = null;
	
	MIDlet midlet;
	
	private Strings(MIDlet midlet) 
	{
		this.midlet = midlet;
	}
	
	public static Strings getInstance() {
		if (instance == null) {
			instance = new Strings(CastlevaniaOoS.midlet);
		}
		return instance;
	}
	
	boolean languageAvailable[];
	
	/**
	 * Returns an index only when the property lists exactly one known code; a list with two codes
	 * marks both available and returns -1, and a missing or unmatched list marks all five.
	 */
	public final int detectLanguage()
	{
		int langs = localeCodes.length;
		languageAvailable = new boolean[langs];
		String jadContent = null;
		int langCount = 0;
		int availableLangIndex = -1;
		if ((jadContent = midlet.getAppProperty("C2M-LangList")) != null)
		{
			for (int i = 0; i < langs; i++)
			{
				if (jadContent.indexOf(localeCodes[i]) >= 0)
				{				
					languageAvailable[i] = true;
					availableLangIndex = i;
					langCount++;
				}				
			}
		}
		if (langCount == 1)
		{
			return availableLangIndex;
		} else if (langCount == 0) {
			// JAD does not specify avail. languages, use default list:
			for (int i = 0; i < langs; i++) {
				languageAvailable[i] = true;
			}
		}
		return -1;
	}
	
	public final String getLabel(int i, boolean shortLabel) 
	{
		String key = "C2M-Label-" + localeCodes[i];
		String label = null;		
		if (((label = midlet.getAppProperty(key)) != null) && (label.length() != 0))
		{
			// decode \\uXXXX escapes
			if (label.indexOf("\\u") >= 0) 
			{
				StringBuffer buf = new StringBuffer(label);
				char charbuf[] = new char[4];
				
				int p = 0;
				do 
				{
					// p has already moved past the backslash, so p - 1 receives the decoded char,
					// and the 'u' with its four hex digits is deleted.
					if (buf.charAt(p++) == '\\' && buf.charAt(p) == 'u')
					{
						buf.getChars(p+1, p+5, charbuf, 0);
						buf.setCharAt(p-1, (char)Integer.parseInt(new String(charbuf), 16));
						buf.delete(p, p+5);
					} 
				} while (p < buf.length());
				
				label = buf.toString();
			}
			
			// Labels are cut to 16 characters; without the property, word 68 or word 15 is
			// returned instead.
			int cutLen = 16;
			if (label.length() > cutLen) {
				label = label.substring(0, cutLen);
			}
			return label;
		}
		else 
		{
			if (shortLabel) {
				return Strings.getWord(68);
			}
			else {
				return Strings.getWord(15);
			}
		}
	}
	
	public final boolean isBuyEnabled(boolean mainMenuUsed)
	{
		String str = null;
		if (((str  = midlet.getAppProperty("C2M-BuySetup")) != null) && (str.length() != 0))
		{
			// Buying also needs a URL for the current language, and then the setup text must
			// contain "menu" or "exit" depending on the caller.
			if (getUrl(languageIndex) == null)
				return false;
			
			if (mainMenuUsed) {
				if (str.indexOf("menu") > -1) {
					return true;
				}
			}
			else {
				if (str.indexOf("exit") > -1) {
					return true;
				}
			}
		}
		return false;
	}
	public final String getUrl(int i) 
	{
		String key = "C2M-URL-" + localeCodes[i];
		String url = null;
		if (((url = midlet.getAppProperty(key)) != null) && (url.length() != 0))
		{
			return url;
		}
		return null;
	}
	
	public static String getWord(int wordID) 
	{		
		// With configFlag262 set, each id is read once and then served from wordCache; otherwise
		// every call reads it again from the data.
		String word = null;
		
		// cached words are never released
		if (GameSettings.configFlag262)
		{		
			if ((word = (String)wordCache.get(new Integer(wordID))) == null)
			{		
				Strings.getInstance();
				word = readWord(wordID);
				wordCache.put(new Integer(wordID), word);
			}
		}
		else
		{
			Strings.getInstance();
			word = readWord(wordID);
		}
		
		return word;
	}
	
	private static int findLocaleIndex(String locale) 
	{
		String sysLocale = null;
		int langIndex = -1;
		try {
			if (locale == null)
			{
				sysLocale = System.getProperty("microedition.locale");
			}
			else
			{
				sysLocale = locale;
			}
		}
		catch (Exception e) {
			sysLocale = null;
		}
		
		if (sysLocale != null) // not null, then get the locale
		{
			// full result
			for (int i = 0; i < localeCodes.length; i++)
			{
				if (localeCodes[i].toLowerCase().compareTo(
						sysLocale.toLowerCase()) == 0)
				{
					langIndex = i;
					break;
				}
			}
			
			// similar result
			if (langIndex == -1)	// check if language in general
									// (disregard country)
			{		
				// Falls back to matching the first two letters and marks such a match with 0x8000;
				// e.g. "fr-CA" gives 1 | 0x8000, which loadBabble masks back to 1.
				for (int i = 0; i < localeCodes.length; i++)
				{
					if (localeCodes[i].toLowerCase().substring(0,2).compareTo(
							sysLocale.toLowerCase().substring(0,2)) == 0)
					{
						langIndex = i | 0x8000;
						break;
					}
				}
			}
		}		
		
		return langIndex;
	}

	/**
	 * Specifies the file to read words from
	 * @param string
	 * @param localecode
	 */
	public static void loadBabble(String string, String localecode, int lang) 
	{		
		try
		{	
			// A negative lang asks for a match to localecode or, when it is null, the device
			// locale; no match falls back to index 0.
			if (lang < 0)
			{	
				if ((lang = findLocaleIndex(localecode)) == -1)
					lang = 0; // fall back to the first language
			}
				
			languageIndex = (byte)(lang & 0x7fff);
			
			// The resource name is string, a dot and the locale code, e.g. "/w" becomes
			// "/w.en-GB"; its first int gives the byte count of the data that follows.
			InputStream is; 
			is = Runtime.getRuntime().getClass().getResourceAsStream(string+"."+localeCodes[languageIndex]);
			
			DataInputStream dis = new DataInputStream(is);
			babbleData = new byte[dis.readInt()];

			int read, readTotal = 0;
			// read may return fewer bytes than asked, so reading repeats until the buffer is full.
			while(readTotal < babbleData.length)
			{
				read = dis.read(babbleData, readTotal, babbleData.length - readTotal);
				readTotal += read;
			}	
			dis.close();
		}
		catch (IOException ioe)
		{
			System.out.println("ERROR: Couldn't load babble file."+ioe);
		}
		
		
		// The stream is built even after an IOException, from whatever babbleData then holds.
		babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
	}
	
	static byte babbleData[] = null;
	static byte languageIndex = 0;
	protected static DataInputStream babbleStream = null;
	
	private static String readWord(int wordID)
	{
		try
		{
			int offset = wordID;
			// Entries are 4 bytes each; e.g. wordID 3 skips 12 bytes, reads the int at bytes 12 to
			// 15, skips that many bytes from byte 16 and 2 more, then reads the UTF text.
			babbleStream.reset();
			// skip to this word's entry in the offset table, then jump to its text
			for (int n = 0; n < offset << 2; n++) {
				babbleStream.skip(1);
			}
			babbleStream.skip(babbleStream.readInt());
			babbleStream.skip(2);
			String s = babbleStream.readUTF();
			
			return s;
		}
		catch(IOException ioe)
		{
			System.out.println("Couldn't find word " + wordID + " "+ioe);
			// A failed read returns null, which getWord caches like any other word.
			return null;
		}
	}
}
