/*
 * Serializes one object graph with Java serialization into a byte array and reads it back; in both
 * directions checked failures become IllegalArgumentException.
 */
package se.welriro.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable into bytes, for an intent extra that must survive a PendingIntent, and
 * back.
 */
public class ObjectUtils {

    public static byte[] serialize(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        // The array is read only after the try has closed the stream, which flushes its buffer, so
        // it holds the whole object.
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The caller casts the result, and the bytes must come from serialize or another
            // ObjectOutputStream.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
