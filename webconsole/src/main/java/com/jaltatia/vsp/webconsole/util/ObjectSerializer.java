package com.jaltatia.vsp.webconsole.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Writes an object to a file with Java serialization and reads it back.
 */
public class ObjectSerializer {

    /**
     * Writes the object to the file, replacing its content.
     */
    public static void objectToFile(Serializable object, File file) throws IOException {
        FileOutputStream fileOut = new FileOutputStream(file);
        try {
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(object);
            out.close();
        } finally {
            fileOut.close();
        }
    }

    /**
     * Reads back an object written by objectToFile.
     */
    public static Object fileToObject(File file) throws IOException, ClassNotFoundException {
        FileInputStream fileIn = new FileInputStream(file);
        try {
            ObjectInputStream in = new ObjectInputStream(fileIn);
            return in.readObject();
        } finally {
            fileIn.close();
        }
    }
}
