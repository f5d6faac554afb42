// Part of the AWS stand-ins (the services can't be reached here): the folder where they keep the services' state,
// named by the system property aws.standin.dir (default aws-standin under java.io.tmpdir), and their threading.
package com.amazonaws.standin;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class StandInFolder {

    private StandInFolder() {
    }

    public static File dir() {
        File dir = new File(System.getProperty("aws.standin.dir",
                new File(System.getProperty("java.io.tmpdir"), "aws-standin").getPath()));
        dir.mkdirs();
        return dir;
    }

    /** The JSON object kept in the named file of the folder, empty when there is none. */
    public static synchronized JSONObject read(String name) {
        File file = new File(dir(), name);
        if (!file.exists()) {
            return new JSONObject();
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("unreadable stand-in file " + file, e);
        }
    }

    public static synchronized void write(String name, JSONObject value) {
        save(name, value.toString(), false);
    }

    public static synchronized void append(String name, String line) {
        save(name, line + "\n", true);
    }

    private static void save(String name, String text, boolean append) {
        File file = new File(dir(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write stand-in file " + file, e);
        }
    }

    /** Runs the work on a worker thread and hands its outcome to the main looper, as the SDK's ...InBackground calls do. */
    public static void inBackground(final Runnable work) {
        new Thread(work).start();
    }

    public static void onMain(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
