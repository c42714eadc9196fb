/*
 * Loads images and byte arrays stored as classpath resources under an x directory. Images use one
 * fixed absolute path, while bytes try a relative path and then an absolute one. Each failure
 * comes back as null rather than an exception.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private static ResourceLoader instance;
    
    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }
    
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/x/" + name);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final byte[] loadBytes(String name) {
        // The relative name resolves against this class's package and the slash-prefixed one
        // against the classpath root; the first readable one is returned.
        String[] paths = {"x/" + name, "/x/" + name};
        byte[] data = null;

        for (int i = 0; i < paths.length; i++) {
            data = readResource(paths[i]);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    private byte[] readResource(String path) {
        try {
            // A missing resource gives a null stream, so the first read throws and the catch
            // returns null.
            InputStream is = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[100];
            int readLength;

            while ((readLength = dis.read(buffer)) != -1) {
                baos.write(buffer, 0, readLength);
            }
            dis.close();
            return baos.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }
}
