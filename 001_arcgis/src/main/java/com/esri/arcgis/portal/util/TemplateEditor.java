package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Saves a copy of a file as a template file next to it and replaces special tokens in it
 * An existing template copy is never overwritten
 */
public class TemplateEditor {
  private String path=null;
  private String templatePath=null;
  private boolean templateExists=false;
  private String content=null;

  private final static String TEMPLATE_SUFFIX;

  static {
    // XOR-encoded with a repeating key
    int[] key = {59, 5, 83, 101, 125};
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    TEMPLATE_SUFFIX = new String(chars).intern();
  }
  
  /**
   * Opens existing file and reads it as a template
   * @param filePath - path to a file to be processed
   * @throws Exception on error
   */
  public TemplateEditor(String filePath) throws Exception {
    path=filePath;
    if (!new File(filePath).exists()) {
      throw new FileNotFoundException(filePath);
    }
    String templatePath=filePath+TEMPLATE_SUFFIX;
    try {
      templateExists = new File(templatePath).exists();
      if (!templateExists) {
        FileUtil.copyFile(filePath,templatePath,true);
      }
    }
    catch(Exception e) {
      throw e;
    }
    content = FileUtil.readFileAsString(templatePath);
    this.templatePath = templatePath;
  }

  /**
   * Opens existing filePath using fileTemplatePath as a template
   * @param filePath - path to a file to be processed
   * @param fileTemplatePath - path to a template file to be replaced
   * @throws Exception on error
   */
  public TemplateEditor(String filePath, String fileTemplatePath) throws Exception {
    path = FileUtil.getNormalizedPath(filePath);
    if (!new File(path).exists()) {
      throw new FileNotFoundException(path);
    }
    try {
      templatePath = FileUtil.getNormalizedPath(fileTemplatePath);
      if (!new File(templatePath).exists()) {
        throw new FileNotFoundException(templatePath);
      }
    }
    catch(Exception e) {
      throw e;
    }
    content = FileUtil.readFileAsString(templatePath);
  }
  
  /**
   * Replaces one token with another
   * @param token - text to replace
   * @param value - replacement for text
   * @return this
   */
  synchronized public TemplateEditor replace(String token, String value) {
    content = content.replace(token, value); // does not use patterns
    return this;
  }
  
  /**
   * Replaces multiple tokens with given values
   * @param tokensReplacements - Map, where keys are tokens to replace and values are replacements
   * @return resulting content
   */
  synchronized public String replace(Map<String,String> tokensReplacements) {
    String[] tokens=new String[tokensReplacements.size()];
    String[] values=new String[tokensReplacements.size()];
    int i=0;
    for (Map.Entry<String, String> entry:tokensReplacements.entrySet())  {
      tokens[i] = entry.getKey();
      values[i] = entry.getValue();
      i++;
    }
    content=StringUtils.replaceEach(content,tokens,values);
    return content;
  }

  /**
   * Writes all changes to file
   * @throws Exception on error
   */
  public void write() throws Exception {
    FileUtil.writeStringToFile(path, content, true);
  }
}
