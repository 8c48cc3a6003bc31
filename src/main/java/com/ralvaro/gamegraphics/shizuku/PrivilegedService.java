package com.ralvaro.gamegraphics.shizuku;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The user service that Shizuku starts with shell rights: it runs commands and reads and writes
 * files that the app itself may not touch, such as the games' Android/data folders.
 */
public class PrivilegedService extends IPrivilegedService.Stub {
    @Override
    public String[] execute(String[] commands) {
        try {
            // Output and errors are answered together, in the order they were written.
            Process process = new ProcessBuilder(commands).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
            }
            return answer(process.waitFor(), output.toString("UTF-8"));
        } catch (Exception e) {
            return failure(e);
        }
    }

    @Override
    public String[] readFile(String path) {
        try {
            return answer(0, Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP));
        } catch (Exception e) {
            return failure(e);
        }
    }

    @Override
    public String[] writeFile(String path, String base64Content) {
        try (FileOutputStream output = new FileOutputStream(path)) {
            output.write(Base64.decode(base64Content, Base64.NO_WRAP));
            return answer(0, "");
        } catch (Exception e) {
            return failure(e);
        }
    }

    private static String[] answer(int exitCode, String text) {
        return new String[] {String.valueOf(exitCode), text};
    }

    private static String[] failure(Exception e) {
        return answer(1, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
    }
}
