/*
 * Builds a tree of chunks from a binary stream; each node keeps a four-byte type code in data, a
 * block id, a map of parsed header fields and its child nodes. The constructor fixes headerSize
 * from the type code, and setReader must be called before read, because read and its helpers
 * report byte counts and values through the reader's advance and notifyScene. read takes the block
 * id when it is still -1, sends the type code to one helper, then skips the trailing header words.
 * Integers are little-endian four-byte words, and the header helpers all share one lengthBuffer,
 * so a node is not meant to be read from two threads at once. PackReader.interruptFlag is sampled
 * when each method starts, and a nonzero value cuts reads and loops short.
 */
package com.ixnelix.tourweaver.display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tree node representing a single chunk inside a data stream.
 * Holds parsed header data for its block and a list of nested sub-chunks.
 */
public class ChunkNode {
	/**
	 * Every type code and attribute key is built once, when the class loads, by passing a literal
	 * through decodeString and then xorChars; the interned results are compared with new
	 * String(data) and used as keys in attributes.
	 */
	static String tagRoot = xorChars(decodeString(""));
	static String tagBlock = xorChars(decodeString(""));
	static String tagCount = xorChars(decodeString(""));
	static String tagHeaderBlock = xorChars(decodeString(""));
	static String tagSize = xorChars(decodeString(""));
    static String tagOffset = xorChars(decodeString(""));
	static String tagLength = xorChars(decodeString(""));
	static String tagStart = xorChars(decodeString(""));
	static String tagIndex = xorChars(decodeString(""));
	static String tagName = xorChars(decodeString(""));
	static String tagChildren = xorChars(decodeString(""));
	static String tagWidth = xorChars(decodeString(""));
    static String tagHeight = xorChars(decodeString(""));
    static String tagDepth = xorChars(decodeString(""));
	static String tagPosition = xorChars(decodeString(""));
	static String tagPage = xorChars(decodeString(""));
	/**
	 * tagX and tagY are taken as literals without the two decoding steps.
	 */
	static String tagX = "";
	static String tagY = "";
	static String tagZ = xorChars(decodeString(""));
	static String tagPitch = xorChars(decodeString(""));
	static String tagYaw = xorChars(decodeString(""));
	static String tagFlag = xorChars(decodeString(""));
	static String tagScene = xorChars(decodeString(""));
	static String tagRef = xorChars(decodeString(""));
	static String tagLink = xorChars(decodeString(""));
	static String tagKey = xorChars(decodeString(""));
	static String tagValueA = xorChars(decodeString(""));
	static String tagValueB = xorChars(decodeString(""));
    static String tagColor = xorChars(decodeString(""));
	static String tagSkip = xorChars(decodeString(""));
	static String tagTitle = xorChars(decodeString(""));
	static String tagUrl = xorChars(decodeString(""));
	static String tagPath = xorChars(decodeString(""));
	static String tagPayloadLength = xorChars(decodeString(""));
	static String tagPayload = xorChars(decodeString(""));
	static String tagEnd = xorChars(decodeString(""));
	
	/**
	 * -1 means the id has not been read yet; read takes it from the stream only in that case.
	 */
	int blockId = -1;
	/**
	 * Counts the trailing four-byte words that read skips after the type-specific fields; it stays
	 * 0 unless resolveHeaderSize matches the type code.
	 */
	int headerSize = 0;
	/**
	 * Holds the type code bytes, not a payload; they are compared as text through new
	 * String(data), which uses the platform default charset.
	 */
	byte[] data = null;
	Vector children = new Vector();
	Hashtable attributes = new Hashtable();
	ChunkNode parent = null;
	/**
	 * Scratch space for every four-byte read; after a short read its tail still holds bytes from
	 * the previous word.
	 */
	private byte[] lengthBuffer = new byte[4];
	PackReader reader;
	/**
	 * Index 0 is the message read throws when data is null; index 1 is the message readPayload
	 * prints when it has no target value.
	 */
	private static String[] errorMessages = {
	    xorChars(decodeString("")),
	    xorChars(decodeString(""))
	};
	
	
	/**
	 * Passes blockId -1, so read will take the id from the stream.
	 */
	public ChunkNode(byte[] typeCode) {
	    this(-1, typeCode);
	}

