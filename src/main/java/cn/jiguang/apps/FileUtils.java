/*
 * Reads a stream into trimmed, non-blank lines, and writes files or whole directory trees into a
 * zip archive. zipFiles opens one ZipOutputStream on the target and hands each given file to
 * addFileToZip. addFileToZip recurses into directories and builds each entry path from the parent
 * path, File.separator and the file name. The charset names and the log tag come from a decoded
 * static table.
 */
package cn.jiguang.apps;

import cn.jiguang.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {
    /**
     * Decoded table of 4 slots. Slot 2 is the charset for reading lines, slots 1 and 0 are the
     * charsets used to convert entry names, and slot 3 is the log tag.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // State -1 writes slot 0 and states 0, 1 and 2 write slots 1, 2 and 3. The table is
        // published after slot 3, and the break then leaves the loop.
        String[] decoded = new String[4];
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int decoding;
            if (length > 1) {
                decoding = 0;
            } else {
                decoding = 1;
            }
            nextChar: while (true) {
                if (decoding != 0) {
                    int target = pos;
                    while (true) {
                        char c = chars[target];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 28;
                                break;
                            case 1:
                                key = 74;
                                break;
                            case 2:
                                key = 62;
                                break;
                            case 3:
                                key = 119;
                                break;
                            default:
                                key = 82;
                                break;
                        }
                        chars[target] = (char) (c ^ key);
                        pos++;
                        if (length != 0) {
                            decoding = 0;
                            continue nextChar;
                        }
                        target = length;
                    }
                }
                if (length <= pos) {
                    break;
                }
                decoding = 1;
            }
            String value = new String(chars).intern();
            switch (state) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    decoded[index] = value;
                    strings = decoded;
                    break;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }

    /**
     * Decodes the stream with the charset in slot 2 through a 2048-character buffer. Each line is
     * trimmed, and lines that are empty after trimming are dropped. The list is returned at end of
     * stream. Any exception, including an unknown charset name, is logged, and null is returned.
     */
    public static ArrayList<String> readLines(InputStream stream) {
        ArrayList<String> lines = new ArrayList<>();
        InputStreamReader reader = null;

        try {
            reader = new InputStreamReader(stream, strings[2]);
            BufferedReader bufferedReader = new BufferedReader(reader, 2048);

            while(true) {
                String line;
                do {
                    if ((line = bufferedReader.readLine()) == null) {
                        // Closing the BufferedReader also closes the wrapped reader, and the
                        // finally block then closes that reader again.
                        bufferedReader.close();
                        return lines;
                    }

                    line = line.trim();
                } while("".equals(line));

                lines.add(line);
            }
        } catch (Exception e) {
            Logger.i(strings[3], e.getMessage());
            // A list cut short by the error is not handed back as if it were whole.
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return lines;
    }

    private static void addFileToZip(File file, ZipOutputStream zipStream, String parentPath) throws IOException {
        // A blank parent path gives just the file name. Otherwise the parent path, File.separator
        // and the name are joined, for example "logs" and "a.txt" give "logs/a.txt" where the
        // separator is "/".
        String entryPath = parentPath + (parentPath.trim().length() != 0 ? File.separator : "") + file.getName();
        // The path is encoded with the charset in slot 1 and decoded with the one in slot 0. Child
        // paths are built on this converted name, so the prefix is converted again at each deeper
        // level.
        String entryName = new String(entryPath.getBytes(strings[1]), strings[0]);

        if (!file.isDirectory()) {
            // A 1 MiB buffer is allocated on each call for a file. The input stream is closed by
            // try-with-resources before flush and closeEntry run. If reading throws, the exception
            // leaves the method with the entry still open.
            byte[] buffer = new byte[1048576];
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file), 1048576)) {
                zipStream.putNextEntry(new ZipEntry(entryName));

                int read;
                while ((read = input.read(buffer)) != -1) {
                    zipStream.write(buffer, 0, read);
                }
            }
            zipStream.flush();
            zipStream.closeEntry();
            return;
        }

        // Directories produce no entry of their own, so an empty directory adds nothing. A null
        // listing, for example from an unreadable directory, is skipped silently.
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }

        for (File child : children) {
            addFileToZip(child, zipStream, entryName);
        }
    }

    public static void zipFiles(Collection<File> files, File target) throws IOException {
        // FileOutputStream replaces any existing target. Try-with-resources closes the zip stream,
        // which finishes the archive even when an exception propagates. Each given file is placed
        // at the top level of the archive, so two of them with the same name make ZipOutputStream
        // throw on the duplicate entry.
        try (ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target), 1048576))) {
            Iterator<File> iterator = files.iterator();

            while(iterator.hasNext()) {
                File file = iterator.next();
                addFileToZip(file, zipStream, "");
            }
        }
    }
}
