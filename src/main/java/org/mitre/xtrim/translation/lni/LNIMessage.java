/*
 * Builds and parses a little-endian binary frame: a 4-byte total length that counts itself, a
 * 4-byte message type, a header item, a 4-byte item count and then the items. Headers and items
 * are kept in memory with their 4-byte length prefix attached, so getBytes can copy arrays
 * straight out and read can store what it reads unchanged. getBytes writes a zero placeholder for
 * the length and patches it once the size is known, while read stops on the declared length or
 * item count. The logger is static and shared by all instances.
 */
package org.mitre.xtrim.translation.lni;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LNIMessage implements Cloneable
{
	//LNI constants
		public static final int UNSET=-1;
		public static final int SEND_CLOSE=1;
		public static final int REQ_CLOSE=2;
		public static final int REQ_ALIVE=4;
		public static final int SEND_ALIVE=5;

			/**
			 * Types above REQ_TRANS are offsets from it, e.g. SEND_TRANS is 16+4=20 and
			 * SEND_STARTTRAN is 16+20=36.
			 */
			public static final int REQ_TRANS=16;
			public static final int REQ_STOPTRAN= 18;
			public static final int SEND_TRANS=REQ_TRANS+4;
			public static final int SEND_ENDTRANS=REQ_TRANS+5;
			public static final int REQ_WORD=REQ_TRANS+6;
			public static final int SEND_WORD=REQ_TRANS+13;
			public static final int SEND_LOGON=REQ_TRANS+14;
			public static final int SEND_ACKNOWLEDGE_AC=REQ_TRANS+15;
			public static final int SEND_ACKNOWLEDGE_CA=REQ_TRANS+16;
			public static final int SEND_ALLOWCONNECT=REQ_TRANS+17;
			public static final int SEND_CLIENT_INFO=REQ_TRANS+18;
			public static final int SEND_DICTINFO=REQ_TRANS+19;
			public static final int SEND_STARTTRAN=REQ_TRANS+20;
			public static final int REQ_SVRINFO=37;
			public static final int SEND_SVRINFO=REQ_SVRINFO+1;

	public static final String UTF8="UTF-8";
	public static final String UTF16="UTF-16";
	public static final String EUCKR="";

	int mType=UNSET;
	/**
	 * Null until set or read; when present it holds the length prefix followed by the payload.
	 */
	byte[] header=null;
	/**
	 * Holds length-prefixed byte arrays, or Strings that getBytes prefixes while writing.
	 */
	Vector items=new Vector();

	private static Logger logger=null;

	public LNIMessage(int messageType)
	{
		mType=messageType;
	}

	public static void setLogger(Logger l)
	{
		logger=l;
	}

	public static Logger getLogger()
	{
		return logger;
	}

	private void debug(String line)
	{
		if(logger!=null)
			logger.log(Level.FINEST,line);
	}

	/**
	 * Uses the platform default charset, unlike add(String), which uses UTF-8.
	 */
	private void writeStringLittle(OutputStream os, String s) throws IOException
	{
		byte[] bytes=s.getBytes();
		os.write(swapInt(bytes.length));
		os.write(bytes);
	}

	public void writeMessage(OutputStream os) throws IOException
	{
		byte[] b = getBytes();
		os.write(b);
		os.flush();
		debug("client->server: "+getMessageType());
	}

	/**
	 * Letters and digits print as characters, other bytes as signed decimals, each followed by a
	 * comma: bytes 72,10 give {H,10,}.
	 */
	protected String bytesToLiteral(byte[] b)
	{
		StringBuffer sBuf=new StringBuffer("{");
		for(int i=0;i<b.length;i++)
		{
			if(Character.isLetterOrDigit((char) b[i]))
			{
				sBuf.append((char) b[i]);
			}
			else
			{
				sBuf.append(b[i]);
			}
			sBuf.append(",");
		}
		sBuf.append("}");
		return sBuf.toString();
	}

	public byte[] getBytes() throws IOException
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();

		byte[] data=new byte[4];
		baos.write(data); // write filler for message size
		baos.write(getMessageTypeLittle());
		// With no header, four zero bytes stand in, which read takes as a zero-length header item.
		if(header!=null)
			baos.write(header);
		else
			baos.write(data); // write filler for non-existent header
			
		baos.write(swapInt(items.size()));

		// Iterates a shallow copy so an add during serialization can't trip the Vector's fail-fast
		// iterator.
		Iterator i=((Vector) items.clone()).iterator();
		while(i.hasNext())
		{
			Object next=i.next();
			if(next instanceof String)
				writeStringLittle(baos, (String) next);
			else
				baos.write((byte[]) next);
		}

		// now fill in the message size
		data=baos.toByteArray();
		byte[] dlen=swapInt(data.length);
		// The length covers the whole frame including its own field; a message with no header and
		// no items is 16 bytes.
		System.arraycopy(dlen,0,data,0,4);
		return data;
	}

	public void read(InputStream is) throws IOException
	{
		read(is,-1L);
	}

	/**
	 * A timeout, if given, applies only to waiting for the length field; later reads block. Type
	 * and header are replaced, but items are appended to any already present.
	 */
	public void read(InputStream is, long ms) throws IOException,InterruptedIOException
	{
		DataInputStream dis=new DataInputStream(is);

		int count=0;
		int mSize=0;
		if(ms==-1L)
			mSize=readIntLittle(dis);
		else
			mSize=readIntLittle(dis,ms);
		count+=4;

		mType=readIntLittle(dis);
		count+=4;
		header=readItemBytes(dis);
		count+=header.length;
		int listCount=readIntLittle(dis);
		count+=4;

		int read=0;
		// count tracks bytes consumed, so a short declared length stops the loop early even if
		// listCount promises more items.
		while(read<listCount && count<mSize)
		{
			byte[] listItem=readItemBytes(dis);
			read++;
			count+=listItem.length;
			add(listItem,true);
		}
	}

	public byte[] readItemBytes(DataInputStream dis) throws IOException
	{
		int size=readIntLittle(dis);
		// The upper bound keeps size+4 from overflowing int.
		if(size<0 || size>Integer.MAX_VALUE-4)
			throw new IOException("invalid item size: "+size);
		byte[] b=new byte[size+4];
		System.arraycopy(swapInt(size),0,b,0,4);
		dis.readFully(b,4,size);
		return b;
	}

	public String readStringLittle(DataInputStream dis) throws IOException
	{
		int size=readIntLittle(dis);
		if(size<0)
			throw new IOException("invalid string size: "+size);
		byte[] b=new byte[size];
		dis.readFully(b);
		return new String(b);
	}

	public int readIntLittle(DataInputStream dis) throws IOException
	{
		return readIntLittle(dis,-1L);
	}

	/**
	 * With ms>0, polls available() in a busy loop until four bytes are buffered and throws
	 * InterruptedIOException once more than ms milliseconds pass; otherwise it just blocks in
	 * readFully.
	 */
	public int readIntLittle(DataInputStream dis, long ms) throws IOException,InterruptedIOException
	{
		byte[] b=new byte[4];

		int avail=0;
		if(ms>0)
		{
			long started=System.currentTimeMillis();
			while(avail<b.length)
			{
				avail=dis.available();
				if(avail<b.length)
				{
					if(System.currentTimeMillis()-started>ms)
						break;
				}
			}
			if(avail<b.length)
				throw new InterruptedIOException("out of time");
		}

		dis.readFully(b,0,4);
		// Only the lower bytes are masked; the top byte keeps its sign, so FF FF FF FF decodes to
		// -1 and 10 00 00 00 to 16.
		return ((b[3]<<24) | ((b[2]&0xff)<<16) | ((b[1]&0xff)<<8) | (b[0]&0xff));
	}

	public void add(String s)
	{
		byte[] b2=s.getBytes(StandardCharsets.UTF_8); // getItems reads UTF-8 by default
		byte[] b=new byte[b2.length+4];
		System.arraycopy(swapInt(b2.length),0,b,0,4);
		System.arraycopy(b2,0,b,4,b2.length);
		items.add(b);
	}

	public String[] getItems() throws UnsupportedEncodingException
	{
		return getItems(UTF8);
	}

	/**
	 * A 4-byte item is a zero-length string and becomes ""; longer items skip the prefix and
	 * decode the rest with the given encoding.
	 */
	public String[] getItems(String encoding) throws UnsupportedEncodingException
	{
		Vector v=(Vector) items.clone();
		Iterator i=items.iterator();
		String[] r=new String[v.size()];
		int j=-1;
		while(i.hasNext())
		{
			j++;
			Object o=i.next();
			byte[] b=null;
			if(o instanceof byte[])
			{
				b=(byte[]) o;
				if(b.length==4)
					r[j]="";
				else
					r[j]=new String(b,4,b.length-4,encoding);
			}
			else if(o instanceof String)
			{
				r[j]=(String) o;
			}
			else
			{
				r[j]="UNEXPECTED TYPE! ERROR! ERROR!";
			}
		}
		return r;
	}

	/**
	 * With hasHeader true the array must already start with its length and is stored as given, not
	 * copied.
	 */
	public void add(byte[] b,boolean hasHeader)
	{
		if(hasHeader)
		{
			items.add(b);
		}
		else
		{
			byte[] b2=new byte[b.length+4];
			System.arraycopy(swapInt(b.length),0,b2,0,4);
			System.arraycopy(b,0,b2,4,b.length);
			items.add(b2);
		}
	}

	protected void setItems(Vector v)
	{
		items=v;
	}

	public int getMessageType()
	{
		return mType;
	}

	public byte[] getMessageTypeLittle()
	{
		return swapInt(getMessageType());
	}

	public String toString()
	{
		try
		{
			return bytesToLiteral(getBytes());
		}
		catch(IOException ioe)
		{
			return "Error turning LNIMessage into a string";
		}
	}

	/**
	 * Least significant byte first: 0x01020304 becomes {4,3,2,1}.
	 */
	public byte[] swapInt(int i)
	{
		byte[] b=new byte[4];
		b[0]=(byte) i;
		b[1]=(byte) (i>>8);
		b[2]=(byte) (i>>16);
		b[3]=(byte) (i>>24);
		return b;
	}

	public String getHeader() throws UnsupportedEncodingException
	{
		return getHeader(UTF8);
	}

	public String getHeader(String encoding) throws UnsupportedEncodingException
	{
		// Five or more bytes means at least one payload byte after the prefix; a null, prefix-only
		// or shorter header gives "".
		if(header!=null && header.length>=5)
			return new String(header,4,header.length-4,encoding);
		return "";
	}

	public byte[] getHeaderRaw()
	{
		return header;
	}

	public void setHeader(String header)
	{
		byte[] bytes=header.getBytes(StandardCharsets.UTF_8); // getHeader reads UTF-8 by default
		int slen=bytes.length;
		byte[] b=new byte[slen+4];
		System.arraycopy(swapInt(slen),0,b,0,4);
		System.arraycopy(bytes,0,b,4,slen);
		this.header=b;
	}

	public void setHeader(byte[] data,boolean hasHeader)
	{
		if(hasHeader)
		{
			header=data;
		}
		else
		{
			byte[] b2=new byte[data.length+4];
			System.arraycopy(swapInt(data.length),0,b2,0,4);
			System.arraycopy(data,0,b2,4,data.length);
			header=b2;
		}
	}

	/**
	 * The clone shares the header array and the item arrays; only the Vector holding the items is
	 * new, so adding to one message leaves the other unchanged.
	 */
	public Object clone()
	{
		LNIMessage clone=new LNIMessage(mType);
		clone.setHeader(getHeaderRaw(),true);
		Vector v=(Vector) items.clone();
		clone.setItems(v);
		return clone;
	}

	public int getMType(){ return mType; }
	public void setMType(int mType){ this.mType=mType; }
}
