/*
 * Copies an input stream to an output stream in 1024-byte chunks until end of stream. Any
 * exception stops the copy without reaching the caller.
 */
package com.zalmevik.nextcharge;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {



	public static void CopyStream(InputStream is, OutputStream os)
	{
		{
			try {
				byte[] bytes = new byte[1024];
				for(;;)
				{
					// read returns how many bytes it got, up to 1024, and -1 only at end of
					// stream. Only that count is written, so a short last chunk adds no stale
					// bytes.
					int count=is.read(bytes, 0, 1024);
					if(count==-1) {
					break;
					}
					os.write(bytes, 0, count);
				}
			}
			catch(Exception ignored)
			{}
		}
	}
}
