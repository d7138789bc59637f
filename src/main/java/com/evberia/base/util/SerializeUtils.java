/*
 * Turns a message body into bytes and back with Java serialization.
 */
package com.evberia.base.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 消息体的Java序列化与反序列化
 */
public class SerializeUtils {

    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources flushes it before toByteArray reads the buffer.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException("序列化失败：" + obj, e);
        }
        return bos.toByteArray();
    }

    public static Object deserialize(byte[] bytes) {
        // Null or empty input gives null rather than an error.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // Every class in the stream must be on the reading side's classpath; a missing one
            // surfaces as IllegalArgumentException.
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("反序列化失败", e);
        }
    }
}