	/**
	 * Only the first four characters are used, each cut to its low eight bits; a shorter string
	 * throws StringIndexOutOfBoundsException.
	 */
	public ChunkNode(String typeStr) {
	    this(new byte[]{(byte) typeStr.charAt(0), (byte) typeStr.charAt(1),
	                    (byte) typeStr.charAt(2), (byte) typeStr.charAt(3)});
	}

	/**
	 * headerSize is resolved straight away, so data must not be null here or new String throws
	 * NullPointerException.
	 */
	public ChunkNode(int blockId, byte[] data) {
	    this.blockId = blockId;
	    this.data = data;
	    this.resolveHeaderSize();
	}

	/** Recursively clears references held by this node and its subtree. */
	public void release() {
		// Children are released depth first, before this node clears its own fields.
		Enumeration childEnum = this.children.elements();
		int skipNotify = PackReader.interruptFlag;

		while (childEnum.hasMoreElements()) {
			ChunkNode child = (ChunkNode) childEnum.nextElement();
			child.release();
			// With interruptFlag nonzero the method returns after the first child, leaving this
			// node's own references in place.
			if (skipNotify != 0)
				return;
		}

		this.parent = null;
		this.attributes = null;
		// attributes becomes null here, so getAttributes on a released node returns null.
		this.children.removeAllElements();
		this.data = null;
		this.reader = null;
	}

	/** Sets the number of trailing 4-byte words that follow this chunk's header. */
	private void resolveHeaderSize() {
	    String blockType = new String(this.data);
	    // The header block, children and scene types give 16 words and the page type gives 4; with
	    // interruptFlag nonzero only the page check runs.
	    int skipNotify = PackReader.interruptFlag;
	    if (skipNotify == 0) {
	        if (blockType.equals(tagHeaderBlock) || blockType.equals(tagChildren) || blockType.equals(tagScene)) {
	            this.headerSize = 16;
	            return;
	        }
	    }
	    if (blockType.equals(tagPage))
	        this.headerSize = 4;
	}



	public ChunkNode getParent() {
		return this.parent;
	}

	/** Appends a sub-chunk and wires its parent reference. */
	public synchronized void addChild(ChunkNode child) {
		this.children.addElement(child);
		// The parent link set here is what findAncestor walks; removeChild leaves the removed
		// child's parent field as it is.
		child.parent = this;
	}

	public Enumeration getChildren() {
		// The enumeration is live over the Vector, so adding or removing children while iterating
		// affects it.
		return this.children.elements();
	}

	public void removeChild(ChunkNode child) {
	    this.children.removeElement(child);
	}

	public Hashtable getAttributes() {
	    return this.attributes;
	}

	public static byte[] intToBytes(int value) {
		byte[] buf = new byte[4];
		// Least significant byte first: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
		buf[0] = (byte) (value & 255);
		buf[1] = (byte) (value >>> 8 & 255);
		buf[2] = (byte) (value >>> 16 & 255);
		buf[3] = (byte) (value >>> 24 & 255);
		return buf;
	}
	
	public static int bytesToInt(byte[] buf) {
	    // The masks stop the lower bytes from sign-extending, and only the top byte sets the sign:
	    // {0x04, 0x03, 0x02, 0x01} gives 0x01020304, and four 0xFF bytes give -1.
	    return (buf[0] & 0xFF) | ((buf[1] << 8) & 0xFF00) | ((buf[2] << 16) & 0xFF0000) | (buf[3] << 24);
	}

