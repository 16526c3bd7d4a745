/*
 * Tests for zipping and unzipping with ZipHelper, run against a fresh temporary folder. Helper
 * methods write UTF-8 source files, read an archive back into a name-to-text map, and build
 * archives in memory. Creator records each entry name passed to handleEntry and supplies the
 * compression level and any extra entries. The zipping tests check relative entry names, extra
 * entries, naming for a single file and the compression level. The unzip tests check a round trip,
 * renaming and skipping through a path converter, folder entries, and refusal of entries that
 * escape the target folder.
 */
package ru.normevel.zip;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipHelperTest
{
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so the tests never
     * share files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Создатель с заданным уровнем, запоминающий обработанные файлы. */
    private static class Creator implements IZipCreator
    {
        final int level;
        /**
         * Names are kept in call order; the test sorts them before comparing.
         */
        final List<String> handled = new ArrayList<String>();
        /**
         * Stays null unless a test sets it before zipping.
         */
        Map<String, InputStream> additional;

        Creator(final int level)
        {
            this.level = level;
        }

        @Override
        public int getDeflaterLevel()
        {
            return level;
        }

        @Override
        public void handleEntry(final ZipEntry zipEntry, final File file,
                                final int fileCounter, final int filesCounter)
        {
            handled.add(zipEntry.getName());
        }

        @Override
        public Map<String, InputStream> getAdditionalEntries()
        {
            return additional;
        }
    }

    private File write(final File file, final String text) throws IOException
    {
        // Creates missing parent folders so that nested paths such as sub/deep/b.txt can be
        // written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(final File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Содержимое архива: имя записи -> текст. */
    private static Map<String, String> entries(final File zip) throws IOException
    {
        Map<String, String> result = new TreeMap<String, String>();
        ZipFile zf = new ZipFile(zip);
        for (ZipEntry e : Collections.list(zf.entries()))
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is = zf.getInputStream(e);
            // Reads one byte at a time until -1, then decodes the whole entry as UTF-8 on the next
            // line.
            int b;
            while ((b = is.read()) != -1) bos.write(b);
            result.put(e.getName(), bos.toString("UTF-8"));
        }
        zf.close();
        return result;
    }

    /** Архив из записей с именами names; запись на "/" - папка. */
    private static InputStream zipOf(final String... names) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        for (String name : names)
        {
            zos.putNextEntry(new ZipEntry(name));
            // Folder entries, whose names end in "/", carry no data; every other entry stores its
            // own name as its content, which is why the renamed file is expected to contain
            // "a.txt".
            if (!name.endsWith("/")) zos.write(name.getBytes("UTF-8"));
            zos.closeEntry();
        }
        zos.close();
        return new ByteArrayInputStream(bos.toByteArray());
    }

    private File sourceTree() throws IOException
    {
        File src = tmp.newFolder("src");
        write(new File(src, "a.txt"), "верх");
        write(new File(src, "sub/deep/b.txt"), "низ");
        return src;
    }

    @Test
    public void zipFolderWritesRelativePathsHandledEntriesAndAdditionalEntries() throws IOException
    {
        Creator creator = new Creator(5);
        creator.additional = Collections.<String, InputStream>singletonMap(
                "extra/info.txt", new ByteArrayInputStream("доп".getBytes("UTF-8")));
        File zip = new File(tmp.getRoot(), "out/a.zip");
        ZipHelper.zipFolder(zip, sourceTree(), creator);

        Map<String, String> expected = new TreeMap<String, String>();
        expected.put("a.txt", "верх");
        expected.put("sub/deep/b.txt", "низ");
        expected.put("extra/info.txt", "доп");
        assertEquals(expected, entries(zip));
        // Sorting makes the check independent of the order in which files were visited while
        // walking the folder tree.
        Collections.sort(creator.handled);
        assertEquals(Arrays.asList("a.txt", "sub/deep/b.txt"), creator.handled);
    }

    @Test
    public void zipFolderOfOneFileNamesEntryAfterFile() throws IOException
    {
        File file = write(new File(tmp.getRoot(), "dir/one.txt"), "один");
        File zip = new File(tmp.getRoot(), "one.zip");
        // Zipping a single file gives one entry named after the file alone, here "one.txt" rather
        // than "dir/one.txt".
        ZipHelper.zipFolder(zip, file, ZipHelper.NO_COMPRESSION);
        assertEquals(Collections.singletonMap("one.txt", "один"), entries(zip));

        // Архив с голым относительным именем, без родительской папки
        File bare = new File("ZipHelperTest-bare.zip");
        try
        {
            ZipHelper.zipFolder(bare, file, ZipHelper.NO_COMPRESSION);
            assertEquals(Collections.singletonMap("one.txt", "один"), entries(bare));
        }
        finally
        {
            bare.delete();
        }
    }

    @Test
    public void compressionLevelComesFromCreator() throws IOException
    {
        char[] zeros = new char[100000];
        Arrays.fill(zeros, '0');
        File file = write(new File(tmp.getRoot(), "zeros.txt"), new String(zeros));
        File stored = new File(tmp.getRoot(), "stored.zip");
        File packed = new File(tmp.getRoot(), "packed.zip");
        ZipHelper.zipFolder(stored, file, ZipHelper.NO_COMPRESSION);
        ZipHelper.zipFolder(packed, file, new Creator(9));
        // '0' takes one byte in UTF-8, so the file is 100000 bytes; the stored archive adds
        // headers and must be larger, while level 9 must shrink it below 1000 bytes.
        assertTrue(stored.length() > zeros.length);
        assertTrue(packed.length() < zeros.length / 100);
    }

    @Test
    public void unzipFileRestoresZippedFolder() throws IOException
    {
        File zip = new File(tmp.getRoot(), "a.zip");
        ZipHelper.zipFolder(zip, sourceTree(), ZipHelper.NO_COMPRESSION);
        File dst = new File(tmp.getRoot(), "dst");
        // A null converter leaves entry names unchanged, so the files come back under their
        // original relative paths.
        ZipHelper.unzipFile(zip, dst, null);
        assertEquals("верх", read(new File(dst, "a.txt")));
        assertEquals("низ", read(new File(dst, "sub/deep/b.txt")));
    }

    @Test
    public void unzipStreamRenamesSkipsAndMakesFolders() throws IOException
    {
        File dst = tmp.newFolder("dst");
        // The converter returns null for skip.txt, so it is skipped; it maps a.txt to
        // renamed/b.txt and keeps every other name, including the folder entries.
        ZipHelper.unzipFile(zipOf("dir/", "empty/deep/", "a.txt", "skip.txt"), dst,
                            path -> path.equals("skip.txt") ? null
                                    : path.equals("a.txt") ? "renamed/b.txt" : path);
        assertTrue(new File(dst, "dir").isDirectory());
        assertTrue(new File(dst, "empty/deep").isDirectory());
        assertEquals("a.txt", read(new File(dst, "renamed/b.txt")));
        assertFalse(new File(dst, "a.txt").exists());
        assertFalse(new File(dst, "skip.txt").exists());
    }

    @Test
    public void unzipRefusesEntryOutsideFolder() throws IOException
    {
        File dst = tmp.newFolder("dst");
        try
        {
            // "../out.txt" would resolve to the temporary root next to dst; the check after the
            // catch confirms that nothing was written there.
            ZipHelper.unzipFile(zipOf("../out.txt"), dst, null);
            fail("IOException expected");
        }
        catch (IOException e)
        {
            // Ожидаемо
        }
        assertFalse(new File(tmp.getRoot(), "out.txt").exists());
    }
}
