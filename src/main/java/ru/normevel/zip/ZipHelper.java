package ru.normevel.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.normevel.core.path.IPathConverter;
import ru.normevel.core.tools.FileHelperBase;

/**
 * Утилийки для работы с Zip библиотеками.
 */
public class ZipHelper
{
    public final static IZipCreator NO_COMPRESSION = new IZipCreator()
    {
        @Override
        public int getDeflaterLevel()
        {
            // Level 0 stores data uncompressed but still inside deflate blocks.
            return Deflater.NO_COMPRESSION;
        }

        @Override
        public void handleEntry(final ZipEntry zipEntry, final File file,
                                final int fileCounter, final int filesCounter)
        {
            // Пустота
        }

        @Override
        public Map<String, InputStream> getAdditionalEntries()
        {
            // A null return is handled in zipFolder as "nothing to add".
            return null;
        }
    };

    /**
     * Стрим с заданным дефлятором.
     */
    private static class ZipDeflatedStream extends ZipOutputStream
    {
        /**
         * After super(out) creates its own Deflater, the inherited protected def field is replaced
         * so entries use the caller's level. This must happen before any entry is written.
         */
        public ZipDeflatedStream(OutputStream out, Deflater def)
        {
            super(out);
            // Подменяем унаследованный дефлятор своим
            this.def = def;
        }
    }

    /**
     * Произвести распаковку zip файла в соответствии с алгоритмом.
     */
    public static void unzipFile(File zFile, File toFolder, IPathConverter partPathConverter)
            throws IOException
    {
        FileInputStream fis = new FileInputStream(zFile);
        BufferedInputStream bis = new BufferedInputStream(fis);
        unzipFile(bis, toFolder, partPathConverter);
    }