	/** Reads this chunk's block id and its type-specific header fields from the stream. */
	public void read(InputStream input) throws IOException {
		int skipNotify = PackReader.interruptFlag;
		if (skipNotify == 0 && this.data == null) {
		    throw new NullPointerException(errorMessages[0]);
		}
		// The id is taken only when at least one byte arrived, and advance(4) is reported only
		// then.
		if (this.blockId == -1 || skipNotify != 0) {
			int bytesRead = skipNotify == 0 ? readFully(input, this.lengthBuffer) : this.blockId;
			if (bytesRead != 0) {
			    this.blockId = bytesToInt(this.lengthBuffer);
			    this.reader.advance(4);
			}
		}
		
		String dataStr = new String(this.data);
		// firstIndex is 1 only for the header block type, and only while interruptFlag is nonzero
		// does it stay 1 to shorten the trailing loop.
		int firstIndex = dataStr.equals(tagHeaderBlock) ? 1 : 0;
		if (skipNotify == 0) {
			if (firstIndex != 0)
				this.readMetrics(input);
			else if (dataStr.equals(tagChildren))
				this.readSize(input);
			else if (dataStr.equals(tagPage))
				this.readRange(input);
			else if (dataStr.equals(tagScene))
				this.readIndex(input);
			else if (dataStr.equals(tagLink))
				this.readOffsets(input);
			else if (dataStr.equals(tagSkip))
				this.readPayload(input);
			// Reset so the loop below skips all headerSize words after a helper; a scene chunk,
			// for example, reads its one index word and then skips 16 more, 64 bytes in all.
			firstIndex = 0;
		}

		// Skipped words are discarded, but each one is still reported to the reader as four bytes.
		for (int i = firstIndex; i < this.headerSize; ++i) {
			readFully(input, this.lengthBuffer);
			this.reader.advance(4);
			if (skipNotify != 0)
				break;
		}
	}

	/** Returns the nearest chunk, starting with this one, whose type equals the given name. */
	public ChunkNode findAncestor(String typeName) {
		ChunkNode current = this;
		int skipNotify = PackReader.interruptFlag;

		// With no match the walk passes the root, reaches a null parent and throws
		// NullPointerException, as it also does on a node whose data was cleared by release.
		while (!new String(current.data).equals(typeName)) {
			current = current.parent;
			if (skipNotify != 0)
				break;
		}

		return current;
	}

	/** Reads the five header values of a header block and reports them to the reader. */
	private void readMetrics(InputStream input) throws IOException {
		int skipNotify = PackReader.interruptFlag;
		// The five words are stored in order under start, index, offset, length and size, each
		// only when its read returned at least one byte.
		int bytesRead = readFully(input, this.lengthBuffer);
		if (skipNotify != 0)
		    ;
		else {
		    if (bytesRead != 0)
		        this.attributes.put(tagStart, new Integer(bytesToInt(this.lengthBuffer)));
		    bytesRead = readFully(input, this.lengthBuffer);
		}
		if (skipNotify != 0)
		    ;
		else {
		    if (bytesRead != 0)
		        this.attributes.put(tagIndex, new Integer(bytesToInt(this.lengthBuffer)));
		    bytesRead = readFully(input, this.lengthBuffer);
		}
		if (skipNotify != 0)
		    ;
		else {
		    if (bytesRead != 0)
		        this.attributes.put(tagOffset, new Integer(bytesToInt(this.lengthBuffer)));
		    bytesRead = readFully(input, this.lengthBuffer);
		}
		if (skipNotify != 0)
			;
		else {
			if (bytesRead != 0)
				this.attributes.put(tagLength, new Integer(bytesToInt(this.lengthBuffer)));
			bytesRead = readFully(input, this.lengthBuffer);
		}

		if (skipNotify == 0 && bytesRead != 0)
		    this.attributes.put(tagSize, new Integer(bytesToInt(this.lengthBuffer)));

		// Unboxing throws NullPointerException if a short read left start, index, size or offset
		// unset; length is stored but not passed on.
		int metricStart = skipNotify == 0 ? (Integer) this.attributes.get(tagStart) : bytesRead;
		int metricIndex = (Integer) this.attributes.get(tagIndex);
		int metricSize = (Integer) this.attributes.get(tagSize);
		int metricOffset = (Integer) this.attributes.get(tagOffset);
		this.reader.notifyScene(null, PackReader.nibble0Mask | PackReader.headerMask, 0, 0, 0, 0, 0, metricStart, metricIndex, metricSize, metricOffset);
		// Five words, 20 bytes.
		this.reader.advance(20);
	}

