/*
 * Reads and writes the big-endian header in front of a tree node's data: node byte, type byte, a
 * 4-byte library serial only when node is 5, tag byte, 4-byte id, 4-byte marker and 8-byte end
 * position, 19 or 23 bytes in all. save writes zeros for the marker and end position and records
 * where they go. writeCRC, called once the node's data is written, fills them in. The byte-array
 * constructor parses the same layout and rejects a marker other than 0xaaaaaa.
 */
package se.telsatia.map.common;

import java.io.IOException;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;

public class TreeHeader {

	public byte node,type;
	public int extlibserial=-1;
	public byte tag = 0;
	public int id;
	public int crc;
	public long dataStart,dataEnd;
	/**
	 * The file position of the marker slot; save sets it and writeCRC uses it.
	 */
	private long pos;

	public TreeHeader(){
	}

	/**
	 * actrow must be the file position of infobytes[0]; dataStart becomes that position plus the
	 * index just past the header. For node 5 the serial is also added to fileframework.libraries.
	 */
	public TreeHeader(byte[] infobytes,long actrow,int offset,RandomInputStream.FileFramework fileframework) throws IOException{
		int pos = offset;
		node = (byte)getByte(infobytes,pos++);
		type = (byte)getByte(infobytes,pos++);
		if(node==5){
			extlibserial = getInt(infobytes, pos);
			pos += 4;
			fileframework.libraries.add(extlibserial);
		}
		
		tag = (byte)getByte(infobytes, pos++);
		id = getInt(infobytes, pos);
		pos+=4;
		crc = getInt(infobytes,pos);
		pos+=4;
		if(crc!=0xaaaaaa){
			throw new IOException("CRC check error, this file contains errors");
		}
		dataEnd = getLong(infobytes,pos);
		pos+=8;
		dataStart = actrow+pos;
	}

	public TreeHeader(DataTreeInterface dti){
		node = dti.getNodeType();
		type = dti.getTreeType();
		if(dti.getNodeType()==5){
			DataTreeExtLibInterface exti = (DataTreeExtLibInterface)dti;
			extlibserial = exti.getLibrary().getSerial();
		}
		id = dti.getID();
	}
	
	public boolean isGuiNode(){
		switch(node){
		case 2:
		case 6:
			return true;
		case 5:
			if(extlibserial == 1008 &&
					type == 1)
				return true;
		}
		return false;
	}
	
	public void save(RandomOutputStream os) throws IOException{
		os.writeByte(node);
		os.writeByte(type);
		if(node==5)
			os.writeInt(extlibserial);
		os.writeByte(tag);
		os.writeInt(id);
		pos = os.getFilePointer();
		os.writeInt(0);
		os.writeLong(0L);
	}
	
	/**
	 * Writes the marker and the current file pointer as the end position, then seeks back so that
	 * writing resumes where it stopped.
	 */
	public void writeCRC(RandomOutputStream os) throws IOException{
		long pos = os.getFilePointer();
		os.seek(this.pos);
		os.writeInt(0xaaaaaa);
		os.writeLong(pos);
		os.seek(pos);
	}

	private int getInt(byte[] b,int offset){
		return (getByte(b, offset)<<24)+
			(getByte(b, offset+1)<<16)+
			(getByte(b, offset+2)<<8)+
			getByte(b, offset+3);
	}

	private long getLong(byte[] b,int offset){
		// The low int is masked so its sign bit doesn't spill into the high half.
		return ((long)getInt(b, offset)<<32)+(getInt(b, offset+4)&0xffffffffL);
	}

	private int getByte(byte[] b,int i){
		// Turns a signed byte into 0 to 255; for example, -1 becomes 255.
		if(b[i]<0)
			return 256+b[i];
		return b[i];
	}

}
