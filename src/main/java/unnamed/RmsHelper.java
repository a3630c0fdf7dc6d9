package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Misc helper methods.
 */
public final class RmsHelper
{

	public static Random		random			= new Random();
	public static String[]		lines;
	
	

	/**
	 * Next random below bound.
	 * 
	 * @param bound Upper bound.
	 * @return Next random from 0 to bound exclusively.
	 */
	public static int randomBelow(int bound)
	{
		// bound must be positive, because % by 0 throws.
		int val = random.nextInt();
		if (val < 0)
			val = -val;
		return val % bound;
	}

	/**
	 * Next random up to bound inclusively.
	 * 
	 * @param bound Upper bound.
	 * @return Next random from 0 to bound inclusively.
	 */
	public static int randomUpTo(int bound)
	{
		int val = random.nextInt();
		if (val < 0)
			val = -1 * val;
		return val % (bound + 1);
	}

	/**
	 * Save String to record store.
	 * 
	 * @param fileName Record store name.
	 * @param content String to save.
	 */
	public static void saveString(String fileName, String content)
	{
		try
		{
			// All existing records are deleted first, so the store always holds just this one
			// record, which loadString reads back.
			RecordStore rs = RecordStore.openRecordStore(fileName, true);

			// Reset.
			for (
				RecordEnumeration e = rs.enumerateRecords(null, null, false);
				e.hasNextElement(); )
				rs.deleteRecord(e.nextRecordId());

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeUTF(content);

			byte[] b = bos.toByteArray();
			rs.addRecord(b, 0, b.length);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// Failures are only printed, and the caller is not told the save failed.
			e.printStackTrace();
		}
	}

	/**
	 * Load String from record store.
	 * 
	 * @param fileName Record store name.
	 * @return String that was saved there.
	 */
	public static String loadString(String fileName)
	{
		String ret = "";
		try
		{
			// A missing store throws here, so "" stands for missing, unreadable and genuinely
			// empty alike.
			RecordStore rs = RecordStore.openRecordStore(fileName, false);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			ByteArrayInputStream bis = new ByteArrayInputStream(e.nextRecord());
			DataInputStream dis = new DataInputStream(bis);
			ret = dis.readUTF();
			rs.closeRecordStore();
		}
		catch (Exception e)
		{}
		return ret;
	}
	

	

	
	/**
	 * Load lines from text resource to String[] lines.
	 */
	public static boolean loadLines(String resource)
	{
		lines = null;
		String linesData = null;
		
		// The bytes are decoded with the platform default encoding.
		linesData = new String(ResourceCache.getInstance().getResource(resource));

		TokenReader tr = new TokenReader(linesData, '\n');
		lines = new String[tr.remaining];
		for (int i = 0; i < lines.length; i++)
		{
			// this one keeps spaces intact
			lines[i] = tr.next();
			// Stripping "\r" lets CRLF files give the same lines as LF files.
			if (lines[i].endsWith("\r"))
				lines[i] = lines[i].substring(0, lines[i].length() - 1);
		}
		
		return true;
	}
	

	/**
	 * Split String by delimiter; empty parts become null.
	 */
	public static String[] split(String s, char delim)
	{
		Vector<String> list = new Vector<String>();
		int i = 0;
		int j = s.indexOf(delim);
		while (j >= 0)
		{
			String in = s.substring(i, j);
			// Empty parts become null, e.g. "a,,b" gives a, null, b, and "" gives one null.
			if (in.equals("")) in = null;
			list.addElement(in);
			i = j + 1;
			j = s.indexOf(delim, i);
		}
		String in = s.substring(i, s.length());
		if (in.equals("")) in = null;
		list.addElement(in);

		String[] ret = new String[list.size()];
		for (int a = 0; a < ret.length; a++)
			ret[a] = (String)list.elementAt(a);

		return ret;
	}

}