	/** Reads up to three size values and reports them to the reader. */
	private void readSize(InputStream input) throws IOException {
		int skipNotify = PackReader.interruptFlag;
		int x = 0;
		int texWidth = 0;
		int texHeight = 0;
		// The three words go under width, depth and position, and are passed to notifyScene in
		// that order; a value that was not read is passed as 0.
		int bytesRead = readFully(input, this.lengthBuffer);
		if (skipNotify != 0)
		    ;
		else {
			if (bytesRead != 0) {
				x = new Integer(bytesToInt(this.lengthBuffer));
				this.attributes.put(tagWidth, new Integer(x));
			}
			bytesRead = readFully(input, this.lengthBuffer);
		}

		if (skipNotify == 0) {
			if (bytesRead != 0) {
				texWidth = new Integer(bytesToInt(this.lengthBuffer));
				this.attributes.put(tagDepth, new Integer(texWidth));
			}
			bytesRead = readFully(input, this.lengthBuffer);
		}

		if (skipNotify != 0 || bytesRead != 0) {
			texHeight = skipNotify == 0 ? new Integer(bytesToInt(this.lengthBuffer)) : bytesRead;
			this.attributes.put(tagPosition, new Integer(texHeight));
		}
		this.reader.notifyScene(null, PackReader.sizeMask, 0, 0, x, texWidth, texHeight, 0, 0, 0, 0);
		// Three words, 12 bytes.
		this.reader.advance(12);
	}

	/**
	 * Reads five words under tagX, tagY, tagZ, tagPitch and tagYaw without calling notifyScene;
	 * readPayload later reads tagX, tagY and tagYaw back from page nodes, and the reader is told
	 * 20 bytes.
	 */
	private void readRange(InputStream input) throws IOException {
		int skipNotify = PackReader.interruptFlag;
		int bytesRead = readFully(input, this.lengthBuffer);
		if (skipNotify != 0)
			;
		else {
			if (bytesRead != 0)
				this.attributes.put(tagX, new Integer(bytesToInt(this.lengthBuffer)));
			bytesRead = readFully(input, this.lengthBuffer);
		}
		if (skipNotify != 0)
			;
		else {
			if (bytesRead != 0)
				this.attributes.put(tagY, new Integer(bytesToInt(this.lengthBuffer)));
			bytesRead = readFully(input, this.lengthBuffer);
		}
		if (skipNotify != 0)
			;
		else {
			if (bytesRead != 0)
				this.attributes.put(tagZ, new Integer(bytesToInt(this.lengthBuffer)));
			bytesRead = readFully(input, this.lengthBuffer);
		}
		if (skipNotify != 0)
			;
		else {
			if (bytesRead != 0) 
				this.attributes.put(tagPitch, new Integer(bytesToInt(this.lengthBuffer)));
			if (skipNotify != 0)
				;
			else
				bytesRead = readFully(input, this.lengthBuffer);
		}

		if (bytesRead != 0) {
			this.attributes.put(tagYaw, new Integer(bytesToInt(this.lengthBuffer)));
		}
		this.reader.advance(20);
	}

	private void readIndex(InputStream input) throws IOException {
		int skipNotify = PackReader.interruptFlag;

		int bytesRead;
		if (skipNotify == 0) {
			bytesRead = readFully(input, this.lengthBuffer);
			if (bytesRead != 0)
				this.attributes.put(tagRef, new Integer(bytesToInt(this.lengthBuffer)));
		}

		// Four bytes are reported even when interruptFlag skipped the read.
		this.reader.advance(4);
	}

