package ru.normevel.core.path;

/**
 * Преобразователь пути.
 */
public interface IPathConverter
{
    /**
     * Преобразовать путь.
     *
     * @param path Исходный путь (например, имя записи архива)
     *
     * @return Новый относительный путь или {@code null}, если путь нужно пропустить.
     */
    public String convert(final String path);
}
