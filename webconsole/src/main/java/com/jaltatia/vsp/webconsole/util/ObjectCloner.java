package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Makes deep copies of serializable objects, so that a copy shares nothing with its original.
 */
public class ObjectCloner {
    private static Logger logger = LoggerHelper.getLogger(ObjectCloner.class);

    /**
     * Copies the object and everything it refers to by serializing it and reading it back.
     * @return the copy, or null if the object could not be copied
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T deepCopy(T object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return (T) in.readObject();
        } catch (Exception e) {
            logger.error("Could not copy " + object, e);
            return null;
        }
    }
}