	/**
	 * Reads three words under tagKey, tagValueA and tagValueB and reports 12 bytes.
	 */
	private void readOffsets(InputStream input) throws IOException {
		int skipNotify = PackReader.interruptFlag;
		int bytesRead = readFully(input, this.lengthBuffer);
		if (skipNotify != 0)
			;
		else {
			if (bytesRead != 0)
				this.attributes.put(tagKey, new Integer(bytesToInt(this.lengthBuffer)));
			bytesRead = readFully(input, this.lengthBuffer);
		}
		if (skipNotify == 0 && bytesRead != 0)
			this.attributes.put(tagValueA, new Integer(bytesToInt(this.lengthBuffer)));
		if (skipNotify != 0 || skipNotify != 0)
			;
		else
			bytesRead = readFully(input, this.lengthBuffer);
		// bytesRead here is the count from the third read.
		if (bytesRead != 0)
			this.attributes.put(tagValueB, new Integer(bytesToInt(this.lengthBuffer)));
		this.reader.advance(12);
	}

	private void readPayload(InputStream input) throws IOException {
		int targetYaw = -1;
		int skipNotify = PackReader.interruptFlag;
		int skipX = 0;
		int skipY = 0;
		// the leading field is read but not used
		readFully(input, this.lengthBuffer);
		// Layout: an unused word, skipX, skipY, the target value, the payload length and four
		// ignored words, which makes nine words or 36 bytes before the payload, matching
		// advance(36 + length).
		int headerRead = readFully(input, this.lengthBuffer);
		if (skipNotify == 0) {
			if (headerRead != 0)
				skipX = bytesToInt(this.lengthBuffer);
			headerRead = readFully(input, this.lengthBuffer);
		}
		if (skipNotify != 0)
		    ;
		else {
		    if (headerRead != 0)
		        skipY = bytesToInt(this.lengthBuffer);
		    headerRead = readFully(input, this.lengthBuffer);
		}
		if (skipNotify == 0) {
			if (headerRead != 0)
				targetYaw = bytesToInt(this.lengthBuffer);
			headerRead = readFully(input, this.lengthBuffer);
		}
		if (skipNotify == 0 && headerRead != 0)
			this.attributes.put(tagPayloadLength, new Integer(bytesToInt(this.lengthBuffer)));

		int lengthIndex;
		for (lengthIndex = 0; lengthIndex < 4; ++lengthIndex) {
			readFully(input, this.lengthBuffer);
			if (skipNotify != 0)
				break;
		}

		// Unboxing throws NullPointerException if the length word was not read.
		int payloadLength = (Integer) this.attributes.get(tagPayloadLength);
		// readBytes can return fewer bytes than declared, so advance counts the bytes that
		// actually arrived; an empty payload is not stored.
		byte[] payloadData = readBytes(input, payloadLength);
		int dataRead = payloadData.length;
		int cursorX = -1;
		int cursorY = -1;
		if (skipNotify == 0) {
			if (dataRead != 0)
				this.attributes.put(tagPayload, payloadData);
			this.reader.advance(36 + payloadData.length);
		}

		int pageIdx = 1;

		// look up the page whose yaw value matches the one read above
		while (true) {
			// Scans pages 1 to getPageCount, keyed by tagPage plus the index, and takes tagX and
			// tagY from the first page whose tagYaw equals targetYaw; a page without tagYaw throws
			// on unboxing.
			if (pageIdx <= reader.getPageCount()) {
				ChunkNode page = (ChunkNode) reader.pages.get(tagPage + new Integer(pageIdx).toString());
				int pageYaw = (Integer) page.getAttributes().get(tagYaw);
				if (skipNotify != 0)
					break;
				if (pageYaw == targetYaw) {
					cursorX = (Integer) page.getAttributes().get(tagX);
					cursorY = (Integer) page.getAttributes().get(tagY);
					break;
				}
				++pageIdx;
				if (skipNotify == 0)
					continue;
			}

			break;

		}

		// targetYaw is -1 when its word was not read or when the stored value is -1 itself; the
		// message is printed and nothing is notified, though advance has already run.
		if (targetYaw == -1) {
			System.out.println(errorMessages[1]);
			return;
		}

		// imageMask is sent only when cursorX and cursorY are both -1, as happens when no page
		// matched; for example, no match passes -1, -1 with imageMask, and any matched page with
		// cursorX set sends tileMask.
		if (cursorX != -1)
			this.reader.notifyScene(payloadData, PackReader.tileMask, cursorX, cursorY, 0, 0, 0, skipX, skipY, 0, 0);
		else if (cursorY == -1)
			this.reader.notifyScene(payloadData, PackReader.imageMask, cursorX, cursorY, 0, 0, 0, skipX, skipY, 0, 0);
		else
			this.reader.notifyScene(payloadData, PackReader.tileMask, cursorX, cursorY, 0, 0, 0, skipX, skipY, 0, 0);
	}

