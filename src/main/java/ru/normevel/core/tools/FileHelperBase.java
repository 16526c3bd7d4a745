package ru.normevel.core.tools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Утилитки для работы с файлами и потоками.
 */
public class FileHelperBase
{
    /**
     * Скопировать всё содержимое входного потока в выходной.
     * Выходной поток по окончании сбрасывается и закрывается.
     *
     * @param is         Входной поток
     * @param os         Выходной поток
     * @param bufferSize Размер буфера
     * @param closeInput Закрыть ли и входной поток
     *
     * @throws IOException При возникновении ошибки.
     */
    public static void copyInputStream(final InputStream is, final OutputStream os,
                                       final int bufferSize, final boolean closeInput)
            throws IOException
    {
        // bufferSize must be at least 1. A zero-length buffer makes read return 0, so the loop
        // never ends.
        byte[] buffer = new byte[bufferSize];
        int l;
        while ((l = is.read(buffer)) != -1)
            os.write(buffer, 0, l);

        // The output stream is closed even when closeInput is false, so the caller must not write
        // to it afterwards.
        os.flush();
        os.close();
        if (closeInput) is.close();
    }

    /**
     * Найти все файлы внутри папки, на любой глубине.
     * Если корень сам является файлом, то список состоит из него одного.
     *
     * @param root   Папка (или файл)
     * @param filter Фильтр файлов. {@code null} - все файлы.
     *
     * @return Список найденных файлов, построенных от корня.
     */
    public static List<File> findFiles(final File root, final FileFilter filter)
    {
        List<File> result = new ArrayList<File>();
        addFiles(root, filter, result);
        return result;
    }

    /**
     * Добавить в список файлы из папки (или сам файл) с учётом фильтра.
     */
    private static void addFiles(final File file, final FileFilter filter,
                                 final List<File> result)
    {
        // listFiles returns null for a plain file, and also for a folder it cannot list. Such a
        // folder is then skipped silently.
        File[] children = file.listFiles();
        if (children == null)
        {
            // Это файл
            if (file.isFile() && (filter == null || filter.accept(file))) result.add(file);
            return;
        }
        // The filter is only asked about files. Folders are always descended.
        for (File child : children)
            addFiles(child, filter, result);
    }
}