    /**
     * Произвести распаковку zip файла в соответствии с алгоритмом.
     */
    /*
    общие принципы:
    • Получение исходного имени файла: entry.getName();
    • Преобразование имени файла
    • Составление полного пути к распакованному файлу
    • Проверка наличия необходимой структуры папок и ее последующее создание при необходимости
    • Распаковка файла (если сущность есть файлом)
    */
    public static void unzipFile(InputStream is, File toFolder, IPathConverter partPathConverter)
            throws IOException
    {
        // The target folder is created up front so that top-level entries always have an existing
        // parent.
        toFolder.mkdirs();
        ZipInputStream zis = new ZipInputStream(is);

        // Цикл для обработки всей информации - всех файлов

        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null)
        {
            // Получаем имя архивируемой сущности
            String entryName = entry.getName();
            String newName = (partPathConverter != null) ? partPathConverter.convert(entryName) : entryName;
            // A converter that returns null skips that entry.
            if (newName == null) continue;
            File newFile = new File(toFolder, newName);
            // Paths are compared after conversion and canonicalisation, so names with ".." or
            // converted names that leave toFolder abort the whole unpacking.
            if (!isInsideFolder(toFolder, newFile))
                throw new IOException("Запись архива вне папки назначения: " + entryName);

            // Если текущая сущность есть папкой
            // То создаём её у нас
            if (entry.isDirectory())
            {
                newFile.mkdirs();
                continue;
            }

            // Копируем содержимое текущей записи в файл
            newFile.getParentFile().mkdirs();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFile));
            FileHelperBase.copyInputStream(zis, bos, 1024, false);
        }
        // Closing the ZipInputStream also closes the stream passed in, including the one opened by
        // the File overload.
        zis.close();
    }

    /**
     * Проверить, что файл находится внутри папки.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(folderPath)) return true;
        if (!folderPath.endsWith(File.separator)) folderPath += File.separator;
        // The separator is appended first so that a folder /out does not accept a file /out2/x,
        // which would pass a bare startsWith check.
        return filePath.startsWith(folderPath);
    }

    /**
     * Добавить папку в zip архив.
     *
     * @param zFile      Файл ZipФайла
     * @param rootFolder Папка
     */
    public static void zipFolder(final File zFile, final File rootFolder,
                                 IZipCreator zipCreator) throws IOException
    {
        byte[] buffer = new byte[1024]; // Создаем буфер для чтения данных

        // Берем полный путь папки. Он нам понадобится для отсеивания от него пути к архиву
        // для последующского на его основе создания относительного пути
        // e.g. rootFolderName = c:/folder1/folder2
        final int deleteFolderFromPathLength = rootFolder.getAbsolutePath().length() + 1;

        // Создаем файл архива
        zFile.getAbsoluteFile().getParentFile().mkdirs(); // Сначала создаём папку если требуется
        // Создаём поток
        List<File> importFiles = FileHelperBase.findFiles(rootFolder, null);
        // The Deflater is built with nowrap=true because ZIP entries hold raw deflate data with no
        // zlib header. An existing zFile is overwritten.
        ZipDeflatedStream zos = new ZipDeflatedStream(
                new BufferedOutputStream(new FileOutputStream(zFile)),
                new Deflater(zipCreator.getDeflaterLevel(), true));

        // //////////////////////////////////////////////////////
        // Добавляем по одному все файлы из папки в архив

        final int filesCount = importFiles.size();
        int fileCounter = 0;
        for (File file : importFiles)
        {
            // The counter is incremented before directories are skipped, so it runs 1..filesCount
            // over all found items. handleEntry runs before setTime, so any time it sets is
            // overwritten by the file's modification time.
            fileCounter++;
            // Т.к. нам не требуется вникать в подпапки и их поддержку
            // то нам не требуется их разделять

            // Если текущий файл это папка
            if (!file.isFile()) continue;

            // Относительный путь файла внутри архива
            String relatedFilePath = null;
            // Алгоритм взятия относительного пути
            // Если это единственный файл
            if (file.equals(rootFolder))
            {
                // Создание из имени файла:

                relatedFilePath = file.getName();
            }
            else
            {
                // Создание из полного пути:
                // сначала берем происходим следующие преобразования:
                // Действительный путь
                // => текущая папка + перевод на начало следующего имени папки (+1)
                // Применят перед началом каждого цикла
                // c:/folder1/folder2 + c:/folder1/folder2/folder3/folder4/file.xmk
                // =>
                // folder3/folder4/file.xmk

                // Возможно конечный путь содержит неверные отчеркивания
                // поэтому мы их меняем на нужные
                relatedFilePath = file.getAbsolutePath().substring(deleteFolderFromPathLength)
                        .replace('\\', '/');
            }

            // Создаём новый объект Zip файла для добавления
            ZipEntry entry = new ZipEntry(relatedFilePath);
            // Добавляем данные в него
            zipCreator.handleEntry(entry, file, fileCounter, filesCount);
            // Устанавливаем время изменения
            entry.setTime(file.lastModified());
            // Записываем его
            writeEntry(buffer, zos, entry,
                       new BufferedInputStream(new FileInputStream(file), 1024));
        }

        // Записываем немудрёные дополнительные элементики
        Map<String, InputStream> aEntries = zipCreator.getAdditionalEntries();
        // Null means there are no extra entries, as NO_COMPRESSION returns.
        if (aEntries != null)
        {
            for (Map.Entry<String, InputStream> e : aEntries.entrySet())
            {
                // Соадем параметры
                ZipEntry entry = new ZipEntry(e.getKey());
                // Extra entries have no source file, so they take the current time.
                entry.setTime(System.currentTimeMillis());
                writeEntry(buffer, zos, entry, e.getValue());
            }
        }

        // Закрываем поток
        zos.flush();
        // close writes the central directory. Without it the archive cannot be read.
        zos.close();
    }

    /**
     * Записать ентри
     */
    private static void writeEntry(byte[] buffer, ZipDeflatedStream zos,
                                   ZipEntry entry, InputStream is)
            throws IOException
    {
        zos.putNextEntry(entry);

        int l;
        while ((l = is.read(buffer, 0, buffer.length)) != -1)
            zos.write(buffer, 0, l); // Записываем данные в архив

        // writeEntry closes the input stream, so it takes ownership of streams from
        // getAdditionalEntries too.
        is.close();

        // Закрываем текущую запись Zip
        zos.closeEntry();
    }
}
