/*
 * Wraps text into rows: a newline always ends a row, and a row that passes the length limit is
 * broken at its last space, or cut hard when it has none. One form returns the rows as a list; the
 * other joins them with a given row-end string.
 */
package se.telsatia.map.common;

import java.util.ArrayList;

public class StringFun {

	public static ArrayList<String> cutIntoRows(String txt){
	  return cutIntoRows(txt,70);
	}

	/**
	 * With max_row_length 3, "aaa bbb" gives ["aaa","bbb"] and the space is dropped, while
	 * "abcdef" gives ["abcd","ef"], so a hard cut leaves max_row_length+1 chars. The
	 * last-character test comes first, so the final row is emitted whole even when it passes the
	 * limit.
	 */
	public static ArrayList<String> cutIntoRows(String txt,int max_row_length){
	  ArrayList<String> ret = new ArrayList<>();
	  char c = 0;
	  int nopos = 0, spacepos = -1;
	  // Null or empty text gives an empty list.
	  int len = txt==null?0:txt.length();
	  if(len==0)
	    return ret;

	  for(int i=0;i<len;i++){
	    c = txt.charAt(i);
	    if(c==' ')
	      spacepos = i;

	    if(i==len-1){
	      ret.add(txt.substring(nopos,i+1));
	    }
	    else if(c=='\n'){
	      ret.add(txt.substring(nopos,i));
	      spacepos = -1;
	      nopos = i+1;
	    }
	    else if(i-nopos>max_row_length){
	      // A space exactly at the start of the row doesn't count, so the row is cut hard instead.
	      if(spacepos>nopos){
	        ret.add(txt.substring(nopos,spacepos));
	        nopos = spacepos+1;
	      }
	      else{
	        ret.add(txt.substring(nopos,i));
	        nopos = i;
	      }
	      spacepos = -1;
	    }
	  }
	  return ret;
	}

	/**
	 * The default limit is 50 chars; null or empty text returns null.
	 */
	public static String cutIntoRows(String txt,String rowend){
	  return cutIntoRows(txt,rowend,50);
	}

	/**
	 * Breaks rows by the same rules as the list form and puts rowend after every row except the
	 * last.
	 */
	public static String cutIntoRows(String txt,String rowend,int max_row_length){
	  char c = 0;
	  int nopos = 0, spacepos = -1;
	  int len = txt==null?0:txt.length();
	  if(len==0)
	    return null;

	  StringBuilder sb = new StringBuilder(txt.length());
	  for(int i=0;i<len;i++){
	    c = txt.charAt(i);
	    if(c==' ')
	      spacepos = i;

	    if(i==len-1){
	      sb.append(txt.substring(nopos,i+1));
	    }
	    else if(c=='\n'){
	      sb.append(txt.substring(nopos,i));
	      sb.append(rowend);
	      spacepos = -1;
	      nopos = i+1;
	    }
	    else if(i-nopos>max_row_length){
	      if(spacepos>nopos){
	        sb.append(txt.substring(nopos,spacepos));
	        sb.append(rowend);
	        nopos = spacepos+1;
	      }
	      else{
	        sb.append(txt.substring(nopos,i));
	        sb.append(rowend);
	        nopos = i;
	      }
	      spacepos = -1;
	    }
	  }
	  return sb.toString();
	}
	
	/**
	 * Only static helpers; no instances can be made.
	 */
	private StringFun() {
	}
	
	
}
