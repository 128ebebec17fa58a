package com.esri.arcgis.portal.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil {
  private static final String LABEL;
  private final static int BUFFER_SIZE=1024;

  private static final String[] STRINGS;

  // strings are stored XOR-encoded with this repeating key
  private static final int[] DECODE_KEY = {69, 127, 102, 2, 54};

  static {
    LABEL = decode("");
    String[] strings = new String[7];
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");
    strings[6] = decode("");
    STRINGS = strings;
  }

  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ DECODE_KEY[i % 5]);
    }
    return new String(chars).intern();
  }

  /**
   * Reads string from stream
   * @param stream - open stream
   * @return string
   * @throws Exception on error
   */
  public static String readStringFromStream(InputStream stream) throws Exception {
    if (stream == null) throw new NullPointerException(STRINGS[4]);
    InputStreamReader streamReader=new InputStreamReader(stream,STRINGS[5]);
    BufferedReader reader = new BufferedReader(streamReader);

    StringBuilder result=new StringBuilder();
    char[] buffer = new char[BUFFER_SIZE];
    int n;
    while ((n = reader.read(buffer, 0, BUFFER_SIZE)) != -1) {
      result.append(buffer, 0, n);
    }
    return result.toString();
  }

  /**
   * Reads byte array from stream
   * @param stream - open stream
   * @param length - read buffer size; if negative, the available size of a file stream or the default buffer size is used
   * @return byte array
   * @throws Exception on error
   */
  public static byte[] readBytesFromStream(InputStream stream,int length) throws Exception {
    if (stream == null) throw new NullPointerException(STRINGS[6]);
    if (length<0) {
      if (stream instanceof FileInputStream) {
        length = ((FileInputStream)stream).available();
      } else {
        length=BUFFER_SIZE;
      }
    }
    if (length==0)return new byte[0];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      BufferedInputStream bin = new BufferedInputStream(stream,65535);
      BufferedOutputStream bout = new BufferedOutputStream(out,65535);
      byte[] buffer = new byte[length];
      int n;
      while ((n = bin.read(buffer, 0, length)) != -1) {
        bout.write(buffer, 0, n);
      }
      bout.flush();
      return out.toByteArray();
    }
    finally {
      try{out.close();}catch(Exception e){}
    }
  }

  /**
   * Reads bytes from stream
   * @param stream - open stream
   * @return byte array
   * @throws Exception on error
   */
  public static byte[] readBytesFromStream(InputStream stream) throws Exception {
    return readBytesFromStream(stream,-1);
  }

  /**
   * Writes string to stream
   * @param data - data to send to stream
   * @param stream - open stream to write to
   * @throws Exception on error
   */
  public static void writeStringToStream(String data,OutputStream stream) throws Exception {
    if (stream==null || data==null) {
      throw new NullPointerException(STRINGS[3]);
    }
    BufferedOutputStream bout = new BufferedOutputStream(stream);
    bout.write(data.getBytes(Charset.forName(STRINGS[2])));
    bout.flush();
    bout.close();
    stream.close();
  }
  
  /**
   * Writes byte array to stream
   * @param data - data to send to stream
   * @param stream - open stream to write to
   * @throws Exception on error
   */
  public static void writeBytesToStream(byte[] data,OutputStream stream) throws Exception {
    if (stream==null || data==null) {
      throw new NullPointerException(STRINGS[0]);
    }
    BufferedOutputStream bout = new BufferedOutputStream(stream);
    bout.write(data);
    bout.flush();
    bout.close();
    stream.close();
  }

  /**
   * Writes data from one stream to another
   * @param stream - stream to read from
   * @param outStream - stream to write to
   * @throws Exception on error
   */
  public static void writeToStream(InputStream stream, OutputStream outStream) throws Exception {
    byte[] buffer=new byte[BUFFER_SIZE];
    BufferedOutputStream bout = new BufferedOutputStream(outStream);
    BufferedInputStream bin = new BufferedInputStream(stream);
    int n;
    while ((n = bin.read(buffer)) != -1) {
      bout.write(buffer, 0, n);
    }
    bout.flush();
    bout.close();
    bin.close();
  }
  
  /**
   * Writes data from one stream to another without using buffering
   * @param stream - stream to read from
   * @param outStream - stream to write to
   * @throws Exception on error
   */
  public static void writeToStreamNoBuffer(InputStream stream, OutputStream outStream) throws Exception {
    byte[] buffer=new byte[BUFFER_SIZE];
    int n;
    while ((n = stream.read(buffer)) != -1) {
      outStream.write(buffer, 0, n);
    }
    outStream.flush();
    outStream.close();
    stream.close();
  }
  
  /**
   * Convert specified string to InputStream
   * @param string - text to convert
   * @return InputStream
   * @throws Exception on error
   */
  public static InputStream convertToStream(String string) throws Exception {
    return new ByteArrayInputStream(string.getBytes(STRINGS[1]));
  }
}
