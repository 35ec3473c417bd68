/*
 * Tracks the files of a references section twice: as JaltatiaFile wrappers in a Java list and as
 * FileType entries inside the wrapped ReferencesType binding. addFile appends to both, removeFile
 * searches each separately by id, and getFileArray reads only the Java list.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.JaltatiaFile;
import com.jaltatia.vsp.virtapi.firstshot.types.References;

import java.util.ArrayList;

import org.dmtf.schemas.ovf.envelope.x1.FileType;
import org.dmtf.schemas.ovf.envelope.x1.ReferencesType;

/**
 * Keeps a list of JaltatiaFile wrappers alongside the ReferencesType binding. addFile and removeFile
 * change both, so the two must be kept in step.
 */
public class ReferencesImpl implements References, Binding
{
  private static final Logger log = Logger.getLogger(ReferencesImpl.class);

  private ReferencesType referencesType;
  private ArrayList<JaltatiaFile> fileList;

  public ReferencesImpl(ReferencesType newInstance)
  {
    referencesType = newInstance;
    // The wrapper list starts empty whatever files the binding already holds, so getFileArray
    // reports only files added through this object.
    fileList = new ArrayList<JaltatiaFile>();
  }

  @Override
  public void addFile(JaltatiaFile jaltatiaFile)
  {
    fileList.add(jaltatiaFile);
    // The array length comes from the list after the add: with two files in both, the list grows
    // to three, the loop copies binding entries 0 and 1, and the new file's binding fills index 2.
    FileType[] file = new FileType[fileList.size()];
    int i = 0;
    FileType[] other = referencesType.getFileArray();
    for (i = 0; i < other.length; i++)
    {
      file[i] = other[i];
    }
    // The JaltatiaFile must also implement Binding over a FileType, otherwise this cast throws
    // ClassCastException.
    file[file.length - 1] = (FileType) ((Binding) jaltatiaFile).getUnderlyingJavaBinding();
    referencesType.setFileArray(file);
  }

  public void removeFile(String id)
  {
    JaltatiaFile removeFile = null;

    for (JaltatiaFile file : fileList) {
      if ( !file.getId().equals(id)) continue;
      removeFile = file;
      break;
    }
    if (removeFile != null) fileList.remove(removeFile);

    FileType[] fileArray = referencesType.getFileArray();
    // Stays -1 when no binding entry matches the id; only the first match is removed, just as only
    // the first matching wrapper is removed above.
    int removeFileIndex = -1;
    for (int i = 0; i < fileArray.length; i++) {
      if (log.isFinestEnabled()) log.finest("file array " + i + " .getId() " + fileArray[i].getId());
      if (fileArray[i].getId().equals(id)) {
        removeFileIndex = i;
        break;
      }
    }

    // only remove from the binding when a matching file was found
    if (removeFileIndex >= 0) referencesType.removeFile(removeFileIndex);
  }

  @Override
  public Object getUnderlyingJavaBinding()
  {
    return referencesType;
  }

  @Override
  public JaltatiaFile[] getFileArray() {
    JaltatiaFile[] array = new JaltatiaFile[fileList.size()];
    return fileList.toArray(array);
  }

}
