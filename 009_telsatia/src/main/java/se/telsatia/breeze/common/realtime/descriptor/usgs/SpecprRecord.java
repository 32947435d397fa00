package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SpecprRecord {
	
	/**
	 * Every record occupies exactly 1536 bytes: a 4-byte header plus a 1532-byte body. Record n
	 * starts at byte n * 1536.
	 */
	public static final int lengthOfRecord = 1536;
	/**
	 * Values at or below this are treated as bad data.
	 */
	private static final double BAD_DATA_VALUE = -1.23e32;

	public int type;

	public final int number;
	public final byte[] header;
	
	// header fields
	public String title;
	public String username;
	public long iscta, isctb, jdatea, jdateb, istb, isra, isdec, itchan, irmas, revs;
	public long iband, iband2, irwav, irespt, irecno, itpntr;
	public String ihist;
	public String mhist;
	public long nruns, siangl, seangl, sphase, iwtrns, itimch;
	public float xnrm, scatin, timint, tempd;
	
	// data
	public double[] data;
	public String tdata;

	// text record
	public long itxtpt,itxtch;
	public Object itext;
	
	public SpecprRecord(ByteBuffer buf, int recordToRead) throws IOException {
		number = recordToRead;
		
		// read record header
		buf.position(lengthOfRecord * recordToRead);
		header = new byte[4];
		buf.get(header);
		
		// how to read, given by the two lowest bits of the last header byte
		int firstFlag = header[3] & 0x01;
		// Bits 0 and 1 of the fourth header byte select the layout. Each branch's fields add up to
		// 1532 bytes, for example 1532 = 383 * 4 for type 2. Any new field must keep that total.
		int secondFlag = (header[3] >> 1) & 0x01;
		
		if (firstFlag == 0 && secondFlag == 0) {
			type = 1;
			title = readString(buf, 40);
			username = readString(buf, 8);
			iscta = readInt(buf); isctb=readInt(buf); jdatea=readInt(buf); jdateb=readInt(buf); 
			istb = readInt(buf); isra=readInt(buf); isdec=readInt(buf); itchan=readInt(buf);
			irmas = readInt(buf); revs=readInt(buf); 
			iband = readInt(buf); iband2=readInt(buf); irwav=readInt(buf); irespt=readInt(buf);
			irecno = readInt(buf); itpntr = readInt(buf); 
			ihist = readString(buf, 60);
			mhist = readString(buf, 296);
			nruns = readInt(buf); siangl=readInt(buf); seangl=readInt(buf); sphase=readInt(buf);
			iwtrns = readInt(buf); itimch=readInt(buf);
			xnrm = readFloat(buf); scatin=readFloat(buf); timint = readFloat(buf); tempd=readFloat(buf);
			// A type 1 record holds at most 256 channels. Longer spectra continue in the following
			// records.
			data = new double[256]; for (int i = 0; i < data.length; i++) data[i] = readFloat(buf);
	    } else if (firstFlag == 1 && secondFlag == 0) {
	    	type = 2;
	    	// A continuation record carries 383 floats, so a spectrum of 300 channels needs the
	    	// header record plus one continuation.
	    	data = new double[383]; for (int i = 0; i < data.length; i++) data[i] = readFloat(buf);
	    } else if (firstFlag == 0 && secondFlag == 1) {
	    	type = 3;
	    	title = readString(buf, 40);
			username = readString(buf, 8);
			itxtpt = readInt(buf); itxtch=readInt(buf);
			itext = readString(buf, 1476);
	    } else if (firstFlag == 1 && secondFlag == 1) {
	    	type = 0;
	    	tdata = readString(buf, 1532);
	    }
	}

	private long readInt(ByteBuffer buf) throws IOException {
		// The byte order is set to big-endian on every read because the buffer is shared with
		// writers and other callers.
		return buf.order(ByteOrder.BIG_ENDIAN).getInt();
	}
	
	private float readFloat(ByteBuffer buf) throws IOException {
		return buf.order(ByteOrder.BIG_ENDIAN).getFloat();
	}
	
	private String readString(ByteBuffer buf, int length) throws IOException {
		byte[] temp = new byte[length];
		buf.get(temp);
		return new String(temp, StandardCharsets.UTF_8);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Record:\t"+number+"\n");
		sb.append("Title:\t"+title+"\n");
		sb.append("User:\t"+username+"\n");
		sb.append("Text:\t"+itext+"\n");
		return sb.toString();
	}
	
	public static double[] readData(ByteBuffer buffer, SpecprRecord r) throws IOException {
		// how many values to read
		int values = (int) r.itchan;
		
		// create vector of correct size
		double[] d = new double[values];
		
		// read as many values as possible from datafield
		int valuesLeft = values;
		int i = 0;
		int block = r.data.length;
		// Blocks follow the layout of consecutive records: first up to 256 values, then up to 383
		// per record. Each following record must be a continuation record, or its data will be
		// null and the read will fail.
		while (valuesLeft > 0) {
			// read next block
			read(r.data, d, Math.min(valuesLeft, block), i);
			
			// what remains?
			valuesLeft = valuesLeft - block;
			
			// read next record if needed
			if (valuesLeft > 0) {
				// read next record
				r = new SpecprRecord(buffer, r.number + 1);
				
				// change block size
				i = i + block;
				// If itchan is zero or negative, the loop never runs and an empty array is
				// returned.
				block = r.data.length;
			}
		}
		
		return d;
	}
	
	// read from spectral vector into vector
	private static void read(double[] s, double[] r, int block, int pos) {
		// go through vector and write to r
		for (int n = 0; n < block; n++) {
			// this is how bad values are indicated in specpr file format
			if (s[n] > BAD_DATA_VALUE) {
				// Bad values are left as 0.0 in the output rather than being copied through.
				r[pos + n] = s[n];
			}
		}
	}
	
	// write to specpr record
	public static List<SpecprRecord> writeData(ByteBuffer buf, int recordToStart, double[] d, int values) throws IOException {
		
		// Existing records are read first so that their headers and type determine the block
		// sizes. The buffer must therefore already contain valid records starting at
		// recordToStart.
		List<SpecprRecord> records = new ArrayList<>();
		int valuesLeft = values;
		int i = 0;
		int currentRecord = recordToStart;
		while (valuesLeft > 0) {
			
			// read next record
			SpecprRecord record = new SpecprRecord(buf, currentRecord);
			// Records are parsed and then rewritten in place, so header fields other than data
			// keep their previous contents.
			records.add(record);
			
			// an estimation of block size
			int block = record.data.length;
			
			// set block to remaining number of values
			block = Math.min(valuesLeft, block);
			
			// write next block
			write(d, record.data, block, i);
			
			// write record to file
			SpecprRecordWriter.write(record, buf);
			
			// what remains?
			valuesLeft -= block;
			
			// change position for next block
			i += block;
			
			// go to next record
			currentRecord++;
		}
		
		return records;
	}

	// write to record vector
	private static void write(double[] d, double[] s, int block, int pos) {
		// go through vector and write to s
		for (int n = 0; n < block; n++) {
			// this is how bad values are indicated in specpr file format
			if (d[pos + n] > BAD_DATA_VALUE) {
				// write value
				s[n] = d[pos + n];
			} else {
				// write bad value
				s[n] = BAD_DATA_VALUE;
			}
		}
	}
	
	// record writer
	public static class SpecprRecordWriter {

		public static void write(SpecprRecord r, ByteBuffer buf) throws IOException {
			// go to correct position
			buf.position(lengthOfRecord * r.number);
			
			// write record header
			buf.put(r.header);
		
			// how to write
			switch (r.type) {
				case 1:
					writeString(buf, r.title, 40);
					writeString(buf, r.username, 8);
					writeInt(buf, r.iscta); writeInt(buf, r.isctb); writeInt(buf, r.jdatea); writeInt(buf, r.jdateb); 
					writeInt(buf, r.istb); writeInt(buf, r.isra); writeInt(buf, r.isdec); writeInt(buf, r.itchan);
					writeInt(buf, r.irmas); writeInt(buf, r.revs);
					writeInt(buf, r.iband); writeInt(buf, r.iband2); writeInt(buf, r.irwav); writeInt(buf, r.irespt);
					writeInt(buf, r.irecno); writeInt(buf, r.itpntr); 
					writeString(buf, r.ihist, 60);
					writeString(buf, r.mhist, 296);
					writeInt(buf, r.nruns); writeInt(buf, r.siangl); writeInt(buf, r.seangl); writeInt(buf, r.sphase);
					writeInt(buf, r.iwtrns); writeInt(buf, r.itimch);
					writeFloat(buf, r.xnrm); writeFloat(buf, r.scatin); writeFloat(buf, r.timint); writeFloat(buf, r.tempd);
					// Doubles are narrowed to float on write, so precision beyond float is lost.
					for (double d : r.data) writeFloat(buf, (float) d);
			    	break;
			    	
			    case 2:
			    	for (double d : r.data) writeFloat(buf, (float) d);
			    	break;
			    	
			    case 3:
			    	writeString(buf, r.title, 40);
					writeString(buf, r.username, 8);
					writeInt(buf, r.itxtpt); writeInt(buf, r.itxtch);
					// In a record built by the constructor, itext is always a String, so toString
					// returns the text that was read.
					writeString(buf, r.itext.toString(), 1476);
			    	break;
			    	
			    case 0:
			    	writeString(buf, r.tdata, 1532);
			    	break;
			}
		}
		
		private static void writeInt(ByteBuffer buf, long value) {
			buf.order(ByteOrder.BIG_ENDIAN).putInt((int) value);
		}
		
		private static void writeFloat(ByteBuffer buf, float value) {
			buf.order(ByteOrder.BIG_ENDIAN).putFloat(value);
		}
		
		private static void writeString(ByteBuffer buf, String value, int length) throws IOException {
			// Strings are written as UTF-8 and zero-padded to a fixed width. Multi-byte characters
			// count toward the limit in bytes, not characters.
			byte[] v = value.getBytes(StandardCharsets.UTF_8);
			
			if (v.length > length) {
				throw new IOException("String is too long to write to buffer");
			}
			
			buf.put(v);
			
			if (v.length < length) {
				buf.put(new byte[length - v.length]);
			}
		}
	}
	
	public static void main(String[] args) {
		try {
			// lets save
			ByteBuffer buffer = ByteBuffer.allocate(lengthOfRecord * 10);
			
			// write dummy
			double[] d = new double[300];
			
			// write some dummy data
			for (int i = 0; i < d.length; i++) {
				d[i] = i;
			}
			
			// lets write
			List<SpecprRecord> out = writeData(buffer, 0, d, d.length);
			
			for (SpecprRecord r : out) {
				System.out.println(r);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
