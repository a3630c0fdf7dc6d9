import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build-time packer, run by Maven and kept out of the MIDlet jar: writes every file of a folder
 * into the packs /resource.1, /resource.2, ... that ResourceCache reads. A pack holds entries of
 * (UTF name, char offset, char length), the name *EOF*, then the data; offsets count from the
 * pack's start, so a pack stays under 64 KiB.
 * Usage: java tools/Pack.java <data folder> <output folder>
 */
public class Pack
{
	public static void main(String[] args) throws IOException
	{
		File[] files = new File(args[0]).listFiles();
		// listFiles has no set order; sorting keeps pack contents the same on every build.
		Arrays.sort(files);
		List<File> pack = new ArrayList<File>();
		int number = 1;
		for(File file : files)
		{
			pack.add(file);
			// A null target only measures the pack with the new file.
			int size = write(pack, null);
			// Past 65535 bytes the new file starts a fresh pack, unless it is alone, where
			// splitting cannot help.
			if(size > 0xffff && pack.size() > 1)
			{
				pack.remove(pack.size() - 1);
				write(pack, new File(args[1], "resource." + number++));
				pack.clear();
				pack.add(file);
				size = write(pack, null);
			}
			if(size > 0xffff)
				throw new IOException(file + " does not fit in a pack of 64 KiB");
		}
		// The last pack is written even if it holds only *EOF*, as for an empty folder.
		write(pack, new File(args[1], "resource." + number));
	}

	// Writes the pack when target is given; returns its size either way.
	private static int write(List<File> files, File target) throws IOException
	{
		DataOutputStream names = new DataOutputStream(new ByteArrayOutputStream());
		names.writeUTF("*EOF*");
		for(File file : files)
			names.writeUTF(file.getName());
		// Header size: all names plus *EOF* as UTF, and 4 bytes of offset and length per entry.
		// This makes offsets count from the pack's start.
		int offset = names.size() + 4 * files.size();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for(File file : files)
		{
			byte[] content = Files.readAllBytes(file.toPath());
			out.writeUTF(file.getName());
			// writeChar keeps only 16 bits, which is why main holds each pack to 0xffff bytes.
			out.writeChar(offset + data.size());
			out.writeChar(content.length);
			data.write(content);
		}
		out.writeUTF("*EOF*");
		data.writeTo(out);
		if(target != null)
		{
			target.getParentFile().mkdirs();
			FileOutputStream file = new FileOutputStream(target);
			bytes.writeTo(file);
			file.close();
		}
		return bytes.size();
	}
}
