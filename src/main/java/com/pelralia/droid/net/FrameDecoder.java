/*
 * Decodes one length-prefixed frame at a time into a single ByteBuffer, either by pulling bytes
 * from an InputStream (readFrame) or by copying a whole byte array (feed). A frame is a prefix
 * holding a length field at lengthFieldOffset, then a body of (field value + lengthAdjustment)
 * bytes, then a suffix. Both decode paths clear ready first and set it only after the frame is
 * fully stored and bodyLength and frameLength are set. copyPrefix and copyBody then copy parts of
 * that stored frame, so they must follow a decode that did not throw.
 */
package com.pelralia.droid.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameDecoder {
    
    /**
     * Stays false until a decode finishes; a decode that throws leaves it false, so copyPrefix and
     * copyBody refuse to read a half-filled buffer.
     */
    private boolean ready = false;
    
    private final int maxFrameLength;
    private final int lengthFieldOffset;
    private final int lengthFieldLength;
    private final int lengthAdjustment;
    /**
     * Index just past the length field; readFrame reads prefixLength minus this many bytes after
     * the field to finish the prefix.
     */
    private final int lengthFieldEnd;
    private final int prefixLength;
    private final int suffixLength;
    private final int checkFieldOffset;
    private final int checkFieldLength;
    private final ByteOrder byteOrder;

    /**
     * Set by the last decode; copyBody copies exactly this many bytes, starting at prefixLength.
     */
    private int bodyLength;
    /**
     * Always prefix + body + suffix, e.g. 4 + 10 + 2 = 16; feed uses it as the buffer limit.
     */
    private long frameLength;
    
    /** 
     * The buffer that holds current frame data.
     */
    private final ByteBuffer buffer;
    
    /**
     * Creates a new instance.
     * 
     */
    public FrameDecoder(
            ByteOrder byteOrder, int maxFrameLength,
            int lengthFieldOffset, int lengthFieldLength,
            int lengthAdjustment) {
        // The prefix ends right after the length field and there is no suffix or check field, e.g.
        // offset 2 and length 2 give a 4-byte prefix with the body directly after it.
        this(
                byteOrder,
                maxFrameLength,
                lengthFieldOffset,
                lengthFieldLength,
                lengthAdjustment,
                lengthFieldOffset + lengthFieldLength,
                0, 0, 0);
    }

    /**
     * Creates a new instance.
     *
     */
    public FrameDecoder(
            ByteOrder byteOrder, int maxFrameLength,
            int lengthFieldOffset, int lengthFieldLength,
            int lengthAdjustment, int prefixLength, 
            int suffixLength, int checkFieldOffset, int checkFieldLength) {
        if (byteOrder == null) {
            throw new NullPointerException("byteOrder");
        }

        if (maxFrameLength <= 0) {
            throw new IllegalArgumentException(
                    "maxFrameLength must be a positive integer: " +
                    maxFrameLength);
        }

        if (lengthFieldOffset < 0) {
            throw new IllegalArgumentException(
                    "lengthFieldOffset must be a non-negative integer: " +
                    lengthFieldOffset);
        }
        
        if (prefixLength < 0) {
            throw new IllegalArgumentException(
                    "prefixLength must be a non-negative integer: " +
                    prefixLength);
        }
        
        if (suffixLength < 0) {
            throw new IllegalArgumentException(
                    "suffixLength must be a non-negative integer: " +
                    suffixLength);
        }
        
        if (checkFieldOffset < 0) {
            throw new IllegalArgumentException(
                    "checkFieldOffset must be a non-negative integer: " +
                    checkFieldOffset);
        }
        
        if (checkFieldLength < 0) {
            throw new IllegalArgumentException(
                    "checkFieldLength must be a non-negative integer: " +
                    checkFieldLength);
        }
        
        // Written as a subtraction: offset 2, length 2 and prefix 4 give 2 > 2, which is false and
        // accepted; prefix 3 gives 2 > 1 and is rejected.
        if (lengthFieldOffset > prefixLength - lengthFieldLength) {
            throw new IllegalArgumentException(
                    "prefixLength (" + prefixLength + ") " +
                    "must be equal to or greater than " +
                    "lengthFieldOffset (" + lengthFieldOffset + ") + " +
                    "lengthFieldLength (" + lengthFieldLength + ").");
        }
        
        if (checkFieldOffset > suffixLength - checkFieldLength) {
            throw new IllegalArgumentException(
                    "suffixLength (" + suffixLength + ") " +
                    "must be equal to or greater than " +
                    "checkFieldOffset (" + checkFieldOffset + ") + " +
                    "checkFieldLength (" + checkFieldLength + ").");
        }
        
        // Guarantees that at least an empty body fits, so the body limit used by both decode paths
        // is never negative.
        if (maxFrameLength < prefixLength + suffixLength) {
            throw new IllegalArgumentException(
                    "maxFrameLength (" + maxFrameLength + ") " +
                    "must be equal to or greater than " +
                    "prefixLength (" + prefixLength + ") + suffixLength (" + suffixLength + ").");
        }

        this.byteOrder = byteOrder;
        this.maxFrameLength = maxFrameLength;
        this.lengthFieldOffset = lengthFieldOffset;
        this.lengthFieldLength = lengthFieldLength;
        this.lengthAdjustment = lengthAdjustment;
        lengthFieldEnd = lengthFieldOffset + lengthFieldLength;
        this.prefixLength = prefixLength;
        this.suffixLength = suffixLength;
        this.checkFieldOffset = checkFieldOffset;
        this.checkFieldLength = checkFieldLength;
        
        // The capacity equals maxFrameLength, so every accepted frame fits. The byte order set
        // here governs the multi-byte reads in readLengthField.
        buffer = ByteBuffer.allocate(this.maxFrameLength);
        buffer.order(this.byteOrder);
    }
    
    /**
     * Loops until len bytes have arrived, because a single read may return fewer. In strict mode
     * end of stream throws; a completed call returns len, and len 0 returns 0 without reading.
     */
    private int readFully(InputStream is, boolean strict, byte[] buffer, int offset, int len) throws IOException {
        int readLen = 0;
        while( readLen < len )  {
            int read = is.read(buffer, offset + readLen, len - readLen);
            if( read < 0 ) {
                if( strict ) throw new IOException("End of stream") ;
            } else {
                readLen += read ;
            }
        }
        return readLen ;
    }
    
    /**
     * Reads from the buffer's current position and advances it by lengthFieldLength. Sizes 1 to 4
     * are read as unsigned values. An unsupported size is rejected only here, at the first decode,
     * not in the constructor.
     */
    private long readLengthField(ByteBuffer buffer) {
        long frameLength;
        switch (lengthFieldLength) {
	        case 1:
	            frameLength = buffer.get() & 0xFF;
	            break;
	        case 2:
	            frameLength = buffer.getShort() & 0xFFFF;
	            break;
	        case 3:
	            // Big-endian puts the high byte first. Bytes 01 02 03 give 0x010203; little-endian
	            // bytes 03 02 01 give 0x0203 from the short plus 0x01 << 16, which is the same
	            // value.
	            if (byteOrder == ByteOrder.BIG_ENDIAN) {
	                frameLength = ((buffer.get() & 0xFF) << 16) | (buffer.getShort() & 0xFFFF);
	            } else {
	                frameLength = (buffer.getShort() & 0xFFFF) | ((buffer.get() & 0xFF) << 16);
	            }
	            break;
	        case 4:
	            // The long mask keeps the value unsigned: bytes FF FF FF FF give 4294967295, not
	            // -1, and the body-length check then rejects it.
	            frameLength = buffer.getInt() & 0xFFFFFFFFL;
	            break;
	        case 8:
	            // An 8-byte field can come out negative; the callers' length < 0 check rejects it.
	            frameLength = buffer.getLong();
	            break;
	        default:
	            throw new IllegalArgumentException(
	                    "unsupported lengthFieldLength: " + lengthFieldLength +
	                    " (expected: 1, 2, 3, 4, or 8)");
        }
        return frameLength;
    }
    
    /**
     * src is an absolute index in the frame buffer. Per ByteBuffer, get throws
     * BufferUnderflowException when src + len runs past the limit.
     */
    private void copyFromBuffer(byte[] dst, int oft, int src, int len) {
    	if( !ready ) throw new IllegalStateException("Decoder has not decoded successfully yet") ;
    	// Checks room in the destination: dst length 10, oft 4 and len 8 give 12 > 10, which
    	// throws.
    	if( len + oft > dst.length ) throw new IllegalArgumentException("There is no enough remaining capacity for requirement, require="+len) ;
    	buffer.rewind() ;
    	buffer.position(src) ;
    	buffer.get(dst, oft, len) ;
    }
    
    public int copyPrefix(byte[] target, int oft) {
    	// Copies only the bytes before the length field, not the whole prefix; with
    	// lengthFieldOffset 0 it copies nothing and returns 0.
    	int len = lengthFieldOffset ;
    	copyFromBuffer(target, oft, 0, len) ;
    	return len ;
    }
    
    public void readFrame(InputStream is) throws IOException {
    	readFrame(is, true) ;
    }
    
    /**
     * Read a frame from InputStream. It will block until a frame is read or an exception is thrown.
     * @param is the stream to read from
     * @param strict if true, throw an exception if stream is end, otherwise it will block until reading a frame successfully
     * @throws IOException
     */
    public synchronized void readFrame(InputStream is, boolean strict) throws IOException {
    	// Cleared before any read, so a stream failure part-way leaves the decoder not ready.
    	ready = false ;
    	buffer.clear() ;
    	// Scratch array reused for every segment: each read fills it from index 0 and is then
    	// appended to the buffer.
    	byte[] temp = new byte[maxFrameLength] ;
    	int once ;
    	// read bytes before length field
    	once = readFully(is, strict, temp, 0, lengthFieldOffset) ;
    	buffer.put(temp, 0, once) ;
    	
    	// read length field
    	once = readFully(is, strict, temp, 0, lengthFieldLength) ;
    	// The mark saves where the length field starts. reset returns there so readLengthField
    	// parses the bytes just put, and its read moves the position back to the field's end,
    	// where the next put appends.
    	buffer.mark() ;
        buffer.put(temp, 0, once);
        buffer.reset() ;
        long length = readLengthField(buffer) + lengthAdjustment ;
        // The body must fit beside the prefix and suffix: max 64, prefix 4 and suffix 2 allow a
        // body of 0 to 58 bytes.
        if( length < 0 || length > maxFrameLength - prefixLength - suffixLength ) {
        	throw new IOException("Invalid frame body length: " + length + ", maxLength=" + maxFrameLength) ;
        }
        // The cast cannot overflow because length is at most maxFrameLength, which is an int.
        bodyLength = (int)length ;
    	
        
        // read prefix left
        once = readFully(is, strict, temp, 0, prefixLength-lengthFieldEnd) ;
        buffer.put(temp, 0, once) ;
        
        // read body
        once = readFully(is, strict, temp, 0, bodyLength) ;
        buffer.put(temp, 0, once) ;
        
        // read suffix
        once = readFully(is, strict, temp, 0, suffixLength) ;
        buffer.put(temp, 0, once) ;
        
        // Sets the limit to the frame's length and the position to 0, so the copies cannot read
        // past the frame.
        buffer.flip() ;
        
        frameLength = prefixLength + bodyLength + suffixLength ;
        ready = true ;
    }
    
    public void feed(byte[] frame) {
    	feed(frame, 0, frame.length) ;
    }
    
    /**
     * Unlike readFrame, a bad length or a frame shorter than its length field implies throws
     * IllegalArgumentException. Bytes past the computed frame end fall outside the limit and are ignored.
     */
    public synchronized void feed(byte[] frame, int oft, int len) {
    	// Only the upper bound is checked here; the length check and the truncation check below
    	// cover the rest.
    	if( len > maxFrameLength ) throw new IllegalArgumentException("The frame is too long. frameLength="+len+", maxLength="+maxFrameLength) ;
    	ready = false ;
    	buffer.clear() ;
    	buffer.put(frame, oft, len) ;
    	// After clear the limit is the capacity, so rewinding and then seeking to
    	// lengthFieldOffset lets readLengthField read no matter how many bytes were put.
    	buffer.rewind() ;
    	buffer.position(lengthFieldOffset) ;
    	long length = readLengthField(buffer) + lengthAdjustment ;
    	if( length < 0 || length > maxFrameLength - prefixLength - suffixLength ) {
    		throw new IllegalArgumentException("Invalid frame body length: " + length + ", maxLength=" + maxFrameLength) ;
    	}
    	bodyLength = (int)length ;
    	frameLength = prefixLength + bodyLength + suffixLength ;
    	// Prefix 4, body 10 and suffix 2 need 16 bytes, so a 14-byte input throws here.
    	if( frameLength > len ) throw new IllegalArgumentException("The frame is truncated. frameLength="+frameLength+", length="+len) ;
    	buffer.limit((int)frameLength) ;
    	ready = true ;
    }
    
    
    public int copyBody(byte[] target, int oft) {
    	// The body starts after the whole prefix, not after the length field.
    	int src = prefixLength ;
    	int len = bodyLength ;
    	copyFromBuffer(target, oft, src, len);
    	return len ;
    }

}
