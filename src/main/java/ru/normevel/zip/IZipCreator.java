package ru.normevel.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * Созхдатель ZIP.
 */
public interface IZipCreator
{
    /**
     * @return Уровень для {@link java.util.zip.Deflater}. От 0 до 9.
     */
    public int getDeflaterLevel();

    /**
     * Обработчик записываемой entry. Можно задать дополнительные данные и параметры.
     *
     * @param zipEntry     Текущая запись
     * @param file         Текущий файл
     * @param fileCounter  Текущий порядковый номер файла
     * @param filesCounter Общее количество файлов
     *                     (для вычисления процента прогресса).
     *
     * @throws IOException При возникновении ошибки.
     */
    public void handleEntry(final ZipEntry zipEntry, final File file,
                            final int fileCounter, final int filesCounter)
            throws IOException;

    /**
     * Любые дополнительные файлы, которые записаны не для конкретных файлов, а просто так.
     *
     * @return Ключ = относительный путь к файлу, внутри архива. Значение - содержание файла.
     */
    public Map<String, InputStream> getAdditionalEntries();

}
