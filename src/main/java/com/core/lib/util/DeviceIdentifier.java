package com.core.lib.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A random identifier made once per install and kept in a private file. */
public final class DeviceIdentifier {

    private static final String FILE_NAME = "device_secret";

    private DeviceIdentifier() {
    }

    /** Throws IOException when the stored secret can't be read or written. */
    public static synchronized String getSecretId(Context context) throws IOException {
        File file = new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(data, 0, read, StandardCharsets.UTF_8);
            } finally {
                IoUtils.closeQuietly(in);
            }
        }
        String id = UUID.randomUUID().toString();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(id.getBytes(StandardCharsets.UTF_8));
        } finally {
            IoUtils.closeQuietly(out);
        }
        return id;
    }
}
