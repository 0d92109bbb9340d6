/*
 * Reads and writes backup text files in a SecureMemo folder at the root of external storage, one
 * memo line per file line, in UTF-8. It also writes a copy into the app cache for sharing.
 * isStorageAvailable is the check for writing, and isImportStorageAvailable also accepts a
 * read-only mount, which is enough for imports. Exports and automatic backups get timestamped
 * names with different prefixes. The import list takes every plain file in the folder, sorted by
 * name.
 */
package it.mm.android.securememo.util;

import android.content.Context;
import android.os.Environment;

import it.mm.android.securememo.exceptions.MessageException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The backup folder on external storage: exported and automatic backup files, one memo line a
 * line, and the file shared through the FileProvider.
 */
public class BackupFiles {

    private static File directory() {
        return new File(Environment.getExternalStorageDirectory(), "SecureMemo");
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isImportStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static void prepareExportDirectory(String message) throws MessageException {
        File dir = directory();
        // An existing folder passes. Otherwise it must be created, or the caller's message is
        // thrown.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new MessageException(message);
        }
    }

    /**
     * Writes the lines to a new dated file and returns its name. Automatic backups are named
     * apart from exports.
     */
    public static String writeBackup(List<String> lines, boolean automatic) throws IOException {
        File dir = directory();
        // The mkdirs result is ignored; if the folder is still missing, opening the file throws an
        // IOException.
        dir.mkdirs();
        // Timestamps go to the second with Locale.US, so the digits are ASCII. Two backups of one
        // kind within the same second get the same name, and the later one overwrites the earlier.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, (automatic ? "AutoBackup_" : "SecureMemo_") + stamp + ".txt");
        writeLines(file, lines);
        return file.getName();
    }

    public static File[] listImportFiles() {
        // listFiles returns null when the folder is missing or unreadable; an empty array is
        // returned instead.
        File[] files = directory().listFiles(File::isFile);
        if (files == null) return new File[0];
        // File objects sort by path, so here by name. The timestamped names then run oldest first
        // within each prefix.
        Arrays.sort(files);
        return files;
    }

    public static int countImportFiles() {
        return listImportFiles().length;
    }

    public static List<String> readImportFile(String name) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(directory(), name)), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    private static void writeLines(File file, List<String> lines) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            for (String line : lines) {
                writer.write(line);
                // Every line, including the last, ends with a newline. readLine in readImportFile
                // drops it again on import.
                writer.write("\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Writes the preview blocks into the cache folder that the FileProvider paths name.
     */
    public static File writeShareFile(Context context, List<String> lines) throws IOException {
        // Every share goes to the same memo.txt, replacing the previous one.
        File dir = new File(context.getCacheDir(), "share");
        dir.mkdirs();
        File file = new File(dir, "memo.txt");
        writeLines(file, lines);
        return file;
    }
}