	/**
	 * static synchronized, so every call from every node is serialized on the class lock.
	 */
	public static synchronized int readFully(InputStream input, byte[] buffer)
			throws IOException {
		int filled = 0;
		int skipNotify = PackReader.interruptFlag;

		// Returns the number of bytes filled, from 0 to buffer.length; it is 0 at once-ended input
		// and also when interruptFlag is nonzero, because the loop is then never entered.
		while (input != null && buffer != null && skipNotify == 0 && filled < buffer.length) {
			int readCount = input.read(buffer, filled, buffer.length - filled);

			// A count of -1 ends the loop; a count of 0 makes it try again.
			if (!(skipNotify == 0 && readCount == -1)) {
				filled += readCount;
				if (skipNotify != 0)
					return filled;
			} else if (skipNotify == 0)
				break;
		}

		return filled;
	}

	/**
	 * Must be called before read, since every read path calls reader.advance.
	 */
	public void setReader(PackReader reader) {
		this.reader = reader;
	}

	/** Reads up to length bytes, growing the result only as data actually arrives. */
	private static byte[] readBytes(InputStream input, int length) throws IOException {
		if (length < 0)
			throw new IOException();
		// Capping the buffer at 8192 keeps a large declared length from allocating up front; a
		// length of 20000 is read in pieces of at most 8192 bytes. Length 0 yields an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[Math.min(length, 8192)];
		int remaining = length;
		// interruptFlag is checked on each pass, so the result can be short at end of stream or
		// after an interrupt.
		while (input != null && PackReader.interruptFlag == 0 && remaining > 0) {
			int readCount = input.read(chunk, 0, Math.min(chunk.length, remaining));
			if (readCount == -1)
				break;
			out.write(chunk, 0, readCount);
			remaining -= readCount;
		}
		return out.toByteArray();
	}

	/** First decoding step: a single-character string has its character masked. */
	private static char[] decodeString(String s) {
       char[] chars = s.toCharArray();
       int length;
       do {
           // Empty arrays and arrays of two or more characters come back unchanged; only one
           // character exits the loop.
           length = chars.length;
           if (length >= 2 || length == 0)
               return chars;
       } while (length == 0);
       chars[0] ^= 0x6e;
       return chars;
   }

   /** Second decoding step: XORs each character with a five-value rotating key. */
   private static String xorChars(char[] chars) {
       int length = chars.length;
       int i = 0;
       while (i < length) {
           int key;
           // The key cycles by position, so index 7 uses case 2, 95.
           switch (i % 5) {
               case 0:
                   key = 94;
                   break;
               case 1:
                   key = 1;
                   break;
               case 2:
                   key = 95;
                   break;
               case 3:
                   key = 99;
                   break;
               default:
                   key = 110;
                   break;
           }
           chars[i] = (char) (chars[i] ^ key);
           i++;
       }
       // Interning lets equal decoded strings share one instance.
       return new String(chars).intern();
   }
}
